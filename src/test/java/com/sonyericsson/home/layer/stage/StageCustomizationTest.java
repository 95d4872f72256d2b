/*
 * Checks that stage customization treats a folder id seen a second time as a replacement, not an
 * addition. The same folder settings are handled twice, then the model is scanned and its group
 * items are counted.
 */
package com.sonyericsson.home.layer.stage;

import static org.junit.Assert.assertEquals;

import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StageCustomizationTest {

    @Test
    public void aFolderIdDefinedAgainReplacesTheFolder() {
        ArrayList<Info> model = new ArrayList<Info>();
        StageCustomization customization =
                new StageCustomization(RuntimeEnvironment.getApplication(), model, null, null);
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("id", "media");
        settings.put("name", "Media");

        customization.handleSettingsGroup("folders", null, settings);
        // This call uses the same id, media, so it must replace the folder made by the first call
        // rather than add a second one.
        customization.handleSettingsGroup("folders", null, settings);

        int folders = 0;
        for (Info info : model) {
            if (info instanceof InfoGroup) {
                folders++;
            }
        }
        assertEquals(1, folders);
        // The folder kept under media must equal the model's first item, so the map of folders and
        // the model agree after the replacement.
        assertEquals(customization.getFolders().get("media"), model.get(0));
    }
}
