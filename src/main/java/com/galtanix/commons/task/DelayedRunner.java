/*
 * Runs a Runnable on the UI thread after a delay, using a throwaway thread that sleeps, or runs it
 * at once on the caller's thread when the delay is zero or negative.
 */
package com.galtanix.commons.task;

import android.app.Activity;

public class DelayedRunner {

    public static void runDelayed(final Activity activity, final long delayMillis, final Runnable runnable) {
        if (delayMillis > 0) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // If the sleep is interrupted or posting fails, the exception is swallowed
                        // and the runnable never runs.
                        Thread.sleep(delayMillis);
                        activity.runOnUiThread(runnable);
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }.start();
        } else {
            runNow(runnable);
        }
    }

    public static void runNow(Runnable run) {
        run.run();
    }
}
