package net.telvira.pojavlaunch.modloaders.modpacks.imagecache;

/**
 * Trims the cache of modpack icons. Browsing modpacks is not offered, so no icon is ever cached
 * and there is nothing to trim.
 */
public final class IconCacheJanitor {
    private IconCacheJanitor() {}

    public static void runJanitor() {
    }
}
