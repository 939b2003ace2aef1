/*
 * Wraps Android's LocationManager in static methods so that Java callers and a native library can
 * check providers and permissions, read a last known fix, ask for one fix, or run continuous
 * tracking. The static initializer loads and registers the native library. initialize must then
 * supply a Context, or an Activity for the permission pop-up and the settings screens, because
 * ensureLocationManager can only build the manager from appContext. Every Android Location becomes
 * an immutable PhoenixLocationData, which is stored in the shared volatile lastNativeLocation,
 * with lastNativeError cleared or set, and then handed to a PhoenixLocationTrackingListener.
 * Callers that take no callbacks can poll those two fields through getLastKnownLocationJson and
 * getLastNativeError.
 */
package cl.mc3d.phoenix.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * PhoenixLocationAndroidBridge
 *
 * Clase Android/Java usada por Phoenix Location para interactuar con:
 * - Android LocationManager
 * - Permisos de ubicación
 * - Última ubicación conocida
 *
 * ============================================================================
 * MODELO DE DISPARO
 * ============================================================================
 *
 * Esta clase NO tiene loop infinito.
 *
 * La actualización se dispara así:
 * - Android registra requestLocationUpdates(..., Looper.getMainLooper())
 * - Android llama onLocationChanged()
 * - Este bridge construye PhoenixLocationData
 * - Este bridge lo guarda localmente (lastNativeLocation / lastNativeError)
 * - El listener provisto recibe el resultado
 *
 * ============================================================================
 * IMPORTANTE
 * ============================================================================
 *
 * Esta clase y sus métodos están protegidos con @Keep y deben mantener los
 * mismos nombres.
 */
@Keep
public final class PhoenixLocationAndroidBridge {

    /**
     * Tag used for every log line written by this class, so filtering on it shows the whole
     * bridge's activity.
     */
    private static final String TAG = "PhoenixLocationBridge";
    /**
     * Request code passed to requestPermissions; Android returns it with the user's answer to the
     * Activity's onRequestPermissionsResult, which this class does not read.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 6101;

    /**
     * Set only by initialize(Activity). requestLocationPermission and openLocationSettings need an
     * Activity and return false while this is null; initialize(Context) leaves it unchanged.
     */
    private static Activity activity;
    /**
     * Application context used for system services and permission checks; while it is null,
     * hasPermission returns false, so every permission-gated method fails.
     */
    private static Context appContext;
    /**
     * Either set by initialize or created lazily by ensureLocationManager; most methods treat null
     * as "location unavailable" and return false or null.
     */
    private static LocationManager locationManager;

    /**
     * Android listener currently registered for tracking; isTracking reports whether it is
     * non-null, and stopLocationTracking unregisters and clears it.
     */
    private static LocationListener trackingListener;
    /**
     * Caller's listener for tracking. trackingListener reads this field at delivery time, so
     * clearing it in stopLocationTracking makes already queued deliveries drop.
     */
    private static PhoenixLocationTrackingListener phoenixTrackingListener;

    /**
     * Volatile because it is written from main-looper callbacks and read by getters that may run
     * on other threads; it is the fallback that getLastKnownLocationJson returns.
     */
    private static volatile PhoenixLocationData lastNativeLocation;
    /**
     * Null after any successful update; holds a message after a failure until the next success
     * overwrites it.
     */
    private static volatile String lastNativeError;

    /**
     * Read and written only inside the synchronized ensureNativeRegistered; set only after
     * registration succeeds, so a failed attempt is retried on the next initialize call.
     */
    private static boolean nativeRegistered = false;

    private PhoenixLocationAndroidBridge() {
    }

    /**
     * Implemented in the native library; ensureNativeRegistered calls it only after trying to load
     * that library.
     */
    private static native void nativeRegisterLocationBridge();

    /**
     * Loads the library, then registers. A load failure is only logged because the library may
     * already be loaded by the native side. Registration is still attempted, and if it throws (for
     * example UnsatisfiedLinkError), nativeRegistered stays false so later calls try again.
     */
    @Keep
    private static synchronized void ensureNativeRegistered() {
        if (nativeRegistered) {
            return;
        }

        try {
            System.loadLibrary("phoenix_location");
            Log.i(TAG, "libphoenix_location.so loaded from Android side");
        } catch (Throwable loadError) {
            Log.w(TAG, "System.loadLibrary(\"phoenix_location\") from Android side failed or already loaded", loadError);
        }

        try {
            nativeRegisterLocationBridge();
            nativeRegistered = true;
            Log.i(TAG, "PhoenixLocationAndroidBridge native registered OK");
        } catch (Throwable t) {
            Log.w(TAG, "PhoenixLocationAndroidBridge native register failed", t);
        }
    }

    static {
        // Runs once, when the class is first initialized; the calls from initialize return at once
        // after a successful registration.
        ensureNativeRegistered();
    }
    // ============================================================
    // INIT
    // ============================================================

    /**
     * Inicializa el bridge de ubicación.
     */
    @Keep
    public static synchronized void initialize(@NonNull Activity act) {
        // Registration runs before the null check, so even an ignored call still tries to register
        // the native side.
        ensureNativeRegistered();
        if (act == null) {
            Log.w(TAG, "initialize ignored: activity is null");
            return;
        }

        // The Activity is kept only for permission dialogs and settings screens; services and
        // permission checks go through the application context.
        activity = act;
        appContext = act.getApplicationContext();
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

        Log.i(TAG, "PhoenixLocationAndroidBridge initialized");
    }

    /**
     * Permite inicializar usando solo Context.
     */
    @Keep
    public static synchronized void initialize(@NonNull Context context) {
        // Same registration retry as the Activity overload.
        ensureNativeRegistered();
        if (context == null) {
            Log.w(TAG, "initialize ignored: context is null");
            return;
        }

        // Any Activity stored by an earlier initialize(Activity) stays in place; without one,
        // requestLocationPermission and openLocationSettings keep returning false.
        appContext = context.getApplicationContext();
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

        Log.i(TAG, "PhoenixLocationAndroidBridge initialized with Context");
    }

    @Keep
    public static boolean isInitialized() {
        // True only after an initialize call with a non-null argument for which getSystemService
        // returned a manager.
        return appContext != null && locationManager != null;
    }

    // ============================================================
    // STATE / PERMISSIONS
    // ============================================================

    @Keep
    public static boolean isLocationSupported() {
        // Lets the manager be created lazily if initialize ran but the manager is still null.
        ensureLocationManager();

        if (locationManager == null) {
            return false;
        }

        try {
            List<String> providers = locationManager.getAllProviders();
            // Counts any provider, including passive, whether or not the user has enabled it; an
            // exception counts as unsupported.
            return providers != null && !providers.isEmpty();
        } catch (Throwable t) {
            Log.w(TAG, "isLocationSupported failed", t);
            return false;
        }
    }

    @Keep
    public static boolean isGpsProviderEnabled() {
        ensureLocationManager();

        if (locationManager == null) {
            return false;
        }

        try {
            // Reflects the user's location switch for GPS; any exception is reported as disabled
            // rather than thrown.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Throwable t) {
            Log.w(TAG, "isGpsProviderEnabled failed", t);
            return false;
        }
    }

    @Keep
    public static boolean isNetworkProviderEnabled() {
        ensureLocationManager();

        if (locationManager == null) {
            return false;
        }

        try {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Throwable t) {
            Log.w(TAG, "isNetworkProviderEnabled failed", t);
            return false;
        }
    }

    @Keep
    public static boolean hasFineLocationPermission() {
        // Both permission helpers go through hasPermission, which returns true on API levels below
        // 23 and false before initialize.
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Keep
    public static boolean hasCoarseLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Keep
    public static boolean hasLocationPermission() {
        // Either permission is enough for every gate in this class; getBestEnabledProvider still
        // needs the fine permission to pick GPS.
        return hasFineLocationPermission() || hasCoarseLocationPermission();
    }

    /**
     * Dispara el pop-up de permiso Android.
     */
    @Keep
    public static boolean requestLocationPermission() {
        // requestPermissions is an Activity method, so a Context-only initialization cannot raise
        // the dialog.
        if (activity == null) {
            Log.w(TAG, "requestLocationPermission failed: activity is null");
            return false;
        }

        if (hasLocationPermission()) {
            Log.i(TAG, "Location permission already granted");
            return true;
        }

        // Runtime permissions exist from API 23 (M); earlier versions grant them at install, which
        // is why the method falls through to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions are requested together; the dialog is asynchronous and this call
            // returns before the user answers.
            activity.requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    REQUEST_LOCATION_PERMISSION);

            Log.i(TAG, "Location permission requested");
            // False here means "not granted yet". The caller has to check hasLocationPermission
            // again after the user responds.
            return false;
        }

        return true;
    }

    /**
     * Abre configuración de ubicación de Android.
     *
     * Si falla, intenta abrir la configuración general.
     */
    @Keep
    public static boolean openLocationSettings() {
        if (activity == null) {
            Log.w(TAG, "openLocationSettings failed: activity is null");
            return false;
        }

        try {
            // Opens the system location-sources screen from the stored Activity.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
            Log.i(TAG, "Android location settings opened");
            return true;
        } catch (Throwable firstError) {
            // Reached when no activity handles the location intent or startActivity throws; the
            // general settings screen is tried as a fallback.
            Log.w(TAG, "ACTION_LOCATION_SOURCE_SETTINGS failed, trying ACTION_SETTINGS", firstError);

            try {
                Intent fallback = new Intent(Settings.ACTION_SETTINGS);
                activity.startActivity(fallback);
                Log.i(TAG, "Android general settings opened");
                return true;
            } catch (Throwable secondError) {
                Log.w(TAG, "openLocationSettings failed", secondError);
                return false;
            }
        }
    }

    /**
     * Abre configuración solo si el usuario tiene permisos pero el provider GPS/NETWORK está apagado.
     */
    @Keep
    public static boolean openLocationSettingsIfDisabled() {
        // Without permission nothing is opened and false is returned, even if providers are off.
        if (!hasLocationPermission()) {
            Log.i(TAG, "openLocationSettingsIfDisabled ignored: location permission not granted");
            return false;
        }

        boolean gpsEnabled = isGpsProviderEnabled();
        boolean networkEnabled = isNetworkProviderEnabled();

        // Settings open only when both GPS and network are off; one enabled provider is enough to
        // return true without opening anything.
        if (!gpsEnabled && !networkEnabled) {
            Log.w(TAG, "Location providers disabled. Opening location settings for user.");
            return openLocationSettings();
        }

        Log.i(TAG, "Location provider already enabled gps=" + gpsEnabled + " network=" + networkEnabled);
        return true;
    }

    // ============================================================
    // LOCATION FUNCTIONS
    // ============================================================

    /**
     * Retorna la última ubicación conocida.
     */
    @Nullable
    @Keep
    public static PhoenixLocationData getLastKnownLocation() {
        // Needs a manager and permission; otherwise it returns null and leaves the stored fields
        // unchanged.
        ensureLocationManager();

        if (locationManager == null) {
            Log.w(TAG, "getLastKnownLocation failed: locationManager is null");
            return null;
        }

        if (!hasLocationPermission()) {
            Log.w(TAG, "getLastKnownLocation failed: location permission not granted");
            return null;
        }

        // GPS, network and passive caches are compared in this order. chooseBetterLocation keeps
        // the current best on a full tie, so GPS wins ties, then network.
        Location best = null;
        best = chooseBetterLocation(best, getLastKnownLocationSafely(LocationManager.GPS_PROVIDER));
        best = chooseBetterLocation(best, getLastKnownLocationSafely(LocationManager.NETWORK_PROVIDER));
        best = chooseBetterLocation(best, getLastKnownLocationSafely(LocationManager.PASSIVE_PROVIDER));

        if (best == null) {
            Log.i(TAG, "No last known location available");
            return null;
        }

        PhoenixLocationData data = fromAndroidLocation(best);
        // A fresh read also updates the shared cache and clears any earlier error.
        lastNativeLocation = data;
        lastNativeError = null;
        Log.i(TAG, "Last known location: " + data);
        return data;
    }

    /**
     * Retorna la última ubicación conocida como JSON.
     *
     * Si no hay ninguna, usa la última ubicación guardada por el bridge.
     */
    @Nullable
    @Keep
    public static String getLastKnownLocationJson() {
        // A fresh read is tried first. If it yields nothing, including when permission is missing,
        // the cached lastNativeLocation from an earlier read, single request or tracking update is
        // returned, and it may be older.
        PhoenixLocationData data = getLastKnownLocation();

        if (data == null) {
            data = lastNativeLocation;
        }

        if (data == null) {
            Log.i(TAG, "getLastKnownLocationJson: no location available");
            return null;
        }

        // toJson builds the string by hand with fixed keys; see toJson for how the provider name
        // is escaped.
        String json = toJson(data);
        Log.i(TAG, "getLastKnownLocationJson: " + json);
        return json;
    }

    /**
     * Pide una ubicación única y guarda el resultado en lastNativeLocation / lastNativeError.
     */
    @Keep
    public static boolean requestSingleLocationUpdateForNative() {
        // True only means the request was registered. The fix arrives later on the main looper and
        // lands in lastNativeLocation, which the caller polls.
        Log.i(TAG, "requestSingleLocationUpdateForNative");

        return requestSingleLocationUpdate(new PhoenixLocationTrackingListener() {
            @Override
            public void onLocationChanged(@NonNull PhoenixLocationData location) {
                // The inner single listener has already written these same fields before calling
                // this, so these writes repeat that state.
                lastNativeLocation = location;
                lastNativeError = null;
                Log.i(TAG, "Native single location updated: " + location);                
            }

            @Override
            public void onLocationError(@NonNull String message) {
                // Precondition failures such as missing permission or no enabled provider reach
                // lastNativeError only through this callback, because requestSingleLocationUpdate
                // does not set the field for them.
                lastNativeError = message;
                Log.w(TAG, "Native single location error: " + message);
            }
        });
    }

    /**
     * Inicia tracking y guarda resultados en lastNativeLocation / lastNativeError.
     *
     * Si hay permiso pero los providers están apagados, abre la configuración de ubicación.
     * minTimeMillis y minDistanceMeters permiten reducir cuántos disparos reciba el programa.
     */
    @Keep
    public static boolean startLocationTrackingForNative(
            long minTimeMillis,
            float minDistanceMeters) {
        Log.i(TAG, "startLocationTrackingForNative minTimeMillis=" + minTimeMillis + " minDistanceMeters=" + minDistanceMeters);

        // Checked only when permission is granted; without permission, startLocationTracking
        // reports that error instead. False is returned whether or not the settings screen
        // actually opened.
        if (hasLocationPermission() && !isGpsProviderEnabled() && !isNetworkProviderEnabled()) {
            lastNativeError = "Location providers disabled. User must enable GPS/location.";
            openLocationSettings();
            return false;
        }        

        // The caller's earlier tracking, if any, is replaced, since startLocationTracking stops it
        // first.
        return startLocationTracking(minTimeMillis, minDistanceMeters, new PhoenixLocationTrackingListener() {
            @Override
            public void onLocationChanged(@NonNull PhoenixLocationData location) {
                lastNativeLocation = location;
                lastNativeError = null;
                Log.i(TAG, "Native tracking location updated: " + location);
            }

            @Override
            public void onLocationError(@NonNull String message) {
                lastNativeError = message;
                Log.w(TAG, "Native tracking location error: " + message);
            }
        });
    }

    /**
     * Retorna el último error de ubicación.
     */
    @Nullable
    @Keep
    public static String getLastNativeError() {
        // Null when the last operation succeeded or no error has been recorded yet.
        return lastNativeError;
    }

    /**
     * Pide una ubicación única.
     */
    @Keep
    public static boolean requestSingleLocationUpdate(@NonNull PhoenixLocationTrackingListener listener) {
        // The manager is created lazily before the null checks below test it.
        ensureLocationManager();
        if (listener == null) {
            Log.w(TAG, "requestSingleLocationUpdate failed: listener is null");
            return false;
        }

        if (locationManager == null) {
            // Precondition errors are delivered synchronously on the caller's thread; only real
            // fixes arrive on the main looper.
            listener.onLocationError("LocationManager is not available");
            return false;
        }

        if (!hasLocationPermission()) {
            listener.onLocationError("Location permission not granted");
            return false;
        }

        // A single provider is picked: GPS with fine permission, else network, else passive; null
        // means none qualifies.
        final String provider = getBestEnabledProvider();

        if (provider == null) {
            listener.onLocationError("No enabled location provider");
            return false;
        }

        // One-shot listener: it unregisters itself after its first delivery, so later fixes from
        // the provider are ignored.
        LocationListener singleListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                try {
                    // Checked despite the annotation, so a null delivery becomes an error rather
                    // than a NullPointerException in fromAndroidLocation.
                    if (location != null) {
                        PhoenixLocationData data = fromAndroidLocation(location);

                        // Actualizamos el estado global del Bridge.
                        PhoenixLocationAndroidBridge.lastNativeLocation = data;
                        PhoenixLocationAndroidBridge.lastNativeError = null;

                        // Notificamos al listener que fue provisto.
                        listener.onLocationChanged(data);
                    } else {
                        PhoenixLocationAndroidBridge.lastNativeError = "Location is null";
                        listener.onLocationError("Location is null");
                    }
                } finally {
                    try {
                        // In a finally block, so the listener is removed even if the caller's
                        // callback throws; that exception still propagates afterwards.
                        locationManager.removeUpdates(this);
                    } catch (Throwable t) {
                        Log.w(TAG, "removeUpdates single listener failed", t);
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Obsoleto en versiones recientes de Android, pero mantenido para compatibilidad.
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
                Log.i(TAG, "Provider enabled: " + provider);
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
                Log.i(TAG, "Provider disabled: " + provider);
            }
        };

        try {
            // minTime=0, minDistance=0 intenta una actualización lo antes posible.
            locationManager.requestLocationUpdates(
                    provider,
                    0L,
                    0f,
                    singleListener,
                    Looper.getMainLooper());

            Log.i(TAG, "Single location update requested using provider=" + provider);
            return true;
        } catch (SecurityException se) {
            // Error de permisos de usuario.
            PhoenixLocationAndroidBridge.lastNativeError = "Location permission denied";
            // SecurityException means permission was revoked between the check above and the
            // request.
            listener.onLocationError("Location permission denied");
            Log.w(TAG, "requestSingleLocationUpdate permission denied", se);
            return false;
        } catch (Throwable t) {
            // Cualquier otro error inesperado del sistema.
            PhoenixLocationAndroidBridge.lastNativeError = "requestSingleLocationUpdate failed: " + t.getMessage();
            // t.getMessage() may be null, which then appears as the text "null" in the message.
            listener.onLocationError("requestSingleLocationUpdate failed: " + t.getMessage());
            Log.w(TAG, "requestSingleLocationUpdate failed", t);
            return false;
        }
    }

    /**
     * Inicia seguimiento continuo.
     *
     * minTimeMillis define frecuencia aproximada.
     * minDistanceMeters evita disparos por movimientos muy pequeños.
     */
    @Keep
    public static synchronized boolean startLocationTracking(
            long minTimeMillis,
            float minDistanceMeters,
            @NonNull PhoenixLocationTrackingListener listener) {
        // Same lazy creation and preconditions as the single request; these errors are also
        // reported synchronously.
        ensureLocationManager();
        if (listener == null) {
            Log.w(TAG, "startLocationTracking failed: listener is null");
            return false;
        }

        if (locationManager == null) {
            listener.onLocationError("LocationManager is not available");
            return false;
        }

        if (!hasLocationPermission()) {
            listener.onLocationError("Location permission not granted");
            return false;
        }

        // At most one tracking registration exists at a time; a new call silently replaces the
        // previous listener.
        stopLocationTracking();

        // Stored before the Android listener is built, because that listener reads this field on
        // each delivery rather than capturing the parameter.
        phoenixTrackingListener = listener;

        trackingListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                // Callbacks run later on the main looper. stopLocationTracking may have cleared
                // the listener while a delivery was still queued, so a null listener means the
                // update is dropped. The field is read once, as a stop can clear it meanwhile.
                PhoenixLocationTrackingListener target = phoenixTrackingListener;
                if (target == null) {
                    return;
                }

                if (location == null) {
                    lastNativeError = "Location is null";
                    target.onLocationError("Location is null");
                    return;
                }

                PhoenixLocationData data = fromAndroidLocation(location);
                lastNativeLocation = data;
                lastNativeError = null;
                target.onLocationChanged(data);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Obsoleto en versiones recientes de Android.
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
                Log.i(TAG, "Provider enabled: " + provider);
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
                Log.i(TAG, "Provider disabled: " + provider);
                // A disabled provider reports an error, but tracking stays registered with the
                // other providers; onProviderEnabled only logs and does not clear the error.
                lastNativeError = "Provider disabled: " + provider;
                PhoenixLocationTrackingListener target = phoenixTrackingListener;
                if (target != null) {
                    target.onLocationError("Provider disabled: " + provider);
                }
            }
        };

        // The same listener is registered for all three providers, so their fixes interleave, and
        // the time and distance limits apply per provider rather than in total.
        boolean anyRegistered = false;

        // The call sits on the left of || so it always runs; with anyRegistered on the left,
        // short-circuiting would skip the remaining providers once one succeeded.
        anyRegistered = requestUpdatesForProvider(
                LocationManager.GPS_PROVIDER,
                minTimeMillis,
                minDistanceMeters,
                trackingListener) || anyRegistered;

        anyRegistered = requestUpdatesForProvider(
                LocationManager.NETWORK_PROVIDER,
                minTimeMillis,
                minDistanceMeters,
                trackingListener) || anyRegistered;

        anyRegistered = requestUpdatesForProvider(
                LocationManager.PASSIVE_PROVIDER,
                minTimeMillis,
                minDistanceMeters,
                trackingListener) || anyRegistered;

        // Clearing both fields keeps isTracking false after a failed start; any previous tracking
        // was already stopped above.
        if (!anyRegistered) {
            phoenixTrackingListener = null;
            trackingListener = null;
            lastNativeError = "No location provider could be registered";
            listener.onLocationError("No location provider could be registered");
            return false;
        }

        Log.i(
                TAG,
                "Location tracking started"
                        + " minTimeMillis=" + minTimeMillis
                        + " minDistanceMeters=" + minDistanceMeters);

        return true;
    }

    /**
     * Detiene tracking si está activo.
     */
    @Keep
    public static synchronized void stopLocationTracking() {
        if (locationManager != null && trackingListener != null) {
            try {
                // One removeUpdates call unregisters the listener from every provider it was
                // registered with.
                locationManager.removeUpdates(trackingListener);
                Log.i(TAG, "Location tracking stopped");
            } catch (Throwable t) {
                Log.w(TAG, "stopLocationTracking failed", t);
            }
        }

        // Cleared even when removal threw, so isTracking reports false and queued deliveries drop.
        trackingListener = null;
        phoenixTrackingListener = null;
    }

    @Keep
    public static boolean isTracking() {
        // Reports only whether a registration is held, not whether any fix has arrived yet.
        return trackingListener != null;
    }

    // ============================================================
    // INTERNAL LOCATION MANAGER HELPERS
    // ============================================================

    private static void ensureLocationManager() {
        // The manager can only be built once initialize has set appContext; until then it stays
        // null and callers fail softly.
        if (locationManager == null && appContext != null) {
            locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private static boolean hasPermission(@NonNull String permission) {
        // No context means "not granted", which makes every location method fail before
        // initialize.
        if (appContext == null) {
            return false;
        }

        // Below API 23 permissions are granted at install time, so they are treated as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        try {
            return appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            Log.w(TAG, "hasPermission failed for " + permission, t);
            return false;
        }
    }

    @Nullable
    private static Location getLastKnownLocationSafely(@Nullable String provider) {
        // Null provider or missing manager yields no location instead of an exception.
        if (provider == null || locationManager == null) {
            return null;
        }

        try {
            // Skips providers the device does not have, so an unknown provider name never reaches
            // getLastKnownLocation.
            if (!locationManager.getAllProviders().contains(provider)) {
                return null;
            }

            // Passive has no user switch of its own, so its cache is read whatever
            // isProviderEnabled says; disabled GPS or network are skipped.
            if (!locationManager.isProviderEnabled(provider)
                    && !LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                return null;
            }

            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException se) {
            Log.w(TAG, "getLastKnownLocation permission denied provider=" + provider, se);
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "getLastKnownLocation failed provider=" + provider, t);
            return null;
        }
    }

    private static boolean requestUpdatesForProvider(
            @Nullable String provider,
            long minTimeMs,
            float minDistanceM,
            @Nullable LocationListener listener) {
        if (provider == null || locationManager == null || listener == null) {
            return false;
        }

        try {
            if (!locationManager.getAllProviders().contains(provider)) {
                Log.i(TAG, "Provider not available: " + provider);
                return false;
            }

            if (!locationManager.isProviderEnabled(provider)
                    && !LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                Log.i(TAG, "Provider not enabled: " + provider);
                return false;
            }

            // Negative limits are clamped to zero: for example, minTimeMs of -500 becomes 0,
            // meaning deliver as often as the provider produces fixes.
            locationManager.requestLocationUpdates(
                    provider,
                    Math.max(0L, minTimeMs),
                    Math.max(0f, minDistanceM),
                    listener,
                    Looper.getMainLooper());

            Log.i(TAG, "Registered provider: " + provider);
            return true;
        } catch (SecurityException se) {
            Log.w(TAG, "requestUpdates permission denied provider=" + provider, se);
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "requestUpdates failed provider=" + provider, t);
            return false;
        }
    }

    /**
     * Preference order is GPS, then network, then passive. GPS needs the fine permission because
     * coarse alone does not allow it. Passive is returned whenever present without an enabled
     * check, and any exception yields null.
     */
    @Nullable
    @SuppressLint("MissingPermission")
    private static String getBestEnabledProvider() {
        ensureLocationManager();
        if (locationManager == null) {
            return null;
        }

        try {
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && hasFineLocationPermission()) {
                return LocationManager.GPS_PROVIDER;
            }

            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return LocationManager.NETWORK_PROVIDER;
            }

            if (locationManager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER)) {
                return LocationManager.PASSIVE_PROVIDER;
            }
        } catch (Throwable t) {
            Log.w(TAG, "getBestEnabledProvider failed", t);
        }

        return null;
    }

    /**
     * Picks one of two fixes. One with accuracy beats one without. Between two with accuracy, the
     * smaller radius wins, and on a tie the strictly newer one. Between two without, the newer
     * wins. Example: GPS at 12 m (t=1000) beats network at 30 m (t=5000) despite being older, and
     * a passive fix without accuracy at t=9000 still loses to it.
     */
    @Nullable
    private static Location chooseBetterLocation(
            @Nullable Location currentBest,
            @Nullable Location candidate) {
        if (candidate == null) {
            return currentBest;
        }

        if (currentBest == null) {
            return candidate;
        }

        long candidateTime = candidate.getTime();
        long currentTime = currentBest.getTime();
        // Strictly newer only; an equal timestamp keeps the current best.
        boolean newer = candidateTime > currentTime;

        boolean candidateHasAccuracy = candidate.hasAccuracy();
        boolean currentHasAccuracy = currentBest.hasAccuracy();

        if (candidateHasAccuracy && !currentHasAccuracy) {
            return candidate;
        }

        if (candidateHasAccuracy && currentHasAccuracy) {
            if (candidate.getAccuracy() < currentBest.getAccuracy()) {
                return candidate;
            }

            if (candidate.getAccuracy() == currentBest.getAccuracy() && newer) {
                return candidate;
            }

            return currentBest;
        }

        // Reached only when the candidate lacks accuracy; it wins only if the current best also
        // lacks it and the candidate is newer.
        return newer && !currentHasAccuracy ? candidate : currentBest;
    }

    /**
     * Each optional value is copied with its flag, and absent values are stored as zero, so
     * readers must check the flag because zero is also a real value.
     */
    @Nullable
    private static PhoenixLocationData fromAndroidLocation(@Nullable Location location) {
        if (location == null) {
            return null;
        }

        return new PhoenixLocationData(
                location.getLatitude(),
                location.getLongitude(),
                location.hasAltitude(),
                location.hasAltitude() ? location.getAltitude() : 0.0,
                location.hasAccuracy(),
                location.hasAccuracy() ? location.getAccuracy() : 0f,
                location.hasSpeed(),
                location.hasSpeed() ? location.getSpeed() : 0f,
                location.hasBearing(),
                location.hasBearing() ? location.getBearing() : 0f,
                location.getTime(),
                location.getProvider());
    }

    @Nullable
    private static String toJson(@Nullable PhoenixLocationData data) {
        if (data == null) {
            return null;
        }

        // A null provider is written as an empty JSON string rather than JSON null.
        String safeProvider = data.getProvider();
        if (safeProvider == null) {
            safeProvider = "";
        }

        // Backslashes are escaped before quotes; the reverse order would double the backslash
        // added in front of each quote. Example: a"b becomes a\"b.
        safeProvider = safeProvider.replace("\\", "\\\\");
        safeProvider = safeProvider.replace("\"", "\\\"");

        // Numbers and booleans are written with Java's string conversion; each has-flag is emitted
        // next to its value so readers can tell zero from absent.
        return "{"
                + "\"latitude\":" + data.getLatitude() + ","
                + "\"longitude\":" + data.getLongitude() + ","
                + "\"hasAltitude\":" + data.hasAltitude() + ","
                + "\"altitudeMeters\":" + data.getAltitudeMeters() + ","
                + "\"hasAccuracy\":" + data.hasAccuracy() + ","
                + "\"accuracyMeters\":" + data.getAccuracyMeters() + ","
                + "\"hasSpeed\":" + data.hasSpeed() + ","
                + "\"speedMetersPerSecond\":" + data.getSpeedMetersPerSecond() + ","
                + "\"hasBearing\":" + data.hasBearing() + ","
                + "\"bearingDegrees\":" + data.getBearingDegrees() + ","
                + "\"timestampMillis\":" + data.getTimestampMillis() + ","
                + "\"provider\":\"" + safeProvider + "\""
                + "}";
    }

    // ============================================================
    // DATA CLASS
    // ============================================================

    /**
     * Datos de ubicación expuestos por el bridge.
     */
    @Keep
    public static final class PhoenixLocationData {

        /**
         * Degrees, copied from Location without range checks; isValid tests the ranges.
         */
        private final double latitude;
        private final double longitude;

        /**
         * Each optional measurement is paired with a flag saying whether the source Location had
         * it; the value is zero when the flag is false.
         */
        private final boolean hasAltitude;
        private final double altitudeMeters;

        private final boolean hasAccuracy;
        private final float accuracyMeters;

        private final boolean hasSpeed;
        private final float speedMetersPerSecond;

        private final boolean hasBearing;
        private final float bearingDegrees;

        /**
         * Copied from Location.getTime, milliseconds since the Unix epoch.
         */
        private final long timestampMillis;

        /**
         * Name of the provider that produced the fix; may be null, which toJson writes as an empty
         * string.
         */
        @Nullable
        private final String provider;

        @Keep
        public PhoenixLocationData(
                double latitude,
                double longitude,
                boolean hasAltitude,
                double altitudeMeters,
                boolean hasAccuracy,
                float accuracyMeters,
                boolean hasSpeed,
                float speedMetersPerSecond,
                boolean hasBearing,
                float bearingDegrees,
                long timestampMillis,
                @Nullable String provider) {
            this.latitude = latitude;
            this.longitude = longitude;

            this.hasAltitude = hasAltitude;
            this.altitudeMeters = altitudeMeters;

            this.hasAccuracy = hasAccuracy;
            this.accuracyMeters = accuracyMeters;

            this.hasSpeed = hasSpeed;
            this.speedMetersPerSecond = speedMetersPerSecond;

            this.hasBearing = hasBearing;
            this.bearingDegrees = bearingDegrees;

            this.timestampMillis = timestampMillis;
            this.provider = provider;
        }

        @Keep
        public double getLatitude() {
            return latitude;
        }

        @Keep
        public double getLongitude() {
            return longitude;
        }

        @Keep
        public boolean hasAltitude() {
            return hasAltitude;
        }

        @Keep
        public double getAltitudeMeters() {
            return altitudeMeters;
        }

        @Keep
        public boolean hasAccuracy() {
            return hasAccuracy;
        }

        @Keep
        public float getAccuracyMeters() {
            return accuracyMeters;
        }

        @Keep
        public boolean hasSpeed() {
            return hasSpeed;
        }

        @Keep
        public float getSpeedMetersPerSecond() {
            return speedMetersPerSecond;
        }

        @Keep
        public boolean hasBearing() {
            return hasBearing;
        }

        @Keep
        public float getBearingDegrees() {
            return bearingDegrees;
        }

        @Keep
        public long getTimestampMillis() {
            return timestampMillis;
        }

        @Keep
        @Nullable
        public String getProvider() {
            return provider;
        }

        @Keep
        public boolean isValid() {
            // Checks only inclusive coordinate ranges: 90.0 passes, 90.5 fails, and 0,0 passes.
            // The has-flags are not considered.
            return latitude >= -90.0
                    && latitude <= 90.0
                    && longitude >= -180.0
                    && longitude <= 180.0;
        }

        @NonNull
        @Override
        public String toString() {
            // Used in the bridge's log lines; a null provider prints as 'null'.
            return "PhoenixLocationData{"
                    + "latitude=" + latitude
                    + ", longitude=" + longitude
                    + ", hasAltitude=" + hasAltitude
                    + ", altitudeMeters=" + altitudeMeters
                    + ", hasAccuracy=" + hasAccuracy
                    + ", accuracyMeters=" + accuracyMeters
                    + ", hasSpeed=" + hasSpeed
                    + ", speedMetersPerSecond=" + speedMetersPerSecond
                    + ", hasBearing=" + hasBearing
                    + ", bearingDegrees=" + bearingDegrees
                    + ", timestampMillis=" + timestampMillis
                    + ", provider='" + provider + '\''
                    + '}';
        }
    }

    /**
     * Listener Java que recibe ubicaciones y errores del bridge.
     */
    @Keep
    public interface PhoenixLocationTrackingListener {

        /**
         * For fixes this runs on the main looper thread, because all requests use
         * Looper.getMainLooper().
         */
        @Keep
        void onLocationChanged(@NonNull PhoenixLocationData location);

        /**
         * May run synchronously on the caller's thread for precondition failures, or later on the
         * main looper for delivery errors and disabled providers.
         */
        @Keep
        void onLocationError(@NonNull String message);
    }
}
