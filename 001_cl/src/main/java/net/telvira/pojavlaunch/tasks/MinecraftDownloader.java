/*
 * Stands in for the game download step and keeps the start signature that callers use. Every call
 * throws instead of downloading.
 */
package net.telvira.pojavlaunch.tasks;

import android.app.Activity;

import net.telvira.pojavlaunch.JMinecraftVersionList;
import net.telvira.pojavlaunch.lifecycle.ContextAwareDoneListener;

/** Not offered: downloads a game version. */
public class MinecraftDownloader {
    public void start(Activity activity, JMinecraftVersionList.Version version, String realVersion,
                      ContextAwareDoneListener listener) {
        // Any call fails at once, whatever arguments are passed.
        throw new UnsupportedOperationException("Game downloads are not offered");
    }
}
