package com.oblania.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.xway.app.Bumper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Started by an older launcher to pass its data over: its credential in the "credential" extra, its bumper file
 * as the intent's data URI. Saves them and answers RESULT_OK; the credential only once the file is copied.
 */
public class MigrateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the copy and saveCredential below.
        Bumper.init(this);
        try {
            Uri bumper = getIntent().getData();
            // Without a data URI no file is copied, yet the credential may still be saved and
            // RESULT_OK returned.
            if (bumper != null) {
                try (InputStream in = getContentResolver().openInputStream(bumper);
                        OutputStream out = new FileOutputStream(Bumper.getBumperPath(this))) {
                    LocalHttpServer.copy(in, out);
                }
            }
            // Only reached once the copy succeeded. A failed copy throws past this, so no
            // credential is saved and the result is RESULT_CANCELED.
            String credential = getIntent().getStringExtra("credential");
            if (credential != null && credential.length() > 0)
                Bumper.saveCredential(this, credential);
            setResult(RESULT_OK);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        // Finishes in every case.
        finish();
    }
}
