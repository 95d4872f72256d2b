package com.velnenor.home;

import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Base for Home dialogs that report their lifecycle and button clicks to the hosting activity or,
 * failing that, the target fragment.
 */
public abstract class HomeDialogFragment extends DialogFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Notify only after super.onActivityCreated(), so the dialog is fully set up before the
        // listener receives it.
        super.onActivityCreated(savedInstanceState);
        HomeDialogFragmentEventListener eventListener = getEventListener();
        if (eventListener != null) {
            eventListener.onDialogFragmentCreated(this);
        }
    }

    @Override
    public void onDestroy() {
        HomeDialogFragmentEventListener eventListener = getEventListener();
        if (eventListener != null) {
            // This runs before super.onDestroy(), so the listener hears about it before the
            // fragment finishes being destroyed.
            eventListener.onDialogFragmentDestroyed();
        }
        super.onDestroy();
    }

    /**
     * The activity wins over the target fragment; if both implement the interface, only the
     * activity is notified. Returns null when neither does, and callers then drop the event. The
     * lookup is repeated on each call rather than cached.
     */
    private HomeDialogFragmentEventListener getEventListener() {
        HomeDialogFragmentEventListener eventListener = null;
        if (getActivity() instanceof HomeDialogFragmentEventListener) {
            eventListener = (HomeDialogFragmentEventListener) getActivity();
        } else if (getTargetFragment() instanceof HomeDialogFragmentEventListener) {
            eventListener = (HomeDialogFragmentEventListener) getTargetFragment();
        }
        return eventListener;
    }

    /**
     * Notify the parent Activity or target fragment of a button click.
     *
     * @param button The ID of the button used as according to the
     * {@link android.content.DialogInterface.OnClickListener} interface.
     * @param extras The extras that the parent Activity or target fragment is interested in.
     */
    protected final void notifyDialogButtonClicked(int button, Bundle extras) {
        HomeDialogFragmentEventListener eventListener = getEventListener();
        if (eventListener != null) {
            eventListener.onDialogButtonClicked(button, extras);
        }
    }

    public interface HomeDialogFragmentEventListener {

        /**
         * Invoked when a {@link HomeDialogFragment} instance is created.
         *
         * @param fragment the newly created instance.
         */
        void onDialogFragmentCreated(HomeDialogFragment fragment);

        /**
         * Invoked when a {@link HomeDialogFragment} instance is destroyed.
         */
        void onDialogFragmentDestroyed();

        /**
         * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
         * int)
         */
        void onDialogButtonClicked(int button, Bundle extras);

    }

}
