package cl.mc3d.phoenix.stub.jre;

import net.telvira.pojavlaunch.utils.JREUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of JREUtils (the embedded Java runtime's launcher and AWT screen),
 * as a Robolectric shadow over EmbeddedJavaRuntime.
 */
@Implements(JREUtils.class)
public class ShadowJREUtils {

    @Implementation
    protected static boolean nativeLaunchJava(String javaHome, String workDir, String[] args, String logPath) {
        return EmbeddedJavaRuntime.launch(javaHome, workDir, args, logPath);
    }

    @Implementation
    protected static boolean nativeResizeAWTScreenFrame(int width, int height) {
        return EmbeddedJavaRuntime.resize(width, height);
    }
}
