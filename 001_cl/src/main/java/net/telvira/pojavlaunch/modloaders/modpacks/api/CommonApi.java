/*
 * Stands in for the modpack services and keeps their signatures. The constructor ignores its key.
 */
package net.telvira.pojavlaunch.modloaders.modpacks.api;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/** Not offered: the modpack services. */
public class CommonApi {
    public CommonApi(String curseforgeApiKey) {
    }

    public ModLoader importModpack(Context context, Uri modpack) throws IOException, NoSuchAlgorithmException {
        // Any import fails at once with this exception.
        throw new UnsupportedOperationException("Modpacks are not offered");
    }
}
