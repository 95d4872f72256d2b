package com.sonyericsson.home.layer.desktop;

import com.sonyericsson.grid.GridRect;
import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;

/**
 * A class representing a rectangle. Adds a pane to the
 * {@link GridRect}.
 */
public class DesktopRect extends GridRect {

    /**
     * Pane value of an unset rect. This is used to detect the first call to union().
     */
    private static final int INVALID = -1;

    /** The pane index. */
    public int pane = INVALID;

    /**
     * see {@link GridRect#overlaps(GridRect)}.
     * <p>
     * If the pane is different, it is not overlapping.
     *
     * @param rect The DesktopRect
     * @return True if the this and rect are overlapping
     */
    public boolean overlaps(DesktopRect rect) {
        // Rects on different panes never overlap, whatever their cells. A rect still at pane -1
        // therefore overlaps only other unset rects.
        return (rect.pane == pane)
                ? super.overlaps(rect) : false;
    }

    /**
     * see {@link GridRect#set(GridRect)}.
     *
     * @param rect The DesktopRect
     */
    public void set(DesktopRect rect) {
        super.set(rect);
        pane = rect.pane;
    }

    /**
     * see {@link GridRect#union(GridRect)}.
     * <p>
     * If the pane is different, it is not unioning.
     *
     * @param rect The DesktopRect
     */
    public void union(DesktopRect rect) {
        // On a reset rect the first union copies the argument. Later unions with a rect on another
        // pane are ignored.
        if (pane == INVALID) {
            set(rect);
        } else if (pane == rect.pane) {
            super.union(rect);
        }
    }

    /**
     * see {@link GridRect#reset()}.
     */
    @Override
    public void reset() {
        // Puts the rect back into the state that union treats as empty.
        pane = INVALID;
        super.reset();
    }

    @Override
    public int hashCode() {
        // Adds the pane to GridRect's hash, as equals adds it to GridRect's comparison.
        return 31 * super.hashCode() + pane;
    }

    /**
     * see {@link GridRect#equals(Object)}.
     *
     * @param obj The Object
     * @return True if equal
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!super.equals(obj)) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        DesktopRect other = (DesktopRect) obj;
        if (pane != other.pane) {
            return false;
        }
        return true;
    }


    /**
     * The factory to serialize and deserialize a DesktopRect.
     */
    public static class DesktopRectFactory extends NodeFactory {

        /** The current version. */
        private static final int VERSION = 1;

        private static final String KEY_VERSION = "version";
        private static final String KEY_PANE = "pane";
        private static final String KEY_CELLX = "cellx";
        private static final String KEY_CELLY = "celly";
        private static final String KEY_SPANX = "spanx";
        private static final String KEY_SPANY = "spany";

        /**
         * {@inheritDoc}
         */
        @Override
        public Object fromNode(Node node) {
            DesktopRect desktopLayout = new DesktopRect();
            // Missing keys fall back to pane 0, cell 0,0 and a 1x1 span. The stored version is not
            // read.
            desktopLayout.pane = node.getInt(KEY_PANE, 0);
            desktopLayout.col = node.getInt(KEY_CELLX, 0);
            desktopLayout.row = node.getInt(KEY_CELLY, 0);
            desktopLayout.colSpan = node.getInt(KEY_SPANX, 1);
            desktopLayout.rowSpan = node.getInt(KEY_SPANY, 1);
            return desktopLayout;
        }

        @Override
        public Node toNode(Object source) {
            DesktopRect desktopLayout = (DesktopRect) source;
            Node node = new Node();
            node.put(KEY_VERSION, VERSION);
            node.put(KEY_PANE, desktopLayout.pane);
            node.put(KEY_CELLX, desktopLayout.col);
            node.put(KEY_CELLY, desktopLayout.row);
            node.put(KEY_SPANX, desktopLayout.colSpan);
            node.put(KEY_SPANY, desktopLayout.rowSpan);
            return node;
        }
    }
}
