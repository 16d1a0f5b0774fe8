/*
 * Starts the Capacitor bridge activity with LanBridgePlugin registered before super.onCreate
 * builds the bridge.
 */
package com.brarevik.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(LanBridgePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
