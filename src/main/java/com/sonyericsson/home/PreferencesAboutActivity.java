/*
 * Builds an About screen in code: a vertical column with the launcher icon, the app name, a
 * version line, a description and a Donate button. The version line joins the installed package's
 * version name with a date taken from the APK's classes.dex entry. Both lookups return an empty
 * string on any failure, so the line shrinks instead of crashing. Margins are set only after the
 * column is added as content, because each child gets its LinearLayout params when it is added.
 */
package com.sonyericsson.home;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PreferencesAboutActivity extends Activity {

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("About Xperia\u2122 Home");

        // Display density, used below to turn dp values into pixels.
        float SCALE = getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(this);
        TextView name = new TextView(this);
        TextView version = new TextView(this);
        TextView description = new TextView(this);
        ImageView image = new ImageView(this);
        Button donate = new Button(this);

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setVerticalFadingEdgeEnabled(true);

        name.setText(getString(R.string.home_application_name_txt));
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);

        version.setText(getVersion() + getTimeStamp());
        version.setGravity(Gravity.CENTER_HORIZONTAL);
        version.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        description
                .setText("\nModified by Alex Sample (asample)\n\nCopyright \u00A9 2012\nSony Mobile Communications AB\n\nIf you like this launcher and would like to see a continued development, please consider a small donation.\n");
        description.setGravity(Gravity.LEFT);
        description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        image.setImageResource(R.drawable.homescreen_application_launcher);
        // This padding is in raw pixels and is not scaled by density.
        image.setPadding(0, 17, 0, 12);

        donate.setText("Donate");
        float dps = 50;
        // 50 dp in pixels, rounded to nearest by adding 0.5 before truncation. For example, at
        // density 1.5 that is 75.5, so 75.
        final int dinset = (int) (dps * SCALE + 0.5f);

        // Opens the donation page in whichever app handles a VIEW intent for that URL.
        // startActivity throws ActivityNotFoundException if there is none.
        donate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent donate = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donations@example.com&item_name=Donation+Xperia+Home&no_shipping=1"));
                startActivity(donate);
            }
        });

        layout.addView(image);
        layout.addView(name);
        layout.addView(version);
        layout.addView(description);
        layout.addView(donate);
        addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // The cast holds because addView gave the button LinearLayout.LayoutParams, which extend
        // MarginLayoutParams. This must follow addView, since before it the view has no layout
        // params.
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)
                donate.getLayoutParams();
        margin.setMargins(dinset, 0, dinset, 0);
        // Reuses dps for a 5 dp side inset on the description text.
        dps = 5;
        final int dinset2 = (int) (dps * SCALE + 0.5f);

        ViewGroup.MarginLayoutParams margin2 = (ViewGroup.MarginLayoutParams)
                description.getLayoutParams();
        margin2.setMargins(dinset2, 0, dinset2, 0);
    }

    /**
     * Returns two spaces followed by the time of the classes.dex entry, in the locale's default
     * date format. If the package lookup, opening the zip or reading the entry throws, it returns
     * an empty string. A missing entry makes getTime throw NullPointerException, which the catch
     * also absorbs.
     */
    @SuppressWarnings("deprecation")
    private String getTimeStamp() {
        String sresult = "";

        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);

            // Build date is taken from the timestamp of classes.dex inside the APK
            ZipFile zf = new ZipFile(ai.sourceDir);
            try {
                ZipEntry ze = zf.getEntry("classes.dex");
                long time = ze.getTime();
                sresult = "  "
                        + SimpleDateFormat.getDateInstance().format(new Date(time));
            } finally {
                // Closes the APK even when reading the entry fails; the outer catch still applies
                // afterwards.
                zf.close();
            }
        } catch (Exception e) {
            // ignore
        }

        return sresult;
    }

    /**
     * Returns the prefix v. followed by versionName, or an empty string if the package lookup
     * throws.
     */
    private String getVersion() {
        String sresult = "";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            sresult = "v." + pInfo.versionName;

        } catch (Exception e) {
            // ignore
        }

        return sresult;
    }
}
