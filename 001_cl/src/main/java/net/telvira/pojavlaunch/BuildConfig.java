package net.telvira.pojavlaunch;

public final class BuildConfig {
  public static final String APPLICATION_ID = "cl.mc3d.phoenixawr.debug";

  public static final String BUILD_TYPE = "debug";

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final int VERSION_CODE = 10000000;

  public static final String VERSION_NAME = "LOCAL-20260810";
}
