/*
 * Plays a video file over the activity's main view and reports to native code when playback ends.
 * The init method queues a UI-thread runnable that either reports completion at once, when the
 * skip flag is set, or builds a full-screen layout with a VideoView over the view's parent.
 * Finishing the video and touching it run the same teardown and then call nativeOnPlayCompletion.
 * The play method queues start on the UI thread, so it must follow init for the VideoView to exist
 * when it runs.
 */
package com.dordenix.angelica;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class AMediaPlayer {
	public static native void nativeSetMediaPlayerObject(AMediaPlayer mediaPlayer);
	/**
	 * Sets the flag read by isPlayCompletion, then creates a new UpateViewController, stores it in
	 * that class's mThis, and calls its init and then its start.
	 */
	public static void nativeOnPlayCompletion() {
		g_PlayCompletion = true;
		UpateViewController.mThis = new UpateViewController();
		UpateViewController.mThis.init();
		UpateViewController.mThis.start();
	}
	
	public static AMediaPlayer mThis;
	public static boolean isPlayCompletion() {
		return g_PlayCompletion;
	}
	
	public static boolean g_PlayCompletion=false;
	public static boolean g_IgnoreVideo = false;
	
	private VideoView m_VideoView;
	private RelativeLayout m_VideoViewParentLayout;
	public AMediaPlayer() {
	}
	 
	public boolean init(final String strFilePath) {
		 AngelicaActivity.mThis.runOnUiThread(new Runnable(){
			 String m_strFilePath; 
			 
			// Runs on the calling thread before the runnable is queued, so g_PlayCompletion is
			// already false when init returns, not only once the UI thread runs.
			public Runnable init(String strFilePath) {
			    m_strFilePath = strFilePath; 
			 
			    g_PlayCompletion = false;
				
				return this; 
			} 
			
			public void run() {
				if (AngelicaActivity.isSkipMoviePlayerUnShowMP4Logo) {
					nativeOnPlayCompletion();
				} else {
					// Both handlers null the view and its layout, so each init after a finished or
					// skipped video builds a fresh pair.
					if (m_VideoView == null) {
	
						Context pContext = AngelicaActivity.mThis.mView.getContext();
						m_VideoViewParentLayout = new RelativeLayout(pContext);
						
						ViewGroup parent = (ViewGroup)AngelicaActivity.mThis.mView.getParent();
						parent.addView(m_VideoViewParentLayout);
						
						RelativeLayout.LayoutParams VideoViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);  
						VideoViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);  
						
						m_VideoView = new VideoView(AngelicaActivity.mThis.mView.getContext());
						m_VideoViewParentLayout.addView(m_VideoView, VideoViewLayoutParams);
						
						m_VideoView.setMediaController(null);
					}
					
					m_VideoView.setVideoPath(m_strFilePath);
					m_VideoView.setZOrderOnTop(true);
					m_VideoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener(){ 
						public void onCompletion(MediaPlayer mp) { 
							// The child is removed before its layout is detached from the parent,
							// and both fields are cleared so the next init rebuilds them.
							m_VideoViewParentLayout.removeView(m_VideoView);
							m_VideoView = null;
							
							ViewGroup parent = (ViewGroup)AngelicaActivity.mThis.mView.getParent();
							parent.removeView(m_VideoViewParentLayout);
							m_VideoViewParentLayout = null;
							
							nativeOnPlayCompletion();
						}			
					}); 
	
					// Touching the video skips it
					m_VideoView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							
							m_VideoViewParentLayout.removeView(m_VideoView);
							m_VideoView = null;
							
							ViewGroup parent = (ViewGroup)AngelicaActivity.mThis.mView.getParent();
							parent.removeView(m_VideoViewParentLayout);
							m_VideoViewParentLayout = null;
							
							nativeOnPlayCompletion();
							return false;
						}
					});
				}
			}
			  
		    }.init(strFilePath)); 
		
		// The result does not depend on setup, which happens later on the UI thread.
		return true;
	}	
	
	 public void play() {
		 AngelicaActivity.mThis.runOnUiThread(new Runnable(){ 
			 public void run() { 
				 // The flag is checked again because, when it is set, init created no view to
				 // start.
				 if (!AngelicaActivity.isSkipMoviePlayerUnShowMP4Logo) {
					 m_VideoView.start();
					 m_VideoView.requestFocus(); 
				 }
			 } 
			}); 
	}
}
