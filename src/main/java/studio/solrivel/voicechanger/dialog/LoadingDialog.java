package studio.solrivel.voicechanger.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import studio.solrivel.voicechanger.R;

/**
 * Progress indicator with a message. Back cancels it, so the caller's OnCancelListener runs.
 */
public class LoadingDialog extends Dialog {

    private final TextView messageText;

    public LoadingDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        messageText = findViewById(R.id.loading_text);

        // Only back cancels, not a tap outside.
        setCanceledOnTouchOutside(false);
    }

    public void setMessageText(int resId) {
        messageText.setText(resId);
    }
}
