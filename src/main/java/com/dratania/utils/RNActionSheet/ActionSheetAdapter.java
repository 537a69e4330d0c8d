/*
 * Renders each action string as a button in the sheet's list. Tapping a button sends its position
 * to the JavaScript callback and then hides the owning ActionSheet.
 */
package com.dratania.utils.RNActionSheet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.react.bridge.Callback;
import com.dratania.R;

public class ActionSheetAdapter extends RecyclerView.Adapter<ActionSheetAdapter.MyViewHolder> {

    private String[] _dataSet;
    private ActionSheet _actionSheet;
    private Callback _callback;

    public ActionSheetAdapter(String[] dataSet, Callback callback, ActionSheet actionSheet) {
        _dataSet = dataSet;
        _callback = callback;
        _actionSheet = actionSheet;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LinearLayout l = (LinearLayout)LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.action_item, viewGroup, false);

        return new MyViewHolder(l);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
        Button actionSheetItem = myViewHolder.linearLayout.findViewById(R.id.action_sheet_item_button);
        actionSheetItem.setText(_dataSet[i]);
        // The listener captures the bound position i, so the callback receives the item's index in
        // the array passed to show, 0 for the first item.
        actionSheetItem.setOnClickListener(v -> {
            _callback.invoke(i);
            _actionSheet.hide();
        });
    }

    @Override
    public int getItemCount() {
        // The row count is the array length; an empty array gives a sheet with no buttons.
        return _dataSet.length;
    }

    /**
     * Holds the inflated row layout; the button is looked up inside it on every bind.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout linearLayout;

        public MyViewHolder(LinearLayout l) {
            super(l);

            linearLayout = l;
        }

    }

}
