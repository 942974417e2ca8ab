/*
 * Shows a list of string options with one marked as checked, all rendered by PickerDialogAdapter.
 */
package studio.solrivel.voicechanger.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ListView;

import java.util.List;

import studio.solrivel.voicechanger.R;
import studio.solrivel.voicechanger.adapters.PickerDialogAdapter;

public class PickerDialog extends Dialog {

    public interface PickerDialogListener {
        void onOptionChosen(int id);
    }

    private final ListView listView;

    public PickerDialog(Context context, List<String> options, int checkedOptionId, PickerDialogListener pickerDialogListener) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_picker);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        listView = findViewById(R.id.dialog_picker_list);
        // The dialog installs no item-click handler of its own: the checked index and the choice
        // listener are handed to the adapter, so whatever happens on a tap is up to the adapter
        // and that listener.
        listView.setAdapter(new PickerDialogAdapter(context, options, checkedOptionId, pickerDialogListener));
    }

    /**
     * Scrolls the list so the row at this position is brought into view.
     */
    public void setListViewSelection(int position) {
        listView.setSelection(position);
    }
}
