/*
 * Hosts the Capacitor bridge, registering AppAuthPlugin before super.onCreate so the bridge can
 * load it at startup.
 */
package app.dratania.prod.android.react;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register plugins
        registerPlugin(AppAuthPlugin.class);

        super.onCreate(savedInstanceState);
    }
}
