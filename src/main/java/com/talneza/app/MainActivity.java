package com.talneza.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: Capacitor's bridge activity with the app's own plugins. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PdaScannerPlugin.class);
        registerPlugin(ShopImportPlugin.class);
        super.onCreate(savedInstanceState);
        AppIconSwitcher.applyHolidayIcon(this);
    }
}
