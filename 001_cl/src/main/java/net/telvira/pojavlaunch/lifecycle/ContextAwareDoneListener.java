package net.telvira.pojavlaunch.lifecycle;

import android.content.Context;

/** Not offered: the end of a game download, which is never started. */
public class ContextAwareDoneListener {
    public ContextAwareDoneListener(Context context, String versionId) {
    }
}
