/*
 * Plays media on Android for native callers, one numeric session at a time. Each session is backed
 * either by a MediaPlayer, drawing into a SurfaceView added to a shared FrameLayout when the media
 * may contain video, or by a stream of one shared SoundPool for short local audio clips. Calls may
 * arrive on any thread: they find or create a VideoSession under the class monitor, which guards
 * the session map, the SoundPool and the sample caches, and then hand player and view work to the
 * activity's UI thread. Player and pool callbacks report state back through the native notify
 * methods. initialize must supply an activity and a layer before play can start anything, and
 * calls without an id go to session 0, which controls resolve to the last played or the only
 * existing session.
 */
package cl.mc3d.phoenix.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Puente Java del modulo de video para Android.
 *
 * Esta clase esta pensada para ser llamada desde el puente JNI nativo
 * (libreria phoenix_video), con una sesion por sessionId y callbacks
 * nativos por sesion.
 *
 * Coordenadas recibidas por JNI/nativo:
 *   - x,y = esquina superior izquierda
 *   - width,height = tamano de la caja visible donde se quiere video
 *
 * Si no llegan bounds, el video ocupa toda la capa, salvo que la propiedad
 * phoenix.video.force.small pida una caja pequena.
 */
public final class PhoenixVideoAndroidBridge {

    // Sin uso directo: el modo de caja pequena se activa con la propiedad phoenix.video.force.small.
    private static final boolean FORCE_SMALL_VIDEO = false;

    // Caja por defecto cuando phoenix.video.force.small=true.
    private static final int FORCE_VIDEO_X = 60;
    /**
     * Each of these four can be overridden by its own system property (phoenix.video.force.x, .y,
     * .width, .height), read in resolveVideoBounds; they are treated as screen coordinates and
     * shifted by the layer's on-screen origin.
     */
    private static final int FORCE_VIDEO_Y = 160;
    private static final int FORCE_VIDEO_WIDTH = 520;
    private static final int FORCE_VIDEO_HEIGHT = 300;

    // Tamano logico del canvas AWT si no se puede leer AWT_CANVAS_WIDTH/HEIGHT por reflexion.
    private static final int FALLBACK_AWT_CANVAS_WIDTH = 800;
    private static final int FALLBACK_AWT_CANVAS_HEIGHT = 600;

    // Los bounds nativos se escalan desde las coordenadas logicas del canvas AWT.
    private static final boolean USE_AWT_CANVAS_SCALE_FOR_NATIVE_BOUNDS = true;

    // Sesion legacy usada por la API sin sessionId (pause/resume/seek/etc globales).
    private static final long LEGACY_SESSION_ID = 0L;

    /**
     * Set by initialize and read under the class lock: activity supplies the UI thread for every
     * control, videoLayer hosts each session's SurfaceView, and awtCanvasView is used only to
     * translate logical bounds into layer pixels.
     */
    private static Activity activity;
    private static FrameLayout videoLayer;
    private static View awtCanvasView;
    /**
     * Installed at most once, for the first non-null layer seen; while this field is set, later
     * layers get no listener.
     */
    private static View.OnLayoutChangeListener videoLayerLayoutListener;

    // Pool para AudioClip.
    private static final int SOUND_POOL_MAX_STREAMS = 32;
    /**
     * Created lazily by the first clip request and shared by all clip sessions; releaseAll
     * releases it and sets it back to null together with both sample maps.
     */
    private static SoundPool audioClipSoundPool;
    /**
     * Two indexes over the same SoundSample objects: by local path, so each file is loaded into
     * the pool once, and by SoundPool sample id, so the load-complete callback can find its
     * sample.
     */
    private static final Map<String, SoundSample> AUDIO_CLIP_SAMPLES = new HashMap<String, SoundSample>();
    private static final Map<Integer, SoundSample> AUDIO_CLIP_SAMPLES_BY_ID = new HashMap<Integer, SoundSample>();

    private static final double END_EPSILON_SECONDS = 0.08D;

    /**
     * All live sessions keyed by id, guarded by the class monitor. Ids from
     * createSessionFromNative start at 1, but getOrCreateSessionLocked also creates sessions for
     * any other id, including the legacy id 0.
     */
    private static final Map<Long, VideoSession> SESSIONS = new HashMap<Long, VideoSession>();
    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong(1L);
    /**
     * Set on each play and each successful start, and read by the legacy fallback to pick the
     * session an id-0 control acts on. It is written both under the lock and outside it
     * (startSessionPlayer, startSoundPoolSession); volatile makes each write visible to the next
     * reader.
     */
    private static volatile long lastPlayedSessionId = LEGACY_SESSION_ID;

    /**
     * Becomes true only after the library loaded and nativeRegisterVideoBridge returned, so a
     * failed attempt is tried again by the next initialize.
     */
    private static boolean nativeRegistered = false;

    static {
        // No lanzamos excepciones en <clinit>; la clase debe poder cargarse
        // aunque falle la carga del .so.
        ensureNativeRegistered();
    }

    private PhoenixVideoAndroidBridge() {
    }

    /**
     * One clip in the shared SoundPool. loaded and failed both stay false until the load-complete
     * callback; sessions that ask to play before then wait in pendingSessionIds and are started,
     * or moved to MediaPlayer, when that callback arrives.
     */
    private static final class SoundSample {
        private final String localPath;
        private final int soundId;
        private final double durationSeconds;
        private boolean loaded;
        private boolean failed;
        /**
         * Guarded by the class monitor; an id is added at most once and the list is emptied by
         * handleSoundPoolLoadComplete.
         */
        private final ArrayList<Long> pendingSessionIds = new ArrayList<Long>();

        private SoundSample(String localPath, int soundId, double durationSeconds) {
            this.localPath = localPath;
            this.soundId = soundId;
            this.durationSeconds = durationSeconds;
        }
    }

    /**
     * Per-id playback state. audioClipSoundPool selects the backend: when true the sound* fields
     * drive a SoundPool stream and mediaPlayer stays null; otherwise mediaPlayer plays, with a
     * SurfaceView only for media not recognised as audio-only. The last* fields keep the requested
     * box so bounds can be recomputed after layout or video-size changes.
     */
    private static final class VideoSession {
        private final long sessionId;
        private MediaPlayer mediaPlayer;
        private SurfaceHolder surfaceHolder;
        private SurfaceView surfaceView;
        private boolean audioClipSoundPool = false;
        private int soundId = 0;
        private int soundStreamId = 0;
        /**
         * Marks a stream discarded by stop or by a seek to the start, so the next resume plays the
         * sample again from 0 instead of calling SoundPool.resume.
         */
        private boolean soundRestartPending = false;
        /**
         * Records that playback is wanted; the load-complete callback skips a session whose flag
         * was cleared by pause, stop or release while its sample was still loading.
         */
        private boolean soundPlayRequested = false;
        /**
         * SoundPool reports no position, so it is estimated as offset plus elapsed realtime times
         * clock rate. Example: offset 1.0 s, 2000 ms elapsed, rate 1.5 gives 4.0 s.
         */
        private long soundStartRealtimeMs = 0L;
        private double soundStartOffsetSeconds = 0.0D;
        private double soundClockRate = 1.0D;

        private String loadedUrl;
        private double currentSeconds = 0.0D;
        /**
         * -1 means unknown; sanitizeSeconds and updateCurrentPosition only cap positions when this
         * is positive.
         */
        private double durationSeconds = -1.0D;
        private double volume = 1.0D;
        private boolean mute = false;
        private double rate = 1.0D;
        /**
         * overlayVisible is the caller's wish to show video; resumeAfterOverlayVisible remembers
         * that playback was paused or held back by hiding, so showing again starts it.
         */
        private boolean overlayVisible = true;
        private boolean resumeAfterOverlayVisible = false;
        private boolean playing = false;
        private boolean released = false;
        /**
         * While mediaTypeKnown is false the surface is treated as possibly video: it stays
         * eligible for display and hiding pauses the player, until prepare or a size report sets
         * hasVideo.
         */
        private boolean mediaTypeKnown = false;
        private boolean hasVideo = false;
        private int videoWidth = 0;
        private int videoHeight = 0;
        private int lastX = 0;
        private int lastY = 0;
        private int lastWidth = 0;
        private int lastHeight = 0;
        /**
         * False means no box was given; resolveVideoBounds then fills the layer or uses the forced
         * small box.
         */
        private boolean lastHasBounds = false;
        private Throwable lastError;

        private VideoSession(long sessionId) {
            this.sessionId = sessionId;
        }
    }

    /**
     * Rectangle in layer pixels. A width and height of -1 mean no explicit box and are passed
     * straight to LayoutParams, where -1 is MATCH_PARENT.
     */
    private static final class Bounds {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        private Bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    // ---------------------------------------------------------------------
    // JNI registration
    // ---------------------------------------------------------------------

    private static synchronized void ensureNativeRegistered() {
        if (nativeRegistered) return;

        try {
            try {
                System.loadLibrary("phoenix_video");
            } catch (Throwable loadError) {
                // A load error whose message contains "already loaded" is taken to mean the
                // library is present, so registration still runs; any other load error returns and
                // leaves nativeRegistered false for a later retry.
                String msg = String.valueOf(loadError.getMessage()).toLowerCase();
                if (!msg.contains("already loaded")) {
                    System.out.println("[PhoenixVideoAndroidBridge] loadLibrary failed: " + loadError);
                    return;
                }
            }

            // Registration runs before the flag is set, so a throw here is caught below and leaves
            // the flag false.
            nativeRegisterVideoBridge();
            nativeRegistered = true;
            System.out.println("[PhoenixVideoAndroidBridge] native bridge registered");
        } catch (Throwable t) {
            System.out.println("[PhoenixVideoAndroidBridge] registration failed: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Implemented in the native library; called at most once per successful registration.
     */
    private static native void nativeRegisterVideoBridge();

    // Callbacks nativos por sesion. Java llama a estos metodos desde listeners.
    private static native void nativeNotifyReady(long sessionId, double durationSeconds, boolean hasVideo, int width, int height);
    /**
     * These callbacks, like nativeNotifyReady above, are only called through the notify helpers,
     * which swallow any Throwable, including UnsatisfiedLinkError when registration never
     * succeeded.
     */
    private static native void nativeNotifyPlaying(long sessionId);
    private static native void nativeNotifyPaused(long sessionId);
    private static native void nativeNotifyStopped(long sessionId);
    private static native void nativeNotifyEndOfMedia(long sessionId);
    private static native void nativeNotifyError(long sessionId, String message);

    // ---------------------------------------------------------------------
    // Public setup
    // ---------------------------------------------------------------------

    /**
     * Inicializa el puente.
     *
     *   - Activity: usada para ejecutar en el hilo UI
     *   - FrameLayout: contenedor visual del video
     *   - AWTCanvasView: view Java de AWT, solo como fuente de bounds
     */
    public static synchronized void initialize(Activity activity, FrameLayout videoLayer) {
        // Without a canvas view, native bounds are converted from screen pixels only.
        initialize(activity, videoLayer, null);
    }

    /**
     * Replaces the stored activity, layer and canvas view on every call and retries native
     * registration if it has not yet succeeded. Layer visibility is recomputed on the UI thread
     * when an activity is given, otherwise on the calling thread, so the layer is hidden unless
     * some session already shows a surface.
     */
    public static synchronized void initialize(Activity activity, FrameLayout videoLayer, View awtCanvasView) {
        PhoenixVideoAndroidBridge.activity = activity;
        PhoenixVideoAndroidBridge.videoLayer = videoLayer;
        PhoenixVideoAndroidBridge.awtCanvasView = awtCanvasView;
        // A no-op when the layer is null or a listener already exists.
        installVideoLayerLayoutListener(videoLayer);
        ensureNativeRegistered();

        if (videoLayer != null) {
            final FrameLayout layerToUpdate = videoLayer;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        updateVideoLayerVisibility(layerToUpdate);
                    }
                });
            } else {
                updateVideoLayerVisibility(layerToUpdate);
            }
        }

        System.out.println("[PhoenixVideoAndroidBridge] initialized"
                + " activity=" + activity
                + " videoLayer=" + videoLayer
                + " awtCanvasView=" + awtCanvasView);
    }

    /**
     * Both are needed for play to start anything; controls only check the activity.
     */
    public static synchronized boolean isReady() {
        return activity != null && videoLayer != null;
    }

    public static synchronized Activity getActivity() {
        return activity;
    }

    public static synchronized FrameLayout getVideoLayer() {
        return videoLayer;
    }

    public static synchronized View getAwtCanvasView() {
        return awtCanvasView;
    }

    // ---------------------------------------------------------------------
    // JNI-friendly session/control API
    // ---------------------------------------------------------------------

    // Crea una sesion nueva con un id unico.
    public static synchronized long createSessionFromNative() {
        // The counter starts at 1, so ids handed out here never equal the legacy id 0.
        long id = NEXT_SESSION_ID.getAndIncrement();
        VideoSession session = new VideoSession(id);
        SESSIONS.put(Long.valueOf(id), session);
        System.out.println("[PhoenixVideoAndroidBridge] created session=" + id);
        return id;
    }

    /**
     * Only sessions still in the map count: release removes a session, while stop and pause keep
     * it.
     */
    public static synchronized boolean hasSessionFromNative(long sessionId) {
        return SESSIONS.containsKey(Long.valueOf(sessionId));
    }

    public static synchronized int getSessionCountFromNative() {
        return SESSIONS.size();
    }

    /**
     * Id-less entry points all use LEGACY_SESSION_ID. Controls on it resolve through
     * getExistingOrFallbackSessionLocked to the last played or only session, but play creates or
     * reuses session 0 itself.
     */
    public static void playFromNative(String url) {
        playFromNative(LEGACY_SESSION_ID, url);
    }

    public static void playFromNative(String url, int x, int y, int width, int height) {
        playFromNative(LEGACY_SESSION_ID, url, x, y, width, height);
    }

    public static void resumeFromNative() {
        resumeFromNative(LEGACY_SESSION_ID);
    }

    public static void pauseFromNative() {
        pauseFromNative(LEGACY_SESSION_ID);
    }

    public static void stopFromNative() {
        stopFromNative(LEGACY_SESSION_ID);
    }

    public static void releaseFromNative() {
        releaseFromNative(LEGACY_SESSION_ID);
    }

    public static void seekFromNative(double seconds) {
        seekFromNative(LEGACY_SESSION_ID, seconds);
    }

    public static double getCurrentSecondsFromNative() {
        return getCurrentSecondsFromNative(LEGACY_SESSION_ID);
    }

    public static double getDurationSecondsFromNative() {
        return getDurationSecondsFromNative(LEGACY_SESSION_ID);
    }

    public static void setVideoOverlayVisibleFromNative(boolean visible) {
        setVideoOverlayVisibleFromNative(LEGACY_SESSION_ID, visible);
    }

    /**
     * Without bounds the surface fills the layer unless the force-small property is set.
     */
    public static void playFromNative(long sessionId, String url) {
        playInternal(sessionId, url, 0, 0, 0, 0, false);
    }

    /**
     * Tries the shared SoundPool for local files and falls back to MediaPlayer when the clip
     * cannot be used there.
     */
    public static void playAudioClipFromNative(final long sessionId, final String url) {
        playAudioClipInternal(sessionId, url);
    }

    /**
     * x, y, width, height are in the caller's logical canvas coordinates; resolveVideoBounds
     * converts them each time the surface is laid out.
     */
    public static void playFromNative(long sessionId, String url, int x, int y, int width, int height) {
        playInternal(sessionId, url, x, y, width, height, true);
    }

    public static void resumeFromNative(long sessionId) {
        resume(sessionId);
    }

    public static void pauseFromNative(long sessionId) {
        pause(sessionId);
    }

    public static void stopFromNative(long sessionId) {
        stop(sessionId);
    }

    public static void releaseFromNative(long sessionId) {
        release(sessionId);
    }

    public static void seekFromNative(long sessionId, double seconds) {
        seek(sessionId, seconds);
    }

    public static double getCurrentSecondsFromNative(long sessionId) {
        return getCurrentSeconds(sessionId);
    }

    public static double getDurationSecondsFromNative(long sessionId) {
        return getDurationSeconds(sessionId);
    }

    public static void setVolumeFromNative(long sessionId, double volume) {
        setVolume(sessionId, volume);
    }

    public static void setMuteFromNative(long sessionId, boolean mute) {
        setMute(sessionId, mute);
    }

    public static void setRateFromNative(long sessionId, double rate) {
        setRate(sessionId, rate);
    }

    /**
     * Blocks the caller up to five seconds. When called on the UI thread, the PixelCopy callback
     * is posted to that same thread and cannot run while the latch waits, so the call then returns
     * null after the timeout.
     */
    public static byte[] grabCurrentFrameFromNative(long sessionId) {
        return grabCurrentFrame(sessionId);
    }

    public static void setVideoOverlayVisibleFromNative(long sessionId, boolean visible) {
        setVideoOverlayVisible(sessionId, visible);
    }

    public static void releaseAllFromNative() {
        releaseAll();
    }

    // ---------------------------------------------------------------------
    // Public simple API
    // ---------------------------------------------------------------------

    /**
     * Reproduce en la sesion legacy sin bounds explicitos.
     */
    public static void play(String url) {
        playFromNative(url);
    }

    /**
     * Compatibilidad con players/componentes anteriores.
     */
    public static void play(String url, Object visualComponent) {
        playFromNative(url);
    }

    public static void playAt(String url, int x, int y, int width, int height) {
        playFromNative(url, x, y, width, height);
    }

    public static void resume() {
        resume(LEGACY_SESSION_ID);
    }

    public static void pause() {
        pause(LEGACY_SESSION_ID);
    }

    public static void stop() {
        stop(LEGACY_SESSION_ID);
    }

    public static void release() {
        release(LEGACY_SESSION_ID);
    }

    public static void seek(double seconds) {
        seek(LEGACY_SESSION_ID, seconds);
    }

    public static double getCurrentSeconds() {
        return getCurrentSeconds(LEGACY_SESSION_ID);
    }

    public static double getDurationSeconds() {
        return getDurationSeconds(LEGACY_SESSION_ID);
    }

    public static void setVideoOverlayVisible(boolean visible) {
        // Compatibilidad con ruta legacy: afecta a todas las sesiones activas.
        setAllVideoOverlaysVisible(visible);
    }

    // ---------------------------------------------------------------------
    // Implementation
    // ---------------------------------------------------------------------

    private static void playAudioClipInternal(long sessionId, String url) {
        String localPath = resolveSoundPoolPath(url);
        if (localPath == null) {
            System.out.println("[PhoenixVideoAndroidBridge] AudioClip SoundPool fallback to MediaPlayer session=" + sessionId + " url=" + url);
            playInternal(sessionId, url, 0, 0, 0, 0, false);
            return;
        }

        // Session fields are reset under the lock before any SoundPool work; a clip session has no
        // surface and is reported with hasVideo false.
        boolean startNow = false;
        VideoSession session;
        synchronized (PhoenixVideoAndroidBridge.class) {
            session = getOrCreateSessionLocked(sessionId);
            session.audioClipSoundPool = true;
            session.mediaTypeKnown = true;
            session.hasVideo = false;
            session.videoWidth = 0;
            session.videoHeight = 0;
            session.overlayVisible = false;
            session.resumeAfterOverlayVisible = false;
            session.loadedUrl = url;
            session.currentSeconds = 0.0D;
            session.durationSeconds = -1.0D;
            session.lastError = null;
            // released false and soundPlayRequested true mark the session as wanting playback,
            // which startSoundPoolSession and the load-complete callback check before starting it.
            session.released = false;
            session.soundRestartPending = false;
            session.soundPlayRequested = true;
            lastPlayedSessionId = sessionId;

            // Each fallback below clears audioClipSoundPool first, so the controls treat the
            // session as a MediaPlayer one; playInternal is entered while this thread still holds
            // the class monitor, which it takes again reentrantly.
            SoundPool pool = ensureAudioClipSoundPoolLocked();
            if (pool == null) {
                session.audioClipSoundPool = false;
                playInternal(sessionId, url, 0, 0, 0, 0, false);
                return;
            }

            // A path is loaded once and reused by later sessions. A sample whose load failed stays
            // in the map with failed set, so each later request for that path goes to MediaPlayer.
            SoundSample sample = AUDIO_CLIP_SAMPLES.get(localPath);
            if (sample == null) {
                // Duration comes from file metadata because SoundPool exposes none; without a
                // positive duration the clip is played by MediaPlayer instead.
                double duration = readAudioDurationSeconds(localPath);
                if (duration <= 0.0D) {
                    session.audioClipSoundPool = false;
                    System.out.println("[PhoenixVideoAndroidBridge] SoundPool duration unavailable; MediaPlayer fallback session=" + sessionId + " path=" + localPath);
                    playInternal(sessionId, url, 0, 0, 0, 0, false);
                    return;
                }

                int soundId = 0;
                try {
                    // A zero id, or a throw, counts as failure. Decoding finishes later and is
                    // reported to handleSoundPoolLoadComplete with this id.
                    soundId = pool.load(localPath, 1);
                } catch (Throwable loadError) {
                    soundId = 0;
                }

                if (soundId == 0) {
                    session.audioClipSoundPool = false;
                    System.out.println("[PhoenixVideoAndroidBridge] SoundPool.load failed; MediaPlayer fallback session=" + sessionId + " path=" + localPath);
                    playInternal(sessionId, url, 0, 0, 0, 0, false);
                    return;
                }

                // Registered under both keys while the lock is held; the load-complete callback
                // needs the same lock, so it cannot look up the id before this entry exists.
                sample = new SoundSample(localPath, soundId, duration);
                AUDIO_CLIP_SAMPLES.put(localPath, sample);
                AUDIO_CLIP_SAMPLES_BY_ID.put(Integer.valueOf(soundId), sample);
            }

            session.soundId = sample.soundId;
            session.durationSeconds = sample.durationSeconds;

            if (sample.failed) {
                session.audioClipSoundPool = false;
                playInternal(sessionId, url, 0, 0, 0, 0, false);
                return;
            }

            // A loaded sample starts at once; otherwise the session waits, listed once even if
            // play is requested repeatedly before the load completes.
            if (sample.loaded) {
                startNow = true;
            } else if (!sample.pendingSessionIds.contains(Long.valueOf(sessionId))) {
                sample.pendingSessionIds.add(Long.valueOf(sessionId));
            }
        }

        // Started after the lock is released; startSoundPoolSession takes the lock itself only to
        // read the pool.
        if (startNow) {
            startSoundPoolSession(session);
        }
    }

    /**
     * Caller must hold the class monitor. Builds one pool with game-usage sonification attributes
     * and up to 32 simultaneous streams; a build failure returns null and the next clip request
     * tries again.
     */
    private static SoundPool ensureAudioClipSoundPoolLocked() {
        if (audioClipSoundPool != null) return audioClipSoundPool;
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            SoundPool.Builder builder = new SoundPool.Builder()
                    .setMaxStreams(SOUND_POOL_MAX_STREAMS)
                    .setAudioAttributes(attrs);
            SoundPool pool = builder.build();
            // The listener reaches into the static maps, so it is set before any load is issued on
            // this pool.
            pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    handleSoundPoolLoadComplete(sampleId, status);
                }
            });
            audioClipSoundPool = pool;
            System.out.println("[PhoenixVideoAndroidBridge] JavaFX AudioClip SoundPool created maxStreams=" + SOUND_POOL_MAX_STREAMS);
            return audioClipSoundPool;
        } catch (Throwable t) {
            System.out.println("[PhoenixVideoAndroidBridge] SoundPool creation failed: " + t);
            return null;
        }
    }

    /**
     * Status 0 means success; any other value marks the sample failed. Pending ids are copied and
     * cleared under the lock and then handled outside it, and a session asking to play after this
     * point sees loaded or failed directly instead of waiting.
     */
    private static void handleSoundPoolLoadComplete(int sampleId, int status) {
        ArrayList<Long> pending = new ArrayList<Long>();
        SoundSample sample;
        synchronized (PhoenixVideoAndroidBridge.class) {
            sample = AUDIO_CLIP_SAMPLES_BY_ID.get(Integer.valueOf(sampleId));
            if (sample == null) return;
            sample.loaded = status == 0;
            sample.failed = status != 0;
            pending.addAll(sample.pendingSessionIds);
            sample.pendingSessionIds.clear();
        }

        for (int i = 0; i < pending.size(); i++) {
            long id = pending.get(i).longValue();
            VideoSession session = getSession(id);
            // Sessions removed, released, paused or stopped while loading are skipped; nothing in
            // this method starts them later.
            if (session == null || session.released || !session.soundPlayRequested) continue;
            if (sample.failed) {
                session.audioClipSoundPool = false;
                System.out.println("[PhoenixVideoAndroidBridge] SoundPool sample load failed; MediaPlayer fallback session=" + id + " sampleId=" + sampleId);
                // The pending list holds only ids, so the MediaPlayer retry uses the URL kept on
                // the session.
                playInternal(id, session.loadedUrl, 0, 0, 0, 0, false);
            } else {
                session.soundId = sampleId;
                session.durationSeconds = sample.durationSeconds;
                startSoundPoolSession(session);
            }
        }
    }

    /**
     * Plays the session's sample from the start on a new stream. Every guard must pass, including
     * a positive soundId, or nothing happens and no notification is sent.
     */
    private static void startSoundPoolSession(VideoSession session) {
        if (session == null || session.released || !session.audioClipSoundPool || !session.soundPlayRequested || session.soundId <= 0) return;

        SoundPool pool;
        synchronized (PhoenixVideoAndroidBridge.class) {
            pool = audioClipSoundPool;
        }
        if (pool == null) return;

        try {
            // Mute forces zero gain; otherwise volume is clipped to 0..1, and a NaN volume becomes
            // 0 through clamp.
            float gain = session.mute ? 0.0f : (float) clamp(session.volume, 0.0D, 1.0D);
            // Example: a session rate of 3.0 plays at 2.0, and the position clock also advances at
            // 2.0.
            float rate = soundPoolRate(session.rate);
            // Priority 1 and loop 0 play the clip once; a zero stream id means the pool started no
            // stream, which is reported as an error.
            int streamId = pool.play(session.soundId, gain, gain, 1, 0, rate);
            if (streamId == 0) {
                reportError(session, "SoundPool could not allocate stream");
                return;
            }
            session.soundStreamId = streamId;
            session.soundRestartPending = false;
            session.soundStartOffsetSeconds = 0.0D;
            // The position clock restarts at offset 0 from now; updateCurrentPosition derives the
            // position from these three values.
            session.soundStartRealtimeMs = SystemClock.elapsedRealtime();
            session.soundClockRate = rate;
            session.currentSeconds = 0.0D;
            session.playing = true;
            lastPlayedSessionId = session.sessionId;
            System.out.println("[PhoenixVideoAndroidBridge] AudioClip SoundPool started session=" + session.sessionId + " soundId=" + session.soundId + " streamId=" + streamId);
            // Ready is sent on each start of a clip, directly followed by playing, so native code
            // receives both for every replay.
            notifyReady(session);
            notifyPlaying(session);
        } catch (Throwable t) {
            reportError(session, "SoundPool play failed: " + t);
        }
    }

    /**
     * Resumes a paused stream in place, or replays the sample from the start when there is no
     * stream or a stop or seek to the start asked for a restart. If the sample is not loaded yet,
     * only soundPlayRequested is set here.
     */
    private static void resumeSoundPoolSession(VideoSession session) {
        if (session == null || session.released) return;
        SoundPool pool;
        synchronized (PhoenixVideoAndroidBridge.class) {
            pool = audioClipSoundPool;
        }
        if (pool == null) return;
        try {
            session.soundPlayRequested = true;
            if (session.soundStreamId == 0 || session.soundRestartPending) {
                SoundSample sample;
                synchronized (PhoenixVideoAndroidBridge.class) {
                    sample = AUDIO_CLIP_SAMPLES_BY_ID.get(Integer.valueOf(session.soundId));
                }
                if (sample != null && sample.loaded) startSoundPoolSession(session);
                return;
            }
            pool.resume(session.soundStreamId);
            // The clock continues from the position saved by pause; e.g. paused at 2.5 s, the
            // estimate resumes from 2.5 s at the current rate.
            session.soundStartOffsetSeconds = session.currentSeconds;
            session.soundStartRealtimeMs = SystemClock.elapsedRealtime();
            session.soundClockRate = soundPoolRate(session.rate);
            session.playing = true;
            notifyPlaying(session);
        } catch (Throwable t) {
            reportError(session, "SoundPool resume failed: " + t);
        }
    }

    /**
     * Returns a filesystem path usable by SoundPool and MediaMetadataRetriever, or null to mean
     * use MediaPlayer. A string without a scheme is returned unchanged; only file: URIs are
     * unwrapped to their path; content:, http: and other schemes give null.
     */
    private static String resolveSoundPoolPath(String url) {
        if (url == null || url.trim().length() == 0) return null;
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme == null || scheme.length() == 0) return url;
            if ("file".equalsIgnoreCase(scheme)) {
                String path = uri.getPath();
                return (path == null || path.length() == 0) ? null : path;
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    /**
     * Reads the duration metadata in milliseconds and returns seconds, e.g. "1500" gives 1.5; a
     * missing, non-positive or unparsable value, or a file that cannot be opened, gives -1. The
     * retriever is released in every case.
     */
    private static double readAudioDurationSeconds(String localPath) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(localPath);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value == null) return -1.0D;
            long millis = Long.parseLong(value);
            return millis > 0L ? (millis / 1000.0D) : -1.0D;
        } catch (Throwable ignored) {
            return -1.0D;
        } finally {
            try { if (retriever != null) retriever.release(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Non-finite or non-positive rates become 1.0 and the rest are clipped to 0.5..2.0, e.g. 0.25
     * gives 0.5.
     */
    private static float soundPoolRate(double rate) {
        double r = isFinite(rate) && rate > 0.0D ? rate : 1.0D;
        if (r < 0.5D) r = 0.5D;
        if (r > 2.0D) r = 2.0D;
        return (float) r;
    }

    /**
     * Releasing the pool invalidates every sample id, so both sample maps are emptied with it; the
     * next clip request builds a new pool and loads files again.
     */
    private static synchronized void releaseAudioClipSoundPoolLocked() {
        try {
            if (audioClipSoundPool != null) {
                audioClipSoundPool.release();
            }
        } catch (Throwable ignored) {}
        audioClipSoundPool = null;
        AUDIO_CLIP_SAMPLES.clear();
        AUDIO_CLIP_SAMPLES_BY_ID.clear();
    }

    /**
     * Common MediaPlayer path. Bounds and the released flag are recorded under the lock, then all
     * view and player work runs on the UI thread. Playing the URL already loaded in this session
     * only re-lays out and starts it; any other URL tears the session down and rebuilds the
     * player.
     */
    private static void playInternal(final long sessionId, final String url, final int x, final int y, final int width, final int height, final boolean hasBounds) {
        final Activity currentActivity;
        final FrameLayout layer;
        final VideoSession session;

        synchronized (PhoenixVideoAndroidBridge.class) {
            currentActivity = activity;
            layer = videoLayer;
            session = getOrCreateSessionLocked(sessionId);
            session.lastX = x;
            session.lastY = y;
            session.lastWidth = width;
            session.lastHeight = height;
            session.lastHasBounds = hasBounds;
            session.released = false;
            lastPlayedSessionId = sessionId;
        }

        // Fails with an error notification; the recorded bounds stay for a later play.
        if (currentActivity == null || layer == null) {
            reportError(session, "Bridge not initialized");
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // Covers an initialize that ran with a null layer, so the layout listener
                    // exists before the first surface is added.
                    installVideoLayerLayoutListener(layer);

                    // Same URL with an existing player keeps the prepared player and its current
                    // position.
                    if (session.mediaPlayer != null && url != null && url.equals(session.loadedUrl)) {
                        applySurfaceBounds(session, layer);
                        scheduleBoundsReapply(session, layer);
                        applySessionSurfaceVisibility(session, layer);
                        startSessionPlayer(session);
                        return;
                    }

                    // Drops any previous player, SoundPool stream and SurfaceView. released, set
                    // by the view's removal, is cleared again below, so the session remains usable.
                    releaseSessionInternal(session, true, false);

                    session.loadedUrl = url;
                    session.currentSeconds = 0.0D;
                    session.durationSeconds = -1.0D;
                    session.lastError = null;
                    session.released = false;
                    session.mediaTypeKnown = false;
                    session.hasVideo = false;
                    session.videoWidth = 0;
                    session.videoHeight = 0;

                    // Detection is by file extension only. Such media get a MediaPlayer with no
                    // display and no SurfaceView, and layer visibility is recomputed without them.
                    final boolean audioOnlyHint = isDefinitelyAudioOnlyUrl(url);
                    if (audioOnlyHint) {
                        session.mediaTypeKnown = true;
                        session.hasVideo = false;
                        session.videoWidth = 0;
                        session.videoHeight = 0;
                        session.resumeAfterOverlayVisible = false;
                        updateVideoLayerVisibility(layer);
                        session.mediaPlayer = new MediaPlayer();
                        final MediaPlayer player = session.mediaPlayer;
                        setDataSource(currentActivity, player, url);
                        installPlayerListeners(session, layer, player);
                        applyAudioSettings(session);
                        // prepareAsync returns at once; onPrepared later applies settings and
                        // starts playback.
                        player.prepareAsync();
                        System.out.println("[PhoenixVideoAndroidBridge] audio-only session without SurfaceView"
                                + " session=" + session.sessionId
                                + " videoLayer=" + (layer == null ? "null" : (layer.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE"))
                                + " url=" + url);
                        return;
                    }

                    // For possible video the MediaPlayer is created in surfaceCreated, once the
                    // surface exists, so it has a display before it is prepared.
                    session.surfaceView = new SurfaceView(currentActivity);
                    session.surfaceHolder = session.surfaceView.getHolder();
                    session.surfaceView.setVisibility(session.overlayVisible ? View.VISIBLE : View.GONE);

                    FrameLayout.LayoutParams params = createVideoLayoutParams(session);
                    // Adding the view leads to surface creation later; the layer is shown and
                    // raised even before the media type is known.
                    layer.addView(session.surfaceView, params);
                    layer.setVisibility(View.VISIBLE);
                    layer.bringToFront();
                    // Layout may not be final yet, so bounds are reapplied several times after the
                    // add.
                    scheduleBoundsReapply(session, layer);
                    session.surfaceHolder.addCallback(createSurfaceCallback(session, currentActivity, layer, url));
                } catch (Throwable t) {
                    reportError(session, "play failed: " + t);
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * For surface-backed sessions the callback creates the player. A SurfaceView set to GONE loses
     * its surface, so surfaceCreated runs again when it is shown; an existing player is then only
     * attached to the new holder.
     */
    private static SurfaceHolder.Callback createSurfaceCallback(final VideoSession session, final Activity currentActivity, final FrameLayout layer, final String url) {
        return new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                try {
                    session.surfaceHolder = holder;
                    if (session.mediaPlayer != null) {
                        session.mediaPlayer.setDisplay(holder);
                        scheduleBoundsReapply(session, layer);
                        // Starts only playback that hiding the overlay interrupted or held back.
                        if (session.overlayVisible && session.resumeAfterOverlayVisible) {
                            startSessionPlayer(session);
                            session.resumeAfterOverlayVisible = false;
                        }
                        return;
                    }

                    session.mediaPlayer = new MediaPlayer();
                    final MediaPlayer player = session.mediaPlayer;
                    player.setDisplay(holder);
                    setDataSource(currentActivity, player, url);
                    installPlayerListeners(session, layer, player);
                    applyAudioSettings(session);
                    player.prepareAsync();
                } catch (Throwable t) {
                    reportError(session, "surfaceCreated failed: " + t);
                    t.printStackTrace();
                }
            }

            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                session.surfaceHolder = holder;
                scheduleBoundsReapply(session, layer);
            }

            // Clears the holder only if it is the stored one, so a newer holder from a later
            // surfaceCreated is kept.
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                if (session.surfaceHolder == holder) {
                    session.surfaceHolder = null;
                }
            }
        };
    }

    /**
     * The player is created on the UI thread, so these listeners run there and write session
     * fields directly.
     */
    private static void installPlayerListeners(final VideoSession session, final FrameLayout layer, final MediaPlayer player) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                try {
                    // getDuration can return a non-positive value, e.g. for live streams; the -1
                    // sentinel is then kept.
                    int durationMillis = mp.getDuration();
                    if (durationMillis > 0) {
                        session.durationSeconds = durationMillis / 1000.0D;
                    }
                    session.currentSeconds = 0.0D;

                    session.videoWidth = Math.max(0, mp.getVideoWidth());
                    session.videoHeight = Math.max(0, mp.getVideoHeight());
                    // A zero width or height means no video track, which hides the surface through
                    // shouldShowVideoSurface.
                    session.hasVideo = session.videoWidth > 0 && session.videoHeight > 0;
                    session.mediaTypeKnown = true;

                    applyAudioSettings(session);
                    applyRate(session);
                    applySessionSurfaceVisibility(session, layer);
                    scheduleBoundsReapply(session, layer);
                    notifyReady(session);
                    // Prepare always leads to a start attempt, which holds itself back when the
                    // overlay is hidden and the media may be video.
                    startSessionPlayer(session);
                } catch (Throwable t) {
                    reportError(session, "onPrepared failed: " + t);
                }
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) {
                // Position snaps to the known duration so getCurrentSeconds reports the end; with
                // an unknown duration the last value stays.
                session.currentSeconds = session.durationSeconds > 0.0D ? session.durationSeconds : session.currentSeconds;
                session.playing = false;
                notifyEndOfMedia(session);
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                reportError(session, "MediaPlayer error what=" + what + " extra=" + extra);
                // Returning true marks the error handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });

        // Size reports can arrive before or after prepare; a 0x0 report sets hasVideo false but
        // leaves mediaTypeKnown unchanged.
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                session.videoWidth = Math.max(0, width);
                session.videoHeight = Math.max(0, height);
                session.hasVideo = width > 0 && height > 0;
                if (width > 0 && height > 0) {
                    session.mediaTypeKnown = true;
                }
                applySessionSurfaceVisibility(session, layer);
                scheduleBoundsReapply(session, layer);
                // Ready is sent again with the new dimensions, so native code can receive several
                // ready notifications for one media.
                notifyReady(session);
            }
        });
    }

    /**
     * Routed through runOnUiThread, so an unknown non-zero id is ignored and id 0 uses the legacy
     * fallback.
     */
    public static void resume(long sessionId) {
        runOnUiThread(sessionId, new SessionAction() {
            @Override public void run(VideoSession session) throws Exception {
                if (session.audioClipSoundPool) {
                    resumeSoundPoolSession(session);
                    return;
                }
                startSessionPlayer(session);
            }
        });
    }

    /**
     * Position is read before pausing, so getCurrentSeconds and a later clip resume use the paused
     * point.
     */
    public static void pause(long sessionId) {
        runOnUiThread(sessionId, new SessionAction() {
            @Override public void run(VideoSession session) throws Exception {
                if (session.audioClipSoundPool) {
                    updateCurrentPosition(session);
                    SoundPool pool;
                    synchronized (PhoenixVideoAndroidBridge.class) {
                        pool = audioClipSoundPool;
                    }
                    if (pool != null && session.soundStreamId != 0) {
                        try { pool.pause(session.soundStreamId); } catch (Throwable t) { reportError(session, "SoundPool pause failed: " + t); }
                    }
                    // Clearing this also keeps a still-loading clip from starting when its load
                    // completes.
                    session.soundPlayRequested = false;
                    session.playing = false;
                    notifyPaused(session);
                    return;
                }

                MediaPlayer player = session.mediaPlayer;
                System.out.println("[PhoenixVideoAndroidBridge] pause session=" + session.sessionId
                        + " requested=" + sessionId
                        + " player=" + player
                        + " released=" + session.released);
                if (player == null) {
                    reportError(session, "pause ignored: MediaPlayer is null for session=" + session.sessionId + " requested=" + sessionId);
                    return;
                }
                updateCurrentPosition(session);
                try {
                    player.pause();
                } catch (IllegalStateException illegalState) {
                    reportError(session, "pause IllegalStateException: " + illegalState);
                }
                session.playing = false;
                notifyPaused(session);
            }
        });
    }

    /**
     * A clip's stream is discarded and soundRestartPending set, so the next resume replays from 0.
     * A MediaPlayer stays prepared: pause plus seekTo(0) keeps it usable by resume without another
     * prepare.
     */
    public static void stop(long sessionId) {
        runOnUiThread(sessionId, new SessionAction() {
            @Override public void run(VideoSession session) throws Exception {
                if (session.audioClipSoundPool) {
                    SoundPool pool;
                    synchronized (PhoenixVideoAndroidBridge.class) {
                        pool = audioClipSoundPool;
                    }
                    if (pool != null && session.soundStreamId != 0) {
                        try { pool.stop(session.soundStreamId); } catch (Throwable ignored) {}
                    }
                    session.soundStreamId = 0;
                    session.soundRestartPending = true;
                    session.soundPlayRequested = false;
                    session.soundStartOffsetSeconds = 0.0D;
                    session.currentSeconds = 0.0D;
                    session.playing = false;
                    notifyStopped(session);
                    return;
                }

                MediaPlayer player = session.mediaPlayer;
                if (player == null) return;
                System.out.println("[PhoenixVideoAndroidBridge] stop session=" + session.sessionId
                        + " requested=" + sessionId
                        + " player=" + player
                        + " released=" + session.released);
                try {
                    // pause on a player that is not started can throw IllegalStateException; that
                    // is only logged here.
                    player.pause();
                } catch (Throwable pauseError) {
                    System.out.println("[PhoenixVideoAndroidBridge] stop pause ignored: " + pauseError);
                }
                try {
                    player.seekTo(0);
                } catch (Throwable seekError) {
                    reportError(session, "stop seekTo(0) failed: " + seekError);
                }
                session.currentSeconds = 0.0D;
                session.playing = false;
                notifyStopped(session);
            }
        });
    }

    /**
     * For clips only targets at or below 0.08 s act: they reset the clip like stop, so resume
     * replays it from the start, but send no stopped notification; larger targets change nothing.
     */
    public static void seek(long sessionId, final double seconds) {
        runOnUiThread(sessionId, new SessionAction() {
            @Override public void run(VideoSession session) throws Exception {
                if (session.audioClipSoundPool) {
                    double safe = sanitizeSeconds(session, seconds);
                    if (safe <= 0.08D) {
                        SoundPool pool;
                        synchronized (PhoenixVideoAndroidBridge.class) {
                            pool = audioClipSoundPool;
                        }
                        if (pool != null && session.soundStreamId != 0) {
                            try { pool.stop(session.soundStreamId); } catch (Throwable ignored) {}
                        }
                        session.soundStreamId = 0;
                        session.soundRestartPending = true;
                        session.soundPlayRequested = false;
                        session.soundStartOffsetSeconds = 0.0D;
                        session.currentSeconds = 0.0D;
                        session.playing = false;
                    }
                    return;
                }

                MediaPlayer player = session.mediaPlayer;
                if (player == null) return;
                double safe = sanitizeSeconds(session, seconds);
                // Seconds become rounded milliseconds, e.g. 12.3456 s seeks to 12346 ms;
                // currentSeconds takes the target at once instead of waiting for the seek to
                // finish.
                player.seekTo((int) Math.round(safe * 1000.0D));
                session.currentSeconds = safe;
            }
        });
    }

    /**
     * Removes the session from the map and frees its player, stream and view. Without an activity
     * this runs on the calling thread; otherwise even the removal waits for the UI thread, so
     * hasSessionFromNative can still report the session until then.
     */
    public static void release(final long sessionId) {
        final Activity currentActivity;
        synchronized (PhoenixVideoAndroidBridge.class) {
            currentActivity = activity;
        }

        if (currentActivity == null) {
            VideoSession session;
            synchronized (PhoenixVideoAndroidBridge.class) {
                session = SESSIONS.remove(Long.valueOf(sessionId));
            }
            if (session != null) {
                releaseSessionInternal(session, true, false);
            }
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                VideoSession session;
                synchronized (PhoenixVideoAndroidBridge.class) {
                    session = SESSIONS.remove(Long.valueOf(sessionId));
                }
                if (session != null) {
                    // removeView true sets released, which cancels queued bounds reapplies for
                    // this session.
                    releaseSessionInternal(session, true, false);
                }
            }
        });
    }

    /**
     * Frees every session, empties the layer and drops the shared SoundPool with its sample
     * caches. The sessions are copied and the map cleared under the lock, then released outside
     * it.
     */
    public static void releaseAll() {
        final Activity currentActivity;
        synchronized (PhoenixVideoAndroidBridge.class) {
            currentActivity = activity;
        }

        Runnable action = new Runnable() {
            @Override public void run() {
                ArrayList<VideoSession> sessions;
                synchronized (PhoenixVideoAndroidBridge.class) {
                    sessions = new ArrayList<VideoSession>(SESSIONS.values());
                    SESSIONS.clear();
                }
                for (int i = 0; i < sessions.size(); i++) {
                    releaseSessionInternal(sessions.get(i), true, false);
                }
                try {
                    if (videoLayer != null) {
                        videoLayer.removeAllViews();
                        videoLayer.setVisibility(View.GONE);
                    }
                } catch (Throwable ignored) {
                }
                synchronized (PhoenixVideoAndroidBridge.class) {
                    releaseAudioClipSoundPoolLocked();
                }
            }
        };

        if (currentActivity == null) {
            action.run();
        } else {
            currentActivity.runOnUiThread(action);
        }
    }

    /**
     * Refreshes from the player or the clip clock before answering; an unknown id returns 0 and,
     * unlike the controls, gets no legacy fallback.
     */
    public static double getCurrentSeconds(long sessionId) {
        VideoSession session = getSession(sessionId);
        if (session == null) return 0.0D;
        updateCurrentPosition(session);
        return session.currentSeconds;
    }

    /**
     * Retries getDuration while the stored duration is unknown, so a duration reported later by
     * the player is picked up; -1 means unknown or no session.
     */
    public static double getDurationSeconds(long sessionId) {
        VideoSession session = getSession(sessionId);
        if (session == null) return -1.0D;
        try {
            if (session.mediaPlayer != null && session.durationSeconds <= 0.0D) {
                int durationMillis = session.mediaPlayer.getDuration();
                if (durationMillis > 0) session.durationSeconds = durationMillis / 1000.0D;
            }
        } catch (Throwable ignored) {
        }
        return session.durationSeconds;
    }

    /**
     * The value is stored on the session at once, creating it if absent, so a player made later
     * uses it; the UI-thread step applies it to any current player or stream. NaN becomes 0.
     */
    public static void setVolume(long sessionId, final double volume) {
        final VideoSession session = getOrCreateSession(sessionId);
        session.volume = clamp(volume, 0.0D, 1.0D);
        runOnUiThread(sessionId, new SessionAction() {
            @Override public void run(VideoSession current) {
                applyAudioSettings(current);
            }
        });
    }

    public static double getVolume(long sessionId) {
        VideoSession session = getSession(sessionId);
        return session == null ? 1.0D : session.volume;
    }

    /**
     * Mute is kept apart from volume, so unmuting restores the previous gain.
     */
    public static void setMute(long sessionId, final boolean mute) {
        final VideoSession session = getOrCreateSession(sessionId);
        session.mute = mute;
        runOnUiThread(sessionId, new SessionAction() {
            @Override public void run(VideoSession current) {
                applyAudioSettings(current);
            }
        });
    }

    public static boolean isMute(long sessionId) {
        VideoSession session = getSession(sessionId);
        return session != null && session.mute;
    }

    /**
     * For clips the clock is rebased first: time played so far is folded into the offset at the
     * old rate, so the new rate affects only time from now on. Non-finite or non-positive rates
     * become 1.0.
     */
    public static void setRate(long sessionId, final double rate) {
        final VideoSession session = getOrCreateSession(sessionId);
        if (session.audioClipSoundPool) {
            updateCurrentPosition(session);
            session.soundStartOffsetSeconds = session.currentSeconds;
            session.soundStartRealtimeMs = SystemClock.elapsedRealtime();
        }
        session.rate = isFinite(rate) && rate > 0.0D ? rate : 1.0D;
        runOnUiThread(sessionId, new SessionAction() {
            @Override public void run(VideoSession current) {
                applyRate(current);
            }
        });
    }

    public static double getRate(long sessionId) {
        VideoSession session = getSession(sessionId);
        return session == null ? 1.0D : session.rate;
    }

    /**
     * Hiding pauses a player that may show video and remembers whether it was playing; showing
     * restores the surface and starts playback again only if that flag is set. Audio-only sessions
     * keep playing while hidden.
     */
    public static void setVideoOverlayVisible(long sessionId, final boolean visible) {
        final VideoSession session = getOrCreateSession(sessionId);
        session.overlayVisible = visible;

        runOnUiThread(sessionId, new SessionAction() {
            @Override public void run(VideoSession current) throws Exception {
                if (!visible) {
                    if (!current.mediaTypeKnown || current.hasVideo) {
                        updateCurrentPosition(current);
                        MediaPlayer player = current.mediaPlayer;
                        if (player != null) {
                            current.resumeAfterOverlayVisible = player.isPlaying();
                            if (player.isPlaying()) player.pause();
                        }
                        current.playing = false;
                    }
                    if (current.surfaceView != null) {
                        current.surfaceView.setVisibility(View.GONE);
                    }
                    // The layer hides when no session surface remains visible.
                    updateVideoLayerVisibility(videoLayer);
                } else {
                    applySessionSurfaceVisibility(current, videoLayer);
                    scheduleBoundsReapply(current, videoLayer);
                    if (current.resumeAfterOverlayVisible) {
                        startSessionPlayer(current);
                        current.resumeAfterOverlayVisible = false;
                    }
                }
            }
        });
    }

    /**
     * Applies the same hide and show rules as the per-session form to every session in one
     * UI-thread pass, with a single layer update at the end; a failure on one session is reported
     * and the loop goes on. Nothing happens without an activity.
     */
    public static void setAllVideoOverlaysVisible(final boolean visible) {
        final Activity currentActivity;
        synchronized (PhoenixVideoAndroidBridge.class) {
            currentActivity = activity;
        }

        if (currentActivity == null) return;
        currentActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                ArrayList<VideoSession> sessions;
                synchronized (PhoenixVideoAndroidBridge.class) {
                    sessions = new ArrayList<VideoSession>(SESSIONS.values());
                }
                for (int i = 0; i < sessions.size(); i++) {
                    VideoSession session = sessions.get(i);
                    session.overlayVisible = visible;
                    try {
                        if (!visible) {
                            if (!session.mediaTypeKnown || session.hasVideo) {
                                updateCurrentPosition(session);
                                if (session.mediaPlayer != null) {
                                    session.resumeAfterOverlayVisible = session.mediaPlayer.isPlaying();
                                    if (session.mediaPlayer.isPlaying()) {
                                        session.mediaPlayer.pause();
                                    }
                                }
                                session.playing = false;
                            }
                            if (session.surfaceView != null) session.surfaceView.setVisibility(View.GONE);
                        } else {
                            applySessionSurfaceVisibility(session, videoLayer);
                            scheduleBoundsReapply(session, videoLayer);
                            if (session.resumeAfterOverlayVisible) {
                                startSessionPlayer(session);
                                session.resumeAfterOverlayVisible = false;
                            }
                        }
                    } catch (Throwable t) {
                        reportError(session, "overlay visibility failed: " + t);
                    }
                }
                updateVideoLayerVisibility(videoLayer);
            }
        });
    }

    /**
     * Copies the SurfaceView's current pixels with PixelCopy (API 24 and up) and returns them as
     * PNG bytes. Returns null for a missing session, activity or surface, a zero-sized view, a
     * failed copy, a five-second timeout or an interrupt. The calling thread waits on a latch that
     * the copy callback releases.
     */
    public static byte[] grabCurrentFrame(long sessionId) {
        final VideoSession session = getSession(sessionId);
        final Activity currentActivity;
        synchronized (PhoenixVideoAndroidBridge.class) {
            currentActivity = activity;
        }

        if (session == null || currentActivity == null || session.surfaceView == null) return null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null;

        // Single-element arrays carry the result and the error out of the callbacks, since
        // captured locals must be final; the latch makes those writes visible to the reads below.
        final byte[][] result = new byte[1][];
        final Throwable[] error = new Throwable[1];
        final CountDownLatch latch = new CountDownLatch(1);

        currentActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    int w = session.surfaceView.getWidth();
                    int h = session.surfaceView.getHeight();
                    // Counting down with no result makes the caller return null at once.
                    if (w <= 0 || h <= 0) {
                        latch.countDown();
                        return;
                    }

                    final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    PixelCopy.request(session.surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override public void onPixelCopyFinished(int copyResult) {
                            try {
                                if (copyResult == PixelCopy.SUCCESS) {
                                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                                    result[0] = output.toByteArray();
                                }
                            } catch (Throwable t) {
                                error[0] = t;
                            } finally {
                                // The bitmap is recycled and the latch released in finally, so the
                                // caller wakes even if compression throws.
                                bitmap.recycle();
                                latch.countDown();
                            }
                        }
                    }, currentActivity.getMainLooper() == null ? null : new Handler(currentActivity.getMainLooper()));
                } catch (Throwable t) {
                    error[0] = t;
                    latch.countDown();
                }
            }
        });

        try {
            if (!latch.await(5L, TimeUnit.SECONDS)) return null;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return null;
        }

        if (error[0] != null) {
            reportError(session, "frame capture failed: " + error[0]);
            return null;
        }
        return result[0];
    }

    private static interface SessionAction {
        void run(VideoSession session) throws Exception;
    }

    /**
     * Resolves the target session under the lock on the calling thread, then runs the action on
     * the UI thread against that object even if it is released meanwhile. With no activity or no
     * matching session the call is only logged.
     */
    private static void runOnUiThread(final long sessionId, final SessionAction action) {
        final Activity currentActivity;
        final VideoSession session;

        synchronized (PhoenixVideoAndroidBridge.class) {
            currentActivity = activity;
            session = getExistingOrFallbackSessionLocked(sessionId);
        }

        if (currentActivity == null) {
            System.out.println("[PhoenixVideoAndroidBridge] control ignored: activity is null sessionId=" + sessionId);
            return;
        }
        if (session == null) {
            System.out.println("[PhoenixVideoAndroidBridge] control ignored: no session for requested=" + sessionId + " lastPlayedSessionId=" + lastPlayedSessionId + " sessionCount=" + SESSIONS.size());
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    action.run(session);
                } catch (Throwable t) {
                    reportError(session, String.valueOf(t));
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates a session for any unknown id, so play, setVolume and similar calls work with ids
     * that createSessionFromNative never issued, including 0.
     */
    private static synchronized VideoSession getOrCreateSessionLocked(long sessionId) {
        VideoSession session = SESSIONS.get(Long.valueOf(sessionId));
        if (session == null) {
            session = new VideoSession(sessionId);
            SESSIONS.put(Long.valueOf(sessionId), session);
        }
        return session;
    }

    private static VideoSession getOrCreateSession(long sessionId) {
        synchronized (PhoenixVideoAndroidBridge.class) {
            return getOrCreateSessionLocked(sessionId);
        }
    }

    private static VideoSession getSession(long sessionId) {
        synchronized (PhoenixVideoAndroidBridge.class) {
            return SESSIONS.get(Long.valueOf(sessionId));
        }
    }

    /**
     * Caller holds the lock. A missing non-zero id yields null; id 0 falls back to the last played
     * session, then to the only session. Example: sessions {3}, last played 5 already removed,
     * gives session 3; with {3, 4} it gives null.
     */
    private static VideoSession getExistingOrFallbackSessionLocked(long sessionId) {
        VideoSession exact = SESSIONS.get(Long.valueOf(sessionId));
        if (exact != null) return exact;

        // Si el caller trae un sessionId concreto y no existe, NO debemos controlar
        // cualquier video suelto.
        if (sessionId != LEGACY_SESSION_ID) {
            System.out.println("[PhoenixVideoAndroidBridge] strict session control ignored: requested="
                    + sessionId + " session not found");
            return null;
        }

        // Compatibilidad legacy: con sessionId=0 se controla el ultimo video
        // reproducido si existe, o el unico activo.
        VideoSession last = SESSIONS.get(Long.valueOf(lastPlayedSessionId));
        if (last != null) {
            System.out.println("[PhoenixVideoAndroidBridge] legacy control fallback requested="
                    + sessionId + " using lastPlayedSessionId=" + lastPlayedSessionId);
            return last;
        }

        if (SESSIONS.size() == 1) {
            VideoSession only = SESSIONS.values().iterator().next();
            System.out.println("[PhoenixVideoAndroidBridge] legacy control fallback requested="
                    + sessionId + " using only session=" + only.sessionId);
            return only;
        }
        return null;
    }

    /**
     * Starts or resumes playback. A player that may show video while its overlay is hidden is not
     * started; the wish is kept in resumeAfterOverlayVisible. Volume and rate are applied right
     * before start so changes made while stopped take effect. Exceptions from start, such as
     * IllegalStateException on an unprepared player, reach the caller, and each caller catches
     * them.
     */
    private static void startSessionPlayer(VideoSession session) throws Exception {
        if (session.audioClipSoundPool) {
            resumeSoundPoolSession(session);
            return;
        }
        MediaPlayer player = session.mediaPlayer;
        if (player == null) return;
        scheduleBoundsReapply(session, videoLayer);
        if (!session.overlayVisible && (!session.mediaTypeKnown || session.hasVideo)) {
            session.resumeAfterOverlayVisible = true;
            return;
        }
        applySessionSurfaceVisibility(session, videoLayer);
        // Attaching the stored holder covers a surface recreated since the player was set up.
        if (session.surfaceHolder != null) {
            try {
                player.setDisplay(session.surfaceHolder);
            } catch (Throwable ignored) {
            }
        }
        applyAudioSettings(session);
        applyRate(session);
        player.start();
        lastPlayedSessionId = session.sessionId;
        session.playing = true;
        System.out.println("[PhoenixVideoAndroidBridge] started session=" + session.sessionId + " player=" + player);
        notifyPlaying(session);
    }

    /**
     * Gain is 0 when muted, else volume clipped to 0..1, applied to both channels. Without a
     * stream or player nothing happens and the stored values are used once one exists. Errors are
     * only stored in lastError, with no native notification.
     */
    private static void applyAudioSettings(VideoSession session) {
        try {
            float gain = session.mute ? 0.0f : (float) clamp(session.volume, 0.0D, 1.0D);
            if (session.audioClipSoundPool) {
                SoundPool pool;
                synchronized (PhoenixVideoAndroidBridge.class) {
                    pool = audioClipSoundPool;
                }
                if (pool != null && session.soundStreamId != 0) {
                    pool.setVolume(session.soundStreamId, gain, gain);
                }
                return;
            }
            if (session.mediaPlayer == null) {
                return;
            }
            session.mediaPlayer.setVolume(gain, gain);
        } catch (Throwable t) {
            session.lastError = t;
        }
    }

    /**
     * A clip stream gets the 0.5..2.0 clipped rate and its position clock follows it. MediaPlayer
     * speed needs PlaybackParams (API 23 and up); below that the rate is stored but not applied.
     */
    private static void applyRate(VideoSession session) {
        if (session.audioClipSoundPool) {
            SoundPool pool;
            synchronized (PhoenixVideoAndroidBridge.class) {
                pool = audioClipSoundPool;
            }
            if (pool != null && session.soundStreamId != 0) {
                try {
                    pool.setRate(session.soundStreamId, soundPoolRate(session.rate));
                    session.soundClockRate = soundPoolRate(session.rate);
                } catch (Throwable t) {
                    session.lastError = t;
                }
            }
            return;
        }
        if (session.mediaPlayer == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            PlaybackParams params = session.mediaPlayer.getPlaybackParams();
            params.setSpeed((float) session.rate);
            session.mediaPlayer.setPlaybackParams(params);
        } catch (Throwable t) {
            session.lastError = t;
        }
    }

    /**
     * Clip position is estimated only while playing, capped at the duration and floored at 0.
     * Example: offset 0, 1500 ms at rate 2.0 with a 2.0 s clip gives 3.0, capped to 2.0. A
     * MediaPlayer position is read in milliseconds and converted.
     */
    private static void updateCurrentPosition(VideoSession session) {
        if (session == null) return;
        if (session.audioClipSoundPool) {
            if (!session.playing) return;
            long now = SystemClock.elapsedRealtime();
            long delta = Math.max(0L, now - session.soundStartRealtimeMs);
            double position = session.soundStartOffsetSeconds + (delta / 1000.0D) * session.soundClockRate;
            if (session.durationSeconds > 0.0D) {
                position = Math.min(position, session.durationSeconds);
            }
            session.currentSeconds = Math.max(0.0D, position);
            return;
        }
        try {
            if (session.mediaPlayer != null) {
                session.currentSeconds = session.mediaPlayer.getCurrentPosition() / 1000.0D;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * NaN, infinities and negatives become 0, and a known duration caps the result. Example:
     * duration 10 s and a request of 12 s gives 10 s; with an unknown duration 12 s stays.
     */
    private static double sanitizeSeconds(VideoSession session, double seconds) {
        double safe = seconds;
        if (!isFinite(safe) || safe < 0.0D) safe = 0.0D;
        if (session.durationSeconds > 0.0D && safe > session.durationSeconds) safe = session.durationSeconds;
        return safe;
    }

    /**
     * Frees playback resources and resets the media state, keeping volume, mute, rate, overlay
     * choice and bounds. removeView takes the SurfaceView out of the layer and marks the session
     * released; hideLayer hides a layer left without children, otherwise visibility is recomputed
     * from the remaining sessions.
     */
    private static void releaseSessionInternal(VideoSession session, boolean removeView, boolean hideLayer) {
        if (session == null) return;

        if (session.audioClipSoundPool) {
            SoundPool pool;
            synchronized (PhoenixVideoAndroidBridge.class) {
                pool = audioClipSoundPool;
            }
            if (pool != null && session.soundStreamId != 0) {
                try { pool.stop(session.soundStreamId); } catch (Throwable ignored) {}
            }
            session.soundStreamId = 0;
            session.soundRestartPending = false;
            session.soundPlayRequested = false;
            session.soundStartOffsetSeconds = 0.0D;
            session.soundStartRealtimeMs = 0L;
            session.soundClockRate = 1.0D;
        }

        try {
            if (session.mediaPlayer != null) {
                // stop can throw when the player was never started; release runs regardless, and
                // mediaPlayer is set to null even if both throw.
                try { session.mediaPlayer.stop(); } catch (Throwable ignored) {}
                try { session.mediaPlayer.release(); } catch (Throwable ignored) {}
            }
        } finally {
            session.mediaPlayer = null;
        }

        try {
            if (removeView && videoLayer != null && session.surfaceView != null) {
                videoLayer.removeView(session.surfaceView);
            }
            if (videoLayer != null) {
                if (hideLayer && videoLayer.getChildCount() == 0) {
                    videoLayer.setVisibility(View.GONE);
                } else {
                    updateVideoLayerVisibility(videoLayer);
                }
            }
        } catch (Throwable ignored) {
        }

        session.surfaceView = null;
        session.surfaceHolder = null;
        session.loadedUrl = null;
        session.currentSeconds = 0.0D;
        session.durationSeconds = -1.0D;
        session.resumeAfterOverlayVisible = false;
        session.playing = false;
        session.mediaTypeKnown = false;
        session.hasVideo = false;
        session.videoWidth = 0;
        session.videoHeight = 0;
        session.audioClipSoundPool = false;
        session.soundId = 0;
        session.soundStreamId = 0;
        session.soundRestartPending = false;
        session.soundPlayRequested = false;
        session.soundStartOffsetSeconds = 0.0D;
        session.soundStartRealtimeMs = 0L;
        session.soundClockRate = 1.0D;
        // Only a removal marks the session released; the flag cancels queued bounds reapplies and
        // makes SoundPool starts and resumes do nothing until the next play clears it.
        session.released = removeView;
    }

    /**
     * A surface is shown only when it exists, the overlay is wanted, and the media is video or not
     * yet known.
     */
    private static boolean shouldShowVideoSurface(VideoSession session) {
        return session != null && session.surfaceView != null && session.overlayVisible && (!session.mediaTypeKnown || session.hasVideo);
    }

    private static void applySessionSurfaceVisibility(VideoSession session, FrameLayout layer) {
        if (session == null) return;
        if (session.surfaceView != null) {
            boolean visible = shouldShowVideoSurface(session);
            session.surfaceView.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                session.surfaceView.bringToFront();
                if (layer != null) {
                    layer.setVisibility(View.VISIBLE);
                    layer.bringToFront();
                }
            }
        }
        // Runs even without a surface, so a session losing its surface can hide the layer.
        updateVideoLayerVisibility(layer);
    }

    /**
     * The layer is VISIBLE exactly when some session's SurfaceView currently is; audio-only and
     * clip sessions have no surface and cannot keep it shown.
     */
    private static void updateVideoLayerVisibility(FrameLayout layer) {
        if (layer == null) return;
        ArrayList<VideoSession> sessions;
        synchronized (PhoenixVideoAndroidBridge.class) {
            sessions = new ArrayList<VideoSession>(SESSIONS.values());
        }
        boolean anyVisibleSurface = false;
        for (int i = 0; i < sessions.size(); i++) {
            VideoSession current = sessions.get(i);
            if (current != null && current.surfaceView != null && current.surfaceView.getVisibility() == View.VISIBLE) {
                anyVisibleSurface = true;
                break;
            }
        }
        layer.setVisibility(anyVisibleSurface ? View.VISIBLE : View.GONE);
        if (anyVisibleSurface) {
            layer.bringToFront();
        }
    }

    private static boolean isDefinitelyAudioOnlyUrl(String url) {
        if (url == null) return false;
        String value = url.trim().toLowerCase();
        int query = value.indexOf('?');
        if (query >= 0) value = value.substring(0, query);
        int frag = value.indexOf('#');
        if (frag >= 0) value = value.substring(0, frag);
        return value.endsWith(".mp3")
                || value.endsWith(".wav")
                || value.endsWith(".wave")
                || value.endsWith(".m4a")
                || value.endsWith(".aac")
                || value.endsWith(".ogg")
                || value.endsWith(".oga")
                || value.endsWith(".opus")
                || value.endsWith(".flac")
                || value.endsWith(".amr")
                || value.endsWith(".3ga");
    }

    /**
     * Throws for a null or blank URL, which the caller's catch turns into an error notification.
     * The scheme check ignores case; other strings, such as http URLs and plain paths, go to the
     * string overload.
     */
    private static void setDataSource(Activity currentActivity, MediaPlayer player, String url) throws Exception {
        if (url == null || url.trim().length() == 0) {
            throw new IllegalArgumentException("url is empty");
        }
        String value = url.trim();
        String lower = value.toLowerCase();
        // file:, content: y android.resource: se resuelven via ContentResolver; el resto como ruta/URL directa.
        if (lower.startsWith("file:") || lower.startsWith("content:") || lower.startsWith("android.resource:")) {
            player.setDataSource(currentActivity, Uri.parse(value));
            return;
        }
        player.setDataSource(value);
    }

    /**
     * Recomputes layout params from the stored bounds and the current video size, so it also picks
     * up aspect changes reported after prepare.
     */
    private static void applySurfaceBounds(VideoSession session, FrameLayout layer) {
        if (session == null || session.surfaceView == null || layer == null) return;
        FrameLayout.LayoutParams params = createVideoLayoutParams(session);
        session.surfaceView.setLayoutParams(params);
        session.surfaceView.bringToFront();
        layer.bringToFront();
    }

    /**
     * Posts four reapplies at 0, 100, 300 and 600 ms to follow layout and surface changes that
     * settle after the call; each one is skipped once the session has been released by removal.
     */
    private static void scheduleBoundsReapply(final VideoSession session, final FrameLayout layer) {
        if (session == null || layer == null) return;
        long[] delays = new long[] { 0L, 100L, 300L, 600L };
        for (int i = 0; i < delays.length; i++) {
            layer.postDelayed(new Runnable() {
                @Override public void run() {
                    if (session.released) return;
                    applySurfaceBounds(session, layer);
                }
            }, delays[i]);
        }
    }

    /**
     * A -1 box (no bounds) becomes MATCH_PARENT with margins left at 0; a positive box gets its
     * position as margins, floored at 0.
     */
    private static FrameLayout.LayoutParams createVideoLayoutParams(VideoSession session) {
        Bounds bounds = resolveVideoBounds(session.lastX, session.lastY, session.lastWidth, session.lastHeight, session.lastHasBounds);

        // No estirar videos, mantener siempre la relacion de aspecto original del video.
        bounds = fitBoundsToVideoAspectRatio(session, bounds);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bounds.width, bounds.height);

        if (bounds.width > 0 && bounds.height > 0) {
            params.leftMargin = Math.max(0, bounds.x);
            params.topMargin = Math.max(0, bounds.y);
        }

        return params;
    }

    /**
     * Shrinks the box to the video's aspect ratio and centres it. Example: box 400x300 (1.333) and
     * video 1920x1080 (1.778): the box is narrower, so width stays 400, height is 225, and y moves
     * down by (300-225)/2 = 37. Full-layer and audio-only cases pass through unchanged.
     */
    private static Bounds fitBoundsToVideoAspectRatio(VideoSession session, Bounds bounds) {
        if (session == null || bounds == null) return bounds;
        if (bounds.width <= 0 || bounds.height <= 0) return bounds;
        if (!session.hasVideo || session.videoWidth <= 0 || session.videoHeight <= 0) return bounds;

        try {
            double videoRatio = (double) session.videoWidth / (double) session.videoHeight;
            double boxRatio = (double) bounds.width / (double) bounds.height;
            if (!isFinite(videoRatio) || !isFinite(boxRatio) || videoRatio <= 0.0D || boxRatio <= 0.0D) {
                return bounds;
            }

            int finalW;
            int finalH;
            if (boxRatio > videoRatio) {
                finalH = bounds.height;
                finalW = (int) Math.round((double) bounds.height * videoRatio);
            } else {
                finalW = bounds.width;
                finalH = (int) Math.round((double) bounds.width / videoRatio);
            }

            // Rounding can overshoot by a pixel, so the fitted size is held within the box and at
            // least 1.
            finalW = Math.max(1, Math.min(bounds.width, finalW));
            finalH = Math.max(1, Math.min(bounds.height, finalH));

            int finalX = bounds.x + Math.max(0, (bounds.width - finalW) / 2);
            int finalY = bounds.y + Math.max(0, (bounds.height - finalH) / 2);

            if (finalW != bounds.width || finalH != bounds.height) {
                System.out.println("[PhoenixVideoAndroidBridge] fit-center aspect"
                        + " session=" + session.sessionId
                        + " video=" + session.videoWidth + "x" + session.videoHeight
                        + " box=" + bounds.width + "x" + bounds.height
                        + " final=" + finalW + "x" + finalH + " at " + finalX + "," + finalY);
            }
            return new Bounds(finalX, finalY, finalW, finalH);
        } catch (Throwable t) {
            System.out.println("[PhoenixVideoAndroidBridge] aspect fit ignored: " + t);
            return bounds;
        }
    }

    /**
     * A zero or negative size counts as no bounds even when hasBounds is true.
     */
    private static Bounds resolveVideoBounds(int x, int y, int width, int height, boolean hasBounds) {
        if (hasBounds && width > 0 && height > 0) {
            return convertNativeBoundsToLayerBounds(x, y, width, height);
        }

        // Sin bounds: caja pequena solo si la propiedad lo pide; si no, -1/-1 ocupa toda la capa.
        if (isForceSmallFromProperty()) {
            // The forced box is converted as screen coordinates, not logical canvas ones.
            return convertScreenToLayerBounds(
                    getIntProperty("phoenix.video.force.x", FORCE_VIDEO_X),
                    getIntProperty("phoenix.video.force.y", FORCE_VIDEO_Y),
                    getIntProperty("phoenix.video.force.width", FORCE_VIDEO_WIDTH),
                    getIntProperty("phoenix.video.force.height", FORCE_VIDEO_HEIGHT)
            );
        }

        // -1 is MATCH_PARENT, so the surface fills the layer.
        return new Bounds(0, 0, -1, -1);
    }

    /**
     * Convierte bounds nativos a bounds de la FrameLayout, escalando desde el
     * canvas AWT si esta disponible y, si no, restando la posicion de la capa.
     */
    private static Bounds convertNativeBoundsToLayerBounds(int x, int y, int width, int height) {
        // Prefers scaling from the logical canvas when a canvas view with a measured size exists;
        // otherwise, or when scaling throws or yields an empty box, the values are taken as screen
        // pixels.
        try {
            View canvas;
            FrameLayout layer;

            synchronized (PhoenixVideoAndroidBridge.class) {
                canvas = awtCanvasView;
                layer = videoLayer;
            }

            if (canvas != null && layer != null && canvas.getWidth() > 0 && canvas.getHeight() > 0) {
                int awtW = getAwtCanvasWidth();
                int awtH = getAwtCanvasHeight();
                Bounds converted = convertAwtLogicalToLayerBounds(canvas, layer, awtW, awtH, x, y, width, height);
                if (converted != null && converted.width > 0 && converted.height > 0) {
                    return converted;
                }
            }
        } catch (Throwable t) {
            return convertScreenToLayerBounds(x, y, width, height);
        }

        return convertScreenToLayerBounds(x, y, width, height);
    }

    /**
     * Subtracts the layer's on-screen origin, flooring the position at 0 and the size at 1.
     * Example: layer at screen (0, 80) and request (60, 160, 520x300) give (60, 80, 520x300).
     * Without a layer the input is used as given.
     */
    private static Bounds convertScreenToLayerBounds(int x, int y, int width, int height) {
        try {
            FrameLayout layer;
            synchronized (PhoenixVideoAndroidBridge.class) {
                layer = videoLayer;
            }
            if (layer == null) {
                return new Bounds(Math.max(0, x), Math.max(0, y), Math.max(1, width), Math.max(1, height));
            }

            int[] layerLocation = new int[2];
            layer.getLocationOnScreen(layerLocation);

            int localX = x - layerLocation[0];
            int localY = y - layerLocation[1];

            return new Bounds(Math.max(0, localX), Math.max(0, localY), Math.max(1, width), Math.max(1, height));
        } catch (Throwable t) {
            return new Bounds(Math.max(0, x), Math.max(0, y), Math.max(1, width), Math.max(1, height));
        }
    }

    /**
     * Escala bounds logicos AWT a la capa de video.
     * Calcula el factor de escala y el desplazamiento del contenido centrado en el canvas.
     */
    private static Bounds convertAwtLogicalToLayerBounds(View canvas, FrameLayout layer, int awtW, int awtH, int x, int y, int width, int height) {
        // Worked example: logical 800x600 on a 1600x1000 canvas gives scale min(2.0, 1.667) =
        // 1.667, content 1333x1000 and a horizontal offset of 133.3. The logical box (60, 160,
        // 520x300) then maps to x 233, y 267, size 867x500, plus the canvas-to-layer offset.
        int canvasW = canvas.getWidth();
        int canvasH = canvas.getHeight();

        // Null makes the caller fall back to screen conversion.
        if (canvasW <= 0 || canvasH <= 0 || awtW <= 0 || awtH <= 0) return null;

        // Centrado + escalado "Fit aspect ratio" (letterboxing/pillarboxing)
        float scale = Math.min((float) canvasW / awtW, (float) canvasH / awtH);
        float contentW = awtW * scale;
        float contentH = awtH * scale;
        float contentOffsetX = (canvasW - contentW) / 2f;
        float contentOffsetY = (canvasH - contentH) / 2f;

        // Pedimos las coordenadas actuales de la pantalla
        int[] canvasLocation = new int[2];
        int[] layerLocation = new int[2];
        canvas.getLocationOnScreen(canvasLocation);
        layer.getLocationOnScreen(layerLocation);

        // Ajustamos las coordenadas del video al contenedor real
        int localX = Math.round((canvasLocation[0] - layerLocation[0]) + contentOffsetX + (x * scale));
        int localY = Math.round((canvasLocation[1] - layerLocation[1]) + contentOffsetY + (y * scale));
        int nativeW = Math.max(1, Math.round(width * scale));
        int nativeH = Math.max(1, Math.round(height * scale));

        return new Bounds(Math.max(0, localX), Math.max(0, localY), nativeW, nativeH);
    }

    /**
     * Installed at most once. When the layer's size changes, every session gets bounds reapplied;
     * moves without a size change are ignored.
     */
    private static synchronized void installVideoLayerLayoutListener(final FrameLayout layer) {
        if (layer == null || videoLayerLayoutListener != null) return;

        videoLayerLayoutListener = new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int w = right - left;
                int h = bottom - top;
                int oldW = oldRight - oldLeft;
                int oldH = oldBottom - oldTop;
                if (w == oldW && h == oldH) {
                    return;
                }

                ArrayList<VideoSession> sessions;
                synchronized (PhoenixVideoAndroidBridge.class) {
                    sessions = new ArrayList<VideoSession>(SESSIONS.values());
                }
                for (int i = 0; i < sessions.size(); i++) {
                    scheduleBoundsReapply(sessions.get(i), layer);
                }
            }
        };
        layer.addOnLayoutChangeListener(videoLayerLayoutListener);
    }

    // ---------------------------------------------------------------------
    // JNI callback helpers
    // ---------------------------------------------------------------------

    private static void notifyReady(VideoSession session) {
        // Each notify helper swallows any Throwable, so a failed native call never interrupts the
        // playback code that triggered it.
        try {
            nativeNotifyReady(session.sessionId, session.durationSeconds, session.hasVideo, session.videoWidth, session.videoHeight);
        } catch (Throwable ignored) {
        }
    }

    private static void notifyPlaying(VideoSession session) {
        try {
            nativeNotifyPlaying(session.sessionId);
        } catch (Throwable ignored) {
        }
    }

    private static void notifyPaused(VideoSession session) {
        try {
            nativeNotifyPaused(session.sessionId);
        } catch (Throwable ignored) {
        }
    }

    private static void notifyStopped(VideoSession session) {
        try {
            nativeNotifyStopped(session.sessionId);
        } catch (Throwable ignored) {
        }
    }

    private static void notifyEndOfMedia(VideoSession session) {
        try {
            nativeNotifyEndOfMedia(session.sessionId);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores the message on the session, logs it and forwards it to native code with the session
     * id, or id 0 when no session is given; playback state is left as it is.
     */
    private static void reportError(final VideoSession session, String message) {
        if (session != null) session.lastError = new IllegalStateException(message);
        System.out.println("[PhoenixVideoAndroidBridge] " + message);
        try {
            nativeNotifyError(session == null ? LEGACY_SESSION_ID : session.sessionId, message);
        } catch (Throwable ignored) {
        }
    }

    // ---------------------------------------------------------------------
    // Utilities
    // ---------------------------------------------------------------------

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static double clamp(double value, double min, double max) {
        // Non-finite values map to min, e.g. clamp(NaN, 0, 1) is 0; other values are clipped into
        // [min, max].
        if (!isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Only the text "true", in any case and with surrounding spaces ignored, turns on the forced
     * small box.
     */
    private static boolean isForceSmallFromProperty() {
        try {
            String value = System.getProperty("phoenix.video.force.small");
            return value != null && "true".equalsIgnoreCase(value.trim());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A missing, blank or non-numeric value, or a failed property read, yields the fallback.
     */
    private static int getIntProperty(String key, int fallback) {
        try {
            String value = System.getProperty(key);
            if (value == null || value.trim().isEmpty()) return fallback;
            return Integer.parseInt(value.trim());
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Reads a public static numeric field of the canvas class by reflection on every call; any
     * failure or a non-number gives 800, and getAwtCanvasHeight gives 600 the same way.
     */
    private static int getAwtCanvasWidth() {
        try {
            Class<?> c = Class.forName("net.telvira.pojavlaunch.AWTCanvasView");
            java.lang.reflect.Field f = c.getField("AWT_CANVAS_WIDTH");
            Object value = f.get(null);
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
        } catch (Throwable ignored) {
        }
        return FALLBACK_AWT_CANVAS_WIDTH;
    }

    private static int getAwtCanvasHeight() {
        try {
            Class<?> c = Class.forName("net.telvira.pojavlaunch.AWTCanvasView");
            java.lang.reflect.Field f = c.getField("AWT_CANVAS_HEIGHT");
            Object value = f.get(null);
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
        } catch (Throwable ignored) {
        }
        return FALLBACK_AWT_CANVAS_HEIGHT;
    }

}
