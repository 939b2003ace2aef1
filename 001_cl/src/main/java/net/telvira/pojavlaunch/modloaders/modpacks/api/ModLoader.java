package net.telvira.pojavlaunch.modloaders.modpacks.api;

/** Not offered: a mod loader of an imported modpack. */
public class ModLoader {
    public Runnable getDownloadTask(NotificationDownloadListener listener) {
        throw new UnsupportedOperationException("Modpacks are not offered");
    }
}
