package com.oblania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.xway.app.Bumper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Starts the app as a device would and reads its screen, for the start and the tests. */
public class AppTestSupport {
    protected MainActivity act;

    @Before
    public void launchApp() throws Exception {
        resetStatics();
        act = (MainActivity) launch(null).get();
        settle();
    }

    /** Hands MainActivity's result handler an engine code. */
    protected void code(int code) throws Exception {
        call(act, "handleResultCode", code);
        settle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    protected static void press(int which) throws InterruptedException {
        dialog().getButton(which).performClick();
        settle();
    }

    protected void click(int viewId, String... typed) throws InterruptedException {
        if (typed.length > 0)
            ((EditText) act.findViewById(viewId)).setText(typed[0]);
        else
            act.findViewById(viewId).performClick();
        settle();
    }

    /** The last activity started since the previous call. */
    protected Intent started() {
        Intent last = null;
        for (Intent i = shadowOf(act).getNextStartedActivity(); i != null; i = shadowOf(act).getNextStartedActivity())
            last = i;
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
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        if (extra != null)
            intent.setData(extra.getData());
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(launcher.activityInfo.name);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper until the app's threads and it have been quiet for a while. */
    public static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0, i = 0; quiet < 10 && i < 500; i++) {
            quiet = main.isIdle() ? quiet + 1 : 0;
            main.idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            main.idle();
            Thread.sleep(10);
        }
        main.idle();
    }

    /** What a person sees: each visible view's text, then each open dialog's title, message and buttons. */
    public static String describe(Activity act) {
        StringBuilder out = new StringBuilder();
        describe(act.getWindow().getDecorView(), out);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing())
                continue;
            out.append("--- dialog ---\n");
            if (d instanceof AlertDialog) {
                out.append("title: ").append(shadowOf((AlertDialog) d).getTitle()).append('\n');
                out.append("message: ").append(shadowOf((AlertDialog) d).getMessage()).append('\n');
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
                        AlertDialog.BUTTON_NEGATIVE}) {
                    Button b = ((AlertDialog) d).getButton(which);
                    if (b != null && b.getVisibility() == View.VISIBLE)
                        out.append("[").append(b.getText()).append("]\n");
                }
            } else {
                describe(d.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    private static void describe(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof EditText)
            out.append("input: ").append(((EditText) v).getText()).append(" (hint: ").append(((EditText) v).getHint())
                    .append(")\n");
        else if (v instanceof Button)
            out.append("[").append(((Button) v).getText()).append("]").append(v.isEnabled() ? "" : " (disabled)")
                    .append('\n');
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(((TextView) v).getText()).append('\n');
        else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
            out.append("image: ").append(v.getContentDescription()).append('\n');
        else if (v instanceof android.webkit.WebView)
            out.append("web page: ").append(shadowOf((android.webkit.WebView) v).getLastLoadedUrl()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                describe(((ViewGroup) v).getChildAt(i), out);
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
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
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
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Calls a method of the target by name, as the engine or a page would reach it. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
        throw new NoSuchMethodException(name);
    }
}
