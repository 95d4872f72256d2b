package com.sonyericsson.home.data;

/**
 * Interface for accessing Info groups.
 */
public interface InfoGroupInterface {
    /**
     * Insert new info into a group.
     *
     * @param group Destination group.
     * @param index Insert position.
     * @param info New info item to insert.
     */
    void add(final InfoGroup group, final int index, final Info info);

    /**
     * Add info at the end of a group.
     *
     * @param group Destination group.
     * @param info New info item to insert.
     */
    void addLast(final InfoGroup group, final Info info);

    /**
     * Checks if info item is in a group.
     *
     * @param group Group to test.
     * @param info Info object.
     * @return True if item was found in group.
     */
    boolean contains(final InfoGroup group, final Info info);

    /**
     * Remove info item from a group.
     *
     * @param group Organizational group.
     * @param info Item to remove.
     * @return true if item was removed.
     */
    boolean remove(final InfoGroup group, final Info info);

    /**
     * Remove a specific index from a group.
     *
     * @param group Organizational group for the remove.
     * @param index Index to remove.
     * @return Info object at the remove index.
     */
    Info remove(final InfoGroup group, final int index);

    /**
     * Get info object at a certain index from group.
     *
     * @param group Organizational group.
     * @param index Info index in group.
     * @return Info object.
     */
    Info getInfo(final InfoGroup group, final int index);

    /**
     * Remove an entire organizational group.
     *
     * @param group Group identifier.
     * @return true if the group was removed.
     */
    boolean remove(final InfoGroup group);

    /**
     * Get the amount of info items in a group.
     *
     * @param group Group to get count from.
     * @return Number of info objects in group.
     */
    int getInfoCount(final InfoGroup group);
}
