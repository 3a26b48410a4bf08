package com.oblania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.xway.app.Bumper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest extends AppTestSupport {

    @Test
    public void startShowsSplashThenInvalidCodeDialogOverCodeEntry() throws Exception {
        resetStatics();
        MainActivity main;
        synchronized (Bumper.class) {
            main = (MainActivity) launch(null).get();
            waitFor(() -> ((ImageView) main.findViewById(R.id.splash_image)).getDrawable() != null);
            assertEquals("Loading…", ((TextView) main.findViewById(R.id.status_text)).getText().toString());
            assertEquals("Version 1.0.94", ((TextView) main.findViewById(R.id.version_text)).getText().toString());
        }
        settle();
        act = main;
        assertEquals("The code is invalid.", message());
        assertFalse(shown(R.id.main_panel));
        assertEquals("Enter your upgrade code", ((TextView) act.findViewById(R.id.code_input)).getHint().toString());
        for (int id : new int[] {R.id.input_container, R.id.repair_button, R.id.support_button, R.id.offline_button,
                R.id.check_update_button, R.id.about_button})
            assertTrue(shown(id));
    }
}
