// Stand-in for Capacitor's PluginCall: one call from the web app, with its JSON options and the
// handler that takes each result the plugin resolves.
package com.getcapacitor;

import java.util.function.Consumer;

import org.json.JSONObject;

public class PluginCall {
    private final JSONObject data;
    private final Consumer<JSObject> resolver;

    public PluginCall(JSONObject data, Consumer<JSObject> resolver) {
        this.data = data;
        this.resolver = resolver;
    }

    public String getString(String key) {
        return data.isNull(key) ? null : data.optString(key);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve(JSObject result) {
        resolver.accept(result);
    }
}
