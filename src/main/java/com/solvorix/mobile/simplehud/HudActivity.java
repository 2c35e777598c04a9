/*
 * Shows the current GPS speed as large text sized to fill the screen width, optionally mirrored,
 * with an optional clock, trip odometer and over-speed warning. onCreate reads preferences first,
 * then builds the views, sizes the text and registers this activity for GPS fixes. Each fix, real
 * or simulated in demo mode, goes through handleLocChange, which updates the speed text, adds to
 * the shared distance total and runs the warning check. The clock, odometer, stopping-correction
 * and demo threads sleep and then post their work to the UI thread, so the shared fields are read
 * and written there. Location updates stop in onPause and resume in onResume, and onDestroy
 * interrupts every thread kept in running.
 */
package com.solvorix.mobile.simplehud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.solvorix.mobile.simplehud.util.SpeedUnit;
import com.solvorix.mobile.simplehud.util.SystemUiHider;
import com.solvorix.mobile.simplehud.view.MirroredImageView;
import com.solvorix.mobile.simplehud.view.MirroredTextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Full-screen HUD activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 *
 * @see SystemUiHider
 */
public class HudActivity extends Activity implements LocationListener {

    protected InterstitialAd mInterstitialAd = null;
    /**
     * Holds each background thread this activity starts, so onDestroy can interrupt and join it;
     * setUpViews creates it before any thread is started.
     */
    protected List<Thread> running;

    /**
     * Preference value passed to SpeedUnit; the odometer treats 0 as miles and any other value as
     * kilometres.
     */
    protected int unit = 1;
    protected boolean isMirrored = false;
    /**
     * When true, landscape is forced and configuration changes no longer resize the speed text.
     */
    protected boolean lock = false;
    protected boolean clock = false;
    protected int minTextSize = 32;
    protected int textSize = 32*8;
    /**
     * Stays false until the first fix arrives; it then switches the width-fitting sample text to a
     * fixed speed string.
     */
    protected boolean gotLock = false;
    /**
     * ARGB colour for all HUD text; setSpeedText also derives a dimmed shade of it for the unit
     * suffix.
     */
    protected Integer color = 0;
    /**
     * Flipped on every clock tick so the hour/minute separator alternates.
     */
    protected boolean clockDot;
    protected boolean clock24 = true;
    protected boolean odometer = true;
    protected boolean compass = true;
    /**
     * Trip distance in metres; the odometer thread reads it, and handleLocChange and the demo loop
     * add to it.
     */
    protected double distance = 0;
    /**
     * Previous fix and the wall-clock time it arrived; the stopping-correction thread compares
     * against both.
     */
    protected Location lastLoc = null;
    protected long lastTime = 0;
    protected int compassid = 0;
    /**
     * Taken from the launching intent; when set, real fixes are ignored and fakeLoc drives the
     * display.
     */
    protected boolean demo = false;
    protected String disableAds = "";
    protected boolean adAlreadyShown  = false;
    /**
     * speed_speed is the threshold in the display unit; speed_wait limits the sound to once per
     * stretch above the threshold.
     */
    protected boolean speed_warning = false;
    protected int speed_speed = 130;
    protected boolean speed_sound = false;
    protected boolean speed_wait = false;
    protected boolean speed_own_sound = false;
    protected String speed_notification = "";
    protected String hud_font = "shudfonts/jersey.ttf";

    /**
     * The player built by the latest playSound call; each call replaces it.
     */
    protected MediaPlayer mMediaPlayer;
    // Each warning sound's player is released once the sound has played.
    protected final MediaPlayer.OnCompletionListener releaseWhenDone = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    protected LocationManager lm;
    protected Location fakeLoc;
    /**
     * Signed speed step in km/h per demo tick; its sign flips at the demo's speed bounds.
     */
    protected float fakeA = 1;

    protected SpeedUnit su;
    /**
     * Whether or not the system UI should be auto-hidden after
     * {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
     */
    protected static final boolean AUTO_HIDE = true;

    /**
     * If {@link #AUTO_HIDE} is set, the number of milliseconds to wait after
     * user interaction before hiding the system UI.
     */
    protected static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    /**
     * If set, will toggle the system UI visibility upon interaction. Otherwise,
     * will show the system UI visibility upon interaction.
     */
    protected static final boolean TOGGLE_ON_CLICK = true;

    /**
     * The flags to pass to {@link SystemUiHider#getInstance}.
     */
    protected static final int HIDER_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * The instance of the {@link SystemUiHider} for this activity.
     */
    protected SystemUiHider mSystemUiHider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // バックライトを強制点灯
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layout = this.getWindow().getAttributes();
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        this.getWindow().setAttributes(layout);

        // Must come before setContentView and setUpViews, which read lock, clock, odometer, demo,
        // colour and font from these fields.
        readPreferences();

        setContentView(R.layout.activity_hud);
        setUpViews();
        // gotLock is still false here, so the width is fitted to whatever text the layout holds.
        resizeText();

        // lm must be set before setUpGPSListener, which registers through it.
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        setUpGPSListener();

        final View controlsView = findViewById(R.id.fullscreen_content_controls);
        final View contentView = findViewById(R.id.fullscreen_content);

        // Set up an instance of SystemUiHider to control the system UI for
        // this activity.
        mSystemUiHider = SystemUiHider.getInstance(this, contentView, HIDER_FLAGS);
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
                                // Cached the first time a visibility change sees a non-zero
                                // height, then kept.
                                mControlsHeight = controlsView.getHeight();
                            }
                            if (mShortAnimTime == 0) {
                                mShortAnimTime = getResources().getInteger(
                                        android.R.integer.config_shortAnimTime);
                            }
                            // Hiding slides the controls down by their own height; showing returns
                            // them to offset 0.
                            controlsView
                                    .animate()
                                    .translationY(visible ? 0 : mControlsHeight)
                                    .setDuration(mShortAnimTime);
                        } else {
                            // If the ViewPropertyAnimator APIs aren't
                            // available, simply show or hide the in-layout UI
                            // controls.
                            controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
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
                if (TOGGLE_ON_CLICK) {
                    mSystemUiHider.toggle();
                } else {
                    mSystemUiHider.show();
                }
            }
        });

        // The exit button delays any scheduled hide() and closes the HUD.
        findViewById(R.id.button_exit_hud).setOnTouchListener(mDelayHideTouchListener);

        // The same view as contentView, cast so it can be mirrored and styled.
        MirroredTextView text = (MirroredTextView) findViewById(R.id.fullscreen_content);
        MirroredImageView iw = (MirroredImageView) findViewById(R.id.warning_image);
        iw.setMirrored(isMirrored);
        text.setMirrored(isMirrored);
        Typeface typeFace =Typeface.createFromAsset(getAssets(),
                hud_font);
        text.setTypeface(typeFace);
        text.setTextColor(color);

        // In mirrored mode the warning image gets new wrap-content parameters anchored to the
        // bottom-right corner.
        if(isMirrored) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity =Gravity.RIGHT | Gravity.BOTTOM;
            iw.setLayoutParams(params);
        }

        // Started after setUpViews, so running already exists.
        startStoppingCorrectionThread();
        // The demo thread only reads fakeLoc inside runnables posted to the UI thread, and those
        // run after onCreate returns, so fakeLoc is ready by then.
        fakeLoc = new Location("demo");
        fakeLoc.setSpeed(1);
        fakeLoc.setLatitude(0);
        fakeLoc.setLongitude(0);

        // Obtain the shared Tracker instance.
        SimpleHudApplication application = (SimpleHudApplication) getApplication();
        // The returned tracker is not kept; the call only makes sure it exists.
        application.getTracker(SimpleHudApplication.TrackerName.APP_TRACKER);

    }

    /**
     * Touch listener for the exit button: delays hiding the system UI and
     * closes the activity.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Any touch on the exit button closes the activity; returning false leaves the event
            // to other handlers.
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
            finish();
            return false;
        }
    };

    /**
     * When the activity starts, trigger the first auto-hide.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(100);
    }

    /**
     * Created while the activity is built on the main thread, so hides run on the main looper.
     */
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mSystemUiHider.hide();
        }
    };

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    protected void delayedHide(int delayMillis) {
        // Removing first keeps at most one pending hide, so each call restarts the delay.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    public void onLocationChanged(Location location) {

        // In demo mode setUpDemo feeds fakeLoc through handleLocChange instead.
        if(!demo)
            handleLocChange(location);

    }

    protected void handleLocChange(Location location) {
        // The first fix resizes because setTextSize then measures the fixed sample instead of the
        // initial text.
        if(!gotLock) {
            gotLock = true;
            resizeText();
        }


        // getSpeedInUnit gives a whole number, so the text never has a fractional part.
        String speed = String.valueOf(su.getSpeedInUnit(location.getSpeed()));
        setSpeedText(speed);

        // The first fix only seeds lastLoc, and distance grows from the second fix on. With
        // fakeLoc, lastLoc is the same object, so this adds 0 in demo mode.
        if(lastLoc != null) {
            distance += calcDistance(location,lastLoc);
            if(compass) {
                MirroredTextView tv = (MirroredTextView) findViewById(compassid);
                // This shows the bearing of the current location.
                tv.setText(""+location.getBearing());
            }
        }

        if(speed_warning) {
            speedWarningCheck(location.getSpeed());
        }

        // Stored after the warning check so the stopping-correction thread can tell how old the
        // latest fix is.
        lastLoc = location;
        lastTime = System.currentTimeMillis();
    }

    protected void setSpeedText(String speed) {
        MirroredTextView text = (MirroredTextView) findViewById(R.id.fullscreen_content);
        String s = speed + " " + su.getName();
        SpannableString ss1 = new SpannableString(s);
        // The last four characters (the space plus a three-character unit name) are drawn at 30%
        // size. Their colour is each channel of color scaled by 0.3 and truncated, so white 255
        // gives 76, and Color.rgb makes it opaque.
        ss1.setSpan(new RelativeSizeSpan(0.3f), s.length() - 4, s.length(), 0); // set size
        int r = (int) (Color.red(color) * 0.3);
        int g = (int) (Color.green(color) * 0.3);
        int b = (int) (Color.blue(color) * 0.3);
        ss1.setSpan(new ForegroundColorSpan(Color.rgb(r, g, b)), s.length() - 4, s.length(), 0);
        text.setText(ss1);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Starts at minTextSize and steps up by 2 until the sample's pixel width reaches the screen
     * width or the size reaches 512. Sizes run 32, 34, …, so the result is the first even size
     * that is at least as wide as the screen, capped at 512.
     */
    protected void setTextSize(int width) {

        MirroredTextView text = (MirroredTextView) findViewById(R.id.fullscreen_content);

        Paint p = text.getPaint();

        textSize = minTextSize;

        // The view's paint takes the new size, so each getTextSize call below measures at the
        // current size.
        text.setTextSize(textSize);

        String s = text.getText().toString();

        if(gotLock) {
            // Before the first fix the current text is measured; after it, a fixed sample keeps
            // the size stable as the speed changes.
            s = "123km"; // fixed sample text once speed values are shown
        }

        while(getTextSize(p,s) < width && textSize<512) {
            textSize+=2;
            text.setTextSize(textSize);
        }
        text.setTextSize(textSize);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // With lock set the orientation is fixed to landscape, so the width is not re-fitted.
        if(!lock)
            resizeText();
    }

    protected void resizeText() {

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            int width = 0;
            try {
                // getRealSize includes the system bar area; older platforms lack it and throw
                // NoSuchMethodError, so the code falls back to getWidth.
                display.getRealSize(size);
                width = size.x;
            } catch(NoSuchMethodError e) {
                width = display.getWidth();
            }
            setTextSize(width);

    }

    /**
     * Returns the width of the tight glyph bounds in pixels, not the advance width.
     */
    protected int getTextSize(Paint textPaint, String s) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(s, 0, s.length(), bounds);
        return bounds.width();
    }

    @Override
    protected void onPause() {
        // GPS updates stop while paused; onResume registers again.
        lm.removeUpdates(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        setUpGPSListener();
        super.onResume();
    }

    protected void setUpGPSListener() {
                // Minimum interval 50 ms and minimum distance 0, so every fix is delivered.
                // Callbacks run on the looper of the calling main thread.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 50, 0, this);
    }

    /**
     * The clock goes in the bottom-right view, or in the mirrored top-right view when isMirrored
     * is set.
     */
    protected void setUpClock() {
        MirroredTextView tv = (MirroredTextView) findViewById(R.id.tv_br);
        int id = R.id.tv_br;
        if(isMirrored) {
            tv = (MirroredTextView) findViewById(R.id.tv_tr);
            tv.setMirrored(true);
            id = R.id.tv_tr;
        }

        tv.setTextColor(color);

        Typeface typeFace =Typeface.createFromAsset(getAssets(),
                hud_font);
        tv.setTypeface(typeFace);
        startClockThread(id);
    }

    protected void readPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Stored as a string; a non-numeric value makes parseInt throw here.
        unit = Integer.parseInt(sharedPref.getString("unit_list","1"));
        isMirrored = sharedPref.getBoolean("hud_mirror", true);
        lock = sharedPref.getBoolean("hud_lock", true);
        clock = sharedPref.getBoolean("hud_clock", true);
        clock24 = sharedPref.getBoolean("hud_clock24",true);
        odometer = sharedPref.getBoolean("hud_odometer", true);
        compass = sharedPref.getBoolean("hud_compass", true);
        disableAds = sharedPref.getString("xc5", "");
        demo = getIntent().getBooleanExtra("demo",false);
        compass = false;// compass display is disabled

        speed_warning = sharedPref.getBoolean("speed_warning", false);
        speed_sound = sharedPref.getBoolean("speed_sound", false);
        speed_own_sound = sharedPref.getBoolean("speed_own_sound", false);
        String someIdiotDeletedEverythingAndThenPressedOk = sharedPref.getString("speed_speed", "130");
        // An empty entry is replaced with "450" before parsing; any other non-numeric entry still
        // throws.
        if (someIdiotDeletedEverythingAndThenPressedOk.length() == 0) {
            someIdiotDeletedEverythingAndThenPressedOk = "450"; // empty input falls back to 450
        }

        speed_speed = Integer.parseInt(someIdiotDeletedEverythingAndThenPressedOk);

        speed_notification = sharedPref.getString("speed_notification","");

        hud_font = sharedPref.getString("hud_font", "shudfonts/jersey.ttf");

        color = sharedPref.getInt("hud_color", Color.WHITE);
    }

    protected void setUpViews() {

        // Must follow readPreferences so it gets the chosen unit.
        su = new SpeedUnit(unit);
        running =  new ArrayList<>();
        if (lock) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if(clock) {
            setUpClock();
        }

        if(odometer) {
            setUpOdometer();
        }

        if(compass) {
            setUpCompass();
        }

        if(demo) {
            setUpDemo();
        }
    }

    protected void setUpOdometer() {
        // The odometer goes in the bottom-left view, or in the mirrored top-left view when
        // isMirrored is set.
        MirroredTextView tv = (MirroredTextView) findViewById(R.id.tv_bl);
        int id = R.id.tv_bl;
        if(isMirrored) {
            tv = (MirroredTextView) findViewById(R.id.tv_tl);
            tv.setMirrored(true);
            id = R.id.tv_tl;
        }
        tv.setTextColor(color);
        Typeface typeFace =Typeface.createFromAsset(getAssets(),
                hud_font);
        tv.setTypeface(typeFace);


        startOdometerThread(id);
    }

    protected void setUpCompass() {
    }

    /**
     * Refreshes the clock once a second after an initial one-second sleep, so the view keeps its
     * layout text at first. An interrupt during the sleep ends the loop.
     */
    protected void startClockThread(final int fid) {
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MirroredTextView tv = (MirroredTextView) findViewById(fid);
                                Date now = Calendar.getInstance().getTime();

                                // Each tick flips clockDot, so the separator alternates: when
                                // clockDot is false ":" is used, on the next tick ";". A time such
                                // as 14:05 therefore shows alternately with ":" and ";".
                                String cd = ";";
                                String h = "h";

                                if(!clockDot) {
                                    cd = ":";
                                }

                                clockDot=!clockDot;

                                // "k" selects the 24-hour field and "h" the 12-hour field in the
                                // DateFormat pattern.
                                if(clock24) {
                                    h = "k";
                                }

                                String time = h+cd+"mm";

                                tv.setText(DateFormat.format(time, now));

                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };

        running.add(t);
        t.start();
    }

    /**
     * Refreshes the odometer once a second from the shared distance, reading it on the UI thread.
     */
    protected void startOdometerThread(final int fid) {
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MirroredTextView tv = (MirroredTextView) findViewById(fid);
                                // US symbols make the decimal separator a dot, so Double.valueOf
                                // can parse the result. Going through Double also adds ".0" to
                                // whole values.
                                DecimalFormat oneDecimalForm = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
                                double dst = distance;
                                String un = " km";
                                if(unit == 0) {
                                    un = " mi";
                                    dst *= 0.621371;
                                }

                                // For example, 12345 m gives "12.3 km", 2000 m gives "2.0 km", and
                                // in miles 12345 × 0.621371 ≈ 7670.8 m gives "7.7 mi".
                                tv.setText(Double.valueOf(oneDecimalForm.format(dst/1000)) + un);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        running.add(t);
        t.start();
    }

    protected double calcDistance(Location start, Location end) {
        float[] results = new float[1];
        // distanceBetween writes the distance in metres into results[0].
        Location.distanceBetween(start.getLatitude(),start.getLongitude(),end.getLatitude(),end.getLongitude(),results);
        return results[0];
    }

    /*
     * チェック処理。
     */
    protected void speedWarningCheck(float speed) {
        // Compared as a whole number in the display unit, the same value shown on screen.
        int s = su.getSpeedInUnit(speed);
        ImageView iw = (ImageView) findViewById(R.id.warning_image);

        if(s>speed_speed) {
            // The first tick above the threshold plays a sound and sets speed_wait. Later ticks
            // above it only keep the image visible, and falling to the threshold or below clears
            // speed_wait so the next crossing sounds again.
            if(speed_sound && !speed_wait) {

                if(!speed_own_sound) {
                    playWarningSound();
                } else {
                    // With the own-sound option on but no sound chosen, nothing plays, but
                    // speed_wait is still set.
                    if(!"".equals(speed_notification)) {

                        Uri uri =  Uri.parse(speed_notification);
                        playSound(HudActivity.this, uri);

                    }
                }

                speed_wait = true;
            }
            iw.setVisibility(View.VISIBLE);
        } else {
            speed_wait = false;
            iw.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sound plays only when the alarm stream volume is non-zero; otherwise the player is released
     * at once. An IOException from setDataSource or prepare releases the player and falls back to
     * the built-in sound.
     */
    protected void playSound(Context context, Uri alert) {

        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                // Plays on the alarm stream, whose volume was just checked.
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setOnCompletionListener(releaseWhenDone);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } else {
                mMediaPlayer.release();
            }
        } catch (IOException e) {
            // A chosen sound that cannot be played gives way to the built-in warning sound.
            Log.e("playSound", "Cannot play " + alert, e);
            mMediaPlayer.release();
            playWarningSound();
        }
    }

    /**
     * Plays the built-in warning sound; its player is released once the sound has played.
     */
    protected void playWarningSound() {
        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.warning);
        mediaPlayer.setOnCompletionListener(releaseWhenDone);
        mediaPlayer.start();
    }

    /**
     * Once a second, if the last fix is more than 3 s old and was under 6 m/s, shows 0. A fix of 5
     * m/s followed by 4 s without updates therefore shows "0"; at 6 m/s or more the last speed
     * stays on screen.
     */
    protected void startStoppingCorrectionThread() {
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(lastLoc!=null && lastTime != 0 && System.currentTimeMillis() - lastTime > 3000 && lastLoc.getSpeed() < 6.0f) {
                                        setSpeedText("0");
                                }

                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        running.add(t);
        t.start();
    }

    /**
     * Every 100 ms the demo steps the fake speed by fakeA/3.6 m/s, that is 1 km/h, starting from 1
     * m/s.
     */
    protected void setUpDemo() {
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(100);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // bounce between 1 km/h and 220 km/h (in m/s)
                                if(fakeLoc.getSpeed()<0.2777777777777778 || fakeLoc.getSpeed()>61.11111111111111)
                                    fakeA=fakeA*-1;
                                // The sign of the step is checked before it is applied, so the
                                // speed can go a little past either bound before turning back.
                                fakeLoc.setSpeed(fakeLoc.getSpeed()+fakeA/3.6f);
                                // One tick lasts 0.1 s, so it adds speed/10 metres; at 20 m/s that
                                // is 2 m per tick. This is the demo's only distance source.
                                distance+=fakeLoc.getSpeed()/10f;
                                handleLocChange(fakeLoc);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        running.add(t);
        t.start();
    }

    @Override
    public void onDestroy() {
        // Each thread is interrupted and given up to 500 ms to end; one still alive after that is
        // forcibly stopped.
        for(int i = 0 ; i<running.size() ; i++)
        {
            if(running.get(i)!=null) {
                running.get(i).interrupt();
                try {
                    running.get(i).join(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(running.get(i).isAlive())
                {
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
        // Reports this activity's start, and in onStop its stop, to the analytics library.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

}
