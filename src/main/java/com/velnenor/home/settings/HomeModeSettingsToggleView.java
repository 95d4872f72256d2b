package com.velnenor.home.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sonyericsson.home.R;

/**
 * View containing radio buttons for choosing the Home mode, either the automatic desktop
 * mode or the user's own desktop.
 */
public class HomeModeSettingsToggleView extends LinearLayout {

    /**
     * Create a new instance of the view.
     *
     * @param context The context that is used.
     */
    public HomeModeSettingsToggleView(Context context) {
        this(context, null);
    }

    /**
     * Create a new instance of the view.
     *
     * @param context The context that is used.
     * @param attrs The attributes for this view
     */
    public HomeModeSettingsToggleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Create a new instance of the view.
     *
     * @param context The context that is used.
     * @param attrs The attributes for this view
     * @param defStyle The style for this view
     */
    public HomeModeSettingsToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // This currently always returns false, so the button whose value is false starts out
        // checked.
        boolean enable = HomeSettingsPreferenceManager.isAutomaticDesktopMode(getContext());
        RadioGroup radioGroup = getRadioGroup();
        // The initial selection is made before the listener is attached, so no change event fires
        // for it. updateModeEnabled sets the info text itself.
        updateModeEnabled(radioGroup, enable);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                updateInformationText(radioGroup, checkedId);
            }
        });
    }

    /**
     * Update the information text for the mode setting.
     *
     * @param radioGroup The radio group where the current checked button is
     * @param checkedId The id of the checked button
     */
    private void updateInformationText(RadioGroup radioGroup, int checkedId) {
        // checkedId must name a ValuedRadioButton inside the group. The cast and getValue() rely
        // on that.
        ValuedRadioButton eventadapter = (ValuedRadioButton) radioGroup.findViewById(checkedId);
        TextView infoTextView = (TextView) findViewById(R.id.home_mode_settings_info);
        if (eventadapter.getValue()) {
            infoTextView.setText(R.string.preference_home_mode_info_automatic_desktop);
        } else {
            infoTextView.setText(R.string.preference_home_mode_info_my_desktop);
        }
    }

    /**
     * Mark the current mode as enabled.
     *
     * @param radioGroup Radio view group containing the toggles.
     * @param enable True to enable the automatic desktop mode, false for the other
     */
    private void updateModeEnabled(RadioGroup radioGroup, boolean enable) {
        // The first ValuedRadioButton whose value equals enable is checked. Other child types are
        // skipped. If no button matches, nothing is checked and the info text is left as inflated.
        int count = radioGroup.getChildCount();
        for (int i = 0; i < count; i++) {

            View view = radioGroup.getChildAt(i);
            if (view instanceof ValuedRadioButton) {
                ValuedRadioButton button = (ValuedRadioButton) view;
                if (button.getValue() == enable) {
                    int id = view.getId();
                    // check() would call the change listener if one were set. During
                    // onFinishInflate none is set yet, so the text is updated on the next line.
                    radioGroup.check(id);
                    updateInformationText(radioGroup, id);
                    break;
                }
            }
        }
    }

    /**
     * Gets the RadioGroup containing the toggles.
     *
     * @return the RadioGroup
     */
    private RadioGroup getRadioGroup() {
        return (RadioGroup) findViewById(R.id.home_mode_settings_radio_group);
    }
}
