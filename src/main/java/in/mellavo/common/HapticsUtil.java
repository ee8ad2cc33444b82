/*
 * Turns named haptic patterns into VibrationEffect one-shots or waveforms with fixed durations in
 * milliseconds and amplitudes from 0 to 255. The constructor looks up the system Vibrator once.
 * play() returns without effect when that Vibrator is missing or has no hardware, so a null
 * context simply makes every call silent. Waveforms alternate off and on segments, start with a 0
 * ms silent step, and play once. Exceptions from building or playing an effect are logged and
 * never reach the caller.
 */
package in.mellavo.common;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Haptic feedback wrapper.
 * Supports predefined patterns and custom parameters.
 */
public class HapticsUtil {

    private static final String TAG = "HapticsUtil";
    /**
     * Null when the context was null or the service lookup returned null; it is never reassigned.
     */
    private final Vibrator vibrator;

    /**
     * Predefined haptic patterns for common interactions.
     */
    public enum HapticType {
        CLICK,
        HEAVY_CLICK,
        CONFIRM,
        REJECT,
        LIGHT_IMPACT,
        MEDIUM_IMPACT,
        HEAVY_IMPACT,
        POP,
        THUD,
        BUMP,
        BURST,
        DOUBLE_CLICK,
        TRIPLE_CLICK,
        RUMBLE_SHORT,
        RUMBLE_MEDIUM,
        RUMBLE_LONG,
        SUCCESS,
        WARNING,
        ERROR,
        NOTIFICATION_SOFT,
        NOTIFICATION_MEDIUM,
        NOTIFICATION_STRONG,
        RUBBER_BAND,
        EXPLOSION_LIGHT,
        EXPLOSION_HEAVY,
        DAMAGE,
        CUSTOM
    }

    /**
     * A device without a vibrator still yields a usable object, but isAvailable() reports false
     * and play() does nothing.
     */
    public HapticsUtil(Context context) {
        if (context == null) {
            Log.e(TAG, "Context is null, haptics will not work");
            this.vibrator = null;
            return;
        }

        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.vibrator = vib;

        if (vibrator == null || !vibrator.hasVibrator()) {
            Log.w(TAG, "Device has no vibrator or vibrator is unavailable");
        } else {
            new StringBuilder().append("Haptics initialized successfully on ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL);
        }
    }

    public boolean isAvailable() {
        return vibrator != null && vibrator.hasVibrator();
    }

    /**
     * Passing CUSTOM here sends 0 ms and amplitude 0, which the CUSTOM branch replaces with 50 ms
     * at 150.
     */
    public void play(HapticType type) {
        play(type, 0, 0);
    }

    /**
     * Play a haptic pattern.
     *
     * @param type Predefined pattern or CUSTOM for custom parameters.
     * @param durationMs Custom duration in milliseconds (used when type == CUSTOM).
     * @param amplitude Custom amplitude 1-255 (used when type == CUSTOM).
     */
    public void play(HapticType type, int durationMs, int amplitude) {
        // Checked on every call because the hardware check is not cached.
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }

        switch (type) {
            case CLICK:
                // Arguments are (milliseconds, amplitude). Some types share a feel: CONFIRM and
                // MEDIUM_IMPACT both give 40 ms at 180.
                vibrateOneShot(35, 150);
                break;

            case HEAVY_CLICK:
                vibrateOneShot(50, 255);
                break;

            case CONFIRM:
                vibrateOneShot(40, 180);
                break;

            case REJECT:
                vibrateOneShot(45, 220);
                break;

            case LIGHT_IMPACT:
                vibrateOneShot(30, 120);  // Subtle bump
                break;

            case MEDIUM_IMPACT:
                vibrateOneShot(40, 180);  // Mid-level
                break;

            case HEAVY_IMPACT:
                vibrateOneShot(55, 255);  // Strong thud
                break;

            case POP:
                vibrateOneShot(28, 180);  // Snappy, bubble-like pop
                break;

            case THUD:
                vibrateOneShot(55, 200);  // Heavy hit feeling
                break;

            case BUMP:
                vibrateOneShot(35, 160);  // Light collision
                break;

            case BURST:
                vibrateOneShot(60, 255);  // Sharp outward energy
                break;

            case DOUBLE_CLICK:
                // Pairs line up by index: 0 ms silent, 30 ms at 150, 40 ms silent, 30 ms at 150,
                // about 100 ms in total. Arrays of unequal length make createWaveform throw, which
                // vibrateWave logs.
                vibrateWave(
                    new long[]{0, 30, 40, 30},
                    new int[]{0, 150, 0, 150}
                );
                break;

            case TRIPLE_CLICK:
                // Three 25 ms pulses separated by 30 ms gaps, 135 ms overall.
                vibrateWave(
                    new long[]{0, 25, 30, 25, 30, 25},
                    new int[]{0, 150, 0, 150, 0, 150}
                );
                break;

            case RUMBLE_SHORT:
                // The rumbles differ only in the length and strength of one on segment after the
                // zero-length lead.
                vibrateWave(
                    new long[]{0, 60},
                    new int[]{0, 180}
                );
                break;

            case RUMBLE_MEDIUM:
                vibrateWave(
                    new long[]{0, 120},
                    new int[]{0, 200}
                );
                break;

            case RUMBLE_LONG:
                vibrateWave(
                    new long[]{0, 250},
                    new int[]{0, 220}
                );
                break;

            case SUCCESS:
                vibrateWave(
                    new long[]{0, 30, 20, 40},
                    new int[]{0, 180, 0, 220}
                );
                break;

            case WARNING:
                vibrateWave(
                    new long[]{0, 40, 30, 20},
                    new int[]{0, 200, 0, 180}
                );
                break;

            case ERROR:
                vibrateWave(
                    new long[]{0, 40, 30, 40},
                    new int[]{0, 220, 0, 255}
                );
                break;

            case NOTIFICATION_SOFT:
                vibrateWave(
                    new long[]{0, 25, 40, 30},
                    new int[]{0, 150, 0, 180}
                );
                break;

            case NOTIFICATION_MEDIUM:
                vibrateWave(
                    new long[]{0, 30, 40, 40},
                    new int[]{0, 180, 0, 200}
                );
                break;

            case NOTIFICATION_STRONG:
                vibrateWave(
                    new long[]{0, 40, 50, 70},
                    new int[]{0, 220, 0, 255}
                );
                break;

            case RUBBER_BAND:
                // Has no silent gaps: the amplitude steps up 100, 150, 200 over 10, 20 and 30 ms.
                vibrateWave(
                    new long[]{0, 10, 20, 30},
                    new int[]{0, 100, 150, 200}
                );
                break;

            case EXPLOSION_LIGHT:
                vibrateWave(
                    new long[]{0, 40, 20, 60},
                    new int[]{0, 150, 0, 220}
                );
                break;

            case EXPLOSION_HEAVY:
                vibrateWave(
                    new long[]{0, 60, 30, 90},
                    new int[]{0, 200, 0, 255}
                );
                break;

            case DAMAGE:
                vibrateWave(
                    new long[]{0, 20, 30, 20},
                    new int[]{0, 200, 0, 180}
                );
                break;

            case CUSTOM:
                // Out-of-range values fall back to the default rather than to the nearest limit,
                // so 8000 ms becomes 50 ms, not 5000, and amplitude 300 becomes 150.
                if (durationMs <= 0 || durationMs > 5000) {
                    Log.w(TAG, "Invalid custom duration: " + durationMs + " (must be 1-5000ms), using default 50ms");
                    durationMs = 50;
                }

                if (amplitude < 1 || amplitude > 255) {
                    Log.w(TAG, "Invalid custom amplitude: " + amplitude + " (must be 1-255), using default 150");
                    amplitude = 150;
                }

                new StringBuilder().append("Custom haptic: ").append(durationMs).append("ms @ amplitude ").append(amplitude);
                vibrateOneShot(durationMs, amplitude);
                break;
        }
    }

    /* ------------------------------------------------------------------------
       Helpers
       ------------------------------------------------------------------------ */

    private int scaleAmp(int v) {
        // Anything below 1 becomes 0, meaning off, and anything above 255 becomes 255; for example
        // -5 gives 0 and 300 gives 255.
        if (v < 1) return 0;
        if (v > 255) return 255;
        return v;
    }

    private void triggerDoubleClickHaptic() {
        // Pattern: [delay, on, off, on] - two quick impacts
        try {
            // Plays the same 100 ms two-pulse waveform as DOUBLE_CLICK.
            vibrateWave(
                new long[]{0, 30, 40, 30},      // Two 30ms pulses with 40ms gap
                new int[]{0, 150, 0, 150}
            );
        } catch (Exception e) {
            Log.e(TAG, "DOUBLE_CLICK haptic failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void vibrateOneShot(int duration, int amplitude) {
        try {
            new StringBuilder().append("vibrateOneShot: createOneShot(duration=").append(duration).append("ms, amplitude=").append(amplitude).append(")");
            // createOneShot rejects a non-positive duration or an amplitude outside 1 to 255 other
            // than its default constant. play() keeps its own values in range, and the CUSTOM
            // branch validates caller input first.
            vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
        } catch (Exception e) {
            Log.e(TAG, "vibrateOneShot failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void vibrateWave(long[] timings, int[] amplitudes) {
        try {
            // scale all amplitudes
            for (int i = 0; i < amplitudes.length; i++) {
                // Overwrites the caller's array in place. play() builds new arrays on each call,
                // so repeated plays start from the same values.
                amplitudes[i] = scaleAmp(amplitudes[i]);
            }

            new StringBuilder().append("vibrateWave: createWaveform with ").append(timings.length).append(" steps");
            // The repeat index -1 plays the waveform once instead of looping it.
            vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
        } catch (Exception e) {
            Log.e(TAG, "vibrateWave failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
