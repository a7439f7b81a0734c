package com.dordenix.angelica;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base activity of the game. A subclass sets the data folder, the asset names and the copy request
 * before calling onCreate here, which builds the engine's view, hands the Java helpers to the
 * native engine, copies the assets, plays the logo and drives the update screen.
 */
public class AngelicaActivity extends Activity {
	private static final String TAG = "AngelicaActivity";
	private static final long TICK_INTERVAL = 100;

	public static AngelicaActivity mThis;
	public static float mResolutionScale = 1.0f;
	public static boolean mIsPaused = false;
	public static boolean isSkipMoviePlayerUnShowMP4Logo = false;
	public static String mstrVersionType;
	public static String strDirectUpdateUrl = "";
	public static String strDirectServerlistUrl = "";
	public static boolean bIsDirectUrl = false;
	public static UpdateControllerInterface mUpdateInterface;
	public static String mSDCardRootDir;
	public static String mChannelName;
	public static String mSrcUpdateCfg;
	public static String mSrcDir;

	// The view the engine draws into; its parent takes the overlays.
	public View mView;

	private boolean m_bCopyAssets = false;
	private String m_strCopyDir;
	private Drawable m_CopyDrawable;
	private Handler m_TickHandler;
	private final Runnable m_TickRunnable = new Runnable() {
		public void run() {
			// The update screen exists once the logo has completed.
			if (AMediaPlayer.isPlayCompletion() && UpateViewController.mThis != null) {
				UpateViewController.mThis.tick();
				if (UpateViewController.isUpdateCompleted()) {
					UpateViewController.mThis.exit();
					return;
				}
			}
			m_TickHandler.postDelayed(this, TICK_INTERVAL);
		}
	};

	/**
	 * Asks onCreate to copy the asset folder strSrcDir into mSDCardRootDir, showing the drawable
	 * while it copies.
	 */
	public void setCopyAssets(boolean bCopy, String strSrcDir, Drawable drawable) {
		m_bCopyAssets = bCopy;
		m_strCopyDir = strSrcDir;
		m_CopyDrawable = drawable;
	}

	/** Called on the UI thread after the assets were copied. */
	public void onAssetsCopyFinished() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThis = this;

		final FrameLayout layout = new FrameLayout(this);
		mView = new SurfaceView(this);
		layout.addView(mView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);

		mUpdateInterface = new UpdateController();
		AMediaPlayer.mThis = new AMediaPlayer();
		AMediaPlayer.nativeSetMediaPlayerObject(AMediaPlayer.mThis);
		AUIEditBoxHelper.mThis = new AUIEditBoxHelper();
		AUIEditBoxHelper.nativeSetEditBoxHelperObject(AUIEditBoxHelper.mThis);

		m_TickHandler = new Handler(Looper.getMainLooper());

		if (!m_bCopyAssets) {
			startGame();
			return;
		}

		final ImageView imageView = new ImageView(this);
		imageView.setImageDrawable(m_CopyDrawable);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		layout.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		final String strSrcDir = m_strCopyDir;
		new Thread(new Runnable() {
			public void run() {
				boolean bCopied;
				try {
					copyAssetDir(getAssets(), strSrcDir, new File(mSDCardRootDir));
					bCopied = true;
				} catch (IOException e) {
					Log.e(TAG, "asset copy failed", e);
					bCopied = false;
				}
				final boolean bFinished = bCopied;
				runOnUiThread(new Runnable() {
					public void run() {
						layout.removeView(imageView);
						// A failed copy writes no flag, so the next start copies again.
						if (bFinished)
							onAssetsCopyFinished();
						startGame();
					}
				});
			}
		}).start();
	}

	// Copies the files of the asset folder strAssetDir into dest.
	private static void copyAssetDir(AssetManager assets, String strAssetDir, File dest) throws IOException {
		if (!dest.exists() && !dest.mkdirs())
			throw new IOException("cannot create " + dest);
		for (String name : assets.list(strAssetDir)) {
			InputStream in = assets.open(strAssetDir + "/" + name);
			try {
				OutputStream out = new FileOutputStream(new File(dest, name));
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0)
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
	}

	// The logo first; its completion opens the update screen, which the tick then drives.
	private void startGame() {
		AMediaPlayer.mThis.init(mSDCardRootDir + "/logo.mp4");
		AMediaPlayer.mThis.play();
		m_TickHandler.postDelayed(m_TickRunnable, TICK_INTERVAL);
	}

	// The back key acts on its release (the subclass's onKeyUp); taking its press here keeps the
	// activity from also finishing on it.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsPaused = false;
	}

	@Override
	protected void onDestroy() {
		if (m_TickHandler != null)
			m_TickHandler.removeCallbacks(m_TickRunnable);
		super.onDestroy();
	}
}
