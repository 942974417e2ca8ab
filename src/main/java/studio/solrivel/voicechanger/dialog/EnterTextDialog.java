/*
 * Shows a title-less dialog with a text field, a create button and a cancel button, and hands
 * non-empty text to the caller's listener when create is tapped. Cancel closes it with no
 * callback, and touches outside the window do not close it.
 */
package studio.solrivel.voicechanger.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.EditText;

import studio.solrivel.voicechanger.R;

public class EnterTextDialog extends Dialog{

    public interface EnteredTextListener {
        void onCreateVoice(String enteredText);
    }

    private EnteredTextListener enteredTextListener;

    private EditText enteredText;

    public EnterTextDialog(Context context, final EnteredTextListener enteredTextListener) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_enter_text);
        if (getWindow() != null) {
            // Swaps the default window background for a transparent one, so only the inflated
            // layout is drawn.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        this.enteredTextListener = enteredTextListener;

        findViewById(R.id.create_voice_button).setOnClickListener(v -> {
            // Empty input is ignored and the dialog stays open; otherwise the dialog is dismissed
            // before the listener runs, and the text is read again after dismissal since
            // dismissing leaves the field as it was.
            if (enteredText.getText().toString().length() > 0) {
                dismiss();
                if (EnterTextDialog.this.enteredTextListener != null) {
                    EnterTextDialog.this.enteredTextListener.onCreateVoice(enteredText.getText().toString());
                }
            }
        });

        findViewById(R.id.cancel_voice_button).setOnClickListener(v -> dismiss());

        enteredText = findViewById(R.id.entered_text);

        setCanceledOnTouchOutside(false);
    }
}
