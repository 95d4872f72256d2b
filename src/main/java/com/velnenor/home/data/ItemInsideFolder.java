package com.velnenor.home.data;

/**
 * Simple class for returning the result of a search inside a folder.
 */
public final class ItemInsideFolder {

    /**
     * The item you are looking for
     */
    public final Item item;

    /**
     * The position in the folder
     */
    public final int index;

    /**
     * The folder themselves.
     */
    public final FolderItem folder;

    /**
     * Creates a new ItemInsideFolder.
     * @param item the requested item
     * @param index the index in the folder
     * @param folder the folder themselves
     */
    public ItemInsideFolder(Item item, int index, FolderItem folder) {
        // References are stored as given. Nothing is copied or checked against the folder.
        this.item = item;
        this.index = index;
        this.folder = folder;
    }
}
