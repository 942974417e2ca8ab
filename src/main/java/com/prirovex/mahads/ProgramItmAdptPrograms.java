/*
 * Builds list rows for a set of promoted apps: from a list of mixed objects, only Program entries
 * get a row, and any other entry yields a null view. Each row shows the program's name, its
 * description, an image loaded from the server with Glide and an optional rotated freshness badge.
 * Its action label reads open or install, depending on whether the package is on the device.
 * Tapping the row launches the installed app or opens its market page, and the overflow button
 * offers a popup menu whose market entry does the same.
 */
package com.prirovex.mahads;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.prirovex.mahads.mahfragments.TextViewFontSetter;
import com.prirovex.mahads.tools.Utils;
import com.prirovex.mahads.types.Program;

import java.util.List;

class ProgramItmAdptPrograms extends BaseAdapter implements View.OnClickListener {

	private final String TAG = ProgramItmAdptPrograms.class.getName();

	String urlRootOnServer;
	String fontName;
	private List<Object> items;
	private LayoutInflater inflater;

	/**
	 * The inflater comes from the given context and later supplies the context for resources, the
	 * error image and market launches. urlRootOnServer is combined with each program's image name
	 * to build the image URL.
	 */
	public ProgramItmAdptPrograms(Context context, List<Object> items, String urlRootOnServer, String fontName) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.urlRootOnServer = urlRootOnServer;
		this.fontName = fontName;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		// Items that are not Program instances skip the whole block and return null.
		Object obj = items.get(i);
		View rootView = null;

		if (obj instanceof Program) {

			Program program = (Program) obj;
			// The program's uri serves as the package name, trimmed so surrounding spaces do not
			// break the installed check or the market lookup.
			final String pckgName = program.getUri().trim();

			rootView = inflater.inflate(R.layout.program_item_programs, null);
			// A final copy of the row so the listeners below can reach its context.
			final View itemView = rootView;

			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// If the package is installed, it is launched with the extra "internal_called"
					// set to true, unless it has no launcher activity. Otherwise its market page
					// opens.
					if (Utils.checkPackageIfExists(itemView.getContext(), pckgName)) {

						Intent launchIntent = itemView.getContext().getPackageManager().getLaunchIntentForPackage(pckgName);
						if (launchIntent == null) return;
						launchIntent.putExtra("internal_called", true);

						itemView.getContext().startActivity(launchIntent);
					} else {
						if (!pckgName.isEmpty()) Utils.showMarket(inflater.getContext(), pckgName);
					}
				}
			});

			TextView tvNew = rootView.findViewById(R.id.tvNewText);
			tvNew.setVisibility(View.GONE);
			String freshnestStr = program.getFreshnestStr(inflater.getContext());
			if (freshnestStr != null) {
				tvNew.setTextSize(TypedValue.COMPLEX_UNIT_SP, program.getFreshnestStrTextSizeInSP(inflater.getContext()));
				tvNew.setText(freshnestStr);
				RotateAnimation rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(inflater.getContext(), R.anim.tv_rotate);
				// Keeps the view at the animation's end state, so the badge stays rotated after
				// the animation finishes.
				rotateAnimation.setFillAfter(true);
				tvNew.startAnimation(rotateAnimation);
				tvNew.setVisibility(View.VISIBLE);
			} else {
				tvNew.setVisibility(View.GONE);
			}

			TextView tvName = rootView.findViewById(R.id.tvProgramNameMAHAds);
			TextView tvDesc = rootView.findViewById(R.id.tvProgramDescMAHAds);
			ImageView iv = rootView.findViewById(R.id.ivProgramImgMAHAds);
			TextView tvOpenInstallTxt = rootView.findViewById(R.id.tvOpenInstallMAHAds);

			// The label is chosen when the row is built, so it shows the install state at that
			// moment; the row's click listener checks again at tap time.
			if (Utils.checkPackageIfExists(rootView.getContext(), pckgName)) {
				tvOpenInstallTxt.setText(rootView.getContext().getResources().getString(R.string.cmnd_verb_mah_ads_open_program));
			} else {
				tvOpenInstallTxt.setText(rootView.getContext().getResources().getString(R.string.cmnd_verb_mah_ads_install_program));
			}

			tvName.setText(program.getName());
			tvDesc.setText(program.getDesc());

			Log.i("mah_ads_log", Utils.getUrlOfImage(urlRootOnServer, program.getImg()));

			// The error image is tinted with the no-image color; SRC_IN keeps the drawable's shape
			// and replaces its colors.
			Drawable errorDrawable = ContextCompat.getDrawable(inflater.getContext(), R.drawable.img_not_found);
			errorDrawable.setColorFilter(ContextCompat.getColor(inflater.getContext(), R.color.mah_ads_no_image_color), PorterDuff.Mode.SRC_IN);

			Glide.with(rootView.getContext())
					.load(Utils.getUrlOfImage(urlRootOnServer, program.getImg()))
					.centerCrop()
					.placeholder(R.drawable.img_place_holder_normal)
					.crossFade()
					.error(errorDrawable)
					.into(iv);

			ImageButton btnOverflow = rootView.findViewById(R.id.btnOverflowMAHAds);

			btnOverflow.setColorFilter(ContextCompat.getColor(inflater.getContext(), R.color.mah_ads_program_item_desc_text_color));
			btnOverflow.setImageResource(R.drawable.ic_more_vert_grey600_24dp);

			btnOverflow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View btnClicked) {
					// A new popup is built on each tap and anchored to the tapped button.
					PopupMenu popupMenu = new PopupMenu(itemView.getContext(), btnClicked);
					popupMenu.getMenuInflater().inflate(R.menu.program_popup_menu, popupMenu.getMenu());

					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {

							// Only the market entry acts, and only for a non-empty package name;
							// every menu item is reported as handled by returning true.
							if (item.getItemId() == R.id.popupMenuOpenOnGoogleP) {
								if (!pckgName.isEmpty()) Utils.showMarket(inflater.getContext(), pckgName);
							}

							return true;
						}
					});

					popupMenu.show();
				}
			});

			// The badge is looked up again by id here; it is the same view as tvNew, so it gets
			// the font whether or not it is visible.
			TextViewFontSetter.setFontTextView(rootView.findViewById(R.id.tvNewText), fontName);
			TextViewFontSetter.setFontTextView(tvName, fontName);
			TextViewFontSetter.setFontTextView(tvDesc, fontName);
			TextViewFontSetter.setFontTextView(tvOpenInstallTxt, fontName);

		}

		return rootView;
	}

	@Override
	public void onClick(View view) {
	}
}
