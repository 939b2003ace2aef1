/*
 * Loads and saves the profiles file in the game home directory, keeping the whole parsed JSON
 * object so that keys outside the three mapped profile fields survive a round trip. load parses
 * the file, builds a MinecraftProfile for each object-valued entry under "profiles" and publishes
 * the result in the static mainProfileJson. write merges the in-memory map back into that same
 * JSON object and rewrites the file with two-space indentation. getSelectedProfileKey chooses
 * between a stored preference and the map's insertion order.
 */
package net.telvira.pojavlaunch.value.launcherprofiles;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/** launcher_profiles.json of the game directory; the fields it does not know are kept as read. */
public class LauncherProfiles {
    private static final String TAG = "LauncherProfiles";
    /**
     * The result of the most recent load, replaced on every call, including calls where reading
     * failed.
     */
    public static LauncherProfiles mainProfileJson;

    /**
     * LinkedHashMap keeps the file's key order, which getSelectedProfileKey relies on to pick the
     * first profile.
     */
    public final Map<String, MinecraftProfile> profiles = new LinkedHashMap<>();
    /**
     * The whole parsed document; write changes it in place, so unmapped top-level and per-profile
     * keys are written back unchanged.
     */
    private JSONObject mJson = new JSONObject();

    public static File getProfilesFile() {
        return new File(Tools.DIR_GAME_HOME, "launcher_profiles.json");
    }

    /** Reads the file into mainProfileJson; a missing or unreadable file gives no profiles. */
    public static LauncherProfiles load() {
        LauncherProfiles launcherProfiles = new LauncherProfiles();
        File file = getProfilesFile();
        if (file.isFile()) {
            try {
                // If reading or parsing throws, mJson keeps its empty object and the map stays
                // empty, so a later write produces a file holding only the in-memory profiles.
                launcherProfiles.mJson = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                JSONObject profiles = launcherProfiles.mJson.optJSONObject("profiles");
                if (profiles != null) {
                    for (Iterator<String> keys = profiles.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        JSONObject json = profiles.optJSONObject(key);
                        // Non-object entries are skipped here but stay in mJson, so write leaves
                        // them in the file.
                        if (json == null) continue;
                        MinecraftProfile profile = new MinecraftProfile();
                        // The null fallback keeps absent fields null, and putOpt in write then
                        // leaves them out.
                        profile.name = json.optString("name", null);
                        profile.lastVersionId = json.optString("lastVersionId", null);
                        profile.javaDir = json.optString("javaDir", null);
                        launcherProfiles.profiles.put(key, profile);
                    }
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Could not read " + file, e);
            }
        }
        // This is published even for an empty result, so a missing or broken file replaces any
        // earlier instance.
        mainProfileJson = launcherProfiles;
        return launcherProfiles;
    }

    /** The selected profile's key: the currentProfile preference, else the first profile, else "default". */
    public String getSelectedProfileKey() {
        // An empty stored value counts as no selection; a stored key is returned even if the map
        // has no profile under it.
        String key = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
        if (!key.isEmpty()) return key;
        // Example: with profiles a then b in the file and no preference, the key is "a"; with no
        // profiles it is "default".
        return profiles.isEmpty() ? "default" : profiles.keySet().iterator().next();
    }

    /** Writes these profiles back to the file. */
    public void write() throws IOException {
        try {
            JSONObject json = mJson;
            // Merges into the document read by load rather than rebuilding it, so fields this
            // class does not map are kept.
            JSONObject profiles = json.optJSONObject("profiles");
            if (profiles == null) {
                profiles = new JSONObject();
                json.put("profiles", profiles);
            }
            for (Map.Entry<String, MinecraftProfile> entry : this.profiles.entrySet()) {
                JSONObject profile = profiles.optJSONObject(entry.getKey());
                if (profile == null) {
                    profile = new JSONObject();
                    profiles.put(entry.getKey(), profile);
                }
                MinecraftProfile value = entry.getValue();
                // putOpt skips null values, so a field left null keeps whatever value the file
                // already had instead of being removed.
                profile.putOpt("name", value.name);
                profile.putOpt("lastVersionId", value.lastVersionId);
                profile.putOpt("javaDir", value.javaDir);
            }
            File file = getProfilesFile();
            File parent = file.getParentFile();
            // The result of mkdirs is ignored; if the folder cannot be made, Files.write fails
            // with an IOException.
            if (parent != null) parent.mkdirs();
            Files.write(file.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // The JSONException is wrapped so callers handle a single checked exception type.
            throw new IOException(e);
        }
    }
}
