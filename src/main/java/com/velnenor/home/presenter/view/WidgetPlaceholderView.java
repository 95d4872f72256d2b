package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Utils;

/**
 * Draws a placeholder square for a missing widget.
 */
public final class WidgetPlaceholderView extends Component {
    /**
     * The cached widget label.
     */
    private final String mLabel;

    /**
     * The corner radius of the rounded square.
     */
    private final int mCornerRadius;

    /**
     * Reusable rect used to render the rounded square.
     */
    private final RectF mRectInstance;

    /**
     * The {@link com.velnenor.flix.components.Image} to simulate a text over the view.
     */
    private final Image mLabelView;

    /**
     * Creates the component and sets up childViews.
     * @param scene the scene in which the component is displayed
     * @param label the label to be drawn
     */
    public WidgetPlaceholderView(Scene scene, String label) {
        super(scene);
        prepareForDrawing();

        mLabelView = new Image(scene);
        addChild(mLabelView);
        mLabel = label;

        final Paint paint = getPaint();
        // Semi-transparent grey: the alpha byte is 0x99 of 0xFF.
        paint.setColor(0x99666666);

        Resources res = scene.getContext().getResources();
        mCornerRadius = res.getDimensionPixelSize(R.dimen.widget_placeholder_corner_radius);

        mRectInstance = new RectF();
    }

    @Override
    public void setSize(float width, float height) {
        Context context = getScene().getContext();
        Resources res = context.getResources();
        int margin = res.getDimensionPixelSize(R.dimen.widget_placeholder_margin);
        int padding = res.getDimensionPixelSize(R.dimen.widget_placeholder_text_view_padding);
        // The margin is subtracted once per dimension and truncated to int. Example: 200 x 100
        // with margin 8 gives 192 x 92.
        super.setSize((int) (width - margin), (int) (height - margin));

        int textColor = Color.BLACK;

        // A new TextView and label bitmap are built on every setSize() call. getWidth() below
        // already returns the reduced width set above.
        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setHorizontalFadingEdgeEnabled(true);
        textView.setGravity(Gravity.CENTER);
        textView.setText(mLabel);
        // Limits the text to the placeholder height so the label bitmap does not grow taller than
        // the square.
        textView.setMaxHeight((int) (height - margin));
        textView.setPadding(padding, padding, padding, padding);

        Bitmap textBitmap = Utils.createBitmapFromView(textView, (int) getWidth(), -1,
                Bitmap.Config.ARGB_4444);
        mLabelView.setBitmap(textBitmap);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Refilled from the current size on each draw, so resizes show without allocating in
        // onDraw.
        mRectInstance.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(mRectInstance, mCornerRadius, mCornerRadius, getPaint());
    }
}
