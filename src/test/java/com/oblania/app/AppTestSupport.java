package com.oblania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.xway.app.Bumper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the app as a device would, for the start and the tests, and acts on it for the tests. */
public class AppTestSupport {
    protected MainActivity act;

    @Before
    public void launchApp() throws Exception {
        // Static fields outlive a test in the same JVM. They are reset before the launch, which
        // reads them.
        resetStatics();
        act = (MainActivity) launch(null).get();
        settle();
    }

    /** A page of the local web root, as the local server serves it. */
    protected static String served(String page) throws Exception {
        try (InputStream in = new URL(LocalHttpServer.getBaseUrl() + "stacks_webroot_base/" + page).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Hands MainActivity's result handler an engine code. */
    protected void code(int code) throws Exception {
        // handleResultCode may be private; call reaches it through reflection.
        call(act, "handleResultCode", code);
        settle();
    }

    protected static AlertDialog dialog() {
        // The latest dialog may already be dismissed. The cast fails if it is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    protected static void press(int which) throws InterruptedException {
        // getButton gives null for a button the dialog does not have, and the click then throws.
        dialog().getButton(which).performClick();
        settle();
    }

    protected void click(int viewId, String... typed) throws InterruptedException {
        // With typed text the field is only filled, never clicked.
        if (typed.length > 0)
            ((EditText) act.findViewById(viewId)).setText(typed[0]);
        else
            act.findViewById(viewId).performClick();
        settle();
    }

    /** The last activity started since the previous call. */
    protected Intent started() {
        Intent last = shadowOf(act).peekNextStartedActivity();
        // Clears the queue, so the next call sees only later starts.
        shadowOf(act).clearNextStartedActivities();
        return last;
    }

    protected static int dialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    protected boolean shown(int viewId) {
        return act.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** MainActivity started through the manifest's launcher intent. */
    public static ActivityController<Activity> launch(Intent extra) throws Exception {
        // Going through the manifest's launcher filter checks that filter as well as the activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // Only the data URI of the extra intent is carried over; its action and extras are
        // dropped.
        if (extra != null)
            intent.setData(extra.getData());
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(launcher.activityInfo.name);
        // setup takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper until it and the app's own threads have been quiet for a while. */
    public static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Needs 10 quiet rounds in a row, each about 10 ms. It gives up after 500 rounds without
        // failing.
        for (int quiet = 0, i = 0; quiet < 10 && i < 500; i++) {
            quiet = main.isIdle() && !appThreadsRunning() ? quiet + 1 : 0;
            // Idles in quiet rounds as well, so work posted late still runs.
            main.idle();
            Thread.sleep(10);
        }
    }

    private static boolean appThreadsRunning() {
        // Only threads with the default "Thread-N" name count, and only while RUNNABLE. A waiting
        // or sleeping one counts as quiet.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Thread-") && t.getState() == Thread.State.RUNNABLE)
                return true;
        return false;
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // 2000 rounds of 10 ms is about 20 s. A timeout does not fail here; the caller's assertion
        // reports it.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            main.idle();
            Thread.sleep(10);
        }
        // One more idle runs work that was posted as the condition became true.
        main.idle();
    }

    /** The app's static state back to a fresh process's. */
    public static void resetStatics() throws Exception {
        setStatic(MainActivity.class, "connectAttempted", false);
        setStatic(MainActivity.class, "startupUrl", null);
        MainActivity.pendingAction = MainActivity.PendingAction.None;
        MainActivity.sessionHandle = null;
        DownloadState.service = null;
        Bumper.activeListener = null;
        Bumper.mode = 0;
        Bumper.flags = 0;
        Bumper.remainingCount = 0;
        // FileProvider keeps path roots per authority in this static map. Clearing it makes URIs
        // use this test's folders.
        Field paths = FileProvider.class.getDeclaredField("sCache"); // the roots of an earlier test's data dirs
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on that class, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The first view of that type in the tree. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static void setField(Object target, String name, Object value) throws Exception {
        // Looks only at fields of the target's runtime class, not its superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Calls a method of the target by name, as the engine or a page would reach it. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        // The first method matching the name and argument count wins, searching from the subclass
        // up. Argument types are not checked, so overloads of equal arity are not told apart.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
        throw new NoSuchMethodException(name);
    }
}
