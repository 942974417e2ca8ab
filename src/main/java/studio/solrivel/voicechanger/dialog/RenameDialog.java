/*
 * Asks for a new name in a title-less dialog and passes a non-empty result to onRename; cancel and
 * empty input produce no callback.
 */
package studio.solrivel.voicechanger.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.EditText;

import studio.solrivel.voicechanger.R;

/**
 * Same flow as EnterTextDialog, used for renaming.
 */
public class RenameDialog extends Dialog{

    public interface EnteredTextListener {
        void onRename(String newName);
    }

    private EnteredTextListener enteredTextListener;

    private EditText newNameText;

    public RenameDialog(Context context, final EnteredTextListener enteredTextListener) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rename);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        this.enteredTextListener = enteredTextListener;

        findViewById(R.id.rename_button).setOnClickListener(v -> {
            // Empty text keeps the dialog open; otherwise it is dismissed first, and the field's
            // text, which dismissal does not clear, is then given to the listener.
            if (newNameText.getText().toString().length() > 0) {
                dismiss();
                if (RenameDialog.this.enteredTextListener != null) {
                    RenameDialog.this.enteredTextListener.onRename(newNameText.getText().toString());
                }
            }
        });

        findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());

        newNameText = findViewById(R.id.new_name_text);

        setCanceledOnTouchOutside(false);
    }

    /**
     * Pre-fills the field with the current name and puts the cursor after its last character
     * before showing; name must be non-null because its length is read. Calling plain show()
     * instead leaves whatever text the field last held.
     */
    public void show(String name) {
        newNameText.setText(name);
        newNameText.setSelection(name.length());
        show();
    }
}
