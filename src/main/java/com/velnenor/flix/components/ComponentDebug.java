package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.velnenor.flix.debug.Logx;

/**
 * The component debug class.
 */
public final class ComponentDebug {
    /**
     * Per-component debug settings. The component is fixed at construction, while the flags and
     * border colour can change at any time.
     */
    protected final Component mComponent;
    protected boolean mRenderName;
    protected int mBorderColor;
    protected boolean mRenderBorders;
    protected boolean mRenderCullingArea;
    protected Throwable mComponentOriginTrace;

    /**
     * One Paint is shared by every render method, so each method sets the style and colour it
     * needs before drawing rather than relying on what the previous call left behind.
     */
    private static final Paint sPaint = new Paint();
    private static boolean sRenderPivotPoints = true;
    private static boolean sRenderNames;
    static boolean sDebugRenderAllBorders;

    /**
     * Ids start at 10000 and grow by one per call.
     */
    private static int sCurrentDebugId = 10000;

    static {
        sPaint.setTextSize(26);
        sPaint.setAntiAlias(true);
    }

    /**
     * Create a new instance.
     * @param component the component
     */
    public ComponentDebug(Component component) {
        mComponent = component;
    }

    /**
     * Get a new unique debug id.
     * @return the next unique debug id
     */
    public static synchronized int getNextDebugId() {
        // Synchronized so two threads never get the same id. The post-increment returns the value
        // before increasing it, so the first call returns 10000.
        return sCurrentDebugId++;
    }

    /**
     * Get the component origin. Only returns something meaningful if a component origin trace
     * has been recorded.
     * @return the component origin, or null if unknown
     */
    public final StackTraceElement getComponentOrigin() {
        // Without a recorded trace there is nothing to search, and null is returned.
        if (mComponentOriginTrace != null) {
            StackTraceElement[] traces = mComponentOriginTrace.getStackTrace();
            // The first entry is component construction
            for (int i = 1; i < traces.length; i++) {
                StackTraceElement stackTraceElement = traces[i];
                // Find the first entry not inside flix, which is the user creating the component
                if (!stackTraceElement.getClassName().startsWith("com.velnenor.flix")) {
                    return stackTraceElement;
                }
            }
        }
        return null;
    }

    /**
     * Get if this component renders its border.
     * @return true if the border will be rendered, false otherwise
     */
    public final boolean isRenderingBorders() {
        return mRenderBorders;
    }

    /**
     * Get if this component renders its culling area.
     * @return true if the culling area will be rendered, false otherwise
     */
    public final boolean isRenderingCullingArea() {
        return mRenderCullingArea;
    }

    /**
     * Render the debug representation of this component.
     * @param component the component
     * @param c the canvas to render into
     */
    protected static void renderDebug(Component component, Canvas c) {
        float width = component.mWidth;
        float height = component.mHeight;

        // Fill with some red
        renderFilledRect(c, 0, 0, width, height, 0x0fff0000);

        // Padding area
        if (component.mPadding != null) {
            // Padding lies outside the bounds, so the inner edges are negated or added to the
            // size. A left padding of 10 gives a band from -10 to 0.
            renderFilledBorder(c, width, height,
                    -component.mPadding.left,
                    -component.mPadding.top,
                    width + component.mPadding.right,
                    height + component.mPadding.bottom,
                    0x3f0000ff);
        }
        // Inner margin area
        if (component.mInnerMargin != null) {
            // The inner margin lies inside the bounds. A left margin of 10 gives a band from 0 to
            // 10.
            renderFilledBorder(c, width, height,
                    component.mInnerMargin.left,
                    component.mInnerMargin.top,
                    width - component.mInnerMargin.right,
                    height - component.mInnerMargin.bottom,
                    0x3f00ff00);
        }
        // Render a border around
        int borderCol;
        if (component.mDebug != null) {
            borderCol = component.mDebug.mBorderColor;
        } else {
            borderCol = 0xffff00;
        }
        // This forces alpha 0xaf onto the colour, so an RGB-only value is still drawn. The default
        // 0xffff00 becomes 0xafffff00. Alpha bits that are already set are kept by the OR.
        borderCol |= 0xaf000000;

        sPaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws a hairline one pixel wide, whatever the canvas transform.
        sPaint.setStrokeWidth(0);
        sPaint.setColor(borderCol);
        // Subtracting 1 keeps the right and bottom edges inside the component's area.
        c.drawRect(0, 0, width - 1, height - 1, sPaint);

        if (sRenderNames || (component.mDebug != null && component.mDebug.mRenderName)) {
            // Render the name
            final float textOffst = sPaint.descent() - sPaint.ascent();
            sPaint.setColor(0xff000000);
            String name = component.getName();
            if (name == null) {
                name = component.toShortString();
            }
            // The name is drawn in black one pixel down and right, then in light green on top,
            // giving a shadow that reads on both light and dark backgrounds.
            c.drawText(name, 4, 1 + textOffst, sPaint);
            sPaint.setColor(0xff7fff7f);
            c.drawText(name, 3, 0 + textOffst, sPaint);
        }

        if (sRenderPivotPoints) {
            // Each arm of the pivot cross extends r from the centre, where r is 0.5% of the canvas
            // height. A 1920-pixel canvas gives r = 9. The pivot is a fraction of the size, so the
            // centre is mPivotX * width.
            int r = (int) (c.getHeight() * 0.005f);
            renderFilledRect(c, component.mPivotX * component.getWidth() - r, component.mPivotY
                    * component.getHeight() - 1,
                    component.mPivotX * component.getWidth() + r, component.mPivotY
                            * component.getHeight() + 1, 0xffff7fff);
            renderFilledRect(c, component.mPivotX * component.getWidth() - 1, component.mPivotY
                    * component.getHeight() - r,
                    component.mPivotX * component.getWidth() + 1, component.mPivotY
                            * component.getHeight() + r, 0xffff7fff);
        }

    }

    /**
     * Render a filled rectangle.
     * @param canvas the canvas to render into
     * @param left the left coordinate
     * @param top the top coordinate
     * @param right the right coordinate
     * @param bottom the bottom coordinate
     * @param color the color
     */
    protected static void renderFilledRect(Canvas canvas, float left, float top, float right, float bottom,
            int color) {
        sPaint.setStyle(Paint.Style.FILL);
        sPaint.setColor(color);
        canvas.drawRect(left, top, right, bottom, sPaint);
    }

    /**
     * Render a filled border.
     * @param canvas the canvas to render into
     * @param width the outer width
     * @param height the outer height
     * @param innerLeft the inner left coordinate
     * @param innerTop the inner top coordinate
     * @param innerRight the inner right coordinate
     * @param innerBottom the inner bottom coordinate
     * @param color the color
     */
    protected static void renderFilledBorder(Canvas canvas, float width, float height,
            float innerLeft, float innerTop, float innerRight, float innerBottom, int color) {
        // Bit hacky way to render the border, render the non-border area and intersect to create
        // the border
        sPaint.setStyle(Paint.Style.FILL);
        sPaint.setColor(color);

        // Taking min and max of each inner edge with the outer edge orders every pair, so inner
        // edges outside the bounds (padding) and inside them (margin) both give bands of positive
        // size.
        float l = Math.min(innerLeft, 0);
        float r = Math.max(innerLeft, 0);

        float t = Math.min(innerTop, 0);
        float b = Math.max(innerTop, 0);

        float l2 = Math.min(innerRight, width);
        float r2 = Math.max(innerRight, width);

        float t2 = Math.min(innerBottom, height);
        float b2 = Math.max(innerBottom, height);

        // The left and right bands span the full height. The top and bottom bands only span
        // between them, from r to l2, so no corner is painted twice with the translucent colour.
        canvas.drawRect(l, t, r, b2, sPaint);
        canvas.drawRect(l2, t, r2, b2, sPaint);
        canvas.drawRect(r, t, l2, b, sPaint);
        canvas.drawRect(r, t2, l2, b2, sPaint);
    }

    /**
     * Render the culling area.
     * <p>
     * Expects an untransformed canvas in the components coordinate system
     * @param component the component
     * @param c the canvas to render into
     */
    protected static void renderCullingArea(Component component, Canvas c) {
        float left, top, right, bottom;
        // Without a culling area, the whole canvas is outlined.
        if (component.mCullingArea != null) {
            left = component.mCullingArea.left;
            top = component.mCullingArea.top;
            right = component.mCullingArea.right;
            bottom = component.mCullingArea.bottom;
        } else {
            left = 0;
            top = 0;
            right = 0 + c.getWidth();
            bottom = 0 + c.getHeight();
        }

        // The culling area is given without the drawn offset, so the origin is shifted back by it.
        // The translate at the end must undo this exactly, because the caller keeps using the
        // canvas.
        c.translate(-component.getDrawnLeft(), -component.getDrawnTop());

        sPaint.setStyle(Paint.Style.FILL);
        sPaint.setColor(0x3fff00ff);
        c.drawRect(left, top, right, bottom, sPaint);
        sPaint.setColor(0xff000000);

        // The outline is drawn as black bands 16 wide, then white bands 4 wide on top, so the edge
        // shows on any background.
        float margin = 8;
        c.drawRect(left - margin, top - margin, right + margin, top + margin, sPaint);
        c.drawRect(left - margin, bottom - margin, right + margin, bottom + margin, sPaint);
        c.drawRect(left - margin, top + margin, left + margin, bottom - margin, sPaint);
        c.drawRect(right - margin, top + margin, right + margin, bottom - margin, sPaint);

        margin = 2;
        sPaint.setColor(0xffffffff);
        c.drawRect(left - margin, top - margin, right + margin, top + margin, sPaint);
        c.drawRect(left - margin, bottom - margin, right + margin, bottom + margin, sPaint);
        c.drawRect(left - margin, top + margin, left + margin, bottom - margin, sPaint);
        c.drawRect(right - margin, top + margin, right + margin, bottom - margin, sPaint);

        c.translate(component.getDrawnLeft(), component.getDrawnTop());
    }

    /**
     * Count the tree whose root is given by the component parameter, logging each component.
     * @param comp the root component
     * @param includeInvisible true if invisible components should be included
     * @param includeCulled true if culled components should be included
     * @param longNames true for long names
     * @param depth the maximum depth level
     * @param depthLevel the current depth level
     * @param condition the debug condition
     * @param columnCount the component count so far
     * @param tag the tag
     * @param sb the string builder
     * @return the new component count
     */
    private static int countTree(Component comp, boolean includeInvisible, boolean includeCulled,
            boolean longNames, int depth, int depthLevel, DebugCondition condition,
            int columnCount, String tag, StringBuilder sb) {
        // The tree is walked and counted even when nothing is logged. Logging needs a builder, and
        // the condition must be absent or true.
        final boolean log;
        final boolean visible;
        final boolean culled;
        if (sb == null || (condition != null && !condition.evaluate())) {
            log = false;
        } else {
            log = true;
        }
        if (log) {
            // One builder is reused for every line, so it is reset before each component.
            sb.setLength(0);
            visible = comp.isVisible();
            culled = comp.isCulled();
            for (int i = 0; i < depthLevel; i++) {
                sb.append("  ");
            }
            // An invisible component is wrapped in parentheses and a culled one in brackets. A
            // component that is both prints as "([...])".
            if (!visible) {
                sb.append('(');
            }
            if (culled) {
                sb.append('[');
            }
            sb.append(longNames ? comp.toLongString() : comp.toString());
            if (culled) {
                sb.append(']');
            }
            if (!visible) {
                sb.append(')');
            }

            Logx.Short.i(sb.toString());

        }
        // Depth 0 logs only the root. Children that are filtered out are skipped together with
        // their whole subtree, and are not counted.
        if (depthLevel < depth) {
            int nbrChild = comp.getNbrChildren();
            for (int i = 0; i < nbrChild; i++) {
                Component subComp = comp.getChild(i);
                if ((includeInvisible || subComp.isVisible())
                        && (includeCulled || !subComp.isCulled())) {
                    columnCount = countTree(subComp, includeInvisible, includeCulled, longNames,
                            depth, depthLevel + 1, condition, columnCount, tag, sb);
                }
            }
        }
        // The running total is passed down through columnCount. The +1 counts this component
        // itself.
        return columnCount + 1;
    }

    /**
     * Prints the scene tree.
     * @param comp the component
     */
    public static void printTree(Component comp) {
        StringBuilder sb = new StringBuilder();
        Logx.Short.i("Printing scene tree:");
        //Counting the tree
        int columnCount = countTree(comp, true, true, true, Integer.MAX_VALUE, 0, null, 0, null, sb);
        Logx.Short.i("");
        Logx.Short.i("Component count: " + columnCount);
    }

    /** A debug condition. */
    public static interface DebugCondition {
        /** Evaluate the condition.  */
        boolean evaluate();
    }

}
