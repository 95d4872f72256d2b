// Stand-in for Anko's background tasks (org.jetbrains.anko), which no registry serves: doAsync
// really runs the task on the given executor, with a weak reference to the receiver.
package org.jetbrains.anko

import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * What a background task runs in: a weak reference to the object that started it.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * Runs [task] on [executorService]. An exception goes to [exceptionHandler] when there is one;
 * otherwise the returned [Future] throws it.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)?,
    executorService: ExecutorService,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executorService.submit(Callable {
        try {
            context.task()
        } catch (throwable: Throwable) {
            val handler = exceptionHandler ?: throw throwable
            handler(throwable)
        }
    })
}
