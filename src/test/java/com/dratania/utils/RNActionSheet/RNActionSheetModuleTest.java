/*
 * Tests the action sheet native module under Robolectric. The show helper calls it off the main
 * thread and idles the main looper before reading the latest dialog. The tests then check the
 * title and buttons, the index passed to the callback (the item's position, or -1 on cancel), and
 * whether the dialog's window is still attached.
 */
package com.dratania.utils.RNActionSheet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dratania.R;
import com.dratania.RunningApp;
import com.facebook.react.bridge.JavaOnlyArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RNActionSheetModuleTest {
    private final RNActionSheetModule sheet = new RunningApp().module("RNActionSheet");
    /**
     * The callback passed to show appends its first argument here, so a test can assert the exact
     * sequence of answers.
     */
    private final List<Object> answers = new ArrayList<>();

    @Test
    public void tapCallsBackTheItemIndexAndHidesTheSheet() throws InterruptedException {
        Dialog dialog = show("Attach", "Camera", "Photos");

        TextView title = dialog.findViewById(R.id.action_sheet_title);
        assertEquals("Attach", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        RecyclerView items = dialog.findViewById(R.id.action_sheet_items_list);
        // Child 1 is the second row, so this is the "Photos" button, whose tap must answer index
        // 1.
        Button photos = items.getChildAt(1).findViewById(R.id.action_sheet_item_button);
        assertEquals("Photos", photos.getText().toString());

        photos.performClick();
        assertEquals(Arrays.asList(1), answers);
        assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
    }

    @Test
    public void hideAndCancelCloseTheSheetAndANullTitleHidesTheHeader() throws InterruptedException {
        // Nothing is shown yet, so there is nothing to hide.
        sheet.hide();
        // Runs any work hide posted while no sheet exists; the test only needs this not to throw.
        shadowOf(getMainLooper()).idle();

        Dialog dialog = show(null, "Camera");
        assertEquals(View.GONE, dialog.findViewById(R.id.action_sheet_title).getVisibility());
        sheet.hide();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());

        // Cancelling calls back -1.
        dialog.cancel();
        shadowOf(getMainLooper()).idle();
        // The list holds only -1, which also shows that the earlier hide sent nothing to the
        // callback.
        assertEquals(Arrays.asList(-1), answers);
    }

    /** Calls show as React Native does, from its native modules thread. */
    private Dialog show(String title, String... items) throws InterruptedException {
        // join makes show return on the other thread before the main looper is idled.
        Thread nativeModules = new Thread(() -> sheet.show(title, JavaOnlyArray.of((Object[]) items), args -> answers.add(args[0])));
        nativeModules.start();
        nativeModules.join();
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }
}
