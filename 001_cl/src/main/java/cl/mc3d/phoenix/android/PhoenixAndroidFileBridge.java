/*
 * Turns Android document picks into absolute local paths for a caller blocked on a worker thread.
 * The open-file and open-directory calls claim the single shared pendingRequest under requestLock,
 * post an activity launch to the UI thread, and wait on the request's latch. The host activity
 * must forward its onActivityResult here; that fills in the request and releases the latch. A
 * picked file is then copied into the import directory on the waiting thread, while a save only
 * computes a free local path without starting any picker. init must run first, since the open and
 * save calls return null while no activity is registered.
 */
package cl.mc3d.phoenix.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Phoenix File Bridge para Android.
 *
 * Convierte seleccion/exportacion Android (Uri/SAF, content://) a paths locales compatibles con Phoenix.
 */
public final class PhoenixAndroidFileBridge {
    private static final String TAG = "PhoenixFileBridge";

    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult, so the
     * bridge recognizes its own results among the host's.
     */
    private static final int REQUEST_OPEN_FILE = 8101;
    private static final int REQUEST_SAVE_FILE = 8102;
    private static final int REQUEST_OPEN_TREE = 8103;

    /**
     * Bound used by waitForResult: 120000 ms is two minutes, after which the caller gets null even
     * if the picker is still on screen.
     */
    private static final long DEFAULT_TIMEOUT_MS = 120000L;

    /**
     * Volatile because init writes it on one thread while worker and UI threads read it.
     */
    private static volatile Activity activity = null;
    /**
     * Holds at most one request; it is claimed and cleared only under requestLock, but
     * onActivityResult reads it without the lock, hence volatile.
     */
    private static volatile PendingRequest pendingRequest = null;
    private static final Object requestLock = new Object();

    /**
     * Guarded by the class monitor, since it is only touched inside the synchronized
     * ensureNativeRegistered.
     */
    private static boolean nativeRegistered = false;

    static {
        // Runs at class load, so native registration is tried even before init is called.
        ensureNativeRegistered();
    }

    /**
     * Idempotent: once registration succeeds later calls return at once, and a failure leaves the
     * flag false so the next init tries again. A load error whose message contains "already
     * loaded" counts as success; any other load error returns without registering. String.valueOf
     * turns a null message into "null", so toLowerCase cannot throw.
     */
    private static synchronized void ensureNativeRegistered() {
        if (nativeRegistered) return;

        try {
            Log.i(TAG, "[PhoenixAndroidFileBridge] ensureNativeRegistered ENTER");
            try {
                System.loadLibrary("phoenix_file");
                Log.i(TAG, "[PhoenixAndroidFileBridge] libphoenix_file loaded by loadLibrary");
            } catch (Throwable t) {
                String msg = String.valueOf(t.getMessage()).toLowerCase();
                if (msg.contains("already loaded")) {
                    Log.i(TAG, "[PhoenixAndroidFileBridge] libphoenix_file already loaded, continuing");
                } else {
                    Log.e(TAG, "[PhoenixAndroidFileBridge] loadLibrary phoenix_file failed", t);
                    return;
                }
            }
            nativeRegisterFileBridge();
            nativeRegistered = true;
            Log.i(TAG, "[PhoenixAndroidFileBridge] nativeRegisterFileBridge OK");
        } catch (Throwable t) {
            Log.e(TAG, "[PhoenixAndroidFileBridge] nativeRegisterFileBridge FAILED", t);
        }
    }

    private static native void nativeRegisterFileBridge();

    /**
     * One-shot handoff between the UI thread and the waiting thread: the latch opens once, and the
     * atomic references make values written on the UI thread visible to the waiter. resultPath
     * carries the directory result, pickedUri the chosen document, error any failure.
     */
    private static final class PendingRequest {
        final int requestCode;
        final String targetDir;
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<String> resultPath = new AtomicReference<String>();
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        final AtomicReference<Uri> pickedUri = new AtomicReference<Uri>();

        PendingRequest(int requestCode, String targetDir) {
            this.requestCode = requestCode;
            this.targetDir = targetDir;
        }
    }

    private PhoenixAndroidFileBridge() {
    }

    /**
     * Registra la Activity que lanza los pickers y asegura el registro nativo.
     */
    public static void init(Activity newActivity) {
        // Replaces any earlier activity; running requests keep the snapshot they took.
        activity = newActivity;
        Log.i(TAG, "PhoenixAndroidFileBridge initialized. activity=" + newActivity);
        ensureNativeRegistered();
    }

    /**
     * Only checks that an activity is set, not that native registration succeeded.
     */
    public static boolean isAvailable() {
        return activity != null;
    }

    /**
     * Abre el picker, espera la Uri y la copia a un archivo local Phoenix.
     * No debe llamarse desde el hilo UI, porque bloquea hasta recibir el resultado.
     */
    public static String openFileFromPhoenix(final String title,
                                             final String mimeTypes,
                                             final String importDir) {
        Log.i(TAG, "openFileFromPhoenix ENTER title=" + title + " mimeTypes=" + mimeTypes + " importDir=" + importDir + " activity=" + activity);
        if (!isAvailable()) {
            Log.e(TAG, "openFileFromPhoenix called before init(activity)");
            return null;
        }

        // Blocking here on the UI thread would stop the launch Runnable and onActivityResult from
        // ever running there, so the latch would open only by timeout.
        if (isUiThread()) {
            Log.e(TAG, "openFileFromPhoenix must not be called from Android UI thread");
            return null;
        }

        final String safeTitle = isBlank(title) ? "Seleccionar archivo" : title.trim();
        final String safeMime = isBlank(mimeTypes) ? "*/*" : mimeTypes.trim();
        final String safeImportDir = safeDir(importDir, "phoenix-imports");

        // targetDir carries the import directory to the copy step after the wait.
        final PendingRequest request = new PendingRequest(REQUEST_OPEN_FILE, safeImportDir);

        // A second concurrent call gets null at once instead of queuing behind the first.
        synchronized (requestLock) {
            if (pendingRequest != null) {
                Log.e(TAG, "Another Phoenix file request is already pending");
                return null;
            }
            pendingRequest = request;
        }

        try {
            // Snapshot so the launch and the later copy use the same Activity even if init swaps
            // it meanwhile.
            final Activity hostActivity = activity;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(hostActivity, PhoenixFilePickerActivity.class);
                        String[] extraMimeTypes = resolveMimeTypesArray(safeMime);
                        if (extraMimeTypes == null || extraMimeTypes.length == 0) {
                            extraMimeTypes = new String[]{"*/*", "application/pdf", "image/*", "video/*", "audio/*", "text/*", "application/octet-stream"};
                        }
                        intent.putExtra("phoenix.mimeTypes", extraMimeTypes);
                        intent.putExtra(Intent.EXTRA_TITLE, safeTitle);

                        Log.e(TAG, "TEST PHOENIX PICKER: about to start PhoenixFilePickerActivity");
                        Log.i(TAG, "Starting PhoenixFilePickerActivity title=" + safeTitle + " mime=" + safeMime + " importDir=" + safeImportDir);
                        hostActivity.startActivityForResult(intent, REQUEST_OPEN_FILE);
                        Log.e(TAG, "TEST PHOENIX PICKER: startActivityForResult returned");
                    } catch (Throwable t) {
                        Log.e(TAG, "Failed to start PhoenixFilePickerActivity", t);
                        // Releasing the latch with an error lets the waiting thread return null at
                        // once instead of waiting out the timeout.
                        request.error.set(t);
                        request.latch.countDown();
                    }
                }
            });

            // For a successful file pick resultPath is never set, so path is null here and the
            // document is in pickedUri; on cancel, error or timeout pickedUri stays null and this
            // null path is returned.
            String path = waitForResult(request);
            // The picked document is copied here, on the waiting thread: on the UI thread that
            // delivers the result, a large file would freeze the app.
            Uri picked = request.pickedUri.get();
            if (picked == null) return path;
            File imported = copyUriToImportDir(hostActivity, picked, new File(request.targetDir));
            return imported != null ? imported.getAbsolutePath() : null;
        } finally {
            // Clears the slot only if it still holds this call's request.
            synchronized (requestLock) {
                if (pendingRequest == request) pendingRequest = null;
            }
        }
    }

    /**
     * Starts no picker and does not wait; it returns a free path in the export directory without
     * creating the file, and title and mimeType are only logged. For example suggestedName
     * "a/b/report.pdf" gives "report.pdf", or "report-1.pdf" if that already exists.
     */
    public static String saveFileFromPhoenix(String title,
                                             String suggestedName,
                                             String mimeType,
                                             String exportDir) {
        if (!isAvailable()) {
            Log.e(TAG, "saveFileFromPhoenix called before init(activity)");
            return null;
        }

        final String safeName = sanitizeFileName(isBlank(suggestedName) ? "phoenix-file" : suggestedName);
        final String safeExportDir = safeDir(exportDir, "phoenix-exports");
        final File dir = new File(safeExportDir);
        if (!dir.exists()) dir.mkdirs();
        File localFile = uniqueFile(dir, safeName);
        Log.i(TAG, "saveFileFromPhoenix returning local export path=" + localFile.getAbsolutePath() + " title=" + title + " mime=" + mimeType);
        return localFile.getAbsolutePath();
    }

    /**
     * Same claim, launch and wait protocol as openFileFromPhoenix, but with the system tree
     * picker; the returned path is whatever onActivityResult put in resultPath, with no copy
     * afterwards.
     */
    public static String openDirectoryFromPhoenix(final String title,
                                                  final String importDir) {
        if (!isAvailable()) {
            Log.e(TAG, "openDirectoryFromPhoenix called before init(activity)");
            return null;
        }

        if (isUiThread()) {
            Log.e(TAG, "openDirectoryFromPhoenix must not be called from Android UI thread");
            return null;
        }

        final String safeTitle = isBlank(title) ? "Seleccionar carpeta" : title.trim();
        final String safeImportDir = safeDir(importDir, "phoenix-imports");

        final PendingRequest request = new PendingRequest(REQUEST_OPEN_TREE, safeImportDir);

        synchronized (requestLock) {
            if (pendingRequest != null) {
                Log.e(TAG, "Another Phoenix file request is already pending");
                return null;
            }
            pendingRequest = request;
        }

        try {
            final Activity hostActivity = activity;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.putExtra(Intent.EXTRA_TITLE, safeTitle);
                        // Grant flags including persistable, so tryTakePersistablePermissions can
                        // later find read and write bits on the result.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        Log.i(TAG, "Starting ACTION_OPEN_DOCUMENT_TREE title=" + safeTitle + " importDir=" + safeImportDir);
                        hostActivity.startActivityForResult(intent, REQUEST_OPEN_TREE);
                    } catch (Throwable t) {
                        Log.e(TAG, "Failed to start ACTION_OPEN_DOCUMENT_TREE", t);
                        request.error.set(t);
                        request.latch.countDown();
                    }
                }
            });

            return waitForResult(request);
        } finally {
            synchronized (requestLock) {
                if (pendingRequest == request) pendingRequest = null;
            }
        }
    }

    /**
     * Retorna true si el resultado corresponde al request Phoenix pendiente y ya fue procesado.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Read without the lock; returning false leaves results that are not the pending request's
        // to the host. Once matched, the finally block opens the latch on every path, including
        // the early returns for a null activity and for cancellation.
        PendingRequest request = pendingRequest;
        if (request == null || request.requestCode != requestCode) return false;

        try {
            final Activity hostActivity = activity;
            if (hostActivity == null) {
                request.error.set(new IllegalStateException("Activity is null"));
                return true;
            }

            Log.i(TAG, "onActivityResult requestCode=" + requestCode +
                    " resultCode=" + resultCode +
                    " data=" + data +
                    " uri=" + ((data != null) ? data.getData() : null));

            // Cancellation leaves resultPath null, which waitForResult turns into a null return.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                Log.i(TAG, "Phoenix file request cancelled requestCode=" + requestCode);
                request.resultPath.set(null);
                return true;
            }

            Uri uri = data.getData();
            tryTakePersistablePermissions(hostActivity, data, uri);

            if (requestCode == REQUEST_OPEN_FILE) {
                // Only the Uri is recorded here; the copy runs in openFileFromPhoenix after the
                // latch opens.
                request.pickedUri.set(uri);
                return true;
            }

            if (requestCode == REQUEST_OPEN_TREE) {
                // Devuelve un directorio local nuevo; el contenido del arbol SAF no se copia.
                File treeMirror = new File(request.targetDir, "android-tree-" + System.currentTimeMillis());
                if (!treeMirror.exists()) treeMirror.mkdirs();
                request.resultPath.set(treeMirror.getAbsolutePath());
                return true;
            }

            return true;
        } catch (Throwable t) {
            Log.e(TAG, "onActivityResult failed", t);
            request.error.set(t);
            return true;
        } finally {
            request.latch.countDown();
        }
    }

    /**
     * Checks in order: timeout, then a stored error, then the path, so an error wins over any path
     * set before it. A blank path becomes null, and an interrupt restores the thread's interrupt
     * flag before returning null.
     */
    private static String waitForResult(PendingRequest request) {
        try {
            boolean finished = request.latch.await(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!finished) {
                Log.e(TAG, "Phoenix file request timed out");
                return null;
            }

            Throwable error = request.error.get();
            if (error != null) {
                Log.e(TAG, "Phoenix file request error: " + error);
                return null;
            }

            String path = request.resultPath.get();
            Log.i(TAG, "waitForResult path=" + path);
            return isBlank(path) ? null : path;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.e(TAG, "Phoenix file request interrupted", e);
            return null;
        }
    }

    /**
     * The output name is chosen before opening streams, and FileOutputStream creates the file at
     * once, so both the null-stream case and any copy failure delete it to leave no empty or
     * partial file. Copies in 64 KiB chunks until read returns -1.
     */
    private static File copyUriToImportDir(Activity hostActivity, Uri uri, File importDir) {
        if (hostActivity == null || uri == null) return null;
        if (importDir == null) importDir = new File(hostActivity.getFilesDir(), "phoenix-imports");
        if (!importDir.exists()) importDir.mkdirs();

        String displayName = queryDisplayName(hostActivity, uri);
        // Falls back to a timestamped name when the provider gives no display name.
        if (isBlank(displayName)) displayName = "phoenix-import-" + System.currentTimeMillis();
        displayName = sanitizeFileName(displayName);

        File outFile = uniqueFile(importDir, displayName);
        ContentResolver resolver = hostActivity.getContentResolver();

        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(outFile)) {
            if (in == null) {
                Log.e(TAG, "openInputStream returned null for uri=" + uri);
                outFile.delete();
                return null;
            }
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            out.flush();
            Log.i(TAG, "Imported SAF uri to local file: " + uri + " -> " + outFile.getAbsolutePath() + " size=" + outFile.length());
            return outFile;
        } catch (Throwable t) {
            Log.e(TAG, "copyUriToImportDir failed uri=" + uri, t);
            try {
                if (outFile.exists()) outFile.delete();
            } catch (Throwable ignored) {
            }
            return null;
        }
    }

    /**
     * Prefers the provider's display name; failing that, uses the text after the last slash of the
     * last path segment, for example "primary:Download/a.txt" gives "a.txt". A segment ending in a
     * slash is returned whole and later sanitized.
     */
    private static String queryDisplayName(Activity hostActivity, Uri uri) {
        try (Cursor cursor = hostActivity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String name = cursor.getString(idx);
                    if (!isBlank(name)) return name;
                }
            }
        } catch (Throwable t) {
            Log.i(TAG, "queryDisplayName failed: " + t);
        }

        String last = uri.getLastPathSegment();
        if (!isBlank(last)) {
            int slash = last.lastIndexOf('/');
            if (slash >= 0 && slash < last.length() - 1) last = last.substring(slash + 1);
            return last;
        }
        return null;
    }

    /**
     * Takes only the read and write bits the result intent actually granted; when neither is
     * present nothing is attempted, and a refused request is logged and ignored so the pick still
     * completes.
     */
    private static void tryTakePersistablePermissions(Activity hostActivity, Intent data, Uri uri) {
        if (hostActivity == null || data == null || uri == null) return;
        int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (takeFlags == 0) return;
        try {
            hostActivity.getContentResolver().takePersistableUriPermission(uri, takeFlags);
            Log.i(TAG, "Persistable URI permission taken uri=" + uri + " flags=" + takeFlags);
        } catch (Throwable t) {
            Log.i(TAG, "Could not take persistable URI permission: " + t);
        }
    }

    private static String resolvePrimaryMimeType(String mimeTypes) {
        if (isBlank(mimeTypes)) return "*/*";
        String value = mimeTypes.trim();
        if (value.indexOf(',') >= 0 || value.indexOf(';') >= 0) {
            // Con varios tipos se usa el filtro amplio.
            return "*/*";
        }
        return value;
    }


    private static String[] resolveMimeTypesArray(String mimeTypes) {
        if (isBlank(mimeTypes)) return null;
        String value = mimeTypes.replace(';', ',');
        String[] parts = value.split(",");
        ArrayList<String> out = new ArrayList<String>();
        for (String part : parts) {
            if (part == null) continue;
            String p = part.trim();
            if (p.length() > 0 && !"*/*".equals(p)) out.add(p);
        }
        if (out.isEmpty()) return null;
        return out.toArray(new String[out.size()]);
    }

    /**
     * A configured directory is created if missing and made absolute, a relative path resolving
     * against the process working directory. A blank one falls back to fallbackName under the
     * activity's files dir, or under "." when no activity is set.
     */
    private static String safeDir(String configuredDir, String fallbackName) {
        if (!isBlank(configuredDir)) {
            File f = new File(configuredDir);
            if (!f.exists()) f.mkdirs();
            return f.getAbsolutePath();
        }
        Activity hostActivity = activity;
        File base = hostActivity != null ? hostActivity.getFilesDir() : new File(".");
        File dir = new File(base, fallbackName);
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Tries the sanitized name, then inserts "-1", "-2" and so on before the extension:
     * "photo.jpg" becomes "photo-1.jpg". A leading dot is not an extension, so ".nomedia" becomes
     * ".nomedia-1". After 9999 taken names a millisecond suffix is used instead.
     */
    private static File uniqueFile(File dir, String fileName) {
        if (dir == null) dir = new File(".");
        if (!dir.exists()) dir.mkdirs();

        String safeName = sanitizeFileName(fileName);
        if (isBlank(safeName)) safeName = "phoenix-file-" + System.currentTimeMillis();

        File out = new File(dir, safeName);
        if (!out.exists()) return out;

        String base = safeName;
        String ext = "";
        int dot = safeName.lastIndexOf('.');
        if (dot > 0 && dot < safeName.length() - 1) {
            base = safeName.substring(0, dot);
            ext = safeName.substring(dot);
        }

        for (int i = 1; i < 10000; ++i) {
            out = new File(dir, base + "-" + i + ext);
            if (!out.exists()) return out;
        }
        return new File(dir, base + "-" + System.currentTimeMillis() + ext);
    }

    /**
     * Keeps only the last path segment after mapping backslashes to slashes, strips control
     * characters, then replaces reserved characters with "_": "C:\docs\a?b.txt" becomes "a_b.txt".
     * Names over 180 characters keep their extension and at most 150 base characters, so a
     * 200-character ".pdf" name shrinks to 154.
     */
    private static String sanitizeFileName(String name) {
        if (name == null) return "";
        name = name.trim();
        if (name.length() == 0) return "";
        name = name.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        if (slash >= 0 && slash < name.length() - 1) name = name.substring(slash + 1);
        name = name.replaceAll("[\\x00-\\x1F]", "");
        name = name.replaceAll("[/:*?\"<>|]", "_");
        if (name.length() > 180) {
            int dot = name.lastIndexOf('.');
            if (dot > 0 && dot < name.length() - 1) {
                String ext = name.substring(dot);
                name = name.substring(0, Math.min(dot, 150)) + ext;
            } else {
                name = name.substring(0, 180);
            }
        }
        return name;
    }

    private static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Whitespace-only strings count as blank, as does null.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }
}
