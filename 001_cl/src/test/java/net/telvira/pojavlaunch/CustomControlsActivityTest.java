/*
 * Drives the custom controls editor end to end through its navigation list, its dialogs and the
 * back key. The activity starts on the shipped default layout. The menu positions used are 0 to 2
 * to add a button, drawer and joystick, 4 to save, 3 to load, 5 to choose the launcher's default
 * layout and 6 to share. Each step idles the main looper so posted dialog and file work has run
 * before the assertions.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import net.telvira.pojavlaunch.customcontrols.ControlLayout;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomControlsActivityTest {

    @Test
    public void editsSavesLoadsSharesAndAsksBeforeExit() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CustomControlsActivity.class);
        ActivityController<CustomControlsActivity> controller =
                Robolectric.buildActivity(CustomControlsActivity.class, start).setup();
        CustomControlsActivity activity = controller.get();
        // Runs what setup posted to the main looper before the views are looked up.
        idle();
        ControlLayout layout = activity.findViewById(R.id.customctrl_controllayout);
        ListView menu = activity.findViewById(R.id.customctrl_navigation_view);
        DrawerLayout drawerLayout = activity.findViewById(R.id.customctrl_drawerlayout);

        // The shipped default layout is copied into place and loaded.
        assertTrue(new File(Tools.CTRLDEF_FILE).isFile());
        assertEquals("default", layout.mLayoutFileName);
        int defaults = layout.getChildCount();
        assertTrue(defaults > 0);

        for (int item = 0; item < 3; item++) menu.performItemClick(null, item, item); // button, drawer, joystick
        // Each of the three items adds one child view to the layout.
        assertEquals(defaults + 3, layout.getChildCount());

        menu.performItemClick(null, 4, 4);
        AlertDialog save = latestDialog();
        // The save dialog's text field holds the name only; the saved file is that name plus .json
        // under the control map folder, as the path checked below shows.
        findEditText(save.getWindow().getDecorView()).setText("mio");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String saved = new File(Tools.CTRLMAP_PATH, "mio.json").getAbsolutePath();
        assertTrue(new File(saved).isFile());

        // This extra button makes defaults + 4 children. Loading the saved file must bring the
        // count back to defaults + 3.
        menu.performItemClick(null, 0, 0); // an unsaved button, gone once "mio" is loaded
        menu.performItemClick(null, 3, 3);
        pickItem(latestDialog(), "mio");
        assertEquals("mio", layout.mLayoutFileName);
        assertEquals(defaults + 3, layout.getChildCount());

        // A file with a bad entry is refused and leaves "mio" on screen.
        Files.write(new File(Tools.CTRLMAP_PATH, "parcial.json").toPath(), "{\"buttons\": [1]}".getBytes());
        // The entry in parcial.json written above is a number where a button object belongs.
        menu.performItemClick(null, 3, 3);
        pickItem(latestDialog(), "parcial");
        // The error toast names the file, and the current layout's name and children stay as they
        // were.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("parcial.json"));
        assertEquals("mio", layout.mLayoutFileName);
        assertEquals(defaults + 3, layout.getChildCount());

        menu.performItemClick(null, 5, 5);
        pickItem(latestDialog(), "mio");
        // Choosing a layout at item 5 stores its absolute path both in the static preference and
        // in shared preferences under defaultCtrl.
        assertEquals(saved, LauncherPreferences.PREF_DEFAULTCTRL_PATH);
        assertEquals(saved, LauncherPreferences.DEFAULT_PREF.getString("defaultCtrl", null));

        menu.performItemClick(null, 6, 6);
        // Sharing starts a chooser whose wrapped intent carries the layout as a content URI with
        // the app's own provider authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals(activity.getString(R.string.storageProviderAuthorities), shared.getAuthority());

        // Back closes the open drawer first, then asks before it leaves.
        activity.findViewById(R.id.drawer_button).performClick();
        // The drawer button opens the list, and settle lets the slide finish before isDrawerOpen
        // is read.
        settle(drawerLayout);
        assertTrue(drawerLayout.isDrawerOpen(menu));
        // With the drawer open, back only closes it and the activity keeps running.
        activity.onBackPressed();
        settle(drawerLayout);
        assertFalse(drawerLayout.isDrawerOpen(menu));
        assertFalse(activity.isFinishing());

        // With the drawer closed, back shows a confirmation instead of finishing. Its neutral
        // button is the one that leaves.
        activity.onBackPressed();
        AlertDialog exit = latestDialog();
        assertFalse(activity.isFinishing());
        exit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    private static void idle() {
        // One second of main looper time covers the work posted by a click.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** Robolectric draws nothing, so the drawer's slide is stepped here as its drawing would. */
    private static void settle(DrawerLayout drawerLayout) {
        // One hundred steps of 20 ms give the slide two seconds of simulated time to end.
        for (int i = 0; i < 100; i++) {
            drawerLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    private static AlertDialog latestDialog() {
        idle();
        // Fails at once if no dialog was shown or the last one is already closed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static EditText findEditText(View view) {
        // Depth-first search of the view tree. Returns the first EditText, or null if there is
        // none.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void pickItem(AlertDialog dialog, String name) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with String.equals, so the adapter must hold the layout names as
            // strings. The first match is clicked and the looper run so the choice takes effect;
            // no match raises an AssertionError.
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
