/*
 * Resumes the tray, focuses its normal view rather than search, and makes the window opaque.
 */
package com.velnenor.home.apptray

class AppTrayResumeRunnable(private val tray: AppTray) : Runnable {
    private val searchPage : Boolean = false

    override fun run() {
        tray.onResume()
        tray.initFocus(searchPage)
        tray.mFragmentHandler.setWindowOpaque(true)
    }
}
