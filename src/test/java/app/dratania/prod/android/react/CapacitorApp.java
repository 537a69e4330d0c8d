package app.dratania.prod.android.react;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the Capacitor app with its plugins.AppAuth.issuer setting, as capacitor.config.json would
 * give it, and listens to the AppAuth plugin's ready event as the web layer does.
 */
class CapacitorApp {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    final MainActivity activity = controller.get();
    final RecordingCall ready = new RecordingCall("addListener", new JSObject().put("eventName", "appAuthReady"));
    final AppAuthPlugin plugin;

    CapacitorApp(String issuer) throws Exception {
        Field config = BridgeActivity.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(activity, new CapConfig.Builder(RuntimeEnvironment.getApplication())
                .setPluginsConfiguration(new JSONObject().put("AppAuth", new JSONObject().put("issuer", issuer)))
                .create());
        // The bridge, and with it the plugin, is made in onStart.
        controller.create().start();
        plugin = (AppAuthPlugin) activity.getBridge().getPlugin("AppAuth").getInstance();
        plugin.addListener(ready);
        controller.postCreate(null).resume().visible();
        ready.await();
    }
}
