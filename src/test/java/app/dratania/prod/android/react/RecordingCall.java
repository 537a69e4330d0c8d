package app.dratania.prod.android.react;

import com.dratania.RecordingPromise;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/** Does the web layer's part of a plugin call: records how the plugin answered it. */
class RecordingCall extends PluginCall {
    private static int lastId;

    volatile boolean settled;
    JSObject result;
    String error;

    RecordingCall(String methodName, JSObject data) {
        super(null, "AppAuth", "call" + ++lastId, methodName, data);
    }

    RecordingCall(String methodName) {
        this(methodName, new JSObject());
    }

    @Override
    public void resolve(JSObject data) {
        settled = true;
        result = data;
    }

    @Override
    public void resolve() {
        resolve(new JSObject());
    }

    @Override
    public void reject(String msg, String code, Exception ex) {
        settled = true;
        error = msg;
    }

    /** Runs the main looper until the call is answered; AppAuth's requests run on real threads. */
    RecordingCall await() throws InterruptedException {
        RecordingPromise.idleUntil(() -> settled);
        return this;
    }
}
