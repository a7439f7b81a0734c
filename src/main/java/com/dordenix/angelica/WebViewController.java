/*
 * Shows a URL in an in-app page that fills the activity, with a close button and a loading
 * spinner, and tears it down again. OpenUrl stores a new instance in the static mThis and builds
 * its views on the UI thread. OnBackkeyPressed closes the open page and reports whether one was
 * open. removeWebView detaches each child, destroys the WebView, removes the frame from its parent
 * and clears mThis.
 */
package com.dordenix.angelica;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class WebViewController
{

	private FrameLayout m_webLayout;
	private WebView m_webView;
	private 	Button m_backButton;
	private 	ProgressBar m_progressBar;
	private LinearLayout m_topLayout;
	/**
	 * The page currently shown; null when none is open.
	 */
	private static WebViewController mThis = null;
	public static void OpenUrl(String strurl)
	{
		mThis = new WebViewController();
		mThis.doOpenURL(strurl);
	}

	/**
	 * Returns true only when a page was open and has just been closed, so the caller can treat the
	 * back key as handled.
	 */
	public static boolean OnBackkeyPressed()
	{
		if(mThis != null)	
		{
			mThis.removeWebView();	 
			return true;
		}
	
		return false;
	}
	
	
	
	
	public void doOpenURL(String url)
	{
		final Activity activity = AngelicaActivity.mThis;
		// Views are built in a Runnable on the activity's UI thread, so OpenUrl may be called from
		// any thread.
		activity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				
				int colorLayout = Color.rgb(0x4c, 0xac, 0xc6);
				
				m_webLayout = new FrameLayout(activity);
				// The frame fills the content area and is added on top of the existing content by
				// addContentView.
				FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				layoutParams.gravity=Gravity.CENTER;
				m_webLayout.setBackgroundColor(colorLayout);
				
				activity.addContentView(m_webLayout,layoutParams);
				

				m_webView = new WebView(activity);
				// JavaScript is enabled for every page loaded here.
				m_webView.getSettings().setJavaScriptEnabled(true);//允许js
				m_webView.getSettings().setSupportZoom(true);//支持缩放
				m_webView.getSettings().setBuiltInZoomControls(true); //显示放大缩小
				m_webView.setWebChromeClient(new WebChromeClient()
				{
					// The spinner is hidden once loading reports 100.
					@Override
					public void onProgressChanged(WebView view, int newProgress)
					{
						// The spinner goes once the page has loaded.
						if(newProgress == 100)
							m_progressBar.setVisibility(View.GONE);
					}
				});
				m_webView.loadUrl(url);
				m_webView.requestFocus();
				m_webView.setVisibility(View.VISIBLE);
				
				LinearLayout.LayoutParams paramsWebview=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				m_webView.setLayoutParams(paramsWebview);

				// The vertical column stacks the right-aligned close button above the WebView.
				m_topLayout = new LinearLayout(activity);
				m_topLayout.setOrientation(LinearLayout.VERTICAL);
				
				m_backButton = new Button(activity);
				LinearLayout.LayoutParams paramsButton =new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				paramsButton.gravity=Gravity.RIGHT;

				m_backButton.setLayoutParams(paramsButton);
				
				m_backButton.setBackgroundResource(android.R.drawable.ic_delete);
				m_backButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						removeWebView();
					}
				});
				
				m_progressBar = new ProgressBar(activity);
				m_progressBar.setVisibility(View.VISIBLE);
				
				m_topLayout.addView(m_backButton);
				m_topLayout.addView(m_webView);
				

				// The spinner is centred over the whole frame, above the page column.
				FrameLayout.LayoutParams paramsProgress =new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				paramsProgress.gravity=Gravity.CENTER;
				m_progressBar.setLayoutParams(paramsProgress);
				
				m_webLayout.addView(m_topLayout);
				m_webLayout.addView(m_progressBar);
			}
		});
	}
	
	/**
	 * Uses fields assigned inside doOpenURL's Runnable, so it must run on the UI thread after that
	 * Runnable has run.
	 */
	public void removeWebView()
	{
		m_webLayout.removeView(m_topLayout);
		m_topLayout.destroyDrawingCache();

		m_webLayout.removeView(m_progressBar);
		m_progressBar.destroyDrawingCache();
		
		m_topLayout.removeView(m_backButton);
		m_backButton.destroyDrawingCache();
		
		m_topLayout.removeView(m_webView);
		// The WebView is destroyed only after it has been removed from its parent.
		m_webView.destroy();
		
		m_webLayout.setVisibility(View.GONE);
		((ViewGroup) m_webLayout.getParent()).removeView(m_webLayout);
		// Clearing it makes the next OnBackkeyPressed return false.
		mThis = null;
	}
	
}
