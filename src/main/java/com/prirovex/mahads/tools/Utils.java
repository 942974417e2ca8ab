/*
 * Tells whether a package is installed, opens a package's store page with a web fallback, and
 * joins a server root and an image name into one URL.
 */
package com.prirovex.mahads.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class Utils {

	public static boolean checkPackageIfExists(Context context, String packageName) {
		try {
			// Flags 0 asks for no extra details; only whether the lookup throws
			// NameNotFoundException matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the program's page in the market app, or on the web when no market app is there.
	 */
	public static void showMarket(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// The same intent, flags kept, is sent again with an https page when nothing handles
			// the market scheme.
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			context.startActivity(intent);
		}
	}

	public static String getUrlOfImage(String urlRootOnServer, String img) {
		// A slash is added only when missing, so roots "a/" and "a" both give "a/b.png".
		return urlRootOnServer.endsWith("/") ? urlRootOnServer + img : urlRootOnServer + "/" + img;
	}
}
