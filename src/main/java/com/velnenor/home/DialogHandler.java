package com.velnenor.home;

/**
 * Registers listeners for the results of dialog actions, keyed by the dialog's action code.
 * HomeFragment.DialogActionHandler implements it.
 */
public interface DialogHandler {

    /**
     * Adds a listener for a dialog action code, replacing any earlier listener for that code.
     *
     * @param requestCode the dialog action code.
     * @param listener the listener to call when the dialog action happens.
     */
    void addDialogActionListener(int requestCode, DialogActionResultHandler.DialogActionListener listener);

    /**
     * Removes the listener for a dialog action code.
     *
     * @param requestCode the dialog action code.
     */
    void removeDialogActionListener(int requestCode);
}
