package net.telvira.pojavlaunch;

/** Not offered: the list of game versions from the game's servers. */
public class JMinecraftVersionList {
    public static class Version {
        public String releaseTime;
    }
}
