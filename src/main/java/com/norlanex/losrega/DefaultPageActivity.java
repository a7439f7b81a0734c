/*
 * Shows a full-screen splash image, then after 3000 ms starts the jason activity and finishes
 * itself. onCreate picks the image, adds it, and posts one delayed Runnable on a Handler; onStop
 * and onRestart cancel and re-post that same Runnable.
 */
package com.norlanex.losrega;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class DefaultPageActivity extends Activity 
{
	private Handler myHandler;
	private Runnable startGame;
	private final long waitTime = 3000;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(getApplicationContext());
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenWidth = dm.widthPixels;
		int screenHeigh = dm.heightPixels;
		
		// The base image is used only when both sides are under 960 pixels. An 800x480 screen gets
		// it, while 1280x720 or 540x960 gets the 2x image.
		if(screenWidth < 960 && screenHeigh < 960){
			imageView.setImageResource(R.drawable.fd_default_landscape);
		}
		else{
			imageView.setImageResource(R.drawable.fd_default_landscape2x);
		}
		
		imageView.setScaleType( ImageView.ScaleType.FIT_XY );
        ActionBar.LayoutParams ivParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        addContentView(imageView, ivParams);
        
        myHandler = new Handler();
		startGame = new Runnable() {
            @Override
            public void run() {

                //After 3 second, go to jason activity
                Intent intent = new Intent();
                intent.setClass(DefaultPageActivity.this, jason.class);
                DefaultPageActivity.this.startActivity(intent);
                // Finishing drops the splash from the back stack, so Back in jason does not return
                // here.
                DefaultPageActivity.this.finish();
            }
        };
		myHandler.postDelayed(startGame, waitTime);
	}

	// Leaving the splash before the three seconds end stops the start of jason; coming back waits
	// them again.
	@Override
	protected void onStop()
	{
		super.onStop();
		myHandler.removeCallbacks(startGame);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		myHandler.postDelayed(startGame, waitTime);
	}
}
