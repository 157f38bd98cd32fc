/*
 * Shares one SoundPool and one Vibrator among callers by reference counting. acquire looks up the
 * vibrator, builds the pool and starts loading two samples when nobody holds it, and release frees
 * the pool once the last holder is gone. The load listener sets flags that the play methods check,
 * so sounds are skipped until their sample has loaded. playKeyFeedback plays a tick and vibrates,
 * and playKeyTickOrVibrate vibrates or falls back to a tick. Both throttle ticks through the
 * shared lastTickTime.
 */
package app.filepicker;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import app.color.AppSettings;

public abstract class Feedback {
    /**
     * Null before the first acquire and after the last release, and every play method checks for
     * that.
     */
    static SoundPool soundPool;

    /**
     * Set in acquire but left in place by release, so vibration keeps working after the pool is
     * freed.
     */
    public static Vibrator vibrator;

    /**
     * IDs returned by load, which the listener compares against to tell which sample finished.
     */
    static int keyTickSoundId;
    static int cameraSoundId;

    /**
     * Cleared on release, so a rebuilt pool must report completion again before its sounds play.
     */
    static boolean keyTickLoaded = false;
    static boolean cameraLoaded = false;

    private static class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            // A status of 0 means the sample loaded successfully
            if (sampleId == keyTickSoundId && status == 0)
                keyTickLoaded = true;

            if (sampleId == cameraSoundId && status == 0)
                cameraLoaded = true;
        }
    }

    // Number of callers currently holding the sound pool
    static int refCount = 0;
    public static void acquire(Context context) {
        // Setup runs when nobody holds the pool or when the vibrator has not yet been looked up.
        if (refCount <= 0 || vibrator == null) {
            vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(10) // allow multiple overlapping sounds
                    .build();

            // Registered before load is called, so the completions of these loads reach the
            // listener.
            soundPool.setOnLoadCompleteListener(new SoundLoadListener());

            keyTickSoundId = soundPool.load(context, zaltara.filemanager.R.raw.keytick, 1);
            cameraSoundId = soundPool.load(context, zaltara.filemanager.R.raw.camera, 1);

            // Floors the count at zero so that the increment below leaves exactly one holder.
            if (refCount < 0)
                refCount = 0;
        }

        // Every acquire counts one holder, including the call that did the setup, and each needs a
        // matching release.
        refCount++;
    }
    public static void release() {
        refCount--;
        // At zero or below, the pool is freed and the flags are reset, and the count is floored at
        // 0 so extra releases cannot throw off later acquires.
        if (refCount <= 0) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
                keyTickLoaded = false;
                cameraLoaded = false;
            }

            refCount = 0;
        }
    }

    // Time of the last key tick, used to play at most one tick per 100 ms
    static long lastTickTime = 0;
    /** Plays the key tick sound and vibrates for the configured length. */
    public static void playKeyFeedback() {
        long nowTime = System.currentTimeMillis();

        // Ticks requested at 0, 60 and 120 ms play at 0 and 120. Volume is AppSettings.volume /
        // 20, so 10 gives 0.5.
        if ((soundPool != null && keyTickLoaded) && nowTime - lastTickTime >= 100) {
            soundPool.play(keyTickSoundId, AppSettings.volume / 20f, AppSettings.volume / 20f, 1, 0, 1f);
            lastTickTime = nowTime;
        }

        // The vibration lasts twice vibrationLength in milliseconds, e.g. 15 gives 30 ms.
        if ((vibrator != null && AppSettings.vibrationLength > 0 && vibrator.hasVibrator())) {
            // VibrationEffect exists from API 26, so older devices use the millisecond overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //noinspection ConstantConditions
                vibrator.vibrate(VibrationEffect.createOneShot(AppSettings.vibrationLength * 2, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                vibrator.vibrate(AppSettings.vibrationLength * 2);
            }
        }
    }
    public static void playKeyTickOrVibrate() {
        // When vibrator hardware is present, it gives a fixed 50 ms buzz that ignores
        // vibrationLength, and sound plays only when there is no vibrator.
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //noinspection ConstantConditions
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                vibrator.vibrate(50);
            }
        } else {
            long nowTime = System.currentTimeMillis();
            if ((soundPool != null && keyTickLoaded) && nowTime - lastTickTime >= 100) {
                // Volume is floored at 0.2, so a volume of 0 still gives an audible fallback tick.
                soundPool.play(keyTickSoundId, Math.max(AppSettings.volume / 20f,0.2f), Math.max(AppSettings.volume / 20f, 0.2f), 1, 0, 1f);
                lastTickTime = nowTime;
            }
        }
    }
    /**
     * Plays at zero volume and lowest priority, so nothing is heard, without throttling and
     * without touching lastTickTime.
     */
    public static void playSilentTick() {
        if (soundPool != null && keyTickLoaded)
            soundPool.play(keyTickSoundId, 0f, 0f, 0, 0, 1f);
    }
}
