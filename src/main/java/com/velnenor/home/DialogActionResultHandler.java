package com.velnenor.home;

import android.os.Bundle;
import android.util.SparseArray;

/**
 * A class that handles on dialog action events. Fragments are allowed to register themselves as a
 * listener to come for callbacks for a particular dialog action.
 */
public class DialogActionResultHandler {

    /**
     * Listeners keyed by dialog action ID, such as DialogFactory.Action.mDialogActionCode. Each ID
     * has one listener, and a later put replaces the earlier one.
     */
    final SparseArray<DialogActionListener> mListeners = new SparseArray<>();

    /**
     * Listener and callback to be notified about when a dialog action happens.
     */
    public interface DialogActionListener {
        /**
         * Called when a dialog button has been clicked.
         *
         * @param actionId the action id corresponding to a specific dialog.
         * @param data the bundle of data returned in response to the dialog interaction.
         */
        void onDialogActionPerformed(int actionId, Bundle data);
    }

}
