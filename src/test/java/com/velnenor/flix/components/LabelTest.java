/*
 * Checks that a new label takes its text size and color from the label stored as the scene's
 * default template under the property key shown. A template set on a scene therefore applies to
 * labels created later.
 */
package com.velnenor.flix.components;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // needs no launcher start
public class LabelTest {

    @Test
    public void newLabelTakesTextSizeAndColorOfTheScenesDefaultTemplate() {
        Context context = RuntimeEnvironment.getApplication();
        Scene scene = new Scene();
        scene.setContext(context);
        Label template = new Label(scene);
        template.setTextSize(30f);
        template.setTextColor(0xFFFF0000);
        scene.setProperty("flix.components.Label#DefaultTemplate", template);

        // This label is created only after the template is stored on the scene.
        Label label = new Label(scene);

        assertEquals(30f, label.getPaint().getTextSize(), 0f);
        assertEquals(0xFFFF0000, label.getPaint().getColor());
    }
}
