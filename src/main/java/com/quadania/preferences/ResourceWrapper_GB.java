/*
 * Computes desktop cell sizes in pixels once and serves them through static getters, along with
 * layout choices taken from the launcher's shared preferences. init stores the application and
 * context in static fields and fills all four cell-size fields. getCellHeight, getCellWidth,
 * isAppShareEnabled and getCornerRadius read those fields, so init must run before any of them.
 * getMainLayout and getAttLayout read preferences from whatever context they are given.
 */
package com.quadania.preferences;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.sonyericsson.home.HomeApplication;
import com.sonyericsson.home.R;

public class ResourceWrapper_GB extends Activity {

	private static Context context;
	private static int portraitCellHeight;
	private static int portraitCellWidth;
	private static int landscapeCellHeight;
	private static int landscapeCellWidth;

	private static Application application;

	/**
	 * Maps the stored "desktopConfig" number to a layout: 2, 4 and 5 pick their variants, while
	 * any other number, the default "0" or a null context keeps R.layout.main. A non-numeric
	 * stored value makes parseInt throw NumberFormatException.
	 */
	public static int getMainLayout(Context c) {
		int desktopConfig = R.layout.main;
		if (c != null) {
			switch (Integer
					.parseInt(c.getSharedPreferences(
							"com.sonyericsson.home_preferences", Context.MODE_PRIVATE).getString(
							"desktopConfig", "0"))) {
			case 2:
				desktopConfig = R.layout.main_2c;
				break;
			case 4:
				desktopConfig = R.layout.main_4c;
				break;
			case 5:
				desktopConfig = R.layout.main_5c;
				break;
			}
		}
		return desktopConfig;
	}

	// Computes the desktop cell sizes from the display metrics and the desktop preferences.
	public static void init(Application app, Context c) {
		application = app;
		context = c;
		int desktopConfig = Integer.parseInt(context
				.getSharedPreferences("com.sonyericsson.home_preferences", Context.MODE_PRIVATE)
				.getString("desktopConfig", "0"));
		int numCols = Integer.parseInt(context.getSharedPreferences(
				"com.sonyericsson.home_preferences", Context.MODE_PRIVATE).getString(
				"numDesktopCols", "4"));
		int numRows = Integer.parseInt(context.getSharedPreferences(
				"com.sonyericsson.home_preferences", Context.MODE_PRIVATE).getString(
				"numDesktopRows", "4"));
		boolean disableDeskPager = context.getSharedPreferences(
				"com.sonyericsson.home_preferences", Context.MODE_PRIVATE).getBoolean(
				"autohideDeskPaginatorPort", false);
		boolean disableDeskPager2 = context.getSharedPreferences(
				"com.sonyericsson.home_preferences", Context.MODE_PRIVATE).getBoolean(
				"autohideDeskPaginatorLand", true);
		boolean textInStage = context.getSharedPreferences(
				"com.sonyericsson.home_preferences", Context.MODE_PRIVATE).getBoolean(
				"textInStage", true);
		int desktopWallpaperNudge = context.getResources()
				.getDimensionPixelSize(
						R.dimen.desktop_right_nudge_padding_right);
		int stageBreadth = context.getResources().getDimensionPixelSize(
				R.dimen.stage_breadth);
		int desktopPadding = context.getResources().getDimensionPixelSize(
				R.dimen.desktop_padding_left);

		WindowManager wm = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE));
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		float factor = metrics.density;
		int screenHeight = metrics.heightPixels;
		int screenwidth = metrics.widthPixels;
		// Adding 0.5f rounds dp to pixels. At density 1.5, 25 dp gives (int)(37.5 + 0.5) = 38 px,
		// and the 30 dp pager strip gives 45 px unless its autohide preference is set.
		int deskTop = (int) (25 * factor + 0.5f);
		int deskBottomPortrait = disableDeskPager ? 0 : ((int) (30 * factor + 0.5f));
		int deskBottomLand = disableDeskPager2 ? 0 : ((int) (30 * factor + 0.5f));

		int deskHeight;
		// Config 4 leaves the stage's height in the desktop. With height 800 and the numbers
		// above, 800 - 45 - 38 = 717, and 4 rows give 179 px per cell after integer division.
		if (desktopConfig == 4) {
			deskHeight = screenHeight - deskBottomPortrait - deskTop;
		}
		else {
			// Other configurations subtract the stage breadth, then add back 20 dp when text is
			// shown in the stage or 40 dp when it is not.
			deskHeight = screenHeight - stageBreadth + (!textInStage ? (int) (40 * factor + 0.5f) : (int) (20 * factor + 0.5f)) - deskBottomPortrait - deskTop;
		}
		// A stored row or column count of zero throws ArithmeticException here.
		portraitCellHeight = deskHeight / numRows;
		portraitCellWidth = screenwidth / numCols;

		int desktopWidth = desktopConfig == 4 ? screenwidth: screenwidth - desktopPadding - desktopWallpaperNudge;
		// Both orientations use the metrics read during this call. Landscape differs from portrait
		// only by the landscape pager setting and, outside config 4, by the side padding and
		// wallpaper nudge.
		landscapeCellHeight =  (screenHeight - deskBottomLand - deskTop) / numRows;
		landscapeCellWidth = desktopWidth / numCols;
	}

	/**
	 * Uses the context saved by init, so calling this before init throws NullPointerException.
	 */
	public static boolean isAppShareEnabled() {
		return context.getSharedPreferences("com.sonyericsson.home_preferences",
				Context.MODE_PRIVATE).getBoolean("appShare", false);
	}

	public static int getCornerRadius() {
		return context.getResources().getDimensionPixelSize(
				R.dimen.corner_radius_closed);
	}

	/**
	 * Applies the same preference mapping as getMainLayout, but chooses among the att layouts.
	 */
	public static int getAttLayout(Context c) {

		int desktopConfig = R.layout.main_att;
		if (c != null) {
			switch (Integer
					.parseInt(c.getSharedPreferences(
							"com.sonyericsson.home_preferences", Context.MODE_PRIVATE).getString(
							"desktopConfig", "0"))) {
			case 2:
				desktopConfig = R.layout.main_att_2c;
				break;
			case 4:
				desktopConfig = R.layout.main_att_4c;
				break;
			case 5:
				desktopConfig = R.layout.main_att_5c;
				break;
			}
		}
		return desktopConfig;
	}

	/**
	 * The application saved by init must be a HomeApplication, or the cast throws
	 * ClassCastException.
	 */
	public static int getCellHeight() {
		return !((HomeApplication) application).isLandscape() ? portraitCellHeight : landscapeCellHeight;
	}

	public static int getCellWidth() {
		return !((HomeApplication) application).isLandscape() ? portraitCellWidth
				: landscapeCellWidth;
	}
}
