/*
 * Hosts the Capacitor bridge with edge-to-edge drawing and links activity callbacks to the KinoPip
 * plugin. On leaving the app, it asks the plugin whether to enter PiP by hand and uses the
 * plugin's current params. It forwards each PiP mode change to the plugin so the web player gets
 * an event. The plugin is looked up by its registered name on each callback.
 */
package com.lorlevio.app;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register the native KinoPip plugin before the bridge loads.
        registerPlugin(KinoPipPlugin.class);
        super.onCreate(savedInstanceState);
        // Edge-to-edge: the WebView draws behind the system bars.
        EdgeToEdge.enable(this);
    }

    private KinoPipPlugin pip() {
        // Returns null before the bridge exists or when no plugin named KinoPip is registered;
        // both callers then do nothing.
        if (getBridge() == null) return null;
        PluginHandle handle = getBridge().getPlugin("KinoPip");
        return handle == null ? null : (KinoPipPlugin) handle.getInstance();
    }

    /** Leaving the app: engage PiP explicitly on pre-S (no auto-enter API). */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        KinoPipPlugin plugin = pip();
        if (plugin != null && plugin.shouldAutoEnter()) {
            try {
                enterPictureInPictureMode(plugin.currentParams());
            } catch (Exception ignored) {
            }
        }
    }

    /** Report PiP window transitions (entered/exited) to the web player. */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        // The super call runs before the web player is notified.
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        KinoPipPlugin plugin = pip();
        if (plugin != null) {
            plugin.notifyPip(isInPictureInPictureMode);
        }
    }
}
