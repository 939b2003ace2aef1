/*
 * Hosts the launcher's fragment screens and drives an automatic start of a bundled applet-viewer
 * JAR in JavaGUILauncherActivity, optionally passing along an http or https URL taken from a VIEW
 * intent. onCreate and onNewIntent store that URL and schedule tryAutoLaunchPhoenixAppletViewer, a
 * gate that returns early at each unmet step (background tasks, missing JAR, orientation not
 * chosen, startup permissions not settled). Each step, once done, posts the gate again. Instance
 * flags plus two static orientation fields record how far that sequence has got, and onResume
 * resets them to run it again after the launched activity returns. The class also checks profile
 * and account before a game download, registers ProgressKeeper and ExtraCore listeners that
 * onDestroy must remove, and handles the notification and microphone permission requests.
 */
package net.telvira.pojavlaunch;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;

import com.kdt.mcgui.ProgressLayout;
import com.kdt.mcgui.mcAccountSpinner;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.telvira.pojavlaunch.contracts.OpenDocumentWithExtension;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.extra.ExtraListener;
import net.telvira.pojavlaunch.fragments.MainMenuFragment;
import net.telvira.pojavlaunch.fragments.MicrosoftLoginFragment;
import net.telvira.pojavlaunch.fragments.SelectAuthFragment;
import net.telvira.pojavlaunch.lifecycle.ContextAwareDoneListener;
import net.telvira.pojavlaunch.lifecycle.ContextExecutor;
import net.telvira.pojavlaunch.modloaders.modpacks.ModloaderInstallTracker;
import net.telvira.pojavlaunch.modloaders.modpacks.api.CommonApi;
import net.telvira.pojavlaunch.modloaders.modpacks.api.ModLoader;
import net.telvira.pojavlaunch.modloaders.modpacks.api.NotificationDownloadListener;
import net.telvira.pojavlaunch.modloaders.modpacks.imagecache.IconCacheJanitor;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.prefs.screens.LauncherPreferenceFragment;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.progresskeeper.TaskCountListener;
import net.telvira.pojavlaunch.services.ProgressServiceKeeper;
import net.telvira.pojavlaunch.tasks.AsyncMinecraftDownloader;
import net.telvira.pojavlaunch.tasks.MinecraftDownloader;
import net.telvira.pojavlaunch.utils.DateUtils;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

public class LauncherActivity extends BaseActivity {


    /**
     * Intent extra keys under which launchPhoenixAppletViewerJar hands JavaGUILauncherActivity the
     * resolved deep-link URL and the chosen ActivityInfo orientation constant.
     */
    public static final String EXTRA_PHOENIX_LAUNCH_URL = "phoenixLaunchUrl";
    public static final String EXTRA_PHOENIX_REQUESTED_ORIENTATION = "phoenixRequestedOrientation";

    /**
     * Total countdown of the orientation dialog; with a 1000 ms tick, the message counts down from
     * 5 before onFinish picks the current orientation.
     */
    private static final long PHOENIX_ORIENTATION_DIALOG_MS = 5000L;
    /**
     * Pause between an orientation choice and the next gate call, giving the dismissed dialog time
     * to leave before the next dialog or activity appears.
     */
    private static final long PHOENIX_ORIENTATION_APPLY_DELAY_MS = 250L;
    /**
     * Wait after the permission flow ends before the gate runs again, so the system permission UI
     * has closed before JavaGUILauncherActivity is started.
     */
    private static final long PHOENIX_PERMISSION_SETTLE_DELAY_MS = 1200L;
    /**
     * Delay used by onResume's relaunch path after returning from the launched viewer activity.
     */
    private static final long PHOENIX_RELAUNCH_ON_RETURN_DELAY_MS = 450L;

    /**
     * Requested together before the viewer starts; the same order is used when listing them in the
     * permission dialog message.
     */
    private static final String[] PHOENIX_STARTUP_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private mcAccountSpinner mAccountSpinner;
    private ActivityResultLauncher<String> mRequestNotificationPermissionLauncher;
    private ActivityResultLauncher<String> mRequestMicrophonePermissionLauncher;
    /**
     * Success callbacks are held only through WeakReference, so these fields alone do not keep a
     * caller's runnable alive until the permission result arrives.
     */
    private WeakReference<Runnable> mRequestNotificationPermissionRunnable;
    private WeakReference<Runnable> mRequestMicrophonePermissionRunnable;
    private FragmentContainerView mFragmentView;
    private ImageButton mSettingsButton;
    private ProgressLayout mProgressLayout;
    private ModloaderInstallTracker mInstallTracker;
    private NotificationManager mNotificationManager;
    private ProgressServiceKeeper mProgressServiceKeeper;
    /**
     * Last usable URL from a VIEW intent; it is only overwritten when a new intent resolves to a
     * valid URL, so an intent without one keeps the previous value.
     */
    private String mPhoenixLaunchUrl;
    /**
     * Requested means a launch is wanted; Started is set just before startActivity and blocks
     * further gate passes until onResume, onNewIntent or a failed launch clears it.
     */
    private boolean mPhoenixAutoLaunchRequested = true;
    private boolean mPhoenixAutoLaunchStarted = false;
    /**
     * Static, so a chosen orientation outlives this activity instance within the process;
     * schedulePhoenixAppletViewerAutoLaunch does not reset it, so a recreated activity skips the
     * dialog if a choice was already made.
     */
    private static boolean sPhoenixOrientationChosenForNextLaunch = false;
    private static int sPhoenixRequestedOrientationForNextLaunch = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private AlertDialog mPhoenixOrientationDialog;
    private CountDownTimer mPhoenixOrientationTimer;
    private boolean mPhoenixOrientationDialogShowing = false;
    private ActivityResultLauncher<String[]> mPhoenixStartupPermissionsLauncher;
    /**
     * Requested is set when the explanation dialog appears, Waiting while the system permission
     * prompt is open, Completed once the flow has settled; the gate only proceeds when Completed
     * is true, whether or not the permissions were granted.
     */
    private boolean mPhoenixStartupPermissionsRequestedForThisLaunch = false;
    private boolean mPhoenixStartupPermissionsCompletedForThisLaunch = false;
    private boolean mPhoenixStartupPermissionsWaitingForAndroidResult = false;
    /**
     * Resolved first against Tools.DIR_GAME_HOME and then against getFilesDir() by
     * getPhoenixAppletViewerJarFile.
     */
    private static final String PHOENIX_APPLET_VIEWER_RELATIVE_PATH =
            "caciocavallo17/PhoenixAppletViewer.jar";

    public static final String SETTING_FRAGMENT_TAG = "SETTINGS_FRAGMENT";

    /**
     * File picker limited to the "jar" extension; a null result, as on cancel, starts nothing.
     */
    public final ActivityResultLauncher<Object> modInstallerLauncher = registerForActivityResult(
            new OpenDocumentWithExtension("jar"),
            result -> {
                if (result != null) {
                    Tools.launchModInstaller(this, result);
                }
            });

    /**
     * Modpack import for zip or mrpack files. Parsing and downloading run on the shared executor,
     * off the UI thread. A null ModLoader from importModpack ends the job without downloading.
     * Otherwise the download task runs synchronously on that same worker thread. IOException shows
     * a remote error, IllegalArgumentException reports the file is not a modpack, and
     * NoSuchAlgorithmException is rethrown unchecked on the worker thread.
     */
    public final ActivityResultLauncher<Object> modpackImportLauncher = registerForActivityResult(
            new OpenDocumentWithExtension(new String[]{"zip", "mrpack"}),
            result -> {
                if (result != null) {
                    PojavApplication.sExecutorService.execute(() -> {
                        try {
                            ModLoader loaderInfo = new CommonApi(getString(R.string.curseforge_api_key)).importModpack(this, result);
                            if (loaderInfo == null) return;
                            Runnable runnable = loaderInfo.getDownloadTask(new NotificationDownloadListener(this, loaderInfo));
                            runnable.run();
                        } catch (IOException e) {
                            Tools.showErrorRemote(this, R.string.modpack_install_download_failed, e);
                        } catch (IllegalArgumentException e) {
                            Tools.showError(this, R.string.not_modpack_file, e);
                        } catch (NoSuchAlgorithmException e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
            });

    /**
     * Keeps the top button icon in step with mSettingButtonListener: settings icon while
     * MainMenuFragment is resumed (button opens the menu dialog), home icon on any other fragment
     * (button returns to the main menu).
     */
    private final FragmentManager.FragmentLifecycleCallbacks mFragmentCallbackListener = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
            mSettingsButton.setImageDrawable(ContextCompat.getDrawable(getBaseContext(),
                    (f instanceof MainMenuFragment) ? R.drawable.ic_menu_settings : R.drawable.ic_menu_home));
        }
    };

    /**
     * Reacts to the "back_preference" ExtraCore key; only the exact string "true" triggers a back
     * press.
     */
    private final ExtraListener<String> mBackPreferenceListener = (key, value) -> {
        if (value.equals("true")) {
            onBackPressed();
        }
        return false;
    };

    private final ExtraListener<Boolean> mSelectAuthMethod = (key, value) -> {
        // Only switch to auth selection from the main menu
        Fragment fragment = getSupportFragmentManager().findFragmentById(mFragmentView.getId());
        if (!(fragment instanceof MainMenuFragment))
            return false;
        Tools.swapFragment(this, SelectAuthFragment.class, "AUTH_SELECT_FRAGMENT", null);
        return false;
    };

    /**
     * Looks up the fragment currently in the container each time, so the behaviour follows the
     * current screen rather than state stored at creation.
     */
    private final View.OnClickListener mSettingButtonListener = v -> {
            Fragment fragment = getSupportFragmentManager().findFragmentById(mFragmentView.getId());
            if(fragment instanceof MainMenuFragment){
                showMainLauncherMenu(v);
            }else {
                Tools.backToMainMenu(this);
            }
    };

    /**
     * Handles a new VIEW intent while this activity already exists. setIntent makes later
     * getIntent calls see the new intent. Clearing Started here, before onResume runs, means
     * onResume's relaunch path is skipped and the 250 ms post below drives the launch. The static
     * orientation choice is left untouched, so if one was made earlier the dialog is not shown
     * again on this path.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        handlePhoenixDeepLinkIntent(intent);

        // Si Amethyst ya estaba abierto y llega un nuevo deep link / relaunch,
        // volver a ejecutar el flujo Phoenix desde LauncherActivity.
        mPhoenixAutoLaunchRequested = true;
        mPhoenixAutoLaunchStarted = false;
        mPhoenixStartupPermissionsRequestedForThisLaunch = false;
        mPhoenixStartupPermissionsCompletedForThisLaunch = false;
        mPhoenixStartupPermissionsWaitingForAndroidResult = false;

        if (mSettingsButton != null) {
            // Posting through the button's view queue runs the gate on the UI thread after the 250
            // ms delay; when views are not bound yet the gate is handed straight to
            // Tools.runOnUiThread.
            mSettingsButton.postDelayed(this::tryAutoLaunchPhoenixAppletViewer, 250L);
        } else {
            Tools.runOnUiThread(this::tryAutoLaunchPhoenixAppletViewer);
        }
    }

    /**
     * The login fragment first gets a chance to step back through its own history. When the
     * visible fragment is ROOT, the activity is finished, since ROOT is the bottom entry added in
     * onCreate.
     */
    @Override
    public void onBackPressed() {
        MicrosoftLoginFragment fragment = (MicrosoftLoginFragment) getVisibleFragment("MICROSOFT_LOGIN_FRAGMENT");
        if (fragment != null) {
            if (fragment.canGoBack()) {
                fragment.goBack();
                return;
            }
        }

        if (getVisibleFragment("ROOT") != null) {
            finish();
        }
        super.onBackPressed();
    }



    /**
     * Blank or unresolvable intents leave mPhoenixLaunchUrl as it was; only a usable URL is
     * stored, trimmed.
     */
    private void handlePhoenixDeepLinkIntent(Intent intent) {
        String launchUrl = resolvePhoenixLaunchUrl(intent);
        if (launchUrl == null || launchUrl.trim().length() == 0) return;

        mPhoenixLaunchUrl = launchUrl.trim();
        Log.i("PhoenixAWR", "Phoenix deep link launch URL = " + mPhoenixLaunchUrl);
    }

    private String resolvePhoenixLaunchUrl(Intent intent) {
        if (intent == null) return null;

        try {
            if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
                return null;
            }

            Uri uri = intent.getData();
            if (uri == null) return null;

            String raw = uri.toString();
            if (raw == null || raw.trim().length() == 0) return null;

            raw = raw.trim();

            // Soporta:
            // phoenix:https://...
            // phoenix://https//...
            // https://...
            String value;
            // The literal "phoenix:" prefix is checked on the raw string first. Plain http/https
            // URIs are kept whole, and any other scheme is reduced to its scheme-specific part,
            // dropping the scheme.
            if (raw.startsWith("phoenix:")) {
                value = raw.substring("phoenix:".length());
            } else if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
                value = raw;
            } else {
                value = uri.getSchemeSpecificPart();
            }

            if (value == null || value.trim().length() == 0) return null;

            value = value.trim();
            value = Uri.decode(value);

            while (value.startsWith("//")) {
                value = value.substring(2);
            }
            // Anchored at the start and applied once: "http//x" or "https//x" gains the missing
            // colon; a string already containing "://" is unchanged.
            value = value.replaceFirst("^(https?)//", "$1://");

            // Only http and https targets pass; anything else is logged and treated as no URL.
            if (!value.startsWith("http://") && !value.startsWith("https://")) {
                Log.w("PhoenixAWR", "Ignoring Phoenix deep link because target is not http/https: " + value);
                return null;
            }

            return value;

        } catch (Throwable t) {
            Log.e("PhoenixAWR", "Could not resolve Phoenix deep link", t);
            return null;
        }
    }

    /**
     * Returns null whenever the container holds any other fragment, such as settings or auth
     * selection.
     */
    private MainMenuFragment getMainMenuFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(mFragmentView.getId());
        if (fragment instanceof MainMenuFragment) {
            return (MainMenuFragment) fragment;
        }

        return null;
    }

    /**
     * The dialog returns the chosen entry's text, and handleMainLauncherMenuItem matches on that
     * exact text, so renaming an entry here requires the same change there.
     */
    private void showMainLauncherMenu(View anchor) {
            String[] items = new String[] {
                    "Propiedades de ejecucion",
                    "Runtime / Version",
                    "Ejecutar Phoenix Applet Viewer",
                    "Wiki",
                    "Discord",
                    "Controles personalizados",
                    "Ejecutar un .JAR",
                    "Compartir archivo de registro",
                    "Abrir directorio del juego",
                    "Configuracion"
            };

            new AlertDialog.Builder(this)
                    .setTitle("Menu Amethyst")
                    .setItems(items, (dialog, which) -> handleMainLauncherMenuItem(items[which]))
                    .show();
        }

    /**
     * Configuracion works from any screen. Every other entry needs MainMenuFragment in the
     * container; otherwise the choice is dropped and the user is sent back to the main menu. Two
     * labels lead to the same profile properties screen.
     */
    private void handleMainLauncherMenuItem(String title) {
            MainMenuFragment mainMenu = getMainMenuFragment();

            if ("Configuracion".equals(title)) {
                Tools.swapFragment(this, LauncherPreferenceFragment.class, SETTING_FRAGMENT_TAG, null);
                return;
            }

            if (mainMenu == null){
                Tools.backToMainMenu(this);
                return;
            }

            if ("Propiedades de ejecucion".equals(title) || "Runtime / Version".equals(title)) {
                mainMenu.openProfileProperties();
                return;
            }

            // Re-arms the request flag only; if Started is still true from an earlier launch, the
            // gate returns immediately and nothing happens.
            if("Ejecutar Phoenix Applet Viewer".equals(title)){
                mPhoenixAutoLaunchRequested = true;
                tryAutoLaunchPhoenixAppletViewer();
                return;
            }

            if ("Wiki".equals(title)) {
                mainMenu.openWiki();
                return;
            }

            if ("Discord".equals(title)) {
                mainMenu.openDiscord();
                return;
            }

            if ("Controles personalizados".equals(title)) {
                mainMenu.openCustomControls();
                return;
            }

            if ("Ejecutar un .JAR".equals(title)) {
                mainMenu.runJarFromPicker();
                return;
            }

            if ("Compartir archivo de registro".equals(title)) {
                mainMenu.shareLogs();
                return;
            }

            if ("Abrir directorio del juego".equals(title)) {
                mainMenu.openGameDirectory();
            }
        }

        private void openAddAccountFromMenu() {
            Fragment fragment = getSupportFragmentManager().findFragmentById(mFragmentView.getId());
            if (fragment instanceof MainMenuFragment) {
                Tools.swapFragment(this, SelectAuthFragment.class, "AUTH_SELECT_FRAGMENT", null);
                return;
            }
            Tools.backToMainMenu(this);
        }

    /**
     * Hides and disables the account selector. mLaunchGameListener still reads the selected
     * account from it.
     */
    private void hideAccountSpinnerFromCanvas() {
            if (mAccountSpinner != null) {
                mAccountSpinner.setVisibility(View.GONE);
                mAccountSpinner.setEnabled(false);
            }
        }

        private void ensureTopMenuButtonVisible() {
            if (mSettingsButton != null) {
                mSettingsButton.setVisibility(View.VISIBLE);
                mSettingsButton.setEnabled(true);
                mSettingsButton.setClickable(true);
            }
        }

        /**
         * Checks run in order, and the first failure shows a toast and returns false: running
         * tasks, a missing profile or version, no selected account. Demo accounts are then checked
         * against the version's release date. Only when every check passes does the download and
         * launch start.
         */
        private final ExtraListener<Boolean> mLaunchGameListener = (key, value) -> {
            if (mProgressLayout.hasProcesses()) {
                Toast.makeText(this, R.string.tasks_ongoing, Toast.LENGTH_LONG).show();
                return false;
            }

        String selectedProfile = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");

        // The profile key read from preferences must exist in the loaded profiles map; a null map
        // counts as missing too.
        if (LauncherProfiles.mainProfileJson == null || !LauncherProfiles.mainProfileJson.profiles.containsKey(selectedProfile)) {
            Toast.makeText(this, R.string.error_no_version, Toast.LENGTH_LONG).show();
            return false;
        }

        MinecraftProfile prof = LauncherProfiles.mainProfileJson.profiles.get(selectedProfile);
        // A profile whose lastVersionId is null or the literal "Unknown" counts as having no
        // version.
        if (prof == null || prof.lastVersionId == null || "Unknown".equals(prof.lastVersionId)) {
            Toast.makeText(this, R.string.error_no_version, Toast.LENGTH_LONG).show();
            return false;
        }

        // With no account, the login flow is triggered through the "start_login_procedure"
        // ExtraCore key instead of launching.
        if (mAccountSpinner.getSelectedAccount() == null) {
            Toast.makeText(this, R.string.no_saved_accounts, Toast.LENGTH_LONG).show();
            ExtraCore.setValue("start_login_procedure", true);
            return false;
        }

        // The normalized id is used for the version-list lookup, the downloader and the done
        // listener alike, so all three refer to the same version.
        String normalizedVersionId = AsyncMinecraftDownloader.normalizeVersionId(prof.lastVersionId);
        JMinecraftVersionList.Version mcVersion = AsyncMinecraftDownloader.getListedVersion(normalizedVersionId);

        if (mAccountSpinner.getSelectedAccount().isDemo()) {
            // Starts as true, so a demo account is refused when the version is not in the list or
            // its release time cannot be parsed. Only a parsed date on or after the cutoff given
            // to DateUtils.dateBefore allows it.
            boolean isOlderThan13 = true;

            if (mcVersion != null) {
                try {
                    isOlderThan13 = DateUtils.dateBefore(
                            DateUtils.parseReleaseDate(mcVersion.releaseTime),
                            2012,
                            6,
                            22);
                } catch (ParseException exception) {
                    // Si no se puede parsear, se mantiene el comportamiento conservador.
                }
            }

            if (isOlderThan13) {
                Tools.hasNoOnlineProfileDialog(this, getString(R.string.global_error), getString(R.string.demo_versions_supported));
                return false;
            }
        }

        // mcVersion may be null here when the id is not in the listed versions; the downloader
        // receives the normalized id alongside it.
        new MinecraftDownloader().start(
                this,
                mcVersion,
                normalizedVersionId,
                new ContextAwareDoneListener(this, normalizedVersionId));
        return false;
    };

    /**
     * The launcher window is kept non-fullscreen.
     */
    @Override
    public boolean setFullscreen() {
        return false;
    }

    /**
     * Startup order matters. The intent URL is read before anything can launch. Permission
     * launchers are registered before the activity starts. Views are bound before listeners touch
     * them. The auto-launch is scheduled last, so mSettingsButton exists for its postDelayed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handlePhoenixDeepLinkIntent(getIntent());

        setContentView(R.layout.activity_pojav_launcher);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager.getBackStackEntryCount() < 1) { // If the user ever returns to the "ROOT" fragment,
            // we want to finish() the activity to provide a more survivable experience
            fragmentManager.beginTransaction()
                    .setReorderingAllowed(true)
                    .addToBackStack("ROOT")
                    .add(R.id.container_fragment, MainMenuFragment.class, null, "ROOT")
                    .commit();
        }
        IconCacheJanitor.runJanitor();

        // Register the permission launcher
        // This is needed to be done in onCreate() and def not in the listener's onClick()
        mRequestNotificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isAllowed -> {
            if (!isAllowed) {
                handleNoNotificationPermission();
            } else {
                Runnable runnable = Tools.getWeakReference(mRequestNotificationPermissionRunnable);
                if (runnable != null) runnable.run();
            }
        });

        mRequestMicrophonePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isAllowed -> {
            if(!isAllowed) {
                Log.i("PhoenixAWR", "Microphone permission refused");
            } else {
                Runnable runnable = Tools.getWeakReference(mRequestMicrophonePermissionRunnable);
                if(runnable != null) runnable.run();
            }
        });

        // Logs each permission with its granted state, then continues the launch flow whatever the
        // outcome; a denial only means applets run without that hardware access.
        mPhoenixStartupPermissionsLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    StringBuilder resultLog = new StringBuilder("Phoenix startup permission result:");
                    if (result != null) {
                        Set<Map.Entry<String, Boolean>> entries = result.entrySet();
                        for (Map.Entry<String, Boolean> entry : entries) {
                            resultLog.append(" ")
                                    .append(entry.getKey())
                                    .append("=")
                                    .append(Boolean.TRUE.equals(entry.getValue()));
                        }
                    }
                    Log.i("PhoenixAWR", resultLog.toString());
                    completePhoenixStartupPermissionFlowAfterAndroidSettles();
                });

        getWindow().setBackgroundDrawable(null);
        // Must run before hideAccountSpinnerFromCanvas, ensureTopMenuButtonVisible and the
        // listener setup, which all use the bound views.
        bindViews();

        // Ocultar el selector de cuentas y dejar visible solo el boton del menu.
        hideAccountSpinnerFromCanvas();
        ensureTopMenuButtonVisible();

        checkNotificationPermission();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // ProgressKeeper keeps these listeners beyond this activity, so each one added here has a
        // matching removal in onDestroy.
        ProgressKeeper.addTaskCountListener(mDoubleLaunchPreventionListener);
        // When the task count drops to zero, this listener re-runs the gate, resuming an
        // auto-launch that was held back by hasBackgroundTasks.
        ProgressKeeper.addTaskCountListener(mPhoenixAutoLaunchWhenReadyListener);
        mProgressServiceKeeper = new ProgressServiceKeeper(this);
        ProgressKeeper.addTaskCountListener(mProgressServiceKeeper);

        mSettingsButton.setOnClickListener(mSettingButtonListener);

        ProgressKeeper.addTaskCountListener(mProgressLayout);
        ExtraCore.addExtraListener("back_preference", mBackPreferenceListener);
        mInstallTracker = new ModloaderInstallTracker(this);

        mProgressLayout.observe("unpack_runtime");

        schedulePhoenixAppletViewerAutoLaunch();

    }


    /**
     * ContextExecutor and the install tracker are bound only while resumed, mirrored in onPause.
     * Started being true here means the viewer was launched and the user has come back, so a fresh
     * run through orientation and permissions is scheduled. On the first resume Started is false
     * and nothing happens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ContextExecutor.setActivity(this);
        if (mInstallTracker != null) mInstallTracker.attach();

        if (mPhoenixAutoLaunchStarted && !isFinishing()) {
            schedulePhoenixAppletViewerRelaunchAfterReturn();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        ContextExecutor.clearActivity();
        if (mInstallTracker != null) mInstallTracker.detach();
    }

    /**
     * Registered with recursive set to true, so nested fragments also update the button icon when
     * resumed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(mFragmentCallbackListener, true);
    }

    /**
     * Removes every listener added in onCreate. Otherwise ProgressKeeper and ExtraCore would keep
     * calling into this destroyed activity, including the gate via
     * mPhoenixAutoLaunchWhenReadyListener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mProgressLayout.cleanUpObservers();
        ProgressKeeper.removeTaskCountListener(mProgressLayout);
        ProgressKeeper.removeTaskCountListener(mDoubleLaunchPreventionListener);
        ProgressKeeper.removeTaskCountListener(mPhoenixAutoLaunchWhenReadyListener);
        ProgressKeeper.removeTaskCountListener(mProgressServiceKeeper);
        ExtraCore.removeExtraListenerFromValue("back_preference", mBackPreferenceListener);
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(mFragmentCallbackListener);
    }

    /**
     * A fragment found by tag but not visible is reported as null, so callers act only on the
     * screen actually shown.
     */
    private Fragment getVisibleFragment(String tag){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if(fragment != null && fragment.isVisible()) return fragment;
        return null;
    }

    private Fragment getVisibleFragment(int id){
        Fragment fragment = getSupportFragmentManager().findFragmentById(id);
        if(fragment != null && fragment.isVisible()) return fragment;
        return null;
    }

    /**
     * Notch handling is skipped in portrait and applied in landscape.
     */
    @Override
    protected boolean shouldIgnoreNotch() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Notch size is computed here, once the activity's window is attached.
     */
    @Override
    public void onAttachedToWindow() {
        LauncherPreferences.computeNotchSize(this);
    }

    /**
     * Check that the notification permission is granted
     * If it isn't request it
     */
    private void checkNotificationPermission() {
        // Once the skip flag is set, whether earlier in this process or from saved preferences,
        // the app never prompts again.
        if (LauncherPreferences.PREF_SKIP_NOTIFICATION_PERMISSION_CHECK) { //we shouldn't check for notification permission anymore
            return;
        }

        if (checkForNotificationPermission()) {
            return;
        }

        // The system reports whether an explanation should come first; in that case the dialog's
        // OK button requests the permission and Cancel records the refusal.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            // Display additional UI, then request the permission

            showNotificationPermissionReasoning();
        } else {
            // Directly request for permission
            askForNotificationPermission(null);
        }
    }

    /**
     * Display an AlertDialog describing why the permission is needed
     */
    private void showNotificationPermissionReasoning() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.notification_permission_dialog_title)
                .setMessage(R.string.notification_permission_dialog_text)
                .setPositiveButton(android.R.string.ok, (d, w) -> askForNotificationPermission(null))
                .setNegativeButton(android.R.string.cancel, (d, w) -> handleNoNotificationPermission())
                .show();
    }

    /**
     * Save in the preferences that we don't do requests anymore
     */
    private void handleNoNotificationPermission() {
        LauncherPreferences.PREF_SKIP_NOTIFICATION_PERMISSION_CHECK = true;
        LauncherPreferences.DEFAULT_PREF.edit().putBoolean("skipNotificationPermissionCheck", true).apply();
        Toast.makeText(this, R.string.notification_permission_toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Quickly checks for the notification permission
     * @return Whether the permission has already been granted or not
     */
    public boolean checkForNotificationPermission() {
        // Below API 33 there is no runtime notification permission, so it counts as granted; on
        // newer versions any state other than PERMISSION_DENIED counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_DENIED;
    }

    /**
     * Quickly checks for the microphone permission
     * @return Whether the permission has already been granted or not
     */
    public boolean checkForMicrophonePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED;
    }

    /**
     * Ask for the notification permission
     * onSuccesRunnable is saved as a weak reference
     * @param onSuccessRunnable A runnable that will run on success
     */
    public void askForNotificationPermission(Runnable onSuccessRunnable) {
        // Below API 33 this returns without running onSuccessRunnable, so callers cannot rely on
        // the callback there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;

        // A null argument keeps any callback stored by an earlier call, which then runs on this
        // request's success.
        if(onSuccessRunnable != null)
            mRequestNotificationPermissionRunnable = new WeakReference<>(onSuccessRunnable);

        mRequestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    public void askForMicrophonePermission(Runnable onSuccessRunnable) {
        // Same rule as the notification request: a null argument leaves any earlier stored
        // callback in place.
        if(onSuccessRunnable != null)
            mRequestMicrophonePermissionRunnable = new WeakReference<>(onSuccessRunnable);

        mRequestMicrophonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * All four fields are null until this runs; the null checks on mSettingsButton in the
     * scheduling methods cover calls made before binding.
     */
    private void bindViews() {
        mFragmentView = findViewById(R.id.container_fragment);
        mSettingsButton = findViewById(R.id.setting_button);
        mAccountSpinner = findViewById(R.id.account_spinner);
        mProgressLayout = findViewById(R.id.progress_layout);
    }

    /**
     * Whenever at least one task is running, the notification with id 5 is cancelled on the UI
     * thread.
     */
    private final TaskCountListener mDoubleLaunchPreventionListener = taskCount -> {
        //don't let the user open multiple instances with intent
        if (taskCount > 0) Tools.runOnUiThread(()->mNotificationManager.cancel(5));
    };

    /**
     * Only the transition to zero tasks matters; the gate itself still checks hasBackgroundTasks,
     * since the progress layout may report processes too.
     */
    private final TaskCountListener mPhoenixAutoLaunchWhenReadyListener = taskCount -> {
        if (taskCount != 0) return;

        Tools.runOnUiThread(this::tryAutoLaunchPhoenixAppletViewer);
    };

    /**
     * Starts a launch cycle: the request is armed and all three permission flags are reset. The
     * static orientation choice is left as it is. The first gate call comes 350 ms later through
     * the button's queue.
     */
    private void schedulePhoenixAppletViewerAutoLaunch(){
        mPhoenixAutoLaunchRequested = true;
        mPhoenixStartupPermissionsRequestedForThisLaunch = false;
        mPhoenixStartupPermissionsCompletedForThisLaunch = false;
        mPhoenixStartupPermissionsWaitingForAndroidResult = false;

        if(mSettingsButton != null){
            mSettingsButton.postDelayed(this::tryAutoLaunchPhoenixAppletViewer, 350);
        } else {
            Tools.runOnUiThread(this::tryAutoLaunchPhoenixAppletViewer);
        }
    }

    /**
     * Unlike the first-start path, this also clears the static orientation choice, so the
     * orientation dialog appears again before every relaunch.
     */
    private void schedulePhoenixAppletViewerRelaunchAfterReturn() {
        Log.i("PhoenixAWR", "Returned to LauncherActivity after Phoenix GUI. Scheduling relaunch.");
        mPhoenixAutoLaunchStarted = false;
        mPhoenixAutoLaunchRequested = true;

        // Esta bandera se reutiliza para el flujo Phoenix: si vuelves a entrar por
        // deep link, se preguntará nuevamente la orientación para recrear el GUI.
        sPhoenixOrientationChosenForNextLaunch = false;

        // El regreso desde el GUI vuelve a pedir evaluar permisos antes de relanzar.
        mPhoenixStartupPermissionsRequestedForThisLaunch = false;
        mPhoenixStartupPermissionsCompletedForThisLaunch = false;
        mPhoenixStartupPermissionsWaitingForAndroidResult = false;

        if (mSettingsButton != null) {
            mSettingsButton.postDelayed(this::tryAutoLaunchPhoenixAppletViewer, PHOENIX_RELAUNCH_ON_RETURN_DELAY_MS);
        } else {
            Tools.runOnUiThread(this::tryAutoLaunchPhoenixAppletViewer);
        }
    }

    /**
     * Compares the real display size in pixels, so a square display counts as portrait. Any
     * exception falls back to the configuration, where every value other than landscape maps to
     * portrait.
     */
    private int detectCurrentPhoenixOrientationRequest() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getDisplay().getRealMetrics(metrics);
            } else {
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            }
            return metrics.widthPixels <= metrics.heightPixels
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } catch (Throwable t) {
            Log.e("PhoenixAWR", "Could not detect current device orientation. Falling back to Android configuration.", t);
            return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Every value other than SCREEN_ORIENTATION_LANDSCAPE, including UNSPECIFIED, is named
     * "vertical".
     */
    private String getPhoenixOrientationName(int requestedOrientation) {
        return requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                ? "horizontal"
                : "vertical";
    }

    /**
     * The showing flag stops repeated gate calls, such as the task-count listener and posted
     * runnables, from stacking dialogs. The one-element array lets the timer callback update the
     * seconds shown. Back or outside-tap cancellation and timeout both choose the detected
     * orientation; "Cerrar" closes the app.
     */
    private void showPhoenixOrientationDialogBeforeLaunch() {
        if (mPhoenixOrientationDialogShowing || isFinishing()) return;

        final int currentOrientation = detectCurrentPhoenixOrientationRequest();
        final String currentName = getPhoenixOrientationName(currentOrientation);
        final int[] secondsLeft = new int[]{5};

        mPhoenixOrientationDialogShowing = true;
        mPhoenixOrientationDialog = new AlertDialog.Builder(this)
                .setTitle("Orientacion Phoenix")
                .setMessage(buildPhoenixOrientationDialogMessage(currentName, secondsLeft[0]))
                .setPositiveButton("Vertical", (dialog, which) -> selectPhoenixOrientationAndLaunch(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
                .setNegativeButton("Horizontal", (dialog, which) -> selectPhoenixOrientationAndLaunch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))
                .setNeutralButton("Cerrar", (dialog, which) -> closeApplicationFromPhoenixOrientationDialog())
                .setOnCancelListener(dialog -> selectPhoenixOrientationAndLaunch(currentOrientation))
                .create();

        // The countdown starts only once the dialog is on screen, so the full five seconds are
        // visible to the user.
        mPhoenixOrientationDialog.setOnShowListener(dialog -> {
            Log.i("PhoenixAWR", "Phoenix orientation dialog shown. Current=" + currentName);
            mPhoenixOrientationTimer = new CountDownTimer(PHOENIX_ORIENTATION_DIALOG_MS, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Rounds up and never goes below 1: for example, 3400 ms left gives ceil(3.4)
                    // = 4, and 200 ms left gives 1 rather than 0.
                    secondsLeft[0] = Math.max(1, (int) Math.ceil(millisUntilFinished / 1000.0));
                    if (mPhoenixOrientationDialog != null && mPhoenixOrientationDialog.isShowing()) {
                        mPhoenixOrientationDialog.setMessage(buildPhoenixOrientationDialogMessage(currentName, secondsLeft[0]));
                    }
                }

                @Override
                public void onFinish() {
                    Log.i("PhoenixAWR", "Phoenix orientation dialog timeout. Auto selecting current orientation: " + currentName);
                    selectPhoenixOrientationAndLaunch(currentOrientation);
                }
            };
            mPhoenixOrientationTimer.start();
        });

        mPhoenixOrientationDialog.show();
    }

    private String buildPhoenixOrientationDialogMessage(String currentName, int secondsLeft) {
        return "Selecciona como quieres iniciar Phoenix AWR.\n\n"
                + "Opciones: Vertical u Horizontal.\n"
                + "Si no eliges nada, se usara automaticamente la orientacion actual del celular: " + currentName + ".\n\n"
                + "Auto seleccion en " + secondsLeft + " segundos.";
    }

    /**
     * Stops the timer before dismissing, so onFinish cannot later pick an orientation. Clearing
     * Requested leaves later gate calls with nothing to do. finishAffinity closes this task's
     * activities, falling back to finish() if it throws.
     */
    private void closeApplicationFromPhoenixOrientationDialog() {
        try {
            if (mPhoenixOrientationTimer != null) {
                mPhoenixOrientationTimer.cancel();
                mPhoenixOrientationTimer = null;
            }
            if (mPhoenixOrientationDialog != null && mPhoenixOrientationDialog.isShowing()) {
                mPhoenixOrientationDialog.dismiss();
            }
        } catch (Throwable ignored) {
        }

        mPhoenixOrientationDialog = null;
        mPhoenixOrientationDialogShowing = false;
        mPhoenixAutoLaunchRequested = false;
        mPhoenixAutoLaunchStarted = false;
        sPhoenixOrientationChosenForNextLaunch = false;
        mPhoenixStartupPermissionsCompletedForThisLaunch = false;
        mPhoenixStartupPermissionsWaitingForAndroidResult = false;

        Log.i("PhoenixAWR", "Phoenix startup cancelled from orientation dialog. Closing application.");
        try {
            finishAffinity();
        } catch (Throwable ignored) {
            finish();
        }
    }

    /**
     * The timer is cancelled first so a pending onFinish cannot choose a second time. dismiss()
     * does not fire the OnCancelListener, so this method is not called again from the same dialog.
     * After the static choice is stored, the gate is posted 250 ms later and now passes the
     * orientation check.
     */
    private void selectPhoenixOrientationAndLaunch(int requestedOrientation) {
        try {
            if (mPhoenixOrientationTimer != null) {
                mPhoenixOrientationTimer.cancel();
                mPhoenixOrientationTimer = null;
            }
            if (mPhoenixOrientationDialog != null && mPhoenixOrientationDialog.isShowing()) {
                mPhoenixOrientationDialog.dismiss();
            }
        } catch (Throwable ignored) {
        }

        mPhoenixOrientationDialog = null;
        mPhoenixOrientationDialogShowing = false;
        sPhoenixOrientationChosenForNextLaunch = true;
        sPhoenixRequestedOrientationForNextLaunch = requestedOrientation;

        Log.i("PhoenixAWR", "Phoenix selected startup orientation: " + getPhoenixOrientationName(requestedOrientation));
        Toast.makeText(this, "Phoenix iniciara en " + getPhoenixOrientationName(requestedOrientation), Toast.LENGTH_SHORT).show();

        if (mSettingsButton != null) {
            mSettingsButton.postDelayed(this::tryAutoLaunchPhoenixAppletViewer, PHOENIX_ORIENTATION_APPLY_DELAY_MS);
        } else {
            Tools.runOnUiThread(this::tryAutoLaunchPhoenixAppletViewer);
        }
    }

    /**
     * Below API 23, permissions are granted at install time, so nothing is reported missing;
     * otherwise each of the four is checked against PERMISSION_GRANTED.
     */
    private List<String> getMissingPhoenixStartupPermissions() {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return missing;

        for (String permission : PHOENIX_STARTUP_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * A permission outside the four known ones is shown by its raw name.
     */
    private String getPhoenixPermissionDisplayName(String permission) {
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) return "Grabacion de audio";
        if (Manifest.permission.CAMERA.equals(permission)) return "Camara";
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) return "GPS / ubicacion precisa";
        if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) return "Ubicacion aproximada";
        return permission;
    }

    /**
     * Lists all four permissions and marks each one not in the missing list as already granted; a
     * null list marks none.
     */
    private String buildPhoenixStartupPermissionMessage(List<String> missingPermissions) {
        StringBuilder message = new StringBuilder();
        message.append("Phoenix AWR solicitara permisos antes de iniciar para evitar ventanas solapadas.\n\n");
        message.append("Permisos requeridos para los applets que usen hardware:\n");

        for (String permission : PHOENIX_STARTUP_PERMISSIONS) {
            message.append("• ").append(getPhoenixPermissionDisplayName(permission));
            if (missingPermissions != null && !missingPermissions.contains(permission)) {
                message.append(" (ya concedido)");
            }
            message.append("\n");
        }

        message.append("\nAl aceptar, Android mostrara los permisos pendientes. Luego Phoenix se iniciara automaticamente.");
        return message.toString();
    }

    /**
     * Completed moves straight on to the gate. Requested or Waiting means a dialog or system
     * prompt is already open, so this returns and lets that callback re-enter the gate. With
     * nothing missing, or no launcher registered, the flow counts as complete. Otherwise a
     * non-cancelable dialog forces one of its two buttons, and only the missing permissions are
     * requested.
     */
    private void requestPhoenixStartupPermissionsBeforeLaunch() {
        if (mPhoenixStartupPermissionsCompletedForThisLaunch) {
            tryAutoLaunchPhoenixAppletViewer();
            return;
        }

        if (mPhoenixStartupPermissionsRequestedForThisLaunch || mPhoenixStartupPermissionsWaitingForAndroidResult) {
            Log.i("PhoenixAWR", "Phoenix startup permissions are already in progress. Waiting before launch.");
            return;
        }

        List<String> missing = getMissingPhoenixStartupPermissions();
        if (missing.isEmpty()) {
            Log.i("PhoenixAWR", "All Phoenix startup permissions already granted.");
            mPhoenixStartupPermissionsCompletedForThisLaunch = true;
            tryAutoLaunchPhoenixAppletViewer();
            return;
        }

        if (mPhoenixStartupPermissionsLauncher == null) {
            Log.w("PhoenixAWR", "Phoenix startup permissions launcher is not ready. Continuing without early permission request.");
            mPhoenixStartupPermissionsCompletedForThisLaunch = true;
            tryAutoLaunchPhoenixAppletViewer();
            return;
        }

        mPhoenixStartupPermissionsRequestedForThisLaunch = true;
        mPhoenixStartupPermissionsWaitingForAndroidResult = false;
        new AlertDialog.Builder(this)
                .setTitle("Permisos Phoenix")
                .setMessage(buildPhoenixStartupPermissionMessage(missing))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Log.i("PhoenixAWR", "Requesting Phoenix startup permissions before JavaGUILauncherActivity.");
                    mPhoenixStartupPermissionsWaitingForAndroidResult = true;
                    mPhoenixStartupPermissionsLauncher.launch(missing.toArray(new String[0]));
                })
                .setNegativeButton("Iniciar sin permisos", (dialog, which) -> {
                    Log.w("PhoenixAWR", "User chose to start Phoenix without granting startup permissions.");
                    mPhoenixStartupPermissionsWaitingForAndroidResult = false;
                    completePhoenixStartupPermissionFlowAfterAndroidSettles();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Runs whether permissions were granted, denied or skipped. After the settle delay, Completed
     * is set regardless of what is still missing, and the gate is called again. A main-looper
     * Handler is used when the button is not bound yet.
     */
    private void completePhoenixStartupPermissionFlowAfterAndroidSettles() {
        mPhoenixStartupPermissionsWaitingForAndroidResult = false;
        Runnable launchAfterSettle = () -> {
            if (isFinishing()) return;

            List<String> stillMissing = getMissingPhoenixStartupPermissions();
            if (stillMissing.isEmpty()) {
                Log.i("PhoenixAWR", "Phoenix startup permissions granted and Android settled. Launching Phoenix.");
            } else {
                Log.w("PhoenixAWR", "Phoenix startup permissions still missing after request: " + stillMissing);
            }
            mPhoenixStartupPermissionsCompletedForThisLaunch = true;
            tryAutoLaunchPhoenixAppletViewer();
        };

        if (mSettingsButton != null) {
            mSettingsButton.postDelayed(launchAfterSettle, PHOENIX_PERMISSION_SETTLE_DELAY_MS);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(launchAfterSettle, PHOENIX_PERMISSION_SETTLE_DELAY_MS);
        }
    }

    /**
     * Prefers the game-home copy and falls back to the files-dir copy. When neither is a regular
     * file it still returns the game-home path, so the gate's error toast names that location.
     */
    private File getPhoenixAppletViewerJarFile() {
        File gameHomeDir = new File(Tools.DIR_GAME_HOME);
        File filesDir = getFilesDir();

        File gameHomeCandidate = new File(gameHomeDir, PHOENIX_APPLET_VIEWER_RELATIVE_PATH);
        File filesDirCandidate = filesDir != null
                ? new File(filesDir, PHOENIX_APPLET_VIEWER_RELATIVE_PATH)
                : null;

        Log.i("PhoenixAWR", "Tools.DIR_GAME_HOME = " + gameHomeDir.getAbsolutePath());
        Log.i("PhoenixAWR", "getFilesDir() = " + (filesDir != null ? filesDir.getAbsolutePath() : "null"));
        Log.i("PhoenixAWR", "PHOENIX_APPLET_VIEWER_RELATIVE_PATH = " + PHOENIX_APPLET_VIEWER_RELATIVE_PATH);
        Log.i("PhoenixAWR", "candidate[DIR_GAME_HOME] = " + gameHomeCandidate.getAbsolutePath()
                + " | exists=" + gameHomeCandidate.exists()
                + " | isFile=" + gameHomeCandidate.isFile());

        if (filesDirCandidate != null) {
            Log.i("PhoenixAWR", "candidate[getFilesDir] = " + filesDirCandidate.getAbsolutePath()
                    + " | exists=" + filesDirCandidate.exists()
                    + " | isFile=" + filesDirCandidate.isFile());
        }

        if (gameHomeCandidate.isFile()) return gameHomeCandidate;
        if (filesDirCandidate != null && filesDirCandidate.isFile()) {
            Log.w("PhoenixAWR", "Using fallback getFilesDir candidate because DIR_GAME_HOME candidate was not found.");
            return filesDirCandidate;
        }

        return gameHomeCandidate;
    }

    /**
     * Diagnostic logging only. Any exception is caught and logged, sizes are logged only for
     * regular files, and a null directory is logged as absent.
     */
    private void logPhoenixDirectoryListing(String label, File directory) {
        try {
            Log.i("PhoenixAWR", "---- listing " + label + " ----");
            Log.i("PhoenixAWR", label + " path = " + (directory != null ? directory.getAbsolutePath() : "null"));
            Log.i("PhoenixAWR", label + " exists = " + (directory != null && directory.exists()));
            Log.i("PhoenixAWR", label + " isDirectory = " + (directory != null && directory.isDirectory()));

            if (directory == null || !directory.isDirectory()) return;

            File[] files = directory.listFiles();
            if (files == null || files.length == 0) {
                Log.i("PhoenixAWR", label + " listing: empty");
                return;
            }

            for (File child : files) {
                Log.i("PhoenixAWR", label + " item: " + child.getName()
                        + " | file=" + child.isFile()
                        + " | dir=" + child.isDirectory()
                        + " | size=" + (child.isFile() ? child.length() : 0L));
            }
        } catch (Throwable t) {
            Log.e("PhoenixAWR", "Could not list directory " + label, t);
        }
    }

    /**
     * Logs the chosen JAR, its parent directory and the contents of both candidate locations, so a
     * missing JAR can be traced from the log; failures never reach the caller.
     */
    private void logPhoenixAppletViewerPathDiagnostics(File selectedJar) {
        try {
            File gameHomeDir = new File(Tools.DIR_GAME_HOME);
            File filesDir = getFilesDir();
            File gameHomeCacioDir = new File(gameHomeDir, "caciocavallo17");
            File filesCacioDir = filesDir != null ? new File(filesDir, "caciocavallo17") : null;
            File selectedParent = selectedJar != null ? selectedJar.getParentFile() : null;

            Log.i("PhoenixAWR", "---- PhoenixAppletViewer path diagnostics ----");
            Log.i("PhoenixAWR", "DIR_GAME_HOME = " + gameHomeDir.getAbsolutePath());
            Log.i("PhoenixAWR", "getFilesDir = " + (filesDir != null ? filesDir.getAbsolutePath() : "null"));
            Log.i("PhoenixAWR", "relativePath = " + PHOENIX_APPLET_VIEWER_RELATIVE_PATH);
            Log.i("PhoenixAWR", "selectedAbsolutePath = " + (selectedJar != null ? selectedJar.getAbsolutePath() : "null"));
            Log.i("PhoenixAWR", "selectedParentDir = " + (selectedParent != null ? selectedParent.getAbsolutePath() : "null"));
            Log.i("PhoenixAWR", "selectedParentExists = " + (selectedParent != null && selectedParent.exists()));
            Log.i("PhoenixAWR", "selectedJarExists = " + (selectedJar != null && selectedJar.exists()));
            Log.i("PhoenixAWR", "selectedJarIsFile = " + (selectedJar != null && selectedJar.isFile()));

            logPhoenixDirectoryListing("DIR_GAME_HOME", gameHomeDir);
            logPhoenixDirectoryListing("DIR_GAME_HOME/caciocavallo17", gameHomeCacioDir);
            logPhoenixDirectoryListing("getFilesDir", filesDir);
            logPhoenixDirectoryListing("getFilesDir/caciocavallo17", filesCacioDir);
        } catch (Throwable t) {
            Log.e("PhoenixAWR", "Could not print PhoenixAppletViewer path diagnostics", t);
        }
    }

    /**
     * Busy if either the progress layout has processes or ProgressKeeper counts any task; either
     * one holds back the auto-launch.
     */
    private boolean hasBackgroundTasks(){
        if(mProgressLayout != null && mProgressLayout.hasProcesses()) return true;
        return ProgressKeeper.getTaskCount() != 0;
    }

    /**
     * The JAR goes in as a file URI under "modUri", together with the static orientation choice;
     * the URL extra is added only when a non-blank URL was stored.
     */
    private void launchPhoenixAppletViewerJar(File jarFile){
        Intent intent = new Intent(this, JavaGUILauncherActivity.class);
        intent.putExtra("modUri", Uri.fromFile(jarFile));
        intent.putExtra(EXTRA_PHOENIX_REQUESTED_ORIENTATION, sPhoenixRequestedOrientationForNextLaunch);

        if (mPhoenixLaunchUrl != null && mPhoenixLaunchUrl.trim().length() > 0) {
            intent.putExtra(EXTRA_PHOENIX_LAUNCH_URL, mPhoenixLaunchUrl.trim());
            Log.i("PhoenixAWR", "Passing deep link URL to JavaGUILauncherActivity: " + mPhoenixLaunchUrl);
        }

        startActivity(intent);
    }

    /**
     * Each check that fails returns and relies on something calling back in: the zero-task
     * listener, a dialog choice, the permission settle runnable, onResume or onNewIntent. Example
     * first start: no tasks, JAR present, no orientation yet, so the dialog opens. Tapping
     * "Horizontal" stores the choice and posts the gate. The permission step finds nothing missing
     * and marks itself complete, and the gate then starts the viewer.
     */
    private void tryAutoLaunchPhoenixAppletViewer() {
        if (!mPhoenixAutoLaunchRequested || mPhoenixAutoLaunchStarted) return;
        if (isFinishing()) return;
        if (hasBackgroundTasks()) {
            Log.i("PhoenixAWR", "Auto launch waiting for background tasks to finish.");
            return;
        }

        File jarFile = getPhoenixAppletViewerJarFile();
        logPhoenixAppletViewerPathDiagnostics(jarFile);

        // Leaves Requested set, so a later gate call, such as after the next zero-task event,
        // checks for the file again.
        if (!jarFile.isFile()) {
            String jarPath = jarFile.getAbsolutePath();
            Log.w("PhoenixAWR", "Auto launch skipped. Missing JAR absolute path: " + jarPath);
            Toast.makeText(
                    this,
                    "No existe PhoenixAppletViewer.jar en:\n" + jarPath,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (!sPhoenixOrientationChosenForNextLaunch) {
            Log.i("PhoenixAWR", "Phoenix orientation not selected yet. Showing startup orientation dialog.");
            showPhoenixOrientationDialogBeforeLaunch();
            return;
        }

        if (!mPhoenixStartupPermissionsCompletedForThisLaunch) {
            Log.i("PhoenixAWR", "Phoenix startup permissions not completed yet. Requesting before launch.");
            requestPhoenixStartupPermissionsBeforeLaunch();
            return;
        }

        // Flags change before startActivity so any gate call already posted stops at the first
        // check instead of starting a second viewer.
        mPhoenixAutoLaunchStarted = true;
        mPhoenixAutoLaunchRequested = false;

        try {
            Log.i(
                    "PhoenixAWR",
                    "Auto launching: " + jarFile.getAbsolutePath()
                            + " orientation=" + getPhoenixOrientationName(sPhoenixRequestedOrientationForNextLaunch)
            );
            launchPhoenixAppletViewerJar(jarFile);
        } catch (Throwable t) {
            mPhoenixAutoLaunchStarted = false;
            Log.e("PhoenixAWR", "Auto launch PhoenixAppletViewer.jar failed", t);
            Tools.showError(this, t);
        }
    }
}
