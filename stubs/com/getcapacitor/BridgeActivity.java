// Stand-in for Capacitor's BridgeActivity: shows the app's WebView, creates each registered
// plugin, hands it the bridge and loads it; on destroy each plugin is told.
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends AppCompatActivity {
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    protected Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(this, webView);
        for (Class<? extends Plugin> plugin : initialPlugins) bridge.registerPlugin(plugin);
    }

    @Override
    protected void onDestroy() {
        if (bridge != null) bridge.destroy();
        super.onDestroy();
    }
}
