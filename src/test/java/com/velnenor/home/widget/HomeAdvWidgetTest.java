/*
 * Loads widget classes through HomeAdvWidget by provider class name and checks how their lifecycle
 * methods are called. RecordingWidget appends each call's name to the shared CALLS list, which
 * setUp clears before every test, so the list shows the order of the calls. FailingWidget throws
 * from onStart: that widget must end in state 6 with its host view hidden and must refuse a second
 * resume. A provider naming a class that does not exist yields no proxy. The load helper builds
 * the provider info, gives the widget a random id and loads its class.
 */
package com.velnenor.home.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHost;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.AdvWidgetProviderInfo;
import com.velnenor.home.ui.widget.HomeAdvWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HomeAdvWidgetTest {

    /**
     * The list is static so that the widget instances HomeAdvWidget creates itself can record into
     * it; setUp clears it for each test.
     */
    static final List<String> CALLS = new ArrayList<>();

    /** A widget class as an advanced-widget package ships it. */
    public static final class RecordingWidget {
        /**
         * Each method only appends its name, so the order in CALLS is the order in which
         * HomeAdvWidget invoked them.
         */
        public void init(AdvWidgetHost host) {
            CALLS.add("init");
        }

        public void onCreate(Context context) {
            CALLS.add("create");
        }

        public void onStart() {
            CALLS.add("start");
        }

        public void onResume() {
            CALLS.add("resume");
        }

        public void onPause() {
            CALLS.add("pause");
        }

        public void onStop() {
            CALLS.add("stop");
        }

        public void onDestroy() {
            CALLS.add("destroy");
        }

        public void remove() {
            CALLS.add("remove");
        }
    }

    /** A widget that fails as it starts. */
    public static final class FailingWidget {
        /**
         * Supplies a plain view as content, which the test expects to let createHostView succeed
         * before onStart fails.
         */
        public View getContentView() {
            return new View(RuntimeEnvironment.getApplication());
        }

        public void onStart() {
            throw new IllegalStateException("broken widget");
        }
    }

    private Context mContext;

    @Before
    public void setUp() {
        CALLS.clear();
        mContext = RuntimeEnvironment.getApplication();
    }

    private HomeAdvWidget load(Class<?> widgetClass) {
        AdvWidgetProviderInfo info = new AdvWidgetProviderInfo();
        // The provider's class name is the nested test class's binary name in this app's package,
        // and mId is set before createClazz is called.
        info.provider = new ComponentName(mContext.getPackageName(), widgetClass.getName());
        HomeAdvWidget widget = new HomeAdvWidget(mContext,
                new AdvWidgetExceptionHandler(new Handler(Looper.getMainLooper())), info);
        widget.mId = UUID.randomUUID();
        widget.createClazz();
        return widget;
    }

    @Test
    public void homeLoadsAWidgetFromItsPackageAndDrivesItsLifeCycle() {
        HomeAdvWidget widget = load(RecordingWidget.class);
        // Across createProxy, onResume and onRemove, the widget is expected to receive eight calls
        // in lifecycle order, ending with remove, and the state returns to 0.
        assertTrue(widget.createProxy());

        assertTrue(widget.onResume());
        assertTrue(widget.onRemove());

        assertEquals(Arrays.asList("init", "create", "start", "resume",
                "pause", "stop", "destroy", "remove"), CALLS);
        assertEquals(0, widget.mLifeCycleState);
    }

    @Test
    public void aFailingWidgetIsStoppedAndAMissingOneIsNotMade() {
        HomeAdvWidget failing = load(FailingWidget.class);
        assertTrue(failing.createProxy());
        assertTrue(failing.createHostView(1, 1));
        // The exception from onStart makes onResume return false, and a second onResume also
        // returns false rather than starting the widget again.
        assertFalse(failing.onResume());
        assertEquals(6, failing.mLifeCycleState);
        assertEquals(View.GONE, failing.mHostView.getVisibility());
        assertFalse(failing.onResume());

        // createClazz can still be called for a provider class that does not exist, but
        // createProxy then returns false.
        AdvWidgetProviderInfo info = new AdvWidgetProviderInfo();
        info.provider = new ComponentName(mContext.getPackageName(), "no.such.Widget");
        HomeAdvWidget missing = new HomeAdvWidget(mContext,
                new AdvWidgetExceptionHandler(new Handler(Looper.getMainLooper())), info);
        missing.createClazz();
        assertFalse(missing.createProxy());
    }
}
