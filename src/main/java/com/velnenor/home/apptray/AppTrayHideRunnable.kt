package com.velnenor.home.apptray

/**
 * The runnable implementation for stopping, closing, hiding the components of the app tray.
 */
class AppTrayHideRunnable(private val tray: AppTray) : Runnable {
    override fun run() {
        // The presenter is stopped before onClose resets the view and search state.
        tray.mAppTrayPresenter.onStop()
        tray.onClose()
        tray.mAppTrayView.setVisible(false)
        // Alpha is reset after hiding so a later show starts opaque.
        tray.mAppTrayView.setDescendantAlpha(1f)
    }
}
