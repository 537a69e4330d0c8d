package com.dratania;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Does JavaScript's part of a promise: records how the native module settled it. React Native's
 * own PromiseImpl needs native code to reject.
 */
public class RecordingPromise implements Promise {
    public volatile boolean settled;
    public Object value;
    public String code;
    public String message;

    @Override public void resolve(Object value) { settled = true; this.value = value; }
    @Override public void reject(String code, String message) { settled = true; this.code = code; this.message = message; }
    @Override public void reject(String code, Throwable throwable) { reject(code, throwable.getMessage()); }
    @Override public void reject(String code, String message, Throwable throwable) { reject(code, message); }
    @Override public void reject(Throwable throwable) { reject(null, throwable.getMessage()); }
    @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(throwable); }
    @Override public void reject(String code, WritableMap userInfo) { reject(code, (String) null); }
    @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, throwable); }
    @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message); }
    @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { reject(code, message); }
    @Override public void reject(String message) { reject(null, message); }

    /** Runs the main looper until the promise is settled; background work runs on real threads. */
    public RecordingPromise await() throws InterruptedException {
        idleUntil(() -> settled);
        return this;
    }

    /** Runs the main looper until done, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
