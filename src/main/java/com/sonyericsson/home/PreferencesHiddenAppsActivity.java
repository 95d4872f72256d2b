/*
 * Lets the user choose which launcher activities to hide, stored as one separator-joined string
 * under the hiddenActivities preference. buildAppList runs first. It queries each activity that
 * answers MAIN with LAUNCHER, sorts them by label, and fills the checkboxes array and the list
 * adapter in the same order as riList. On save, each entry's checked state is merged into a copy
 * of the loaded string. Only a changed string is written and followed by a restart; otherwise the
 * screen just closes. All membership checks use substring matching.
 */
package com.sonyericsson.home;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PreferencesHiddenAppsActivity extends ListActivity {
    Button mSave;
    /**
     * The value as loaded; it is compared with mNewKeyValue to decide whether anything needs
     * saving.
     */
    String mOldKeyValue;
    String mNewKeyValue;
    /**
     * Indexed in step with riList, so entry i is the model for riList.get(i).
     */
    ExtendedCheckBox[] checkboxes;
    ExtendedCheckBoxListAdapter mAppListAdapter;
    List<ResolveInfo> riList;

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preferences_hidden_apps);

        setTitle("App Drawer: Hidden Applications");

        // Read from the default preferences file; the hard-coded string is used only when the key
        // is absent.
        mOldKeyValue = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getString("hiddenActivities", "com.example.android.apis.ApiDemos");
        mNewKeyValue = mOldKeyValue;
        buildAppList();

        mSave = (Button) findViewById(R.id.SAVE);
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("old_string_btn", mOldKeyValue);
                // Walks every app in list order, appending checked names and removing unchecked
                // ones.
                for (int i = 0; i < riList.size(); i++) {
                    boolean bOn = checkboxes[i].getChecked();
                    String key = checkboxes[i].getActName();
                    if (bOn) {
                        // To avoid duplicated registering
                        if (mNewKeyValue.contains(key) == false) {
                            // Keys are joined with "|"
                            mNewKeyValue = mNewKeyValue + "|" + key;
                        }
                    } else {
                        // Removes the name with its leading separator first, then any bare
                        // occurrence. For example, unchecking b in a|b|c gives a|c, and unchecking
                        // a in a|b gives |b.
                        if (mNewKeyValue.contains(key) == true) {
                            // deleting "|key"
                            mNewKeyValue = mNewKeyValue.replace("|" + key, "");

                            // deleting a key without a leading separator
                            mNewKeyValue = mNewKeyValue.replace(key, "");
                        }
                    }
                }
                Log.d("new_string_btn", mNewKeyValue);

                // String equality, not the checkbox clicks, decides whether to save, so toggling
                // an entry and toggling it back writes nothing.
                if (mOldKeyValue.equals(mNewKeyValue) == false) {
                    // Save new value into this key "hiddenActivities"

                    Context ctx = v.getContext();
                    // This file name matches the default preferences file when the package is
                    // com.sonyericsson.home.
                    SharedPreferences prefs = ctx.getSharedPreferences(
                            "com.sonyericsson.home_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();

                    edit.putString("hiddenActivities", mNewKeyValue);
                    // commit writes synchronously, so the value is stored before the restart call
                    // below.
                    edit.commit();

                    Restarter res = new Restarter();
                    res.Restart(ctx);
                } else
                    finish();
            }
        });
    }

    /**
     * riList is sorted before the checkboxes are created, so adapter rows, checkboxes and riList
     * share indices. An app starts checked when its activity name appears anywhere in the loaded
     * string.
     */
    private void buildAppList() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager packageManager = getPackageManager();
        riList = packageManager.queryIntentActivities(intent, 0);
        PreferencesHiddenAppsActivity.ApplicationInfoComparator comparator = new PreferencesHiddenAppsActivity.ApplicationInfoComparator(
                packageManager);
        Collections.sort(this.riList, comparator);

        checkboxes = new ExtendedCheckBox[riList.size()];
        mAppListAdapter = new ExtendedCheckBoxListAdapter(this);
        for (int i = 0; i < riList.size(); i++) {
            String name;
            boolean checked;
            String title;
            Drawable icon;

            name = riList.get(i).activityInfo.name;
            checked = mOldKeyValue.contains(name);
            // Label and icon are loaded once per app here; the comparator reloaded labels on every
            // comparison while sorting.
            title = riList.get(i).loadLabel(packageManager).toString();
            icon = riList.get(i).loadIcon(packageManager);
            checkboxes[i] = new ExtendedCheckBox(title, checked, name, icon);

            mAppListAdapter.addItem(checkboxes[i]);
        }
        setListAdapter(mAppListAdapter);
    }

    /**
     * List item click.
     * 
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View,
     * int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Orders ResolveInfo by its loaded label using the default-locale Collator, so the order
     * follows locale rules rather than raw character codes.
     */
    private class ApplicationInfoComparator implements Comparator<ResolveInfo> {
        private final Collator mCollator = Collator.getInstance();
        private PackageManager mPm;

        public ApplicationInfoComparator(PackageManager pm) {
            this.mPm = pm;
        }

        public final int compare(ResolveInfo lhs, ResolveInfo rhs) {
            return this.mCollator.compare(lhs.loadLabel(this.mPm).toString(),
                    rhs.loadLabel(this.mPm).toString());
        }
    }

}
