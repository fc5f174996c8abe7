/*
 * Exposes picture-in-picture and immersive-mode controls to the Capacitor web layer. The JS calls
 * enter and setAuto store a clamped aspect ratio and an auto-enter flag in fields, and params()
 * rebuilds PictureInPictureParams from those fields each time it is called. MainActivity reads the
 * same state through shouldAutoEnter and currentParams when the user leaves the app, and reports
 * mode changes back through notifyPip. Window and PiP calls run on the UI thread via
 * runOnUiThread.
 */
package com.lorlevio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Rational;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native Android Picture-in-Picture bridge.
 * Entering PiP is requested by the web player; on Android 12+ auto-enter is also enabled so the
 * system itself engages PiP when the user leaves the app.
 */
@CapacitorPlugin(name = "KinoPip")
public class KinoPipPlugin extends Plugin {

    /**
     * Set by setAuto. From S it is passed to setAutoEnterEnabled; below S only shouldAutoEnter
     * consults it.
     */
    private boolean autoEnter = false;
    /**
     * Last ratio requested by enter or setAuto, reused whenever params() runs, including from
     * MainActivity.
     */
    private Rational ratio = new Rational(16, 9);

    /** Clamp to the ratios PiP allows (between 1:2.39 and 2.39:1); non-positive sizes fall back to 16:9. */
    private static Rational clamp(int w, int h) {
        if (w <= 0 || h <= 0) return new Rational(16, 9);
        double r = (double) w / h;
        // Example: 1920x800 gives 2.4, which is above 2.39, so it becomes 239/100; 1080x1920 gives
        // 0.5625, which is inside the range and is kept as 1080/1920.
        if (r > 2.39) return new Rational(239, 100);
        if (r < 1.0 / 2.39) return new Rational(100, 239);
        return new Rational(w, h);
    }

    /**
     * False when no activity is attached, below O (no PictureInPictureParams there) or when the
     * device lacks the PiP system feature; every PiP entry point checks this first.
     */
    private boolean supported() {
        Activity activity = getActivity();
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    @SuppressLint("NewApi")
    private PictureInPictureParams params() {
        // Auto-enter and seamless resize are set only from S upward, so below S the params carry
        // just the ratio.
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder().setAspectRatio(ratio);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setAutoEnterEnabled(autoEnter);
            b.setSeamlessResizeEnabled(true);
        }
        return b.build();
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("supported", supported());
        call.resolve(ret);
    }

    @PluginMethod
    public void enter(PluginCall call) {
        // The ratio is stored before the support check, so a later setAuto or leave-hint entry
        // uses it even when this call reports false. Missing sizes default to 16x9.
        ratio = clamp(call.getInt("width", 16), call.getInt("height", 9));
        JSObject ret = new JSObject();

        if (!supported()) {
            ret.put("entered", false);
            call.resolve(ret);
            return;
        }

        Activity activity = getActivity();
        // The call resolves inside the UI task, after the attempt; an exception there leaves
        // entered as false.
        activity.runOnUiThread(() -> {
            boolean entered = false;
            try {
                entered = activity.enterPictureInPictureMode(params());
            } catch (Exception ignored) {
            }
            ret.put("entered", entered);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void setAuto(PluginCall call) {
        Boolean enabled = call.getBoolean("enabled", false);
        // A null Boolean counts as disabled.
        autoEnter = enabled != null && enabled;
        ratio = clamp(call.getInt("width", 16), call.getInt("height", 9));

        // When unsupported, the flag is still stored, but shouldAutoEnter also checks supported()
        // and so stays false.
        if (supported()) {
            Activity activity = getActivity();
            activity.runOnUiThread(() -> {
                try {
                    // Pushes the params so that system auto-enter on S and later uses the latest
                    // ratio and flag.
                    activity.setPictureInPictureParams(params());
                } catch (Exception ignored) {
                }
            });
        }
        // Resolves at once, without waiting for the UI task to apply the params.
        call.resolve();
    }

    @PluginMethod
    public void immersive(PluginCall call) {
        // Boolean.TRUE.equals turns a null result into false.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            if (on) {
                // With this behavior, a swipe shows the bars briefly before they hide again.
                controller.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsetsCompat.Type.systemBars());
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars());
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        // Resolves before the UI task has changed the window.
        call.resolve();
    }

    // --- called from MainActivity ---

    /** User is leaving the app: only auto-enter on pre-S, where it can't be automatic. */
    boolean shouldAutoEnter() {
        // From S the system enters PiP itself through setAutoEnterEnabled, so this returns false
        // there and MainActivity does not enter a second time.
        return autoEnter && supported() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    @SuppressLint("NewApi")
    PictureInPictureParams currentParams() {
        return params();
    }

    /** Mirror system PiP state changes back to the web player as a `pipChange` event. */
    void notifyPip(boolean active) {
        JSObject data = new JSObject();
        data.put("active", active);
        // JS listeners on pipChange receive an object with a boolean active field.
        notifyListeners("pipChange", data);
    }
}
