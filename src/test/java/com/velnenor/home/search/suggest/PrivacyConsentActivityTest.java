/*
 * Drives the consent flow end to end in one Robolectric test. It unlocks the user and starts the
 * home activity so the app tray exists, then opens the tray to reach its search view and clicks
 * the recommendations card. The consent activity is built from the intent the home activity
 * started for a result, and its legal link and agree button are clicked. The stored acceptance and
 * the last broadcast are checked. The result is then handed back to the home activity through its
 * shadow, because the two activities were built separately, and the online-suggestions setting and
 * its source are read.
 */
package com.velnenor.home.search.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.search.AppTraySearchView;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.settings.UserSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The search's recommendations card asks for privacy consent; accepting it turns online
 * suggestions on and tells the services app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class PrivacyConsentActivityTest {

    /**
     * The rule comes from HomeTestSupport.freshStorage(), and the checks on stored consent and
     * settings below depend on the state it prepares.
     */
    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    @Test
    public void acceptingTurnsOnlineSuggestionsOn() throws Exception {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        // The unlock broadcast is sent before the home activity is built, and HomeTestSupport's
        // settle() follows both steps before anything reads their results.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        HomeStartTest.settle();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeStartTest.settle();
        Object presenter = HomeTestSupport.openAppTray(home);
        // The search view is a private field of the presenter that openAppTray returns, so it is
        // read by reflection under that exact field name; renaming the field breaks this line.
        AppTraySearchView search = ReflectionHelpers.getField(presenter, "mAppTraySearchView");

        // The recommendations card opens the consent screen for request 20.
        search.onPersonalizeCardClicked(true);
        // The card starts the consent screen for a result, so the started intent is taken from the
        // shadow's queue and its request code is checked before the consent activity is built from
        // that same intent.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(20, request.requestCode);
        Activity consent = Robolectric.buildActivity(PrivacyConsentActivity.class, request.intent)
                .setup().get();
        // The legal text links to what personal data is used.
        TextView legal = consent.findViewById(R.id.personal_data_explanation);
        ((Spanned) legal.getText()).getSpans(0, legal.length(), ClickableSpan.class)[0]
                .onClick(legal);
        // The first clickable span of the legal text is clicked above, and idling the main looper
        // lets the dialog it opens show before its title is compared with the personal-data title
        // string.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.home_search_personal_data_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Agreeing must both set RESULT_OK on the consent activity and store acceptance in the
        // privacy preferences.
        consent.findViewById(R.id.i_agree_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        assertTrue(PrivacyPreferenceManager.hasAcceptedHomeSearchPrivacy(
                PrivacyPreferenceManager.getInstance(app).getPreferences()));
        // Only the most recent broadcast the application sent is inspected, so a broadcast sent
        // after agreeing would make this check fail.
        Intent told = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.velnenor.xperiaservices.intent.action.ACTION_NOTIFY_ACTIVATION", told.getAction());

        // The result comes back to the app tray, which turns the suggestions on.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
        // After settle() lets the tray handle the result, the setting must read true and be
        // recorded with the welcome-screen source rather than the user source.
        HomeStartTest.settle();
        assertTrue(UserSettings.readBoolean(app, UserSettings.Setting.GET_ONLINE_SUGGESTIONS));
        assertEquals(UserSettings.Source.WELCOME_SCREEN,
                UserSettings.readSource(app, UserSettings.Setting.GET_ONLINE_SUGGESTIONS));
    }
}
