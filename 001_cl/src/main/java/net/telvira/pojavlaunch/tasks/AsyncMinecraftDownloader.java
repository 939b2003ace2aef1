package net.telvira.pojavlaunch.tasks;

import net.telvira.pojavlaunch.JMinecraftVersionList;

/** Not offered: looks game versions up on the game's servers. */
public final class AsyncMinecraftDownloader {
    private AsyncMinecraftDownloader() {}

    public static String normalizeVersionId(String versionId) {
        return versionId;
    }

    public static JMinecraftVersionList.Version getListedVersion(String versionId) {
        return null;
    }
}
