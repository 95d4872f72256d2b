package com.sonyericsson.advancedwidget.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
public class AdvWidgetProxyTest {

    static final List<String> CALLS = new ArrayList<>();

    /** A widget class as an advanced-widget package ships it. */
    public static final class RecordingWidget {
        AdvWidgetHost mHost;

        public void init(AdvWidgetHost host) {
            mHost = host;
            CALLS.add("init");
        }

        public void onCreate(Context context) {
            CALLS.add("create");
        }

        public int configure(Context context) {
            // The result comes later, through the host.
            mHost.onConfigured(1);
            return 0;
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
        assertFalse(failing.onResume());
        assertEquals(6, failing.mLifeCycleState);
        assertFalse(failing.onResume());

        AdvWidgetProviderInfo info = new AdvWidgetProviderInfo();
        info.provider = new ComponentName(mContext.getPackageName(), "no.such.Widget");
        HomeAdvWidget missing = new HomeAdvWidget(mContext,
                new AdvWidgetExceptionHandler(new Handler(Looper.getMainLooper())), info);
        missing.createClazz();
        assertFalse(missing.createProxy());
        assertNull(AdvWidgetProxy.createAdvWidgetClass(mContext, "no.such.Widget"));
    }

    @Test
    public void oneHostServesSeveralWidgetsEachUnderItsOwnId() {
        final List<UUID> configured = new ArrayList<>();
        AdvWidgetHost host = new AdvWidgetHost() {
            @Override
            public void onConfigured(int result) {
                configured.add(getId());
            }
        };
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        AdvWidgetProxy firstProxy = AdvWidgetProxy.createAdvWidgetProxy(RecordingWidget.class);
        AdvWidgetProxy secondProxy = AdvWidgetProxy.createAdvWidgetProxy(RecordingWidget.class);
        firstProxy.initiate(mContext, null, host, first);
        secondProxy.initiate(mContext, null, host, second);

        assertEquals(0, secondProxy.configure(mContext));
        assertEquals(0, firstProxy.configure(mContext));

        assertEquals(Arrays.asList(second, first), configured);
    }
}
