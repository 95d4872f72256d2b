// Stand-in for Anko's background tasks (org.jetbrains.anko), which the registry this project
// builds from does not serve: doAsync really runs the task on the given executor.
package org.jetbrains.anko

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * What a background task started by an object of type T runs in.
 */
class AnkoAsyncContext<T>

/**
 * Runs [task] on [executorService]. An exception goes to [exceptionHandler] when there is one;
 * otherwise the returned [Future] throws it.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)?,
    executorService: ExecutorService,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext<T>()
    return executorService.submit(Callable {
        try {
            context.task()
        } catch (throwable: Throwable) {
            val handler = exceptionHandler ?: throw throwable
            handler(throwable)
        }
    })
}
