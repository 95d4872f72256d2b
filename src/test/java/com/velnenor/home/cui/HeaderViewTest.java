/*
 * Builds a HeaderView in Robolectric on a bare Scene that has only a context and a plain View,
 * with one bitmap for both icons. It then checks that a second setSize call, from 480 by 100 to
 * 800 by 100, leaves the child count the first call produced, so resizing does not add a second
 * set of children.
 */
package com.velnenor.home.cui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.velnenor.flix.components.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // needs no launcher start
public class HeaderViewTest {

    @Test
    public void resizingKeepsOneSetOfChildren() {
        Context context = RuntimeEnvironment.getApplication();
        Scene scene = new Scene();
        scene.setContext(context);
        scene.setView(new View(context));
        Bitmap icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        HeaderView header = new HeaderView(scene, null, icon, icon, "Widgets");

        header.setSize(480, 100);
        int children = header.getNbrChildren();
        header.setSize(800, 100);

        assertEquals(children, header.getNbrChildren());
    }
}
