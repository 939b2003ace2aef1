/*
 * Drives the launcher's menu button under Robolectric and checks what each menu entry leads to:
 * the settings screen and its band fields, the profile written by the runtime and version dialog,
 * pages and editors it starts, the jar picker, the log share and the game-directory document
 * provider. Before each test, setUp points the game home at a fresh temporary folder, grants the
 * notification permission and builds LauncherActivity. choose() then opens the menu dialog and
 * clicks the entry whose text matches, while started() and shown() read back what that click
 * produced. The main looper only advances when idle() is called, so each click is followed by one.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import cl.mc3d.phoenix.android.PhoenixWearablePreferences;
import net.telvira.pojavlaunch.fragments.MainMenuFragment;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.prefs.screens.LauncherPreferenceFragment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Each test gets a new empty folder, deleted afterwards, so version folders,
     * launcher_profiles.json and latestlog.txt written by one test never reach another.
     */
    @Rule
    public TemporaryFolder mGameDir = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private LauncherActivity mLauncher;

    @Before
    public void setUp() {
        // Set before the activity is built; the tests then expect the profile, version and log
        // files directly under the temporary folder.
        Tools.initGameHome(mGameDir.getRoot().getAbsolutePath());
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        mLauncher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Advances the simulated clock 400 ms so work posted at startup has already run, and its
        // toast is already shown, when a test begins.
        idle(400); // no jar: the auto-launch only toasts
    }

    /**
     * idleFor runs every task due within the given simulated time; idle(0) runs only what is
     * already due, such as work posted by a click.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Clicks every list item whose text equals the argument exactly, case included; with no match
     * nothing is clicked and the test fails later on its own assertion.
     */
    private void choose(String item) {
        mLauncher.findViewById(R.id.setting_button).performClick();
        idle(0);
        // Expects the menu click to have shown an AlertDialog; any other dialog type makes this
        // cast throw.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItemAtPosition(i))) items.performItemClick(null, i, i);
        }
        idle(0);
    }

    /**
     * Each call takes the next intent from the shadow's queue of started activities, so two calls
     * return two different starts, and null once none is left.
     */
    private Intent started() {
        return shadowOf(mLauncher).getNextStartedActivity();
    }

    private Fragment shown() {
        return mLauncher.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    /**
     * Reads the whole stream as UTF-8 through the content resolver, so the URI must resolve
     * through a content provider.
     */
    private String read(Uri uri) throws Exception {
        try (InputStream in = mApp.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void settingsOpenAndTheMenuButtonThenGoesBackToTheMainMenu() {
        choose("Configuracion");
        assertTrue(shown() instanceof LauncherPreferenceFragment);

        ((SwitchPreferenceCompat) ((LauncherPreferenceFragment) shown()).findPreference("gyroInvertX")).setChecked(true);
        assertTrue(LauncherPreferences.PREF_GYRO_INVERT_X);

        // While settings are shown, the same menu button acts as a way back instead of opening the
        // menu list.
        mLauncher.findViewById(R.id.setting_button).performClick();
        idle(0);
        assertTrue(shown() instanceof MainMenuFragment);
    }

    @Test
    public void bandValuesAreStoredNormalisedOrRefused() {
        choose("Configuracion");
        LauncherPreferenceFragment settings = (LauncherPreferenceFragment) shown();
        EditTextPreference address = settings.findPreference("leftBandAddress");
        EditTextPreference key = settings.findPreference("rightBandAuthKey");

        // callChangeListener runs only the preference's listener. Any stored value therefore comes
        // from that listener, which turns "aa-bb-cc-dd-ee-ff" into "AA:BB:CC:DD:EE:FF" and drops
        // the "0x" from the key.
        address.callChangeListener("aa-bb-cc-dd-ee-ff");
        key.callChangeListener("0x00112233445566778899AABBCCDDEEFF");
        assertEquals("AA:BB:CC:DD:EE:FF", PhoenixWearablePreferences.getLeftBandMacAddress(mApp));
        assertEquals("AA:BB:CC:DD:EE:FF", address.getText());
        assertEquals("00112233445566778899AABBCCDDEEFF", PhoenixWearablePreferences.getRightBandAuthKey(mApp));

        // "GG" is not hexadecimal and "1234" has 4 digits instead of 32, so both are refused with
        // a toast, and the earlier values stay stored and displayed.
        address.callChangeListener("GG:BB:CC:DD:EE:FF");
        assertEquals(mApp.getString(R.string.pref_invalid_address), ShadowToast.getTextOfLatestToast());
        key.callChangeListener("1234");
        assertEquals(mApp.getString(R.string.pref_invalid_auth_key), ShadowToast.getTextOfLatestToast());
        assertEquals("AA:BB:CC:DD:EE:FF", PhoenixWearablePreferences.getLeftBandMacAddress(mApp));
        assertEquals("00112233445566778899AABBCCDDEEFF", key.getText());
    }

    @Test
    public void profilePropertiesSaveVersionAndRuntimeKeepingTheRestOfTheFile() throws Exception {
        // One version folder and one runtime folder; the test expects these to be what the dialog
        // saves when its positive button is pressed unchanged.
        new File(mGameDir.getRoot(), "versions/applet-1").mkdirs();
        new File(Tools.getRuntimesDir(mApp), "jre17").mkdirs();
        File profiles = new File(mGameDir.getRoot(), "launcher_profiles.json");
        // The profile carries a field the dialog does not set ("icon") and the file carries
        // another top-level key ("other"). Both are checked afterwards to show the file is edited
        // in place rather than rewritten.
        Files.write(profiles.toPath(), "{\"profiles\":{\"p\":{\"name\":\"P\",\"icon\":\"x\"}},\"other\":1}".getBytes());
        // commit() writes synchronously, so the dialog sees "p" as the current profile.
        LauncherPreferences.DEFAULT_PREF.edit().putString("currentProfile", "p").commit();

        choose("Runtime / Version");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);

        JSONObject json = new JSONObject(new String(Files.readAllBytes(profiles.toPath()), StandardCharsets.UTF_8));
        JSONObject profile = json.getJSONObject("profiles").getJSONObject("p");
        assertEquals("applet-1", profile.getString("lastVersionId"));
        // The runtime is stored as the absolute path of its folder, not as its name.
        assertEquals(new File(Tools.getRuntimesDir(mApp), "jre17").getAbsolutePath(), profile.getString("javaDir"));
        assertEquals("x", profile.getString("icon"));
        assertEquals(1, json.getInt("other"));
    }

    @Test
    public void runPhoenixAppletViewerLooksForTheJarAgain() {
        // Clears the startup toast, so the latest toast can only come from this menu entry.
        ShadowToast.reset();
        choose("Ejecutar Phoenix Applet Viewer");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No existe PhoenixAppletViewer.jar"));
    }

    @Test
    public void wikiAndDiscordOpenTheirPages() {
        choose("Wiki");
        // The page URL comes from string resources. The second entry is also checked to be a VIEW
        // intent.
        assertEquals(Uri.parse(mApp.getString(R.string.wiki_url)), started().getData());
        choose("Discord");
        Intent discord = started();
        assertEquals(Intent.ACTION_VIEW, discord.getAction());
        assertEquals(Uri.parse(mApp.getString(R.string.discord_url)), discord.getData());
    }

    @Test
    public void customControlsStartTheEditor() {
        choose("Controles personalizados");
        assertEquals("net.telvira.pojavlaunch.CustomControlsActivity", started().getComponent().getClassName());
    }

    @Test
    public void aPickedJarRunsInTheGameScreen() {
        choose("Ejecutar un .JAR");
        Intent picker = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/java-archive", picker.getType());

        Uri jar = Uri.parse("content://docs/document/app.jar");
        // Feeds the picked URI back as the picker's result. The launcher answers by starting the
        // game screen with that URI in the "modUri" extra.
        shadowOf(mLauncher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(jar));
        Intent game = started();
        assertEquals(JavaGUILauncherActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(jar, game.getParcelableExtra("modUri"));
    }

    @Test
    public void logIsSharedThroughTheGameDirectoryProviderOrToldMissing() throws Exception {
        choose("Compartir archivo de registro");
        File log = new File(mGameDir.getRoot(), "latestlog.txt");
        // Without a log file, the toast names the absolute path where latestlog.txt was expected.
        assertEquals(mApp.getString(R.string.log_missing, log.getAbsolutePath()), ShadowToast.getTextOfLatestToast());

        Files.write(log.toPath(), "hola".getBytes());
        choose("Compartir archivo de registro");
        // The share is wrapped in a chooser; the real ACTION_SEND intent is its EXTRA_INTENT, and
        // its EXTRA_STREAM URI must serve the file's bytes.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hola", read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void gameDirectoryOpensInTheFilesScreen() throws Exception {
        choose("Abrir directorio del juego");
        Intent view = started();
        assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, view.getType());
        // The document id is the directory's absolute path, so the provider uses absolute paths as
        // document ids.
        assertEquals(mGameDir.getRoot().getAbsolutePath(), DocumentsContract.getDocumentId(view.getData()));
        // Querying that URI must return a row whose MIME type marks it as a directory.
        try (Cursor cursor = mApp.getContentResolver().query(view.getData(), null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(DocumentsContract.Document.MIME_TYPE_DIR,
                    cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)));
        }
    }

    @Test
    public void providerServesOnlyTheGameDirectory() throws Exception {
        String authority = mApp.getString(R.string.storageProviderAuthorities);
        File outside = File.createTempFile("outside", ".txt");
        // A document URI under the provider's authority for a file outside the game directory;
        // opening it must fail.
        Uri uri = DocumentsContract.buildDocumentUri(authority, outside.getAbsolutePath());
        assertThrows(FileNotFoundException.class, () -> mApp.getContentResolver().openInputStream(uri));
        // Confirms the temporary file really lies outside the game directory, so the refusal above
        // has no other explanation.
        assertFalse(outside.getAbsolutePath().startsWith(mGameDir.getRoot().getAbsolutePath()));
    }
}
