/*
 * Checks that a component's listener list stops notifying a visibility listener once it is
 * removed. The listener records every visibility value it receives.
 */
package com.velnenor.flix.components;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // needs no launcher start
public class ComponentListenersTest {

    @Test
    public void removedVisibilityListenerIsNoLongerNotified() {
        Component component = new Component(new Scene());
        final List<Boolean> calls = new ArrayList<>();
        ComponentListeners.VisibilityChangeListener listener =
                new ComponentListeners.VisibilityChangeListener() {
                    @Override
                    public void onVisibilityChanged(boolean visibility) {
                        calls.add(visibility);
                    }
                };
        component.getListeners().addListener(listener);
        // This change is reported while the listener is registered, so it must be recorded.
        component.visibilityChanged(false);
        component.getListeners().removeListener(listener);
        component.visibilityChanged(true);

        // Only the change made before removal, the one with false, may be recorded.
        assertEquals(1, calls.size());
    }
}
