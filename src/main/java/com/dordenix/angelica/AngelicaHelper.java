package com.dordenix.angelica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small helpers the game and the engine classes share: manifest values, the exit dialog and the
 * network state.
 */
public class AngelicaHelper {

	/**
	 * Returns the application meta-data value of strKey as text, or null when it is not there.
	 */
	public static String getMetaData(Context context, String strKey) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData == null)
				return null;
			Object value = info.metaData.get(strKey);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Returns the versionCode of the installed package, or 0 when it cannot be read.
	 */
	public static int getCurVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Confirm leaves the game by finishing the activity; cancel only closes the dialog.
	 */
	public static void showExitDialog(final Activity activity, String strTitle, String strMessage, String strConfirm, String strCancel) {
		new AlertDialog.Builder(activity)
			.setTitle(strTitle)
			.setMessage(strMessage)
			.setPositiveButton(strConfirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.setNegativeButton(strCancel, null)
			.show();
	}

	/**
	 * One button, which leaves the game.
	 */
	public static void showExitDialog(final Activity activity, String strTitle, String strMessage) {
		new AlertDialog.Builder(activity)
			.setTitle(strTitle)
			.setMessage(strMessage)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.show();
	}

	public static int isHaveWifi() {
		return isConnected(ConnectivityManager.TYPE_WIFI) ? 1 : 0;
	}

	public static int isHave3G2G() {
		return isConnected(ConnectivityManager.TYPE_MOBILE) ? 1 : 0;
	}

	private static boolean isConnected(int nType) {
		ConnectivityManager cm = (ConnectivityManager)AngelicaActivity.mThis.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(nType);
		return info != null && info.isConnected();
	}
}
