/*
 * Lists options from an adapter built for the given type and reports the tapped row to a listener,
 * then closes itself.
 */
package studio.solrivel.voicechanger.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ListView;

import studio.solrivel.voicechanger.R;
import studio.solrivel.voicechanger.adapters.OptionsDialogAdapter;

public class OptionsDialog extends Dialog {

    public interface OptionsDialogListener {
        void onOptionChosen(int id);
    }

    private OptionsDialogListener optionsDialogListener;

    public OptionsDialog(Context context, int type, OptionsDialogListener optionsDialogListener) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_options);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        this.optionsDialogListener = optionsDialogListener;

        ListView listView = findViewById(R.id.dialog_options_list);
        // The type value is only passed through to the adapter, which decides what rows appear.
        listView.setAdapter(new OptionsDialogAdapter(context, type));
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            if (OptionsDialog.this.optionsDialogListener != null) {
                // The listener receives the row position, not the adapter's item id, and runs
                // before the dialog is dismissed; with a null listener a tap just closes the
                // dialog.
                OptionsDialog.this.optionsDialogListener.onOptionChosen(position);
            }
            dismiss();
        });
    }

}
