package com.oblania.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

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
        AppTestSupport.settle();
        show(act, "the screen once it settled", "target/screen.png");
    }

    private static void show(Activity act, String title, String path) {
        System.out.println("=== " + title + " ===\n" + AppTestSupport.describe(act));
        File png = new File(path);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture(act).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("picture: " + png.getAbsolutePath() + "\n");
    }

    /** The activity's window with each open dialog drawn over it, centred, behind a dim. */
    static Bitmap picture(Activity act) {
        View decor = act.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing())
                continue;
            View v = d.getWindow().getDecorView();
            canvas.drawARGB(110, 0, 0, 0);
            canvas.save();
            canvas.translate((bitmap.getWidth() - v.getWidth()) / 2f, (bitmap.getHeight() - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
