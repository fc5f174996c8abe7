/*
 * Drives MainActivity under Robolectric and checks the KinoPip plugin's calls and the activity's
 * picture-in-picture behaviour as the page would see them. Before each test Host sets up a fresh
 * activity. Each page call is posted as a bridge message, and the test then waits for JavaScript
 * carrying that callback id. The picture-in-picture system feature is switched on the shadow
 * package manager within a test. Two tests lower Build.VERSION.SDK_INT and restore it in a finally
 * block so later tests see the real level.
 */
package com.lorlevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.Rational;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the app, from MainActivity's start and the page's calls through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The framework's ShadowActivity, also keeping the params that the app pushes. */
    @Implements(Activity.class)
    public static class PipParamsShadow extends ShadowActivity {
        /**
         * Static, so a value can outlive one test; the test that reads it sets it to null first.
         */
        static PictureInPictureParams pushed;

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            pushed = params;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // The controller is kept, not just the activity, so tests can later drive lifecycle steps
        // such as userLeaving.
        controller = Host.start();
        activity = controller.get();
    }

    /**
     * The plugin's answer follows a change between two calls, as isSupportedFollowsTheFeature
     * shows.
     */
    private void pip(boolean feature) {
        shadowOf(activity.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, feature);
    }

    private KinoPipPlugin plugin() {
        // getPlugin returns the bridge's handle; getInstance gives the KinoPipPlugin object whose
        // currentParams the tests inspect.
        return (KinoPipPlugin) activity.getBridge().getPlugin("KinoPip").getInstance();
    }

    @Test
    public void startLoadsThePageWithKinoPipEdgeToEdge() {
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("KinoPip"));
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void isSupportedFollowsTheFeature() {
        pip(true);
        // Each call gets a new callback id, since Host.answer stops at the first evaluated
        // JavaScript containing the id and a reused one would match the previous answer.
        assertTrue(Host.call(activity, "1", "isSupported", "{}").contains("\"data\":{\"supported\":true}"));
        pip(false);
        assertTrue(Host.call(activity, "2", "isSupported", "{}").contains("\"data\":{\"supported\":false}"));
    }

    @Test
    public void enterClampsTheRatioAndEntersPip() {
        pip(true);
        String js = Host.call(activity, "1", "enter", "{\"width\":1920,\"height\":800}");
        assertTrue(js, js.contains("\"entered\":true"));
        assertTrue(activity.isInPictureInPictureMode());
        // 1920/800 is 2.4, above Android's widest allowed picture-in-picture ratio of 2.39, so the
        // plugin stores 239/100.
        assertEquals(new Rational(239, 100), plugin().currentParams().getAspectRatio());
    }

    @Test
    public void enterAnswersFalseWithoutPip() {
        pip(false);
        String js = Host.call(activity, "1", "enter", "{\"width\":1080,\"height\":1920}");
        assertTrue(js, js.contains("\"entered\":false"));
        assertFalse(activity.isInPictureInPictureMode());
        // The ratio is kept for a later entry all the same.
        assertEquals(new Rational(1080, 1920), plugin().currentParams().getAspectRatio());
        // Android 7 may report the feature but has no PictureInPictureParams: false, no crash.
        pip(true);
        int sdk = Build.VERSION.SDK_INT;
        // N_MR1 is API 25, one level below the one that added PictureInPictureParams.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            js = Host.call(activity, "2", "enter", "{}");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(js, js.contains("\"entered\":false"));
    }

    @Test
    @Config(shadows = PipParamsShadow.class)
    public void setAutoPushesParamsToTheActivity() {
        pip(true);
        PipParamsShadow.pushed = null;
        // 4:3 lies within the allowed range, so it is expected unchanged.
        Host.call(activity, "1", "setAuto", "{\"enabled\":true,\"width\":4,\"height\":3}");
        assertEquals(new Rational(4, 3), PipParamsShadow.pushed.getAspectRatio());
        assertTrue(PipParamsShadow.pushed.isAutoEnterEnabled());
    }

    @Test
    public void immersiveSetsAndClearsKeepScreenOn() {
        Host.call(activity, "1", "immersive", "{\"enabled\":true}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Host.call(activity, "2", "immersive", "{\"enabled\":false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void leavingEntersPipOnlyBelowS() {
        pip(true);
        Host.call(activity, "1", "setAuto", "{\"enabled\":true,\"width\":16,\"height\":9}");
        // At the test's own SDK level leaving does not enter picture-in-picture; lowered to R (API
        // 30, below S), the same leave does.
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            controller.userLeaving();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void pipModeChangesReachThePage() {
        // Mode-change events are matched on the listener's callback id "1", which Host.answer
        // waits on after each change.
        Host.call(activity, "1", "addListener", "{\"eventName\":\"pipChange\"}");
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(Host.answer(activity, "1").contains("\"data\":{\"active\":true}"));
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertTrue(Host.answer(activity, "1").contains("\"data\":{\"active\":false}"));
    }
}
