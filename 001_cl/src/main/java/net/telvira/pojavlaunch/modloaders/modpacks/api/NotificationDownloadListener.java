package net.telvira.pojavlaunch.modloaders.modpacks.api;

import android.content.Context;

/** Not offered: tells a modpack download in a notification. */
public class NotificationDownloadListener {
    public NotificationDownloadListener(Context context, ModLoader modLoader) {
    }
}
