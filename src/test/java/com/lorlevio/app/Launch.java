package com.lorlevio.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on Robolectric as its Android host: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        MainActivity activity = Host.start().get();
        System.out.println("MainActivity started; the bridge loaded "
                + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl()
                + "; plugin KinoPip registered: " + (activity.getBridge().getPlugin("KinoPip") != null));
    }
}
