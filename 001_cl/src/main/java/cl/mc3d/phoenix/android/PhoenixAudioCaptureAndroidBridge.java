/*
 * Exposes the device microphone to native code as one static PCM capture stream built on
 * AudioRecord. init stores the Activity used for the RECORD_AUDIO check and calls into
 * libphoenix_audio; the native side then drives open, start, repeated reads, stop and release
 * through the FromNative methods in that order. Every one of those methods shares the same
 * recorder and recording flag under the class lock. The handle returned by open is 1 on success
 * and 0 on failure, and later calls inspect it only for zero.
 */
package cl.mc3d.phoenix.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

public final class PhoenixAudioCaptureAndroidBridge {
    private static final String TAG = "PhoenixAudioCapture";

    /**
     * Only read by hasRecordAudioPermission, so captureOpenFromNative fails until init has
     * supplied a non-null Activity.
     */
    private static Activity activity;

    private static AudioRecord recorder;
    /**
     * True only between a successful startRecording and a stop or release; releaseRecorder uses it
     * to decide whether stop() must be called first.
     */
    private static boolean recording = false;

    private static int sampleRate = 8000;
    private static int channels = 1;
    private static int bitsPerSample = 16;

    static {
        // A load failure is only logged, so the class still initializes; the later native call in
        // init then throws UnsatisfiedLinkError, which init catches and logs.
        try {
            System.loadLibrary("phoenix_audio");
            Log.i(TAG, "libphoenix_audio loaded");
        } catch (Throwable t) {
            Log.e(TAG, "Could not load libphoenix_audio", t);
        }
    }

    private PhoenixAudioCaptureAndroidBridge() {
    }

    /**
     * The Activity is stored before the native call, so the permission check works even if
     * registration fails.
     */
    public static synchronized void init(Activity targetActivity) {
        activity = targetActivity;

        Log.i(TAG, "init called with activity: " + (targetActivity == null ? "null" : targetActivity.getClass().getName()));

        try {
            nativeRegisterCaptureBridge();
            Log.i(TAG, "nativeRegisterCaptureBridge OK");
        } catch (Throwable t) {
            Log.e(TAG, "nativeRegisterCaptureBridge FAILED", t);
        }
    }

    public static long captureOpenFromNative(int requestedSampleRate,
                                             int requestedChannels,
                                             int requestedBitsPerSample,
                                             boolean signed,
                                             boolean bigEndian) {
        synchronized (PhoenixAudioCaptureAndroidBridge.class) {
            try {
                // Discards any recorder from an earlier open, so opening again replaces the stream
                // instead of leaking it.
                releaseRecorder();

                if (!hasRecordAudioPermission()) {
                    Log.e(TAG, "captureOpen failed: RECORD_AUDIO permission not granted");
                    return 0;
                }

                // Non-positive rates fall back to 8000; for example 0 becomes 8000, while 44100 is
                // kept as is.
                sampleRate = requestedSampleRate > 0 ? requestedSampleRate : 8000;
                // Only an exact 2 gives stereo; 1, 6 or 0 all become mono.
                channels = requestedChannels == 2 ? 2 : 1;

                /*
                 * En Android forzamos PCM 16-bit.
                 */
                bitsPerSample = 16;

                // This check runs after sampleRate and channels are assigned, so a rejected
                // unsigned request still leaves those fields updated.
                if (!signed) {
                    Log.e(TAG, "captureOpen failed: only signed PCM is supported");
                    return 0;
                }

                // The flag is only logged; the bytes handed to native code stay in AudioRecord's
                // little-endian order.
                if (bigEndian) {
                    Log.i(TAG, "captureOpen requested bigEndian=true. Android AudioRecord returns little-endian PCM.");
                }

                int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
                int encoding = AudioFormat.ENCODING_PCM_16BIT;

                int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
                // getMinBufferSize returns a negative error code when the rate and channel
                // combination is unsupported on this device.
                if (minBufferSize <= 0) {
                    Log.e(TAG, "Invalid minBufferSize: " + minBufferSize);
                    return 0;
                }

                // Byte size with a 4096 floor: a minimum of 640 gives 4096, while a minimum of
                // 7104 is kept.
                int bufferSize = Math.max(minBufferSize, 4096);

                try {
                    recorder = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        sampleRate,
                        channelConfig,
                        encoding,
                        bufferSize
                    );
                } catch (SecurityException se) {
                    // The permission can be revoked between the check above and construction.
                    Log.e(TAG, "AudioRecord SecurityException. RECORD_AUDIO permission missing or denied.", se);
                    releaseRecorder();
                    return 0;
                }

                // An AudioRecord that cannot reach the hardware is returned uninitialized rather
                // than throwing, so its state must be checked here.
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioRecord not initialized. state=" + recorder.getState());
                    releaseRecorder();
                    return 0;
                }

                // Opening leaves the recorder stopped; native code must call
                // captureStartFromNative before reads return data.
                recording = false;

                Log.i(TAG, "captureOpen OK"
                    + " sampleRate=" + sampleRate
                    + ", channels=" + channels
                    + ", bits=" + bitsPerSample
                    + ", signed=" + signed
                    + ", bigEndian=" + bigEndian
                    + ", bufferSize=" + bufferSize
                    + ", minBufferSize=" + minBufferSize);

                return 1;
            } catch (Throwable t) {
                Log.e(TAG, "captureOpenFromNative failed", t);
                releaseRecorder();
                return 0;
            }
        }
    }

    /**
     * Each early return makes a repeated start, or a start without an open, a logged no-op.
     */
    public static synchronized void captureStartFromNative(long handle) {
        try {
            if (handle == 0) {
                Log.e(TAG, "captureStart ignored: handle=0");
                return;
            }

            if (recorder == null) {
                Log.e(TAG, "captureStart ignored: recorder is null");
                return;
            }

            if (recording) {
                Log.i(TAG, "captureStart ignored: already recording");
                return;
            }

            recorder.startRecording();
            recording = true;

            Log.i(TAG, "captureStart OK");
        } catch (SecurityException se) {
            Log.e(TAG, "captureStart SecurityException. RECORD_AUDIO permission missing or denied.", se);
            // Clearing the flag keeps captureReadFromNative returning 0 after a failed start.
            recording = false;
        } catch (Throwable t) {
            Log.e(TAG, "captureStartFromNative failed", t);
            recording = false;
        }
    }

    /**
     * Returns -1 for handle 0, no recorder, a bad range or an exception, and 0 when not recording
     * or when there is nothing to fill. Otherwise it passes through AudioRecord.read, which is a
     * byte count or a negative error code. The read blocks while holding the class lock, so stop
     * and release calls from other threads wait until it returns.
     */
    public static synchronized int captureReadFromNative(long handle, byte[] buffer, int offset, int length) {
        try {
            if (handle == 0) {
                Log.e(TAG, "captureRead ignored: handle=0");
                return -1;
            }

            if (recorder == null) {
                Log.e(TAG, "captureRead ignored: recorder is null");
                return -1;
            }

            if (!recording) {
                return 0;
            }

            if (buffer == null || length <= 0) {
                return 0;
            }

            // Example: a 4096-byte buffer with offset 4000 and length 200 ends at 4200, so the
            // call is rejected.
            if (offset < 0 || offset + length > buffer.length) {
                Log.e(TAG, "captureRead invalid range. offset=" + offset + ", length=" + length + ", buffer.length=" + buffer.length);
                return -1;
            }

            int read = recorder.read(buffer, offset, length);

            if (read < 0) {
                Log.e(TAG, "AudioRecord.read error: " + read);
            }

            return read;
        } catch (Throwable t) {
            Log.e(TAG, "captureReadFromNative failed", t);
            return -1;
        }
    }

    public static synchronized void captureStopFromNative(long handle) {
        try {
            if (handle == 0) {
                Log.i(TAG, "captureStop ignored: handle=0");
                return;
            }

            if (recorder == null) {
                return;
            }

            if (!recording) {
                return;
            }

            // Stop keeps the recorder allocated, so captureStartFromNative can restart it without
            // reopening.
            recorder.stop();
            recording = false;

            Log.i(TAG, "captureStop OK");
        } catch (Throwable t) {
            Log.e(TAG, "captureStopFromNative failed", t);
            recording = false;
        }
    }

    /**
     * The handle is not checked here; whatever recorder exists is released.
     */
    public static synchronized void captureReleaseFromNative(long handle) {
        releaseRecorder();
        Log.i(TAG, "captureRelease OK");
    }

    private static boolean hasRecordAudioPermission() {
        if (activity == null) {
            Log.e(TAG, "Activity is null. Cannot check RECORD_AUDIO permission.");
            return false;
        }

        // Below API 23 the permission is granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        boolean granted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED;

        if (!granted) {
            Log.e(TAG, "RECORD_AUDIO permission is not granted.");
        }

        return granted;
    }

    /**
     * Callers hold the class lock. stop and release each have their own try so that release still
     * runs when stop throws, and both fields are reset afterwards.
     */
    private static void releaseRecorder() {
        try {
            if (recorder != null) {
                try {
                    if (recording) {
                        recorder.stop();
                    }
                } catch (Throwable ignored) {
                }

                try {
                    recorder.release();
                } catch (Throwable ignored) {
                }

                recorder = null;
                recording = false;
            }
        } catch (Throwable t) {
            Log.e(TAG, "releaseRecorder failed", t);
        }
    }

    private static native void nativeRegisterCaptureBridge();
}
