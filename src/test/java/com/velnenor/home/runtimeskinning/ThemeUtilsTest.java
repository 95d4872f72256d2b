/*
 * Tests how ThemeUtils finds the current theme from the default runtime theme configuration. With
 * the starting configuration, the current theme name is null and the skinned resources are the
 * context's own Resources object. After an installed package becomes the active skin, its name is
 * returned. An active skin that is not installed gives null again.
 */
package com.velnenor.home.runtimeskinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.sonyericsson.theme.RuntimeThemeConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    @Test
    public void currentThemeIsTheActiveInstalledSkin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(ThemeUtils.getCurrentThemePackageName(context));
        assertSame(context.getResources(), ThemeUtils.createSkinnedResources(context));

        PackageInfo skin = new PackageInfo();
        skin.packageName = "com.example.skin";
        shadowOf(context.getPackageManager()).installPackage(skin);
        // The default configuration is shared state for the whole test process, not for this test
        // only.
        RuntimeThemeConfiguration.getDefault().setActiveSkinPackage("com.example.skin");
        assertEquals("com.example.skin", ThemeUtils.getCurrentThemePackageName(context));

        RuntimeThemeConfiguration.getDefault().setActiveSkinPackage("com.example.missing");
        assertNull(ThemeUtils.getCurrentThemePackageName(context));
        // Sets the active skin back to android after the checks, since the shared default
        // configuration keeps the last value.
        RuntimeThemeConfiguration.getDefault().setActiveSkinPackage("android");
    }
}
