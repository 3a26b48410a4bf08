// Stand-in for the engine library's activity-result helper, on androidx's registerForActivityResult.
package com.xway.app;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

public class ResultLauncher<I, O> {
    private ActivityResultLauncher<I> launcher;
    private ActivityResultCallback<O> callback;

    /** To be called before the activity starts, as registerForActivityResult requires. */
    public static ResultLauncher<Intent, ActivityResult> register(ComponentActivity act) {
        ResultLauncher<Intent, ActivityResult> r = new ResultLauncher<>();
        r.launcher = act.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r::deliver);
        return r;
    }

    private void deliver(O result) {
        ActivityResultCallback<O> cb = callback;
        callback = null;
        if (cb != null)
            cb.onActivityResult(result);
    }

    public void launch(I input, ActivityResultCallback<O> cb) {
        callback = cb;
        launcher.launch(input);
    }
}
