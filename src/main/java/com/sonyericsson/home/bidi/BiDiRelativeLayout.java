/*
 * A RelativeLayout whose constructor asks the bidi Utils helper to force left-to-right child
 * layout, which is skipped when reflection setup failed.
 */
package com.sonyericsson.home.bidi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Standard RelativeLayout but always LTR-based.
 */
public class BiDiRelativeLayout extends RelativeLayout {

    public BiDiRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Utils.setDirectionalityLeftToRight(this);
    }

}
