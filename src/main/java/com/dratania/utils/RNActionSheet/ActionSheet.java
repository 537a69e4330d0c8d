/*
 * Shows a bottom sheet listing action buttons built from the JavaScript side's title and items,
 * and reports the chosen index, or -1 on cancel, through one callback. The constructor inflates
 * the layout, wires a RecyclerView to ActionSheetAdapter and puts the view in an inner
 * BottomSheetDialog. show and hide act on that inner dialog, and the adapter calls hide after a
 * tap.
 */
package com.dratania.utils.RNActionSheet;

import android.content.Context;
import androidx.annotation.NonNull;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.dratania.R;

public class ActionSheet extends BottomSheetDialog {

    BottomSheetDialog _bottomSheetDialog;

    ActionSheet(@NonNull Context context, String title, String[] actionItems, final Callback callback) {
        super(context);

        View view = getLayoutInflater().inflate(R.layout.action_sheet, null);

        RecyclerView recyclerView = view.findViewById(R.id.action_sheet_items_list);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        _bottomSheetDialog = new BottomSheetDialog(context);
        // The adapter receives this sheet, not the inner dialog, so its tap handler goes through
        // the hide override below.
        RecyclerView.Adapter adapter = new ActionSheetAdapter(actionItems, callback, this);
        recyclerView.setAdapter(adapter);

        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        // A back press or a touch outside the sheet reports -1, an index that no item uses.
        _bottomSheetDialog.setOnCancelListener(di -> callback.invoke(-1));

        TextView actionSheetTitle = view.findViewById(R.id.action_sheet_title);
        actionSheetTitle.setText(title);
        // A null title removes the header row entirely rather than leaving an empty line.
        if(title == null)
            actionSheetTitle.setVisibility(View.GONE);
        else
            actionSheetTitle.setVisibility(View.VISIBLE);

        _bottomSheetDialog.setContentView(view);
    }

    @Override
    public void show() {
        _bottomSheetDialog.show();
    }

    @Override
    public void hide() {
        // The module builds a new sheet for each show, so a hidden one is dismissed to free its window.
        _bottomSheetDialog.dismiss();
    }

}
