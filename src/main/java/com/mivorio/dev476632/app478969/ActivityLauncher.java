package com.mivorio.dev476632.app478969;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from an activity when run, so a launch can be deferred.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
