/*
 * Drives MainActivity under Robolectric through the licence and activation paths and checks what
 * the user sees. It covers the splash and first dialog at start, the code field and its buttons,
 * the companion-app login, the dialogs tied to engine result codes, and the options the server
 * sends. Every test works on the shared act activity through the helpers of AppTestSupport. Most
 * checks read the newest dialog through message() and count dialogs before and after an action, so
 * a rise of exactly one proves a single new dialog. The engine refuses the codes used here, so
 * many paths end on the invalid-code dialog.
 */
package com.oblania.app;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xway.app.Bumper;
import com.xway.app.RemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest extends AppTestSupport {

    /**
     * Starts a fresh activity rather than using act, so the loading state can still be seen before
     * the first dialog replaces it.
     */
    @Test
    public void startShowsSplashThenInvalidCodeDialogOverCodeEntry() throws Exception {
        // Clears static state left by earlier tests, which would otherwise change what a new
        // launch shows.
        resetStatics();
        MainActivity main;
        // While this thread holds the Bumper.class monitor, any code synchronized on that class
        // has to wait, so the splash checks below run before such work can move the screen on.
        synchronized (Bumper.class) {
            main = (MainActivity) launch(null).get();
            // The splash drawable is set after launch, so the test polls for it instead of reading
            // it at once.
            waitFor(() -> ((ImageView) main.findViewById(R.id.splash_image)).getDrawable() != null);
            assertEquals("Loading…", ((TextView) main.findViewById(R.id.status_text)).getText().toString());
            assertEquals("Version 1.0.94", ((TextView) main.findViewById(R.id.version_text)).getText().toString());
        }
        // Releasing the lock and letting queued work run brings up the first dialog; act is then
        // pointed at the new activity so the helpers inspect it.
        settle();
        act = main;
        assertEquals("The code is invalid.", message());
        // At this point the main panel is hidden while the code-entry controls below are all
        // visible.
        assertFalse(shown(R.id.main_panel));
        assertEquals("Enter your upgrade code", ((TextView) act.findViewById(R.id.code_input)).getHint().toString());
        for (int id : new int[] {R.id.input_container, R.id.repair_button, R.id.support_button, R.id.offline_button,
                R.id.check_update_button, R.id.about_button})
            assertTrue(shown(id));
    }

    /**
     * An entry of three characters is not sent: confirm opens the code help page (type 3) instead.
     * Five characters are long enough to reach the engine, which refuses them with one new dialog.
     */
    @Test
    public void activationCodeIsRefusedAndAShortOneOpensCodeHelp() throws Exception {
        Button confirm = act.findViewById(R.id.confirm_button);
        click(R.id.code_input, "abc");
        assertTrue(shown(R.id.clear_button));
        // Once the field has text, the confirm label turns opaque white; after clearing it returns
        // to the other color checked below.
        assertEquals(0xFFFFFFFF, confirm.getCurrentTextColor());
        click(R.id.confirm_button);
        assertEquals(3, started().getIntExtra("type", 0));

        click(R.id.clear_button);
        assertEquals("", ((TextView) act.findViewById(R.id.code_input)).getText().toString());
        // The clear button goes INVISIBLE rather than GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, act.findViewById(R.id.clear_button).getVisibility());
        assertEquals(0xFF37474F, confirm.getCurrentTextColor());

        int before = dialogs();
        click(R.id.code_input, "ABCDE");
        click(R.id.confirm_button);
        assertEquals(before + 1, dialogs());
        assertEquals("The code is invalid.", message());
        assertTrue(shown(R.id.repair_button));
    }

    /**
     * The repair button needs at least five characters: with four it only shows a toast and adds
     * no dialog, and with five the code is sent and refused.
     */
    @Test
    public void upgradeCodeOfFiveIsRefusedAndAShorterOneIsNotSent() throws Exception {
        int before = dialogs();
        click(R.id.code_input, "abcd");
        click(R.id.repair_button);
        assertEquals("The code is too short.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, dialogs());
        click(R.id.code_input, "abcde");
        click(R.id.repair_button);
        assertEquals(before + 1, dialogs());
        assertEquals("The code is invalid.", message());
    }

    /**
     * Start and check-update disable themselves while their request runs and are enabled again
     * once the work has settled. Check-update also shows "Checking…" in the meantime. Offline
     * answers with one dialog, and close finishes the activity.
     */
    @Test
    public void startOfflineAndCheckUpdateButtonsAreAnswered() throws Exception {
        Button start = act.findViewById(R.id.start_button);
        start.performClick();
        assertFalse(start.isEnabled());
        settle();
        assertTrue(start.isEnabled());
        assertEquals("The code is invalid.", message());

        int before = dialogs();
        click(R.id.offline_button);
        assertEquals(before + 1, dialogs());
        assertEquals("The code is invalid.", message());

        Button check = act.findViewById(R.id.check_update_button);
        check.performClick();
        assertFalse(check.isEnabled());
        assertEquals("Checking…", check.getText().toString());
        settle();
        assertTrue(check.isEnabled());
        assertEquals("Check for update", check.getText().toString());
        assertEquals("The update check failed.", message());

        click(R.id.close_button);
        assertTrue(act.isFinishing());
    }

    /**
     * Two companion apps are registered, and the test expects the first registered to be asked to
     * log in first. A result without data moves the login on to the next companion. A reply whose
     * result is "1|the-credential|CODE1" stores its middle field as the credential. When every
     * companion answers with no data, no further request is made, the credential stays empty and
     * one dialog follows.
     */
    @Test
    public void companionAppLoginSavesCredentialOrFallsBackToConnect() throws Exception {
        ComponentName first = companion("com.example.first");
        ComponentName second = companion("com.example.second");
        launchApp();
        ShadowActivity shadow = shadowOf(act);
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(first, login.intent.getComponent());
        assertEquals("login", login.intent.getStringExtra("action"));
        assertEquals("com.oblania.app", login.intent.getStringExtra("app"));
        assertEquals("Oblania", login.intent.getStringExtra("appName"));
        assertEquals(Bumper.getDeviceId(act), login.intent.getStringExtra("did"));
        assertEquals(LocalHttpServer.getBaseUrl(), login.intent.getStringExtra("baseURL"));

        // An OK result carrying an empty intent counts as no answer from the first companion.
        shadow.receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        settle();
        login = shadow.getNextStartedActivityForResult();
        assertEquals(second, login.intent.getComponent());
        shadow.receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("code", 1).putExtra("result", "1|the-credential|CODE1"));
        settle();
        assertEquals("the-credential", Bumper.getCredential(act));
        assertEquals("The code is invalid.", message());

        int before = dialogs();
        // Emptying the stored credential makes the next launch ask the companions again.
        Bumper.saveCredential(act, "");
        launchApp();
        for (int i = 0; i < 2; i++) {
            login = shadowOf(act).getNextStartedActivityForResult();
            shadowOf(act).receiveResult(login.intent, Activity.RESULT_OK, null);
            settle();
        }
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        assertEquals("", Bumper.getCredential(act));
        assertEquals(before + 1, dialogs());
        assertEquals("The code is invalid.", message());
    }

    /**
     * Registers a fake activity answering VIEW intents with the default category and the stacksapp
     * scheme, so app queries for companions find it. It returns the name so the test can compare
     * it with the component of the started login intent.
     */
    private ComponentName companion(String pkg) {
        ComponentName name = new ComponentName(pkg, pkg + ".Login");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("stacksapp");
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(name, filter);
        return name;
    }

    /**
     * Each engine result in the table must produce its message. Results without their own text
     * fall back to the generic message with the number in parentheses. After the table the test
     * checks the buttons of a few of these dialogs and the side effects of some codes.
     */
    @Test
    public void engineErrorCodesReachTheirDialogs() throws Exception {
        Object[][] cases = {{-2, "An error occurred."}, {-6, "The code could not be checked."},
                {-7, "The device could not be checked."}, {-11, "The download failed."},
                {-25, "The engine stopped unexpectedly."}, {-26, "The remote update failed."},
                {-4, "An error occurred. (-4)"}, {-5, "An error occurred. (-5)"}, {-8, "An error occurred. (-8)"},
                {-13, "An error occurred. (-13)"}, {-14, "An error occurred. (-14)"}, {-15, "An error occurred. (-15)"},
                {-16, "The code is invalid."}, {-17, "The code has expired."},
                {-18, "The code is in use on another device."},
                {-10, "Your activation was reset. Please enter your code again."},
                {-24, "The service is not available right now."}};
        for (Object[] c : cases) {
            code((Integer) c[0]);
            assertEquals("code " + c[0], c[1], message());
        }
        // The table ends with -24, so the dialog pressed here is the service dialog; its positive
        // button opens page type 5.
        press(BUTTON_POSITIVE); // the service dialog opens the service page
        assertEquals(5, started().getIntExtra("type", 0));

        code(-6);
        press(BUTTON_NEUTRAL); // more info: the about page
        assertEquals(2, started().getIntExtra("type", 0));
        int before = dialogs();
        // Retrying -6 sends the code again, and the engine refuses it with one more dialog.
        press(BUTTON_POSITIVE); // retry: refused
        assertEquals(before + 1, dialogs());
        assertEquals("The code is invalid.", message());

        code(-4);
        press(BUTTON_POSITIVE);
        assertEquals(2, started().getIntExtra("type", 0));
        // A nonzero start value makes the reset to 0 by code -10 visible.
        Bumper.remainingCount = 3;
        code(-10);
        assertEquals(0, Bumper.remainingCount);
        press(BUTTON_POSITIVE);
        assertEquals(2, started().getIntExtra("type", 0));

        // The file is created before each code, so its absence afterwards proves that both -21 and
        // -23 delete it before asking for the new version.
        File init = new File(act.getFilesDir(), "init.dat");
        for (int c : new int[] {-21, -23}) {
            assertTrue(init.createNewFile());
            code(c);
            assertFalse(init.exists());
        }
        assertEquals("A new version is required. Update now?", message());
    }

    /**
     * onOptions takes comma-separated "key:value" items. Items 1, 3 and 8 carry Base64 text, and
     * the malformed "2:x" and "junk" do not stop the call from returning the success result. Item
     * 6 ends up in Bumper.flags, and item 8 is read as properties into RemoteConfig. After this,
     * code -16 offers the item 1 body through the contact button. Code 9 asks for an update while
     * forceUpdate is set; after forceUpdate is cleared by reflection, code 9 shows the item 3
     * text.
     */
    @Test
    public void serverOptionsAreApplied() throws Exception {
        String answer = act.onOptions(new String[] {"1:" + base64("<p>News</p>") + ",2:x,junk,3:" + base64("Careful")
                + ",6:1,8:" + base64("speed=fast")});
        assertEquals(Bumper.makeResult(0, ""), answer);
        assertEquals(1, Bumper.flags);
        assertEquals("fast", RemoteConfig.values.getProperty("speed"));

        code(-16);
        assertTrue(shown(R.id.contact_button));
        click(R.id.contact_button);
        assertEquals("<p>News</p>", started().getStringExtra("body"));

        code(9);
        assertEquals("A new version is required. Update now?", message());
        setField(act, "forceUpdate", false);
        code(9);
        assertEquals("Careful", message());
    }

    /**
     * NO_WRAP keeps line breaks out of the encoded value, since a break inside the comma-separated
     * option list would split an item.
     */
    private static String base64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }
}
