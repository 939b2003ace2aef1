package net.telvira.pojavlaunch.lifecycle;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Remembers the activity in the foreground, so that work finishing later can reach it. */
public final class ContextExecutor {
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);

    private ContextExecutor() {}

    public static void setActivity(Activity activity) {
        sActivity = new WeakReference<>(activity);
    }

    public static void clearActivity() {
        sActivity.clear();
    }
}
