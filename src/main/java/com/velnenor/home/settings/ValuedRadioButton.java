package com.velnenor.home.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.sonyericsson.home.R;

/**
 * Radio button that associates a value with the view.
 */
public class ValuedRadioButton extends RadioButton {

    /**
     * The associated value.
     */
    private boolean mValue;

    /**
     * Constructs new instance of the {@link ValuedRadioButton view}
     * @param context Application context.
     */
    public ValuedRadioButton(Context context) {
        this(context, null);
    }

    /**
     * Constructs new instance of the {@link ValuedRadioButton view}
     * @param context Application context.
     * @param attrs attribute set.
     */
    public ValuedRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    /**
     * Constructs new instance of the {@link ValuedRadioButton view}
     * @param context Application context.
     * @param attrs attribute set.
     * @param defStyle style information.
     */
    public ValuedRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // attrs is null when the one-argument constructor is used. The attribute then reads its
        // default, leaving mValue false.
        TypedArray typedArray =
                getContext().getTheme().obtainStyledAttributes(attrs,
                        R.styleable.ValuedRadioButton, 0, 0);
        try {
            initStyledAttributes(typedArray);
        } finally {
            // The TypedArray is recycled even if reading the attribute throws.
            typedArray.recycle();
        }
    }

    /**
     * Get the associated value to the view.
     *
     * @return true or false depending on style information.
     */
    public boolean getValue() {
        return mValue;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        //When button is clicked it's checked.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    /**
     * Retrieve style information for the value.
     *
     * @param typedArray The attributes of the style
     */
    private void initStyledAttributes(TypedArray typedArray) {
        // Index 0 is the first attribute in R.styleable.ValuedRadioButton. The value is false when
        // the attribute is absent.
        mValue = typedArray.getBoolean(0, false);
    }
}
