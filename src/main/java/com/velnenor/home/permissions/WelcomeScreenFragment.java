/*
 * Shows the consent welcome screen with an agree button and a no-thanks button. Both buttons
 * report the choice through one listener to the hosting activity, if that activity implements
 * WelcomeScreenListener. onViewCreated looks up the legal-text view before onResume runs, and on
 * each resume the text is rebuilt from its resource so that its in-app links open the personal
 * data dialog instead of a URL.
 */
package com.velnenor.home.permissions;

import android.app.Fragment;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonyericsson.home.R;

/**
 * Welcome screen for the search data retrieval consent.
 */
public class WelcomeScreenFragment extends Fragment {
    private TextView mPrivacyTextView;

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If the hosting activity does not implement the interface, clicks on either button
            // are ignored.
            WelcomeScreenListener listener = getActivity() instanceof WelcomeScreenListener ? (WelcomeScreenListener) getActivity() : null;
            if (listener != null) {
                // Only the agree button counts as agreement, so any other view sharing this
                // listener reports false.
                listener.onWelcomeScreenFinished(view.getId() == R.id.i_agree_button);
            }
        }
    };

    /**
     * Creates a new welcome screen fragment.
     * @return The newly created welcome screen fragment instance.
     */
    public static WelcomeScreenFragment newInstance() {
        return new WelcomeScreenFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.welcome_screen, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView mPrivacyTextView = this.mPrivacyTextView;

        // getText keeps the styling spans from the string resource, which is where the URLSpans
        // come from.
        CharSequence text = getText(R.string.home_search_welcome_screen_legal_info);
        SpannableStringBuilder message = new SpannableStringBuilder(text);

        int length = text.length();
        final URLSpan[] spans = message.getSpans(0, length, URLSpan.class);
        for (final URLSpan span : spans) {
            // Only URLs with this prefix are replaced. All other links keep their normal URLSpan
            // behavior through the movement method.
            if (span.getURL().startsWith("home://")) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        // Only this exact URL opens the dialog; other links with the same prefix
                        // become clickable but do nothing.
                        if (span.getURL().equals("home://personaldata")) {
                            PersonalDataDialog dialog = PersonalDataDialog.newInstance();
                            dialog.show(getFragmentManager(), dialog.getClass().getName());
                        }
                    }
                };
                // Start, end and flags are read before removeSpan, because a removed span no
                // longer has a position in the text.
                int start = message.getSpanStart(span);
                int end = message.getSpanEnd(span);
                int flags = message.getSpanFlags(span);
                message.removeSpan(span);
                message.setSpan(clickableSpan, start, end, flags);
                // The replacement text is colored with the view's default link color so that it
                // still looks like a link.
                int defaultColor = mPrivacyTextView.getLinkTextColors().getDefaultColor();
                message.setSpan(new ForegroundColorSpan(defaultColor), start, end, flags);
            }
        }

        // Since this runs on every resume, the spans are rebuilt from the resource each time, not
        // layered onto the previous text.
        mPrivacyTextView.setText(message);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mPrivacyTextView = (TextView) view.findViewById(R.id.personal_data_explanation);
        // LinkMovementMethod is what passes taps to the ClickableSpans; without it the links would
        // not respond.
        mPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        view.findViewById(R.id.i_agree_button).setOnClickListener(mClickListener);
        view.findViewById(R.id.no_thanks_button).setOnClickListener(mClickListener);
    }

    /** Interface for the WelcomeScreenFragment which notifies the listener fragment or activity that it is finished.
     *
     */
    public interface WelcomeScreenListener {
        /**
         * Notifies the fragment or activity that implements this interface with the result of the agree/click question.
         * @param legalAgreed True if the user agreed.
         */
        void onWelcomeScreenFinished(boolean legalAgreed);
    }
}
