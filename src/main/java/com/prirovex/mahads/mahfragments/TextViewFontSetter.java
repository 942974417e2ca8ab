package com.prirovex.mahads.mahfragments;

import android.graphics.Typeface;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;

public class TextViewFontSetter {

	/**
	 * Sets the typeface of the assets' fonts/fontName. Without such a file the view keeps its font.
	 */
	public static void setFontTextView(TextView textView, String fontName) {
		if (fontName == null || fontName.isEmpty()) return;
		try {
			String[] fonts = textView.getContext().getAssets().list("fonts");
			if (fonts != null && Arrays.asList(fonts).contains(fontName)) {
				textView.setTypeface(Typeface.createFromAsset(textView.getContext().getAssets(), "fonts/" + fontName));
			}
		} catch (IOException ignored) {
		}
	}
}
