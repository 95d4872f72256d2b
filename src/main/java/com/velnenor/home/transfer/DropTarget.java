package com.velnenor.home.transfer;

import com.velnenor.flix.components.Image;

/**
 * An interface that receive information from a TransferView.
 */
public interface DropTarget {

    /**
     * Called when a transfer entered this drop target.
     * @param transferable The transferable data.
     * @param dropArea The dropped area view in the current path of the drop target.
     * @param transferEvent The event.
     * @return True if the drop was accepted.
     */
    public boolean enter(Transferable transferable, Image dropArea, TransferEvent transferEvent);

    /**
     * Called when a transfer is moved over this drop target.
     * @param transferable The transferable data.
     * @param dropArea The view being dropped on.
     * @param transferEvent An transfer event gotten from the list of item being dragged.
     */
    public void over(Transferable transferable, TransferView dropArea, TransferEvent transferEvent);

    /**
     * Called when a transfer is leaving this drop target.
     * @param dropArea The view containing the drop target.
     */
    public void exit(Image dropArea);

    /**
     * Called when drop is performed on the drop target.
     * @param transferable The transferable meta data.
     * @param actions The suggested actions.
     * @param dropArea The dropped area view in the current path of the drop target.
     * @param callback A callback for the drop target when the drop has completed, if any.
     */
    public void drop(Transferable transferable, int actions, Image dropArea, DropCallback callback);

    /**
     * Whether to yield or not to the drop area by this drop target.
     * @param transferEvent The event containing info about the drop candidate.
     * @return True to yield and let it drop onto the new drop target.
     */
    public boolean yield(TransferEvent transferEvent);




    /**
     * The transfer event - containing information about the drop candidate
     * performed over a DropTarget.
     */
    public static final class TransferEvent {

        /**
         * The x-position of the touch, in screen pixels.
         */
        public float xScreenTouchPosition;

        /**
         * The y-position of the touch, in screen pixels.
         */
        public float yScreenTouchPosition;

        /**
         * The x-position of the dropped item in screen coordinates.
         */
        public float xScreenItemPosition;

        /**
         * The y-position of the dropped item in screen coordinates.
         */
        public float yScreenItemPosition;

        /**
         * The x-position of the dropped item in local coordinates.
         */
        public float xLocalItemPosition;

        /**
         * The y-position of the dropped item in local coordinates.
         */
        public float yLocalItemPosition;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // For this nested class getName() returns the outer and inner names joined by '$'.
            // Cutting at the last period leaves "DropTarget$TransferEvent".
            String clsName = getClass().getName();
            int lastPeriod = clsName.lastIndexOf('.');
            if (lastPeriod != -1) {
                clsName = clsName.substring(lastPeriod + 1);
            }
            sb.append(clsName + "@" + Integer.toHexString(hashCode()));

            // x and y print the local item position.
            sb.append(" [x=");
            sb.append(xLocalItemPosition);
            sb.append(", y=");
            sb.append(yLocalItemPosition);

            // "x-world" and "y-world" print the screen item position, not world coordinates.
            sb.append(" x-world= ");
            sb.append(xScreenItemPosition);
            sb.append(", y-world=");
            sb.append(yScreenItemPosition);

            // "x-screen" and "y-screen" print the touch position, not the item position.
            sb.append(" x-screen=");
            sb.append(xScreenTouchPosition);
            sb.append(", y-screen=");
            sb.append(yScreenTouchPosition);
            sb.append(" ]");

            return sb.toString();
        }

    }

    /**
     * An interface for the drop target to know when the drop has completed.
     */
    public interface DropCallback {

        /**
         * Called when the drop process has completed.
         * @param actions the actions executed by the drag issuer.
         * @param dropEvent The event containing info about the drop.
         */
        public void dropFinished(final int actions, final DropEvent dropEvent);
    }

}
