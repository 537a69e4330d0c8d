/*
 * Exposes show and hide to JavaScript under the module name RNActionSheet. show copies the
 * JavaScript string array into a Java array, then on the UI thread builds a new ActionSheet for
 * the current activity and keeps it in _actionSheet, which hide later reads.
 */
package com.dratania.utils.RNActionSheet;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.UiThreadUtil;

import javax.annotation.Nonnull;

public class RNActionSheetModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext _reactApplicationContext;
    /**
     * Null until the first show; it is only read or written inside runnables run on the UI thread.
     */
    private ActionSheet _actionSheet;

    RNActionSheetModule(ReactApplicationContext context) {
        super(context);
        _reactApplicationContext = context;
    }

    @ReactMethod()
    public void show(String title, ReadableArray readableArray, Callback callback) {
        // The items are copied on the calling thread, before the UI work is posted.
        String[] actionItems = new String[readableArray.size()];

        for(int i = 0; i < readableArray.size(); ++i) {
            actionItems[i] = readableArray.getString(i);
        }

        // Every call builds a new sheet; hide acts only on the most recent one. Dialogs live on
        // the UI thread, not on the native modules thread that calls here.
        UiThreadUtil.runOnUiThread(() -> {
            _actionSheet = new ActionSheet(getCurrentActivity(), title, actionItems, callback);
            _actionSheet.show();
        });
    }

    @ReactMethod()
    public void hide() {
        UiThreadUtil.runOnUiThread(() -> {
            // A hide that comes before any show does nothing.
            if (_actionSheet != null)
                _actionSheet.hide();
        });
    }

    @Nonnull
    @Override
    public String getName() {
        return "RNActionSheet";
    }

}
