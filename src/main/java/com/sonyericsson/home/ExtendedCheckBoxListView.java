/*
 * Builds one horizontal list row for an ExtendedCheckBox: its icon, a CheckBox and its label,
 * sized in density-independent units. The CheckBox and the wrapped ExtendedCheckBox hold the
 * checked state together, and each path that changes it writes to both, so the model read later
 * matches what the row shows. Tapping anywhere in the row toggles the state. A tap on the CheckBox
 * itself is copied into the model after the CheckBox has flipped.
 */
package com.sonyericsson.home;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExtendedCheckBoxListView extends LinearLayout {
    private TextView mText;
    private CheckBox mCheckBox;
    private ExtendedCheckBox mExtendedCheckBox;
    private ImageView mIcon;
    private float mSCALE;

    public ExtendedCheckBoxListView(Context context, ExtendedCheckBox extCheckBox) {
        super(context);
        this.setOrientation(HORIZONTAL);

        // Multiplying by the display density turns dp into pixels. For example, 10 dp at density
        // 1.5 gives 15 px after the int cast.
        mSCALE = context.getResources().getDisplayMetrics().density;

        mExtendedCheckBox = extCheckBox;

        mIcon = new ImageView(context);
        mIcon.setImageDrawable(mExtendedCheckBox.getIcon());
        mIcon.setPadding((int) (10 * mSCALE), (int) (5 * mSCALE), (int) (10 * mSCALE),
                (int) (5 * mSCALE));

        mText = new TextView(context);
        mText.setText(mExtendedCheckBox.getText());

        mCheckBox = new CheckBox(context);
        mCheckBox.setChecked(extCheckBox.getChecked());
        mCheckBox.setPadding(0, 0, (int) (10 * mSCALE), 0);

        // The CheckBox has already flipped its own state when this listener runs, so reading it
        // here copies the new value into the model.
        mCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mExtendedCheckBox.setChecked(getCheckBoxState());
            }
        });

        addView(mIcon, new LinearLayout.LayoutParams((int) (52 * mSCALE), (int) (42 * mSCALE)));
        addView(mCheckBox, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        // The label and icon take no clicks or focus, so taps on them reach the row's own listener
        // below.
        mText.setClickable(false);
        mText.setFocusable(false);
        mText.setFocusableInTouchMode(false);
        mIcon.setClickable(false);
        mIcon.setFocusable(false);
        mIcon.setFocusableInTouchMode(false);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleCheckBoxState();
            }
        });
    }

    public void setText(String words) {
        mText.setText(words);
    }

    /**
     * Toggles from the CheckBox's current state and updates both the widget and the model through
     * setCheckBoxState.
     */
    public void toggleCheckBoxState() {
        setCheckBoxState(!getCheckBoxState());
    }

    public void setCheckBoxState(boolean bool) {
        mCheckBox.setChecked(bool);
        mExtendedCheckBox.setChecked(bool);
    }

    public boolean getCheckBoxState() {
        return mCheckBox.isChecked();
    }

    public String getActName() {
        return mExtendedCheckBox.getActName();
    }
}
