package net.telvira.pojavlaunch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.lang.ref.WeakReference;

/** Paths of the game directory and small helpers that the screens share. */
public final class Tools {
    private static final String TAG = "PhoenixTools";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /** The game directory, set when the app starts; it holds caciocavallo17/. */
    public static String DIR_GAME_HOME = "";
    public static String CTRLMAP_PATH = "";
    public static String CTRLDEF_FILE = "";

    private Tools() {}

    /** Points the paths at a game directory. */
    public static void initGameHome(String gameHome) {
        DIR_GAME_HOME = gameHome;
        CTRLMAP_PATH = gameHome + "/controlmap";
        CTRLDEF_FILE = CTRLMAP_PATH + "/default.json";
    }

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else MAIN_HANDLER.post(runnable);
    }

    public static <T> T getWeakReference(WeakReference<T> reference) {
        return reference == null ? null : reference.get();
    }

    public static void showError(Context context, Throwable error) {
        showError(context, 0, error);
    }

    /** Logs the error and tells it in a toast, after the message of titleId when one is given. */
    public static void showError(Context context, int titleId, Throwable error) {
        Log.e(TAG, "Error", error);
        String message = error.getMessage() != null ? error.getMessage() : error.getClass().getName();
        if (titleId != 0) message = context.getString(titleId) + "\n" + message;
        String text = message;
        runOnUiThread(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    public static void showErrorRemote(Activity activity, int titleId, Throwable error) {
        showError(activity, titleId, error);
    }

    /** Shows a fragment in the launcher's container, on the back stack under its tag. */
    public static void swapFragment(FragmentActivity activity, Class<? extends Fragment> fragmentClass,
                                    String tag, Bundle bundle) {
        activity.getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .addToBackStack(tag)
                .replace(R.id.container_fragment, fragmentClass, bundle, tag)
                .commit();
    }

    /** Pops every fragment above the launcher's main menu ("ROOT"). */
    public static void backToMainMenu(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack("ROOT", 0);
    }

    /** Runs a jar in the game screen. */
    public static void launchModInstaller(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, JavaGUILauncherActivity.class);
        intent.putExtra("modUri", uri);
        activity.startActivity(intent);
    }

    public static void hasNoOnlineProfileDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The app's Java runtimes, one folder each; a runtime's java is bin/java in its folder. */
    public static File getRuntimesDir(Context context) {
        return new File(context.getFilesDir(), "runtimes");
    }
}
