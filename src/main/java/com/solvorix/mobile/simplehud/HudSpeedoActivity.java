package com.solvorix.mobile.simplehud;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.solvorix.mobile.simplehud.util.SystemUiHider;
import com.solvorix.mobile.simplehud.view.MirroredImageView;
import com.solvorix.mobile.simplehud.view.MirroredTextView;
import com.solvorix.mobile.simplehud.view.SpeedoView;

public class HudSpeedoActivity extends HudActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full brightness for this window only; it overrides the system setting while the activity
		// is shown.
		WindowManager.LayoutParams layout = getWindow().getAttributes(); 
		layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL; 
		getWindow().setAttributes(layout);
		// Runs before any view is configured, because the code below reads isMirrored, hud_font,
		// color and su.
		readPreferences();
		
		setContentView(R.layout.activity_hud_speedo);
		
		// HudActivity.onCreate has started its threads already: stop them, as setUpViews starts
		// them again (two clock threads would keep the separator from alternating).
		for (Thread t : running) t.interrupt();
		setUpViews();

		// lm is assigned before setUpGPSListener runs.
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		setUpGPSListener();

		final View controlsView = findViewById(R.id.fullscreen_content_controls);
		final View contentView = findViewById(R.id.fullscreen_content_speedo);

		// Set up an instance of SystemUiHider to control the system UI for
		// this activity.
		mSystemUiHider = SystemUiHider.getInstance(this, contentView,
				HIDER_FLAGS);
		mSystemUiHider.setup();
		mSystemUiHider
				.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
					// Cached values.
					int mControlsHeight;
					int mShortAnimTime;

					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
					public void onVisibilityChange(boolean visible) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
							// If the ViewPropertyAnimator API is available
							// (Honeycomb MR2 and later), use it to animate the
							// in-layout UI controls at the bottom of the
							// screen.
							if (mControlsHeight == 0) {
								// Cached on first use rather than in onCreate, because getHeight()
								// is 0 before layout. A 0 result is read again on the next change.
								mControlsHeight = controlsView.getHeight();
							}
							if (mShortAnimTime == 0) {
								mShortAnimTime = getResources().getInteger(
										android.R.integer.config_shortAnimTime);
							}
							controlsView
									.animate()
									.translationY(visible ? 0 : mControlsHeight)
									.setDuration(mShortAnimTime);
						} else {
							// If the ViewPropertyAnimator APIs aren't
							// available, simply show or hide the in-layout UI
							// controls.
							controlsView.setVisibility(visible ? View.VISIBLE
									: View.GONE);
						}

						if (visible) {
							// Schedule a hide().
							delayedHide(AUTO_HIDE_DELAY_MILLIS);
						}
					}
				});

		// Set up the user interaction to manually show or hide the system UI.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mSystemUiHider.toggle();
			}
		});

		
		
		
		// Upon interacting with UI controls, delay any scheduled hide()
		// operations to prevent the jarring behavior of controls going away
		// while interacting with the UI.
		findViewById(R.id.button_exit_hud).setOnTouchListener(mDelayHideTouchListener);
		
		MirroredImageView warningView = (MirroredImageView) findViewById(R.id.warning_image); 
		warningView.setMirrored(isMirrored);
		
		Typeface typeFace=Typeface.createFromAsset(getAssets(),hud_font);
		
		SpeedoView speedoView = (SpeedoView) findViewById(R.id.fullscreen_content_speedo);
		speedoView.setTypeface(typeFace);
		speedoView.setColor(color);
		speedoView.setMirrored(isMirrored);
		speedoView.setUnit(su.getName());
		
		// When mirrored, the warning image moves to the bottom-right corner.
		if(isMirrored){
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			p.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			warningView.setLayoutParams(p);
		}
		
		startStoppingCorrectionThread();
		
		fakeLoc=new Location("demo");
		fakeLoc.setSpeed(1);
		fakeLoc.setLatitude(0);
		fakeLoc.setLongitude(0);
	
		setUpRefresh();
	
	    ((SimpleHudApplication)getApplication()).getTracker(SimpleHudApplication.TrackerName.APP_TRACKER);
	}
	
	/**
	 * Location speed is in m/s and is converted to the chosen unit before drawing. Distance and
	 * the compass only update from the second fix on, as both wait for lastLoc.
	 */
	@Override
	protected void handleLocChange(Location loc){
		if(!gotLock){
			gotLock = true;
		}
		
		SpeedoView speedoView=(SpeedoView) findViewById(R.id.fullscreen_content_speedo);
		speedoView.setSpeed(su.getSpeedInUnit(loc.getSpeed()));
		speedoView.invalidate();
			
		if(lastLoc!=null){
			distance += calcDistance(loc, lastLoc);
			
			if(compass){
				MirroredTextView compView = (MirroredTextView) findViewById(compassid);
				compView.setText(""+loc.getBearing());
			}
		}
		
		if(speed_warning){
			speedWarningCheck(loc.getSpeed());
		}
		lastLoc=loc;
		lastTime=System.currentTimeMillis();		
	}
	
	@Override
	protected void startStoppingCorrectionThread() {
		Thread t=new Thread(){
			@Override
			public void run(){
				try {
					while (!isInterrupted()) {
						Thread.sleep(1000);
						
						runOnUiThread(new Runnable() {
							  @Override
							  public void run() {
								  
								// A last fix older than 3 s whose speed was under 6 m/s drops the
								// dial to 0; the refresh thread redraws it.
								if(lastLoc!=null && lastTime!=0
										&& (System.currentTimeMillis() - lastTime) > 3000
										&& lastLoc.getSpeed() < 6){
									((SpeedoView) findViewById(R.id.fullscreen_content_speedo)).setSpeed(0);
								}
							  }
						});
					}

				}catch (InterruptedException e) {
						// just exit
				}
			}
		};
		// Registered so onDestroy can interrupt it. The loop exits through the
		// InterruptedException thrown by sleep.
		running.add(t);
		t.start();
	}
	
	/**
	 * Forces a redraw about every 30 ms, roughly 33 frames a second, whether or not a new fix
	 * arrived. The view is looked up on the UI thread.
	 */
	protected void setUpRefresh(){
		Thread t=new Thread(){
			@Override
			public void run(){
				try {
					while (!isInterrupted()) {
						Thread.sleep(30);
						
						runOnUiThread(new Runnable() {
							  @Override
							  public void run() {
								  SpeedoView sw = (SpeedoView) findViewById(R.id.fullscreen_content_speedo);
								  sw.invalidate();
							  }
						});
					}

				}catch (InterruptedException e) {
					// just exit
				}
			}
		};
		running.add(t);
		t.start();
	}
	
	/**
	 * Only standard speed checks are done here.
	 * @param s speed as reported by the location
	 */
	@Override
	protected void speedWarningCheck(float s){
		// The limit is compared in the display unit after truncation to an int, so speed_speed is
		// in that unit too. A speed equal to the limit does not warn.
		int speed = su.getSpeedInUnit(s);

		SpeedoView speedoView=(SpeedoView) findViewById(R.id.fullscreen_content_speedo);
		if(speed > speed_speed){
			// speed_wait makes the sound play once each time the speed goes over the limit. It is
			// cleared only when the speed drops back to or below the limit. An empty
			// speed_notification plays nothing.
			if(speed_sound && !speed_wait){
				if(!speed_own_sound){
					playWarningSound();
				}else if(!"".equals(speed_notification)){
					Uri uri = Uri.parse(speed_notification);

					playSound(HudSpeedoActivity.this, uri);
				}
				speed_wait = true;
			}
		
			speedoView.setWarning(true);
		}else{
			speed_wait = false;
			speedoView.setWarning(false);
		}
	}
	

	
	@Override
	public void onDestroy(){
		// Workers post to the UI thread and look up views, so they are stopped before
		// super.onDestroy. Each one gets up to 500 ms to exit.
		for(int i=0;i<running.size();i++){
			if(running.get(i)!=null){
				running.get(i).interrupt();
				try {
					running.get(i).join(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(running.get(i).isAlive()){
					Log.e("onDestroy", "Serious problem with killing thread!");
					running.get(i).stop();
				}
			}
		}
		super.onDestroy();
	}

    @Override
    protected void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }	
}
