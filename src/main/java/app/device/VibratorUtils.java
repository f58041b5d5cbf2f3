/*
 * Plays or cancels vibrations through one Vibrator cached lazily from the application context. The
 * overloads convert their input (a single duration, an int pattern, or a JSON array of timings)
 * and pass it to the one-shot or waveform form. Each uses VibrationEffect from API 26 and the
 * older vibrate calls below that. Failures in the playing and cancelling calls are swallowed, so
 * callers get no signal when nothing vibrates.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import strings.StringDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VibratorUtils {

    /**
     * Holds the application context's service, so caching it keeps no Activity alive.
     */
    private static Vibrator sVibrator;

    public static void cancelVibrate(final Context context) {
        try {
            getVibrator(context).cancel();
        } catch (Exception e) {
        }
    }

    private static Vibrator getVibrator(Context context) {
        // Fetched on first use only; later calls reuse it whatever context they pass.
        if (sVibrator == null) {
            sVibrator = (Vibrator) context.getApplicationContext().getSystemService(StringDecoder.decode("", ""));
        }

        return sVibrator;
    }

    public static void vibrate(Context context, long milliseconds) {
        // An amplitude of -1 stands for the platform default amplitude.
        vibrate(context, milliseconds, -1);
    }

    public static void vibrate(Context context, long milliseconds, int amplitude) {
        try {
            Vibrator vibrator = getVibrator(context);
            // Does nothing on devices without a vibrator.
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude == -1 ? VibrationEffect.DEFAULT_AMPLITUDE : amplitude));
                } else {
                    // Before API 26 there is no amplitude control, so the amplitude argument is
                    // ignored.
                    vibrator.vibrate(milliseconds);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void vibrate(Context context, long[] pattern) {
        // A repeat of -1 plays the pattern once without repeating.
        vibrate(context, pattern, -1);
    }

    public static void vibrate(Context context, String json, int repeat) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The JSON must be an object holding a timings array under a decoded key; each element
            // goes through toString and Long.parseLong, so both numbers and numeric strings are
            // accepted.
            JSONArray jsonArray = jsonObject.getJSONArray(StringDecoder.decode("", ""));
            long[] pattern = new long[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                pattern[i] = Long.parseLong(jsonArray.get(i).toString());
            }
            vibrate(context, pattern, repeat);
        } catch (JSONException e) {
            // Malformed JSON is printed and no vibration starts.
            e.printStackTrace();
        }

    }

    public static void vibrate(Context context, int[] pattern, int repeat) {
        // A null or empty pattern does nothing; otherwise each int is widened to long so the
        // long[] overload can handle it.
        if (pattern != null && pattern.length > 0) {
            long[] _pattern = new long[pattern.length];
            for (int i = 0; i < pattern.length; i++) {
                _pattern[i] = pattern[i];
            }
            vibrate(context, _pattern, repeat);
        }
    }

    public static void vibrate(Context context, long[] pattern, int repeat) {
        try {
            Vibrator vibrator = getVibrator(context);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // In a waveform the pattern alternates off and on durations, and repeat is an
                    // index into the pattern.
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
                } else {
                    vibrator.vibrate(pattern, repeat);
                }
            }
        } catch (Exception e) {
        }
    }


    public static void vibrate(Context context, long[] pattern, int[] amplitudes, int repeat) {
        try {
            Vibrator vibrator = getVibrator(context);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern,
                            amplitudes,
                            repeat == -1 ? VibrationEffect.DEFAULT_AMPLITUDE : repeat));
                } else {
                    // Before API 26 the amplitudes are ignored and only the timings and repeat
                    // index are used.
                    vibrator.vibrate(pattern, repeat);
                }
            }
        } catch (Exception e) {
        }
    }
}
