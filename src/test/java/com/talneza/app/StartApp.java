package com.talneza.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see README): Robolectric, the Android host here, launches MainActivity through
 * its lifecycle and prints what came up. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        try (RunningApp app = new RunningApp()) {
            android.view.ViewGroup content = app.activity.findViewById(android.R.id.content);
            System.out.println("Started " + app.activity.getLocalClassName() + ", showing " + content.getChildAt(0).getClass().getName());
            System.out.println("Plugins registered and loaded: " + app.activity.getBridge().getPluginNames());
            System.out.println("Launcher icon enabled: " + MainActivityTest.launcherAliases(app.activity));
        }
    }
}
