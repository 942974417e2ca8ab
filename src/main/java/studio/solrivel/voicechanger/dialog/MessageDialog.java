/*
 * Shows a one-message dialog whose OK button closes it, and can be switched into a rating prompt
 * or set to show an interstitial ad through App after closing. A Dialog holds a single dismiss
 * listener, so whichever of isRateDialog and showAdOnDismiss is called last decides what happens
 * on close.
 */
package studio.solrivel.voicechanger.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import studio.solrivel.voicechanger.App;
import studio.solrivel.voicechanger.R;

public class MessageDialog extends Dialog{

    private final TextView messageText;
    private final Button okButton;

    public MessageDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        okButton = findViewById(R.id.ok_button);

        okButton.setOnClickListener(view -> dismiss());

        messageText = findViewById(R.id.message_text);
    }

    public void setMessage(int resId) {
        messageText.setText(resId);
    }

    public void setMessage(String text) {
        messageText.setText(text);
    }

    /**
     * Rewrites the text and button label, then widens the button by a fifth: a 200 px width
     * becomes 240. The MATCH_PARENT and WRAP_CONTENT values, -1 and -2, stay the same after
     * scaling because the int cast truncates toward zero.
     */
    public void isRateDialog(Context context) {
        messageText.setText(R.string.rate_dialog_text2);
        okButton.setText(R.string.rate_dialog_ok_button);
        ViewGroup.LayoutParams params = okButton.getLayoutParams();
        params.width = (int) (params.width * 1.2f);
        okButton.setLayoutParams(params);
        okButton.setOnClickListener(view -> dismiss());
        // Every dismissal, OK, back and outside taps alike, opens the store page once.
        setOnDismissListener(dialogInterface -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=studio.solrivel.voicechanger"))));
    }

    /**
     * Replaces both the OK handler and the dismiss listener, so tapping OK, pressing back or
     * tapping outside all lead to App.showInterstitialAd with the given activity.
     */
    public void showAdOnDismiss(Activity activity) {
        findViewById(R.id.ok_button).setOnClickListener(view -> {
            dismiss();
            App.showInterstitialAd(activity);
        });
        setOnDismissListener(dialogInterface -> {
            dismiss();
            App.showInterstitialAd(activity);
        });
    }
}
