package net.telvira.pojavlaunch.value.launcherprofiles;

/** One profile of launcher_profiles.json: its version and the folder of its Java runtime. */
public class MinecraftProfile {
    public String name;
    public String lastVersionId;
    /** Absolute path of the runtime folder; the game runs its bin/java. */
    public String javaDir;
}
