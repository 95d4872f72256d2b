package com.velnenor.home.transfer;

/**
 * Event information containing information about the drop result.
 */
public final class DropEvent {

    /**
     * A boolean indicating if the transfer data is persistent or not.
     * Indicates whether the target keeps the data for further drag operations or not.
     */
    public final boolean targetPersistent;

    /**
     * An integer indicating the resulting operation to perform on the origin data.
     */
    public final int targetActions;

    /**
     * True if the transfer is local, false otherwise.
     */
    public final boolean isLocal;

    /**
     * The drop location where the drop finished.
     */
    public final DropLocation dropLocation;

    /**
     * Constructor to change only the actions of this drop event.
     * @param actions The operations type to be executed.
     */
    public DropEvent(final int actions) {
        // Not persistent, not local, and without a drop location.
        this(false, actions, false);
    }

    /**
     * Constructor to change all but drop location of this drop event.
     * @param persistent Indicates whether the target keeps the data for further drag/drop operations or not.
     * @param actions The operations type to be executed.
     * @param local True if the transfer is local.
     */
    public DropEvent(final boolean persistent, final int actions, final boolean local) {
        // The drop location is null, so readers of dropLocation must check for null.
        this(persistent, actions, local, null);
    }

    /**
     * Constructor to set all fields of the drop event.
     * @param persistent Indicates whether the target keeps the data for further drag/drop operations or not.
     * @param actions The operations type to be executed.
     * @param localTransfer True if the transfer is local.
     * @param location The drop location where the drop finished.
     */
    public DropEvent(final boolean persistent, final int actions, final boolean localTransfer, final DropLocation location) {
        // All fields are final; a different result needs a new event.
        this.targetPersistent = persistent;
        this.isLocal = localTransfer;
        this.targetActions = actions;
        this.dropLocation = location;
    }

    @Override
    public String toString() {
        return "DropEvent [actions=" + targetActions + ", local=" + isLocal + ", persistent=" + targetPersistent
                + ", dropLocation="+dropLocation+"]";
    }



}
