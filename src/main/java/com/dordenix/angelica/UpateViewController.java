/*
 * Builds and drives an on-screen update panel over the activity's main view, polling the update
 * module through AngelicaActivity.mUpdateInterface. init adds an AbsoluteLayout as a sibling of
 * mView, and setupUI places a progress bar, labels and a hidden retry button, all scaled from a
 * 1024 px reference width. start checks connectivity, starts the update and opens the tick switch;
 * tick must then be called repeatedly to refresh progress and text, launch the installer when a
 * patcher download finishes, set the static completion flag or reveal the retry button. Static
 * drawables and strings, set before init, replace the defaults, and exit detaches the panel.
 */
package com.dordenix.angelica;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

public class UpateViewController 
{
	/**
	 * Root of every widget here; created in init, added to mView's parent, and removed and nulled
	 * in exit.
	 */
	private AbsoluteLayout m_UpdateViewParentLayout;
	private UpdateProgressbar m_progressbar;
	private TextView m_ProgressLabel;
	private TextView m_UpdatePercentLabel;
	private TextView m_CurrenVersionLabel; //当前版本
	private TextView m_ServerVersionLabel; //游戏版本
	private TextView m_UpdateStateLabel;   //升级状态标签
	private Button   m_TryBtn;
	/**
	 * Set by the constructor, so it holds the most recently constructed instance.
	 */
	public  static UpateViewController mThis = null;
	
	/**
	 * Milliseconds timestamp of the last simulated progress step while the big pack is written;
	 * seeded at construction.
	 */
	private long m_LastTickTime;           //上次Tick时间
	/**
	 * When m_BackGroundDrawable is null at setupUI time the panel falls back to a solid green
	 * background.
	 */
	public static Drawable m_BackGroundDrawable;
	public static Drawable m_ButtonNormalDrawable;
	public static Drawable m_ButtonSelectDrawable;
	public static Drawable m_ProgressBackGroundDrawable;
	public static Drawable m_ProgressFrontDrawable;
	public static Drawable m_ProgressThumbDrawable;  	
	/**
	 * Reset by init and set only by tick once the update module reports it has finished.
	 */
	public static boolean  m_UpdateCompleted = false;  //升级完成
	/**
	 * Gates all polling in tick; opened by start and by the retry button, closed when the update
	 * or the patcher download finishes.
	 */
	public static boolean  m_OpenTickSwitch  = false;  //打开tick开关
	/**
	 * Optional text overrides; each one left null makes setupUI use the matching string resource
	 * instead.
	 */
	public  static String   m_TextTryBtn = null;
	public  static String   m_TextCurrentVersion= null;
	public  static String   m_TextServerVersion = null;
	public  static String   m_TextUpdateState	  = null;
	public  static String   m_TextProgress = null;
	public static boolean isUpdateCompleted()
	{
		return m_UpdateCompleted;
	}
	public UpateViewController()
	{
		mThis = this;
		m_LastTickTime  = System.currentTimeMillis();
	}
	
	/**
	 * Must run before start and tick, because it creates every widget they touch; mView must
	 * already sit in a ViewGroup parent. Always returns true.
	 */
	public boolean init()
	{
		// Clears a completion left over from an earlier run, so the next run starts unfinished.
		m_UpdateCompleted = false;
		Context context = AngelicaActivity.mThis.mView.getContext();
		m_UpdateViewParentLayout = new AbsoluteLayout(context);
		ViewGroup vg = (ViewGroup)AngelicaActivity.mThis.mView.getParent();
		// The panel is appended as the parent's last child, so it draws above the views added
		// before it.
		vg.addView(m_UpdateViewParentLayout);
		setupUI();

		return true;
	}
	/**
	 * Places each widget at absolute pixel positions measured from the screen's bottom and edges,
	 * so the layout follows the screen size rather than the content.
	 */
	public void setupUI()
	{
		//初始化底板
		if(m_BackGroundDrawable != null)
			m_UpdateViewParentLayout.setBackgroundDrawable(m_BackGroundDrawable);
		else
			m_UpdateViewParentLayout.setBackgroundColor(Color.GREEN);
		//取得屏幕参数
		DisplayMetrics dm = new DisplayMetrics();
		AngelicaActivity.mThis.getWindowManager().getDefaultDisplay().getMetrics(dm);

		Context context = AngelicaActivity.mThis.mView.getContext();
		Display display = AngelicaActivity.mThis.getWindowManager().getDefaultDisplay();
		int screenwidth = display.getWidth();
		int screenheight = display.getHeight();

		
		// Example: a 2048 px wide screen gives scale 2.0 and 40 px text; an 800 px screen gives
		// 0.78125 and 15.625 px.
		float scale = screenwidth / 1024.0f;
		float fontsize = 20 * scale;
		
		//大长方形拉动条
		AbsoluteLayout.LayoutParams layoutProgress = new AbsoluteLayout.LayoutParams(
				(int)(screenwidth - 190* scale),
				(int)(46* scale),
				(int)(130* scale),
				screenheight - (int)(128*scale)
			);
		// With scale 2.0 the bar's layout above is 2048 - 380 = 1668 px wide, starts at x = 260
		// and sits 256 px above the bottom edge.
		m_progressbar = new UpdateProgressbar(context);

		// Both rects are insets within the bar's own width: the background is 20*scale in from
		// each side, and the progress track is a further 7*scale in, so it lies inside the
		// background.
		Rect backgroundRect = new Rect((int)(20*scale),(int)(13*scale),layoutProgress.width - (int)(20*scale),(int)(33*scale) );
		Rect progressRect   = new Rect((int)(27*scale),(int)(20*scale),layoutProgress.width - (int)(27*scale),(int)(26*scale) );
		m_progressbar.setBackgroundOffectRect( backgroundRect );
		m_progressbar.setProgressBarOffectRect( progressRect );

		m_UpdateViewParentLayout.addView(m_progressbar,layoutProgress);

		//进度提示
		int whiteTextColor     = Color.WHITE;
		int cyanTextCoLor      = Color.argb(0xFF,0x00,0xFF,0xF2);
		int yellowTextColor    = Color.argb(0xFF,0xE8,0xC7,0x0F);
		AbsoluteLayout.LayoutParams layoutProgressLabel = new AbsoluteLayout.LayoutParams(
				(int)(100* scale),
				(int)(50* scale),
				(int)(30*  scale),
				screenheight - (int)(120* scale)
			);
		m_ProgressLabel = new TextView(context);
		m_UpdateViewParentLayout.addView(m_ProgressLabel,layoutProgressLabel);
		if(m_TextProgress == null)
			m_ProgressLabel.setText(AngelicaActivity.mThis.getResources().getString(R.string.angelica_progress_total));
		else
			m_ProgressLabel.setText(m_TextProgress);
		m_ProgressLabel.setTypeface(Typeface.SERIF);
		m_ProgressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
		m_ProgressLabel.setTextColor(whiteTextColor);

		//重试按钮
		m_TryBtn = new Button(context);
		// The x is centred over the bar: with scale 2.0, 260 + 834 - 100 = 994, and adding half
		// the 200 px width gives 1094, the bar's midpoint.
		AbsoluteLayout.LayoutParams layoutTryBtn = new AbsoluteLayout.LayoutParams(
				(int)(100 * scale ),
				(int)(60 * scale ),
				(int)(layoutProgress.x + layoutProgress.width/2 - 50* scale),
				(int)(screenheight - 220* scale)
			);
		if(m_TextTryBtn == null)
			m_TryBtn.setText(AngelicaActivity.mThis.getResources().getString(R.string.angelica_try_again));
		else
			m_TryBtn.setText(m_TextTryBtn);
		m_TryBtn.setTextColor(cyanTextCoLor);
		m_UpdateViewParentLayout.addView(m_TryBtn,layoutTryBtn);
		// Stays hidden until tick sees that the update has stopped without finishing.
		m_TryBtn.setVisibility(View.INVISIBLE);
		m_TryBtn.setClickable(true);
		m_TryBtn.setBackgroundDrawable(m_ButtonNormalDrawable);
		m_TryBtn.setTypeface(Typeface.SERIF);
		m_TryBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
		m_TryBtn.setOnClickListener(
				new Button.OnClickListener()
				{

					// Hides the button, asks the update module to retry and keeps polling on so
					// tick tracks the new attempt.
					@Override
					public void onClick(View v) {
						m_TryBtn.setVisibility(View.INVISIBLE);
						AngelicaActivity.mUpdateInterface.tryAgain();
						// 继续升级
						m_OpenTickSwitch = true;		
					}
					
				}
			);
		m_TryBtn.setOnTouchListener(
				new Button.OnTouchListener()
				{

					// Returning false leaves the event unconsumed, so the click listener still
					// fires; any action other than ACTION_DOWN, a move included, restores the
					// normal drawable.
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN)
							m_TryBtn.setBackgroundDrawable(m_ButtonSelectDrawable);
						else
							m_TryBtn.setBackgroundDrawable(m_ButtonNormalDrawable);

						return false;
					}
					
				}
			);
				
		//进度百分比
		m_UpdatePercentLabel = new TextView(context);
		// Centred under the bar by the same formula as the retry button, 80*scale above the
		// bottom.
		AbsoluteLayout.LayoutParams layoutPercent = new AbsoluteLayout.LayoutParams(
				(int)(100 * scale),
				(int)(40 * scale),
				(int)(layoutProgress.x + layoutProgress.width/2 - 50*scale),
				(int)(screenheight - 80*scale)
				);
		m_UpdatePercentLabel.setTextColor(whiteTextColor);
		m_UpdatePercentLabel.setText("0%");
		m_UpdatePercentLabel.setGravity(Gravity.CENTER);
		m_UpdatePercentLabel.setTypeface(Typeface.SERIF);
		m_UpdatePercentLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);		
		m_UpdateViewParentLayout.addView(m_UpdatePercentLabel,layoutPercent);

		//游戏版本
		m_ServerVersionLabel = new TextView(context);
		// The 220*scale wide box starts 280*scale from the right edge, so it ends 60*scale short
		// of it.
		AbsoluteLayout.LayoutParams layoutServerVersionLabel = new AbsoluteLayout.LayoutParams(
				(int)(220 * scale),
				(int)(30 * scale),
				(int)(screenwidth - 280 * scale),
				(int)(screenheight - 60 * scale)
			);
		if(m_TextServerVersion==null)
			m_ServerVersionLabel.setText( AngelicaActivity.mThis.getResources().getString(R.string.angelica_server_version));
		else
			m_ServerVersionLabel.setText(m_TextServerVersion);
		m_ServerVersionLabel.setTextColor(whiteTextColor);
		m_ServerVersionLabel.setTypeface(Typeface.SERIF);
		m_ServerVersionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
		m_UpdateViewParentLayout.addView(m_ServerVersionLabel,layoutServerVersionLabel);
				
		
		
		//当前版本
		m_CurrenVersionLabel = new TextView(context);
		AbsoluteLayout.LayoutParams layoutCurrentVersion = new AbsoluteLayout.LayoutParams(
				(int)(300 * scale),
				(int)(screenheight - 60 * scale),
				(int)(110 * scale),
				(int)(screenheight - 60 * scale)
				);
		if(m_TextCurrentVersion== null)
			m_CurrenVersionLabel.setText(AngelicaActivity.mThis.getResources().getString(R.string.angelica_current_version));
		else
			m_CurrenVersionLabel.setText(m_TextCurrentVersion);
		m_CurrenVersionLabel.setTextColor(whiteTextColor);
		m_CurrenVersionLabel.setTypeface(Typeface.SERIF);
		m_CurrenVersionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
		m_UpdateViewParentLayout.addView(m_CurrenVersionLabel,layoutCurrentVersion);
		

		//更新状态标签
		m_UpdateStateLabel = new TextView(context);
		// The cast happens before the division, so x is an integer half: with width 2048 and scale
		// 2.0, (2048 - 300) / 2 = 874.
		AbsoluteLayout.LayoutParams layoutState = new AbsoluteLayout.LayoutParams(
				(int)(300 * scale),
				(int)(30 * scale),
				(int)(screenwidth - 150* scale)/2,
				(int)(screenheight - 30 * scale)
				);
		if(m_TextUpdateState == null)
			m_UpdateStateLabel.setText(AngelicaActivity.mThis.getResources().getString(R.string.angelica_update_status));
		else
			m_UpdateStateLabel.setText(m_TextUpdateState);
		m_UpdateStateLabel.setTextColor(yellowTextColor);
		m_UpdateStateLabel.setTypeface(Typeface.SERIF);
		m_UpdateStateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
		m_UpdateViewParentLayout.addView(m_UpdateStateLabel, layoutState);
	}
	
	/**
	 * With neither Wi-Fi nor mobile data, both helpers return 0, the exit dialog is shown and
	 * nothing starts, so the switch stays closed.
	 */
	public void start()
	{
		if(AngelicaHelper.isHaveWifi()==0 && AngelicaHelper.isHave3G2G()==0)
		{
			AngelicaHelper.showExitDialog(AngelicaActivity.mThis, AngelicaActivity.mThis.getString(R.string.no_network), AngelicaActivity.mThis.getString(R.string.messagebox_exit));
			return ;
		}
		AngelicaActivity.mUpdateInterface.startUpdate(AngelicaActivity.mSDCardRootDir,AngelicaActivity.mChannelName);
		// Opened only after startUpdate is called, so no tick polls before the update has been
		// asked to start.
		m_OpenTickSwitch = true;
	}
	
	
	/**
	 * Only the root layout is detached and nulled; a later init builds a fresh panel.
	 */
	public void exit()
	{
		ViewGroup vg = (ViewGroup)AngelicaActivity.mThis.mView.getParent();
		vg.removeView(m_UpdateViewParentLayout);
		m_UpdateViewParentLayout = null;		
	}
	
	/**
	 * Does nothing while the switch is closed.
	 */
	public void tick()
	{
		if(m_OpenTickSwitch)
		{
			if(AngelicaActivity.mUpdateInterface.isUpdateing())
			{
				// While the big pack is written the module's percent is not read; the bar advances
				// on a timer instead.
				if(AngelicaActivity.mUpdateInterface.isWritingBigPack())
				{
					// 每0.5秒增加0.002
					 long curTime = System.currentTimeMillis();
					 // At 0.002 per step of more than 500 ms, going from 0 to 1.0 takes 500 steps,
					 // over 250 seconds.
					 if(curTime - m_LastTickTime > 500)
					 {
							 float fProgress = m_progressbar.getProgress() + 0.002f;
							 // Clamped so the simulated progress never passes 100%.
							 if(fProgress>1.0f) fProgress = 1.0f;
							 m_progressbar.setProgress(fProgress);
							 // One decimal place: a progress of 0.002 shows as "0.2%", formatted
							 // in the default locale.
							 String strpecent = String.format("%.1f%%",fProgress*100);
							 m_UpdatePercentLabel.setText(strpecent);
							 m_LastTickTime = curTime;
					 }
				}
				 else
				 {			
					 // Otherwise every field is copied from the module, replacing both the
					 // simulated progress and the setup texts.
					 String stateinfo = AngelicaActivity.mUpdateInterface.getStateInfo();
			         String curversion =AngelicaActivity.mUpdateInterface.getCurrentVersion();
					 String serverversion = AngelicaActivity.mUpdateInterface.getServerVersion();
					 
					 float fpercent = AngelicaActivity.mUpdateInterface.getUpdatePercent();
					 float fgrade = fpercent*100;
					 m_progressbar.setProgress(fpercent);
					 
					 String strpecent = String.format("%.1f%%",fgrade);
					 m_UpdatePercentLabel.setText(strpecent);
					 
					 m_UpdateStateLabel.setText(stateinfo);
					 
					 m_CurrenVersionLabel.setText(curversion);
					 
					 m_ServerVersionLabel.setText(serverversion);
				 }							 
					
			}
			
			//下载完成安装补丁
			if(AngelicaActivity.mUpdateInterface.isDownloadPatcherFinished())
			{
				 // Closed before installApk so the installer is launched once, not on every later
				 // tick.
				 m_OpenTickSwitch = false;
				 installApk();
			}
			
			if(AngelicaActivity.mUpdateInterface.isUpdateingFinished())
			{
				m_UpdateCompleted = true;
				m_OpenTickSwitch = false;						
				// Blocks the calling thread for 20 ms; any interruption is swallowed.
				try{Thread.sleep(20);}catch(Exception e){}
			}
			
			else if( !AngelicaActivity.mUpdateInterface.isUpdateing() )
			{					
				// Neither finished nor running counts as failure; the button is shown again on
				// each tick until the user retries.
				if(m_TryBtn!=null ) //如果升级失败。提示用户重试
					m_TryBtn.setVisibility(View.VISIBLE);
			}
		}
		
	}

	/**
	 * If the downloaded file is missing it returns silently, and since polling has already
	 * stopped, nothing further happens.
	 */
	private void installApk() {
		String downloadpatcherPathname = AngelicaActivity.mUpdateInterface.getDownLoadPatcherPathname();
		Context context = AngelicaActivity.mThis.mView.getContext();
		File apkfile = new File(downloadpatcherPathname);
		if(!apkfile.exists()) {
			return;
		}
		
		Intent newIntent = new Intent(Intent.ACTION_VIEW); 
		// Starts the installer activity in a new task.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
		newIntent.setDataAndType(Uri.parse("file://"+apkfile.toString()), "application/vnd.android.package-archive"); 
		context.startActivity(newIntent); 
		

	}
	
}
