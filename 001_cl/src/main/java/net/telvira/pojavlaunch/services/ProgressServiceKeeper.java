/*
 * Shows the number of running background tasks in one ongoing notification. It implements
 * TaskCountListener, posts each count to Tools.runOnUiThread, and either cancels the notification
 * at 0 or replaces it with the new count. It creates its low-importance channel once, in the
 * constructor.
 */
package net.telvira.pojavlaunch.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.progresskeeper.TaskCountListener;

/** Keeps an ongoing notification with the number of background tasks while any runs. */
public class ProgressServiceKeeper implements TaskCountListener {
    private static final String CHANNEL_ID = "phoenix_progress";
    private static final int NOTIFICATION_ID = 1;
    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public ProgressServiceKeeper(Context context) {
        // Keeps the application context so the listener does not hold an activity.
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists under this id does not add a second channel.
        mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                mContext.getString(R.string.progress_channel_name), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onUpdateTaskCount(int taskCount) {
        // A count can arrive from the thread that submitted the progress, so the notification work
        // is posted to Tools.runOnUiThread.
        Tools.runOnUiThread(() -> {
            // Zero tasks removes the notification instead of showing "0".
            if (taskCount == 0) {
                mNotificationManager.cancel(NOTIFICATION_ID);
                return;
            }
            Notification notification = new Notification.Builder(mContext, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_menu_settings)
                    .setContentTitle(mContext.getString(R.string.app_name))
                    .setContentText(mContext.getString(R.string.progress_tasks_running, taskCount))
                    .setOngoing(true)
                    .build();
            // Every count reuses the same id, so counts 1, 2 and 1 update one notification in
            // place rather than stacking three.
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        });
    }
}
