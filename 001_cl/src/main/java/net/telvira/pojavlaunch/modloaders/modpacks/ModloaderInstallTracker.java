package net.telvira.pojavlaunch.modloaders.modpacks;

import android.app.Activity;

/**
 * Follows mod loader installs while the launcher is in the foreground. Installing mod loaders is
 * not offered, so there is never an install to follow.
 */
public class ModloaderInstallTracker {

    public ModloaderInstallTracker(Activity activity) {
    }

    public void attach() {
    }

    public void detach() {
    }
}
