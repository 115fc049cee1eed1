package com.talneza.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity started as the launcher starts it, and its bridge called as the web app calls it. */
final class RunningApp implements AutoCloseable {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    /** Calls plugin.method(options); the list collects every result the call resolves. */
    List<JSObject> call(String plugin, String method, String options) throws Exception {
        List<JSObject> results = new ArrayList<>();
        activity.getBridge().callPluginMethod(plugin, method, new JSONObject(options), results::add);
        return results;
    }

    /** Runs the main thread's work for the given number of seconds of its clock. */
    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Override
    public void close() {
        controller.close();
    }
}
