/*
 * The launcher's main screen is an empty frame, and its public methods do the work of the
 * activity's menu items. openProfileProperties loads launcher_profiles.json, offers the folder
 * names under the versions and runtimes directories in two spinners, and on Save writes the chosen
 * values back and records the profile key as "currentProfile". The other items open links, the
 * game directory, the controls editor or the jar picker, or share the latest log. openUri and
 * documentUri carry the intents, and they show an error when no app can handle an intent.
 */
package net.telvira.pojavlaunch.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.CustomControlsActivity;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/** The launcher's main screen (empty but for the activity's menu button) and the work of its menu items. */
public class MainMenuFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen draws nothing itself, so an empty frame is enough.
        return new FrameLayout(requireContext());
    }

    /** Edits the version and the Java runtime of the selected profile of launcher_profiles.json. */
    public void openProfileProperties() {
        Context context = requireContext();
        LauncherProfiles launcherProfiles = LauncherProfiles.load();
        String key = launcherProfiles.getSelectedProfileKey();
        MinecraftProfile profile = launcherProfiles.profiles.get(key);
        // If the selected key has no profile yet, a new profile named after the key is edited
        // instead. It is added to the map only when Save is pressed.
        if (profile == null) {
            profile = new MinecraftProfile();
            profile.name = key;
        }
        File versionsDir = new File(Tools.DIR_GAME_HOME, "versions");
        File runtimesDir = Tools.getRuntimesDir(context);
        // A missing or unreadable directory gives an empty list. The spinner is then empty and
        // Save leaves that field of the profile as it was.
        List<String> versions = folderNames(versionsDir);
        List<String> runtimes = folderNames(runtimesDir);
        Spinner versionSpinner = spinner(context, versions, profile.lastVersionId);
        // The runtime is matched by the last path component of javaDir. For example,
        // "/data/runtimes/jre-8" preselects "jre-8" if that folder exists.
        Spinner runtimeSpinner = spinner(context, runtimes,
                profile.javaDir != null ? new File(profile.javaDir).getName() : null);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(label(context, R.string.profile_version));
        layout.addView(versionSpinner);
        layout.addView(label(context, R.string.profile_runtime));
        layout.addView(runtimeSpinner);

        // An effectively final copy of the profile, so that the Save lambda can use it after
        // profile was reassigned above.
        MinecraftProfile editedProfile = profile;
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.profile_title, profile.name != null ? profile.name : key))
                .setMessage(getString(R.string.profile_folders, versionsDir.getAbsolutePath(), runtimesDir.getAbsolutePath()))
                .setView(layout)
                .setPositiveButton(R.string.profile_save, (dialog, which) -> {
                    // Each field is only overwritten when its spinner has a selection. An empty
                    // list keeps the stored value.
                    if (versionSpinner.getSelectedItem() != null) {
                        editedProfile.lastVersionId = (String) versionSpinner.getSelectedItem();
                    }
                    if (runtimeSpinner.getSelectedItem() != null) {
                        // The stored runtime is always an absolute path inside runtimesDir,
                        // rebuilt from the chosen folder name.
                        editedProfile.javaDir = new File(runtimesDir, (String) runtimeSpinner.getSelectedItem()).getAbsolutePath();
                    }
                    launcherProfiles.profiles.put(key, editedProfile);
                    try {
                        // The profile is written before "currentProfile" is set. If the write
                        // throws, the error is shown and the preference keeps its old key,
                        // although the in-memory map already holds the edit.
                        launcherProfiles.write();
                        LauncherPreferences.DEFAULT_PREF.edit().putString("currentProfile", key).apply();
                        Toast.makeText(context, R.string.profile_saved, Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        Tools.showError(context, e);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void openWiki() {
        openUri(Uri.parse(getString(R.string.wiki_url)), null);
    }

    public void openDiscord() {
        openUri(Uri.parse(getString(R.string.discord_url)), null);
    }

    public void openCustomControls() {
        startActivity(new Intent(requireContext(), CustomControlsActivity.class));
    }

    /** The jar picked in the document picker runs in the game screen. */
    public void runJarFromPicker() {
        ((LauncherActivity) requireActivity()).modInstallerLauncher.launch(null);
    }

    public void shareLogs() {
        // The log is looked for in the game home. If it is missing, a toast names the full path
        // that was checked.
        File log = new File(Tools.DIR_GAME_HOME, "latestlog.txt");
        if (!log.isFile()) {
            Toast.makeText(requireContext(), getString(R.string.log_missing, log.getAbsolutePath()), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The log is shared as a document URI of the app's storage provider rather than as a plain
        // file path. The read grant added below lets the receiving app open it.
        intent.putExtra(Intent.EXTRA_STREAM, documentUri(log));
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, log.getName()));
    }

    /** Opens the game directory in the system's files screen. */
    public void openGameDirectory() {
        // Passing the directory MIME type is what makes openUri add the read and write grants.
        openUri(documentUri(new File(Tools.DIR_GAME_HOME)), DocumentsContract.Document.MIME_TYPE_DIR);
    }

    private Uri documentUri(File file) {
        // The document id is the absolute path itself, under the authority taken from the string
        // resource.
        return DocumentsContract.buildDocumentUri(getString(R.string.storageProviderAuthorities), file.getAbsolutePath());
    }

    private void openUri(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Plain links are opened with a null type and no grants. Only a typed document URI gets
        // permission flags.
        if (mimeType != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the intent, the error is shown instead of crashing.
            Tools.showError(requireContext(), e);
        }
    }

    private static List<String> folderNames(File dir) {
        List<String> names = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) names.add(child.getName());
            }
        }
        // The sort is by plain string order, so "jre-17" comes before "jre-8".
        Collections.sort(names);
        return names;
    }

    private static Spinner spinner(Context context, List<String> items, String selected) {
        Spinner spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // An unknown or null choice leaves the spinner on its first item, if it has any.
        if (selected != null && items.contains(selected)) spinner.setSelection(items.indexOf(selected));
        return spinner;
    }

    private static TextView label(Context context, int textId) {
        TextView label = new TextView(context);
        label.setText(textId);
        return label;
    }
}
