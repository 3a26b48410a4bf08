/*
 * A Robolectric run that launches the app as a device would and lets its threads and looper
 * settle. It then prints a text account of the visible views and open dialogs, and saves a PNG
 * with the dialogs drawn over the window. This happens twice. The first pass runs while
 * Bumper.class is locked. The second runs after the lock is released and the app has settled
 * again, so the two pictures show the screen before and after the engine answers.
 */
package com.oblania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xway.app.Bumper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The app's start on its host here, Robolectric: MainActivity through the launcher intent, its threads and main
 * looper run until the screen settles; what a person sees is printed and a picture of the screen saved, for the
 * first screen (target/screen-start.png) and once the engine answered (target/screen.png).
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity act;
        synchronized (Bumper.class) { // the engine's server answers once the first screen is up
            act = AppTestSupport.launch(null).get();
            AppTestSupport.settle();
            show(act, "the first screen", "target/screen-start.png");
        }
        // Leaving the synchronized block lets anything that locks Bumper.class run; this settle
        // gives it time to finish before the second picture.
        AppTestSupport.settle();
        show(act, "the screen once it settled", "target/screen.png");
    }

    private static void show(Activity act, String title, String path) {
        System.out.println("=== " + title + " ===\n" + describe(act));
        File png = new File(path);
        // A failure while writing the PNG is rethrown unchecked, so it fails the test instead of
        // being swallowed.
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture(act).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("picture: " + png.getAbsolutePath() + "\n");
    }

    /** What a person sees: each visible view's text, then each open dialog's title, message and buttons. */
    static String describe(Activity act) {
        StringBuilder out = new StringBuilder();
        describe(act.getWindow().getDecorView(), out);
        // Robolectric records every dialog ever shown, including dismissed ones, and isShowing
        // filters those out.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing())
                continue;
            out.append("--- dialog ---\n");
            // AlertDialogs are read through the shadow's title and message, then their visible
            // buttons in positive, neutral, negative order. Any other dialog is walked like the
            // activity's own views.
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
        // An invisible or gone view hides its whole subtree, so its children are not visited
        // either.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // EditText and Button are TextView subclasses, so they must be tested before the general
        // TextView case. A TextView with empty text falls through to the image and web checks and
        // prints nothing.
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
        else if (v instanceof WebView)
            out.append("web page: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
        // Containers are recursed whether or not they printed a line themselves.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                describe(((ViewGroup) v).getChildAt(i), out);
    }

    /** The activity's window with each open dialog drawn over it, centred, behind a dim. */
    static Bitmap picture(Activity act) {
        View decor = act.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing())
                continue;
            View v = d.getWindow().getDecorView();
            // Black at alpha 110 of 255, about 43%, dims everything drawn so far before each
            // dialog is drawn.
            canvas.drawARGB(110, 0, 0, 0);
            canvas.save();
            // Centres the dialog: for example, a 1080-wide bitmap and an 800-wide dialog give an x
            // offset of (1080 - 800) / 2 = 140.
            canvas.translate((bitmap.getWidth() - v.getWidth()) / 2f, (bitmap.getHeight() - v.getHeight()) / 2f);
            v.draw(canvas);
            // restore undoes the translate, so the next dim and dialog start from the origin
            // again.
            canvas.restore();
        }
        return bitmap;
    }
}
