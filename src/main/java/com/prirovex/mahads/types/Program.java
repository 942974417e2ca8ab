package com.prirovex.mahads.types;

import android.content.Context;

import com.prirovex.mahads.R;

/**
 * A program shown in the list: uri is its package name, img the image's file name on the server.
 */
public class Program {

	private final String name;
	private final String desc;
	private final String uri;
	private final String img;
	private final boolean isNew;
	private final boolean isUpdated;

	public Program(String name, String desc, String uri, String img, boolean isNew, boolean isUpdated) {
		this.name = name;
		this.desc = desc;
		this.uri = uri;
		this.img = img;
		this.isNew = isNew;
		this.isUpdated = isUpdated;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getUri() {
		return uri;
	}

	public String getImg() {
		return img;
	}

	/**
	 * The badge text, or null for a program that is neither new nor updated. New wins over updated.
	 */
	public String getFreshnestStr(Context context) {
		if (isNew) return context.getString(R.string.mah_ads_new_program);
		if (isUpdated) return context.getString(R.string.mah_ads_updated_program);
		return null;
	}

	/**
	 * The longer "updated" badge gets a smaller text so that both fit the same corner.
	 */
	public float getFreshnestStrTextSizeInSP(Context context) {
		return isNew ? 12 : 9;
	}
}
