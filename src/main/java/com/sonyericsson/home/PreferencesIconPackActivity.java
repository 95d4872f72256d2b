/*
 * Lets the user pick an icon pack from a list built when the screen is created: four intent
 * queries gather installed activities, which join a fixed "none" entry and this app's own built-in
 * entry. While the activity is resumed it listens for preference changes, and a change to the icon
 * pack key triggers a restart through Restarter.
 */
package com.sonyericsson.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class PreferencesIconPackActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Created in onCreate, before any change callback can fire, and used to restart when the icon
	 * pack changes.
	 */
	private Restarter restarter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		restarter = new Restarter();
		addPreferencesFromResource(2131034126);
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final PackageManager packageManager = getPackageManager();

		ListPreference iconPack = (ListPreference) findPreference("iconPack");
		// Entries and values stay index-aligned: every add to one list is paired with an add to
		// the other, so entry i labels value i.
		ArrayList<String> entries = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();

		// Find apps that match
		List<ResolveInfo> packs = new ArrayList<ResolveInfo>();

		Intent main = new Intent(Intent.ACTION_MAIN, null);
		main.addCategory("com.fede.launcher.THEME_ICONPACK");
		List<ResolveInfo> shortPacks = packageManager.queryIntentActivities(
				main, 0);
		packs.addAll(shortPacks);

		shortPacks = packageManager.queryIntentActivities(new Intent(
				"org.adw.launcher.THEMES"), 0);
		packs.addAll(shortPacks);
		shortPacks = packageManager.queryIntentActivities(new Intent(
				"com.sonyericsson.home.ICONPACK"), 0);
		packs.addAll(shortPacks);
		shortPacks = packageManager.queryIntentActivities(new Intent(
				"com.sonyericsson.hpro.ICONPACK"), 0);
		packs.addAll(shortPacks);

		entries.add("None");
		values.add("none");
		
		entries.add("[Built-in] Xperia S");
		values.add(getPackageName());

		// Each match adds its label as the entry and its package name as the value; a package
		// matched by several queries is listed once per match.
		for (int i = 0; i < packs.size(); i++) {
			ResolveInfo packInfo = packs.get(i);

			entries.add(packInfo.loadLabel(packageManager).toString());
			values.add(packInfo.activityInfo.packageName.toString());
		}

		iconPack.setEntries(entries.toArray(new String[entries.size()]));
		iconPack.setEntryValues(values.toArray(new String[values.size()]));
		// Selects "none" when no value is stored yet.
		iconPack.setValue(prefs.getString("iconPack", "none"));
	}

	@Override
	protected void onResume() {

		super.onResume();
		// The listener is registered only between onResume and onPause, so changes made while
		// paused cause no restart.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {

		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the icon pack key restarts; other keys are ignored.
		if (key.equals("iconPack")) {
			restarter.Restart(this);
		}
	}

}
