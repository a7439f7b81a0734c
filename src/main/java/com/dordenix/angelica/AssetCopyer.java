package com.dordenix.angelica;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Files the updater leaves in, or needs in, the data folder (AngelicaActivity.mSDCardRootDir).
 */
public class AssetCopyer {
	private static final String TAG = "AssetCopyer";
	// Where the updater puts a downloaded patch APK (see getDownLoadPatcherPathname).
	private static final String PATCHER_APK = "patcher.apk";

	/**
	 * Returns true when a downloaded patch APK is in the data folder, and deletes it.
	 */
	public static boolean checkPatcherAPK_File(Context context) {
		File apk = new File(AngelicaActivity.mSDCardRootDir, PATCHER_APK);
		if (!apk.exists())
			return false;
		if (!apk.delete())
			Log.w(TAG, "cannot delete " + apk);
		return true;
	}

	/**
	 * Copies the asset mSrcUpdateCfg into the data folder when it is missing there or differs.
	 */
	public static void checkUpdateFile(Context context) {
		File target = new File(AngelicaActivity.mSDCardRootDir, AngelicaActivity.mSrcUpdateCfg);
		try {
			byte[] asset = readAll(context.getAssets().open(AngelicaActivity.mSrcUpdateCfg));
			if (target.exists() && Arrays.equals(asset, readAll(new FileInputStream(target))))
				return;
			File dir = target.getParentFile();
			if (!dir.exists())
				dir.mkdirs();
			OutputStream out = new FileOutputStream(target);
			try {
				out.write(asset);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + target, e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
