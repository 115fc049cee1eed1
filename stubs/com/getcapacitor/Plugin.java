// Stand-in for Capacitor's Plugin: the base of a native plugin, with the listener side the web
// app's addListener and the plugin's notifyListeners meet in.
package com.getcapacitor;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    // Events sent with retain while no listener of their name existed.
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    public void load() {}

    protected void handleOnDestroy() {}

    public Context getContext() {
        return bridge.getActivity();
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    /** The web app's addListener(eventName): each later event of that name resolves the call. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        List<JSObject> kept = retained.remove(eventName);
        if (kept != null) for (JSObject data : kept) call.resolve(data);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls == null || calls.isEmpty()) {
            if (retainUntilConsumed) retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
            return;
        }
        for (PluginCall call : calls) call.resolve(data);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }
}
