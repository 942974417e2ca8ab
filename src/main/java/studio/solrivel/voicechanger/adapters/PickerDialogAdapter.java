/*
 * Backs a single-choice list: each bound row is a CheckedTextView whose tap moves the checked
 * index, redraws the list and hands the position to the picker's listener.
 */
package studio.solrivel.voicechanger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import studio.solrivel.voicechanger.R;
import studio.solrivel.voicechanger.dialog.PickerDialog;

/**
 * One row per option with a check mark on the checked one. Tapping a row checks it and reports its
 * position.
 */
public class PickerDialogAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<String> options;
    /**
     * Index of the checked row; it starts at the constructor's value and changes only on a tap.
     */
    private int checked;
    private final PickerDialog.PickerDialogListener pickerDialogListener;

    public PickerDialogAdapter(Context context, List<String> options, int checked, PickerDialog.PickerDialogListener pickerDialogListener) {
        this.mInflater = LayoutInflater.from(context);
        this.options = options;
        this.checked = checked;
        this.pickerDialogListener = pickerDialogListener;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public String getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.dialog_picker_item, parent, false);
        }
        CheckedTextView optionText = (CheckedTextView) convertView;
        optionText.setText(getItem(position));
        optionText.setChecked(position == checked);
        // Set on every bind because a recycled view would otherwise keep the listener, and the
        // position, of the row it showed before.
        optionText.setOnClickListener(view -> {
            checked = position;
            // Rebinding all rows clears the mark on the previously checked one.
            notifyDataSetChanged();
            // With a null listener the check still moves.
            if (pickerDialogListener != null) {
                pickerDialogListener.onOptionChosen(position);
            }
        });
        return convertView;
    }
}
