/*
 * Main activity that configures its AngelicaActivity base before that base's onCreate runs, then
 * attaches AimingLinkAuth, AimingLinkPurchase, Track and GrowthPush. A static block loads four
 * native libraries when the class initialises. onCreate derives the SD card root from the CHANNEL
 * metadata and sets the update-screen drawables. It then decides from a .lock file holding the
 * version code whether assets must be copied; the patcher check and onAssetsCopyFinished rewrite
 * that file. Pause, resume, destroy and activity results are forwarded to the Aiming link classes.
 */
package com.norlanex.losrega;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.growthpush.GrowthPush;
import com.growthpush.model.Environment;
import com.dordenix.angelica.AngelicaActivity;
import com.dordenix.angelica.AngelicaHelper;
import com.dordenix.angelica.AssetCopyer;
import com.dordenix.angelica.UpateViewController;
import com.dordenix.angelica.WebViewController;
import com.dordenix.platform.AndroidPlatform;

import it.partytrack.sdk.Track;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

public class jason extends AngelicaActivity 
{
	public static jason mThis;
	private String mRootDirWithoutChannel = "/sdcard/pwrd.shenmo/shenmo";

	static {
		System.loadLibrary("codec");
		System.loadLibrary("fmodex");
		System.loadLibrary("openssl");
		System.loadLibrary("jason");
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		// Every setting up to super.onCreate is written first, so the base onCreate already sees
		// these values.
		AngelicaActivity.isSkipMoviePlayerUnShowMP4Logo = true;
		String strChannelName = AngelicaHelper.getMetaData(this, "CHANNEL");
		
		// A channel value X gives the root /sdcard/pwrd.shenmo/shenmo_X; without the metadata the
		// plain path is used.
		if(strChannelName != null){
			mSDCardRootDir = mRootDirWithoutChannel + "_" + strChannelName;
		}
		else{
			mSDCardRootDir = mRootDirWithoutChannel;
		}
		
		mChannelName = strChannelName;
		
		mSrcUpdateCfg = "updateCfg";
		mSrcDir = "FilesToCopy";
		AngelicaActivity.mstrVersionType = "internet_dist";
		
		UpateViewController.m_BackGroundDrawable = getResources().getDrawable(GetLoadingImageId());
		UpateViewController.m_ProgressBackGroundDrawable = getResources().getDrawable(R.drawable.progressbar_background);
		UpateViewController.m_ProgressFrontDrawable = getResources().getDrawable(R.drawable.progressbar_progress);
		UpateViewController.m_ProgressThumbDrawable = getResources().getDrawable(R.drawable.progressbar_pointlight);
		UpateViewController.m_ButtonNormalDrawable = getResources().getDrawable(R.drawable.updatebtn_normal);
		UpateViewController.m_ButtonSelectDrawable = getResources().getDrawable(R.drawable.updatebtn_select);
		
		// When the patcher check passes, the lock is written now with the current version code.
		// shouldCopyFile then finds a match and skips the asset copy.
		if( AssetCopyer.checkPatcherAPK_File(this) )
			writeFlagFile();
		
		AssetCopyer.checkUpdateFile(this);
		if( shouldCopyFile() ){
			setCopyAssets(true, "FilesToCopy", getResources().getDrawable(R.drawable.background));
		}
		
		super.onCreate(savedInstanceState);
		
		mThis = this;
		// mThis gives static access to this activity and is set only after the base onCreate
		// returns.
		AndroidPlatform.javaInitPlatform(this);
		
		Track.start(this, 0, "YOUR_PARTYTRACK_APP_KEY", getIntent());
		Track.event("Launch");
		
		GrowthPush.getInstance().initialize(this, 0, "YOUR_GROWTHPUSH_CREDENTIAL_ID", Environment.production, false).register("YOUR_GCM_SENDER_ID");
		GrowthPush.getInstance().trackEvent("Launch");
		GrowthPush.getInstance().setDeviceTags();
    }
	
	public int GetLoadingImageId(){
		// Ratios are compared within 0.0001. A 960x640 screen gives 1.5 and 1136x640 gives 1.775,
		// but 1280x720 gives about 1.778 and falls through to the 1024x768 image.
		if(Math.abs(GetScreenRatio() - 1.5f) < 0.0001){
			return R.drawable.update_fedeen_960x640;
		}
		else if(Math.abs(GetScreenRatio() - 1.775f) < 0.0001){
			return R.drawable.update_fedeen_1136x640;
		}
		
		return R.drawable.update_fedeen_1024x768;
	}
	
	public float GetScreenRatio(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Dividing the longer side by the shorter gives the same ratio in either orientation,
		// always at least 1.
		float fWidth = Math.max(dm.widthPixels, dm.heightPixels);
		float fHeight = Math.min(dm.widthPixels, dm.heightPixels);
		return fWidth / fHeight;
	}

	/**
	 * Returns false only when the lock exists and its first line parses to the current version
	 * code. A missing lock, an empty or non-numeric first line, or a read error all fall through
	 * to true.
	 */
	private boolean shouldCopyFile(){
		try {
			int oldVersion;
	        File oldfile = new File(mSDCardRootDir + "/" + ".lock");
	        if (oldfile.exists() )
	        {
	            FileReader freader = new FileReader(oldfile);
	            BufferedReader br = new BufferedReader(freader);
	            String version = br.readLine();
	            freader.close();

	            oldVersion = Integer.valueOf(version);
	            int curVersion = AngelicaHelper.getCurVersionCode(jason.this);

	            if( oldVersion == curVersion )
	                return false;
	        }
	    } catch (IOException e) {

	    } catch (Exception e) {

	    }
	    
	    return true;
	}
	
	/**
	 * Writing the lock only after the copy ends means an interrupted copy leaves an absent or
	 * older lock, so the copy runs again.
	 */
	@Override
	public void onAssetsCopyFinished(){
		// 记录创建文件标志
	    writeFlagFile();
	}
	
	/**
	 * Writes the version code as bare decimal text with no newline, after making the root
	 * directory if needed; I/O failures are ignored silently.
	 */
	private void writeFlagFile(){
	    File write_file = new File(mSDCardRootDir + "/" + ".lock");
	    File path = new File(mSDCardRootDir);
		if( path.exists() == false)
		    path.mkdirs();
		if( write_file.exists() )
	        write_file.delete();
		    
	    try {
	        int  curVersion = AngelicaHelper.getCurVersionCode(jason.this);
	        String strVersion = Integer.toString(curVersion);
	        OutputStream outputstream = new FileOutputStream(write_file);
	        try {
	            outputstream.write(strVersion.getBytes());
	        } finally {
	            outputstream.close();
	        }
	    } catch (IOException e) {

	    } catch (Exception e) {

	    }
	}
    
    /**
     * Back first goes to WebViewController; if that does not take the key, an exit confirmation
     * opens. Every key returns true, marking it handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
	{ 
    	//忽略返回键按下动作
        super.onKeyUp(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if( WebViewController.OnBackkeyPressed() ){
            	//已经拦截
            }
            else{
            	 AngelicaHelper.showExitDialog(this,
             		getString(R.string.exitDialogTitle), getString(R.string.exitDialogMessage),
             		getString(R.string.exitDialogConfim), getString(R.string.exitDialogCancel));
            }
        }
        return true;
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) 
    {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
    protected void onPause() 
    {
		super.onPause();
		AimingLinkAuth.onPause(this);
	}
	
	@Override
    protected void onResume() 
    {
		super.onResume();
		AimingLinkAuth.onResume(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
    protected void onDestroy() 
    {
		super.onDestroy();
		AimingLinkPurchase.onDestroy(this);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AimingLinkAuth.onActivityResult(this, requestCode, resultCode, data);
		// Every result is handed to both AimingLinkAuth and AimingLinkPurchase, in that order.
		AimingLinkPurchase.onActivityResult(this, requestCode, resultCode, data);
	}
}
