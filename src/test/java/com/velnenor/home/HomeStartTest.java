/*
 * Builds a phone in Robolectric by adding fourteen launcher apps to the shadow package manager and
 * LauncherApps. It then unlocks the user, settles the main looper, resolves the HOME activity
 * through the manifest and drives that activity to its resumed state. It walks the flix scene
 * inside the first SceneView to read the names of the visible page items, taps the app-tray button
 * and checks that each installed label shows. The helpers install, settle, tap and findSceneView
 * are public or package-level because HomeTestSupport builds the same phone with them.
 */
package com.velnenor.home;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.home.presenter.view.InternalFunctionView;
import com.velnenor.home.ui.pageview.PageItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's start of the launcher: a phone's apps in the package manager, the application from
 * the manifest, then the HOME activity. Writes target/home.png and target/apptray.png and prints
 * the views that show. Run: mvn -B test -Dtest=HomeStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi", shadows = ShadowCamera3d.class)
public class HomeStartTest {

    /** Package, activity and label of the apps a phone has. */
    static final String[][] APPS = {
            {"com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone"},
            {"com.android.messaging", "com.android.messaging.ui.conversationlist.ConversationListActivity", "Messages"},
            {"com.android.chrome", "com.google.android.apps.chrome.Main", "Chrome"},
            {"com.android.camera2", "com.android.camera.CameraLauncher", "Camera"},
            {"com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar"},
            {"com.android.deskclock", "com.android.deskclock.DeskClock", "Clock"},
            {"com.android.email", "com.android.email.activity.Welcome", "Email"},
            {"com.android.contacts", "com.android.contacts.activities.PeopleActivity", "Contacts"},
            {"com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity", "Gallery"},
            {"com.android.vending", "com.android.vending.AssetBrowserActivity", "Play Store"},
            {"com.android.settings", "com.android.settings.Settings", "Settings"},
            {"com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail", "Gmail"},
            {"com.google.android.apps.maps", "com.google.android.maps.MapsActivity", "Maps"},
            {"com.android.calculator2", "com.android.calculator2.Calculator", "Calculator"},
    };

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each row gives the package, the launcher activity class and the label, in that order.
        for (String[] app : APPS) {
            install(context, app[0], app[1], app[2]);
        }
        // The phone's user unlocks: the launcher waits for this before it loads packages.
        shadowOf(context.getSystemService(UserManager.class)).setUserUnlocked(true);
        context.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        // Lets the work started by the unlock drain before the home activity is created.
        settle();

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // The HOME activity is looked up through the manifest rather than named, so the test
        // follows whatever class the manifest declares.
        ResolveInfo resolved = context.getPackageManager().resolveActivity(home, 0);
        assertNotNull("no HOME activity in the manifest", resolved);
        // Makes the intent explicit, so the activity is built with the same intent the system
        // would hand it.
        home.setClassName(context, resolved.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> homeClass =
                (Class<? extends Activity>) Class.forName(resolved.activityInfo.name);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(homeClass, home).setup();
        // Settles again for the loads and animations the activity itself starts.
        settle();
        View root = controller.get().getWindow().getDecorView();
        snapshot(root, "target/home.png");
        System.out.println("== home screen");
        print(root, "");
        // The first SceneView found depth-first under the decor view holds the launcher's scene.
        SceneView sceneView = findSceneView(root);
        List<String> shown = new ArrayList<>();
        // Collects the names of the visible page items only; hidden branches are skipped.
        collectItems(sceneView.getScene(), shown);
        // The default customization's desktop page and the stage with its app-tray button.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Calendar", "Settings",
                "Google", "Phone", "Apps")));

        // The user taps the app-tray button on the stage.
        Component button = findComponent(sceneView.getScene(), InternalFunctionView.class);
        // findComponent returns the first visible InternalFunctionView found in the scene.
        assertNotNull("no app-tray button on the home screen", button);
        // Uses the button's world position from getWorldX and getWorldY directly as view
        // coordinates for the touch.
        tap(sceneView, button.getWorldX(), button.getWorldY());
        settle();
        snapshot(root, "target/apptray.png");
        System.out.println("== app tray");
        print(root, "");
        // The same list is refilled, so the tray check does not pass on names left from the home
        // screen.
        shown.clear();
        collectItems(sceneView.getScene(), shown);
        // Every one of the fourteen labels must appear among the visible page items once the tray
        // is open.
        for (String[] app : APPS) {
            assertTrue(app[2] + " not in the app tray: " + shown, shown.contains(app[2]));
        }
    }

    /**
     * Depth-first, pre-order: an invisible component hides its whole subtree, and every visible
     * PageItemView adds its name.
     */
    static void collectItems(Component component, List<String> names) {
        if (!component.isVisible()) {
            return;
        }
        if (component instanceof PageItemView) {
            names.add(component.getName());
        }
        for (int i = 0; i < component.getNbrChildren(); i++) {
            collectItems(component.getChild(i), names);
        }
    }

    /**
     * Both events share one down time, so they form one gesture. The looper is advanced 50 ms
     * between them, and the up event's time is 50 ms later to match.
     */
    static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        view.dispatchTouchEvent(
                MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Depth-first search that returns the first SceneView found, or null when the tree holds none.
     */
    public static SceneView findSceneView(View view) {
        if (view instanceof SceneView) {
            return (SceneView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SceneView found = findSceneView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Unlike collectItems, this keeps searching beneath invisible components: only the match
     * itself must be visible, so a visible child of a hidden parent can be returned.
     */
    static Component findComponent(Component component, Class<?> type) {
        if (type.isInstance(component) && component.isVisible()) {
            return component;
        }
        for (int i = 0; i < component.getNbrChildren(); i++) {
            Component found = findComponent(component.getChild(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Installs one app with a launcher activity, as a phone has it, and tells LauncherApps. */
    public static void install(Context context, String pkg, String cls, String label) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        app.enabled = true;
        // The app gets the test process's uid, so it belongs to the same user as the
        // Process.myUserHandle() used below.
        app.uid = Process.myUid();
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = cls;
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        activity.enabled = true;
        activity.applicationInfo = app;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        // Each app has exactly one activity, the launcher activity.
        info.activities = new ActivityInfo[] {activity};
        info.firstInstallTime = System.currentTimeMillis();
        shadowOf(context.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = activity;
        // Registers the activity for the MAIN/LAUNCHER intent, so package-manager queries for
        // launchable activities return it.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        // The activity is added to LauncherApps for the current user before the package-added
        // notice, so a callback that queries LauncherApps on the notice finds it.
        shadowOf(launcherApps).addActivity(Process.myUserHandle(),
                launcherActivityInfo(context, activity, Process.myUserHandle()));
        shadowOf(launcherApps).notifyPackageAdded(pkg);
    }

    /** LauncherApps' entry for an activity of a user; a test can build one only by reflection. */
    public static LauncherActivityInfo launcherActivityInfo(Context context,
            ActivityInfo activity, UserHandle user) {
        LauncherActivityInfoInternal internal = new LauncherActivityInfoInternal(activity,
                new IncrementalStatesInfo(false, 1f, 0), user);
        // Calls the constructor that takes a Context and a LauncherActivityInfoInternal.
        return ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(LauncherActivityInfoInternal.class, internal));
    }

    /** Runs the main looper until the launcher's background work has stopped posting to it. */
    public static void settle() throws InterruptedException {
        // Ends once the main looper has been idle at every check for 1.5 s of wall time, or after
        // 20 s in all. Any pending work is run and restarts the quiet window: with work found at 0
        // and 400 ms, the loop ends about 1900 ms in.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() < end
                && System.currentTimeMillis() - quietSince < 1500) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        // Advances the looper clock by two seconds, running messages posted with delays that
        // isIdle does not count while they are not yet due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void snapshot(View root, String file) throws Exception {
        // The bitmap takes the root's laid-out size; a root with zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        // An opaque background first, so that parts the views leave transparent show as a solid
        // color in the PNG.
        bitmap.eraseColor(0xff203040);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }

    /** Prints the shown views, and the shown components of a flix scene, with their text. */
    static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        // A SceneView's scene is printed one level deeper, before the view's own child views.
        if (view instanceof SceneView && ((SceneView) view).getScene() != null) {
            print(((SceneView) view).getScene(), indent + "  ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    static void print(Component component, String indent) {
        if (!component.isVisible()) {
            return;
        }
        // Only labels and page items are printed, with a label's text or an item's name, and the
        // world position truncated to whole numbers.
        if (component instanceof Label || component instanceof PageItemView) {
            CharSequence text = component instanceof Label ? ((Label) component).getText()
                    : component.getName();
            System.out.println(indent + component.getClass().getSimpleName() + " \"" + text
                    + "\" at " + (int) component.getWorldX() + "," + (int) component.getWorldY());
        }
        for (int i = 0; i < component.getNbrChildren(); i++) {
            // Children keep the parent's indent, so the scene's entries print as one flat list
            // under their SceneView.
            print(component.getChild(i), indent);
        }
    }
}
