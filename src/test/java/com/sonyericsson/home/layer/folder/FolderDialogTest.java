/*
 * Checks the order of listener calls when a folder dialog is dismissed with the back key. A
 * recording listener appends one word per call. The test expects a negative report first, then a
 * close report, and no positive report.
 */
package com.sonyericsson.home.layer.folder;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.sonyericsson.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FolderDialogTest {

    @Test
    public void backKeyReportsNegativeBeforeClose() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<String> calls = new ArrayList<String>();
        FolderDialog dialog = new FolderDialog(activity);
        // Each callback records its own name, so the joined string shows both which calls happened
        // and in what order. Name changes are left out of the record.
        dialog.setDialogListener(new FolderDialog.FolderDialogListener() {
            @Override
            public void onDialogPositive(Bundle result) {
                calls.add("positive");
            }

            @Override
            public void onDialogNegative() {
                calls.add("negative");
            }

            @Override
            public void onNameChanged(String name) {
            }

            @Override
            public void onClose(Dialog d) {
                calls.add("close");
            }
        });
        // The dialog must be showing, with a title resource and a starting name, before the back
        // key can dismiss it.
        dialog.show(R.string.home_folder_dialog_folder_name_txt, "Games");

        dialog.onBackPressed();

        assertEquals("[negative, close]", calls.toString());
    }
}
