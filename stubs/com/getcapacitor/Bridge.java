// Stand-in for Capacitor's Bridge: holds the app's WebView and its plugins, and runs a plugin
// method with JSON options as the web app's JavaScript would, handing back what it resolves.
package com.getcapacitor;

import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

public class Bridge {
    private final AppCompatActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(AppCompatActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    void registerPlugin(Class<? extends Plugin> type) {
        try {
            Plugin plugin = type.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("cannot create plugin " + type.getName(), error);
        }
    }

    void destroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public Set<String> getPluginNames() {
        return plugins.keySet();
    }

    /** Calls pluginName.methodName(options); resolver gets each result the call resolves. */
    public void callPluginMethod(String pluginName, String methodName, JSONObject options, Consumer<JSObject> resolver) {
        // Runs the method at once on the caller's thread and throws for an unknown plugin or
        // method or a failing call, unlike Capacitor, whose Bridge runs plugin calls on its own
        // thread and logs or rejects such failures.
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new IllegalArgumentException("no plugin " + pluginName);
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            method.invoke(plugin, new PluginCall(options, resolver));
        } catch (InvocationTargetException error) {
            throw new IllegalStateException(pluginName + "." + methodName + " failed", error.getCause());
        } catch (ReflectiveOperationException error) {
            throw new IllegalArgumentException("no method " + pluginName + "." + methodName, error);
        }
    }
}
