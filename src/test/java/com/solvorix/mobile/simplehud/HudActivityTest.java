/*
 * Drives the HUD screens under Robolectric. Each test writes its settings to the default
 * preferences, registers the warning sounds with the media shadow and starts the activity. It then
 * feeds GPS fixes through the shadow LocationManager and advances time to check the speed text,
 * clock, odometer, warning image, sound, window setup and lifecycle. The static helpers start,
 * fix, run and text are shared with the launcher and the dial-screen tests. The static latitude
 * and sounds list carry state between calls, so start must come before any fixes whose sounds are
 * counted.
 */
package com.solvorix.mobile.simplehud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvorix.mobile.simplehud.view.MirroredImageView;
import com.solvorix.mobile.simplehud.view.MirroredTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The digital HUD's jobs, started from the manifest with settings in the default preferences. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudActivityTest {

    /**
     * Grows by 0.0001 degrees with every fix(float), so successive fixes are about 11 m apart and
     * the odometer sees movement. It is static and never reset, so it keeps climbing across tests.
     */
    static double latitude = 48;
    /**
     * Holds every MediaPlayer created since the last start, in creation order; tests count it to
     * see how often a warning sound was made.
     */
    static final List<MediaPlayer> sounds = new ArrayList<>();
    /**
     * Captured when each test instance is made, so the clock test's change of default zone is
     * undone afterwards.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Settings as key, value pairs, the user's sounds known to the media layer, then the screen started. */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, boolean demo, Object... settings) {
        Context context = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Settings come as key, value pairs, and the value's type picks the preference type.
        // Anything that is not a Boolean or an Integer is cast to String, so an odd-length list or
        // another type throws.
        for (int i = 0; i < settings.length; i += 2) {
            String key = (String) settings[i];
            Object value = settings[i + 1];
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else editor.putString(key, (String) value);
        }
        // Written before the activity is built, so its onCreate already reads these values.
        editor.commit();
        // Both known sounds get a 300 ms duration and no preparation delay: the app's own warning
        // resource, and the file the own-sound test picks as notification.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(300, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.warning), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, android.net.Uri.parse("file:///sdcard/beep.ogg")), info);
        // Cleared and hooked again on each start, so sounds lists only the players made by the
        // screen started here.
        sounds.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        // The demo flag travels in the start intent. setup runs create, start, post-create, resume
        // and visible, so the screen is live and listening for GPS when this returns.
        return Robolectric.buildActivity(screen, new Intent(context, screen).putExtra("demo", demo)).setup();
    }

    /** A GPS fix at the speed in m/s, a little north of the last one. */
    public static void fix(float speed) {
        latitude += 0.0001;
        // Longitude stays at 11; only latitude moves between fixes.
        fix(latitude, 11, speed);
    }

    /** A GPS fix through the LocationManager's GPS provider, as the device delivers it. */
    public static void fix(double latitude, double longitude, float speed) {
        // Fixes closer than the requested 50 ms apart are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        // Both wall time and elapsed realtime are set; the latter comes from the looper-driven
        // clock that was just advanced.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to the listeners registered for GPS. The idle that follows runs
        // whatever was posted to the main looper, so the views are updated when fix returns.
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Lets the HUD's threads (real time) and handlers (looper clock) run for the time given. */
    public static void run(long millis) throws InterruptedException {
        // Each 50 ms step sleeps in real time for the background threads, then advances the paused
        // main looper by the same amount, so both clocks move together. A value that is not a
        // multiple of 50 rounds up: 1030 gives 21 steps, or 1050 ms.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static String text(Activity activity, int id) {
        // Returns plain text, dropping any spans.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void digitalSpeedShowsEachFixInTheChosenUnitSizedToTheScreen() throws Exception {
        try (ActivityController<HudActivity> c = start(HudActivity.class, false, "hud_color", Color.GREEN)) {
            HudActivity hud = c.get();
            TextView speed = hud.findViewById(R.id.fullscreen_content);
            float before = speed.getTextSize();
            // 15.9 m/s is 57.24 kmh, truncated to 57 as SpeedUnitTest expects.
            fix(15.9f);
            assertEquals("57 kmh", speed.getText().toString());
            float fitted = speed.getTextSize();
            // The text size is refitted on the first fix to fill the screen.
            assertNotEquals(before, fitted, 0);
            Spanned spanned = (Spanned) speed.getText();
            // In "57 kmh" the size span starts at index 2, so the space and the unit are drawn at
            // 0.3 of the number's size.
            RelativeSizeSpan size = spanned.getSpans(0, 6, RelativeSizeSpan.class)[0];
            ForegroundColorSpan colour = spanned.getSpans(0, 6, ForegroundColorSpan.class)[0];
            assertEquals(2, spanned.getSpanStart(size));
            assertEquals(0.3f, size.getSizeChange(), 0);
            // The unit is drawn in the chosen green dimmed: channel 255 becomes 76, roughly 0.3 of
            // it.
            assertEquals(Color.rgb(0, 76, 0), colour.getForegroundColor());
            assertEquals(Color.GREEN, speed.getCurrentTextColor());
            assertNotEquals(Typeface.DEFAULT, speed.getTypeface());

            // 30 m/s is 108 kmh. The wider number keeps the size fitted at the first fix, so
            // fitting is not repeated per fix.
            fix(30f);
            assertEquals("108 kmh", speed.getText().toString());
            assertEquals(fitted, speed.getTextSize(), 0);
        }
    }

    @Test
    public void mirrorModeFlipsTheViewsAndSwapsTheCorners() throws Exception {
        try (ActivityController<HudActivity> c = start(HudActivity.class, false)) {
            HudActivity hud = c.get();
            // 1300 ms lets the clock and the odometer update at least once.
            run(1300);
            assertTrue(((MirroredTextView) hud.findViewById(R.id.fullscreen_content)).isMirrored());
            MirroredImageView warning = hud.findViewById(R.id.warning_image);
            assertTrue(warning.isMirrored());
            // The defaults mirror the views: the warning sits bottom right, the clock is in the
            // top right and the odometer in the top left. Unmirrored, as the second block shows,
            // these move to the bottom corners.
            assertEquals(Gravity.RIGHT | Gravity.BOTTOM,
                    ((FrameLayout.LayoutParams) warning.getLayoutParams()).gravity);
            // The separator is ':' or ';' because it alternates each second.
            assertTrue(text(hud, R.id.tv_tr).matches("\\d+[:;]\\d\\d"));
            assertEquals("0.0 km", text(hud, R.id.tv_tl));
            assertEquals("", text(hud, R.id.tv_br));
        }
        try (ActivityController<HudActivity> c = start(HudActivity.class, false, "hud_mirror", false)) {
            HudActivity hud = c.get();
            run(1300);
            assertFalse(((MirroredTextView) hud.findViewById(R.id.fullscreen_content)).isMirrored());
            assertTrue(text(hud, R.id.tv_br).matches("\\d+[:;]\\d\\d"));
            assertEquals("0.0 km", text(hud, R.id.tv_bl));
            assertEquals("", text(hud, R.id.tv_tr));
        }
    }

    @Test
    public void clockTicksEachSecondWithAlternatingSeparatorIn24Or12Hours() throws Exception {
        // A zone in which it is now 15 o'clock (or just after), where 24 and 12 hours differ.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset puts the zone at 15 o'clock now. If UTC is 10, floorMod(17, 24) - 12 = 5
        // gives GMT+5; if UTC is 3, floorMod(24, 24) - 12 = -12 gives GMT-12. Offsets always fall
        // in -12 to +11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(15 - utcHour + 12, 24) - 12)));
        for (boolean clock24 : new boolean[] {true, false}) {
            try (ActivityController<HudActivity> c = start(HudActivity.class, false, "hud_clock24", clock24)) {
                run(1100);
                String first = text(c.get(), R.id.tv_tr);
                run(1000);
                String second = text(c.get(), R.id.tv_tr);
                // Either hour is allowed because the hour may roll over between the readings: 15
                // or 16 on the 24-hour clock, 3 or 4 on the 12-hour clock.
                String hour = clock24 ? "1[56]" : "[34]";
                assertTrue(first, first.matches(hour + "[:;]\\d\\d"));
                assertTrue(second, second.matches(hour + "[:;]\\d\\d"));
                // With the digits stripped only the separator is left, so two readings one second
                // apart must differ in it.
                assertNotEquals(first.replaceAll("\\d", ""), second.replaceAll("\\d", ""));
            }
        }
        try (ActivityController<HudActivity> c = start(HudActivity.class, false, "hud_clock", false)) {
            run(1300);
            assertEquals("", text(c.get(), R.id.tv_tr));
        }
    }

    @Test
    public void odometerSumsTheMetresBetweenFixesInKmOrMiles() throws Exception {
        try (ActivityController<HudActivity> c = start(HudActivity.class, false)) {
            fix(20f);
            latitude += 0.0229;  // with the step of fix(), about 2.56 km north
            fix(20f);
            run(1300);
            assertEquals("2.6 km", text(c.get(), R.id.tv_tl));
        }
        // unit_list is stored as a string; "0" selects miles, as SpeedUnit(0) names mph.
        try (ActivityController<HudActivity> c = start(HudActivity.class, false, "unit_list", "0")) {
            fix(20f);
            latitude += 0.0229;
            fix(20f);
            run(1300);
            // About 2.56 km is 1.59 miles, shown rounded as 1.6.
            assertEquals("1.6 mi", text(c.get(), R.id.tv_tl));
        }
        try (ActivityController<HudActivity> c = start(HudActivity.class, false, "hud_odometer", false)) {
            run(1300);
            assertEquals("", text(c.get(), R.id.tv_tl));
        }
    }

    @Test
    public void speedWarningShowsAboveTheLimitAndSoundsOncePerStretch() throws Exception {
        try (ActivityController<HudActivity> c = start(HudActivity.class, false,
                "speed_warning", true, "speed_speed", "50", "speed_sound", true)) {
            View warning = c.get().findViewById(R.id.warning_image);
            fix(14f);  // 50 kmh: at the limit
            assertEquals(View.INVISIBLE, warning.getVisibility());
            // 15 m/s is 54 kmh, above the limit of 50.
            fix(15f);
            assertEquals(View.VISIBLE, warning.getVisibility());
            // Two fixes above the limit made only one player, and it is playing.
            fix(16f);
            assertEquals(1, sounds.size());
            assertTrue(sounds.get(0).isPlaying());
            // 10 m/s is 36 kmh, which ends the stretch, so the next crossing makes a second
            // player.
            fix(10f);
            assertEquals(View.INVISIBLE, warning.getVisibility());
            fix(15f);
            assertEquals(2, sounds.size());
        }
    }

    @Test
    public void ownWarningSoundPlaysOnTheAlarmStreamUnlessItIsMuted() throws Exception {
        // speed_notification names the file that start registered with the media shadow.
        Object[] settings = {"speed_warning", true, "speed_speed", "50", "speed_sound", true,
                "speed_own_sound", true, "speed_notification", "file:///sdcard/beep.ogg"};
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // With alarm volume 5 the player starts. After the volume is set to 0, a player is still
        // created but does not play.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        try (ActivityController<HudActivity> c = start(HudActivity.class, false, settings)) {
            fix(20f);
            assertEquals(1, sounds.size());
            assertTrue(sounds.get(0).isPlaying());
        }
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        try (ActivityController<HudActivity> c = start(HudActivity.class, false, settings)) {
            fix(20f);
            assertEquals(1, sounds.size());
            assertFalse(sounds.get(0).isPlaying());
        }
    }

    @Test
    public void emptySpeedLimitMeans450() throws Exception {
        try (ActivityController<HudActivity> c = start(HudActivity.class, false, "speed_warning", true, "speed_speed", "")) {
            View warning = c.get().findViewById(R.id.warning_image);
            fix(125f);  // 450 kmh
            assertEquals(View.INVISIBLE, warning.getVisibility());
            // 126 m/s is 453.6 kmh, the first value here above 450.
            fix(126f);
            assertEquals(View.VISIBLE, warning.getVisibility());
        }
    }

    @Test
    public void stopCorrectionShowsZeroOnlyAfterASlowLastFix() throws Exception {
        try (ActivityController<HudActivity> c = start(HudActivity.class, false)) {
            // 7 m/s is 25.2 kmh; shown as 25, it is kept after 4.2 s with no fixes. After a 5 m/s
            // (18 kmh) last fix, the same wait shows 0.
            fix(7f);
            run(4200);
            assertEquals("25 kmh", text(c.get(), R.id.fullscreen_content));
            fix(5f);
            run(4200);
            assertEquals("0 kmh", text(c.get(), R.id.fullscreen_content));
        }
    }

    @Test
    public void demoModeIgnoresFixesAndBouncesTheSpeedWithTheOdometerCounting() throws Exception {
        try (ActivityController<HudActivity> c = start(HudActivity.class, true)) {
            HudActivity hud = c.get();
            // In demo mode this 30 m/s fix (108 kmh) is not shown; the speed comes from the demo's
            // own generated location.
            fix(30f);
            run(1000);
            int first = Integer.parseInt(text(hud, R.id.fullscreen_content).split(" ")[0]);
            run(1000);
            int second = Integer.parseInt(text(hud, R.id.fullscreen_content).split(" ")[0]);
            // After one second the speed is above 3, and the next second adds between 7 and 14.
            assertTrue(first + " then " + second, first > 3 && second - first >= 7 && second - first <= 14);
            // distance and fakeLoc are read directly, as this test shares the activity's package.
            assertTrue(hud.distance > 0);
            hud.fakeLoc.setSpeed(61.2f);  // over 220 kmh: turns down
            run(500);
            assertTrue(hud.fakeLoc.getSpeed() < 61.2f);
        }
    }

    @Test
    public void screenIsBrightWithoutTitleAndTheBarsComeAndGo() throws Exception {
        try (ActivityController<HudActivity> c = start(HudActivity.class, false)) {
            HudActivity hud = c.get();
            assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, hud.getWindow().getAttributes().screenBrightness, 0);
            assertTrue(hud.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, hud.getRequestedOrientation());
            View content = hud.findViewById(R.id.fullscreen_content);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // 200 ms after start the content view carries the hidden flags 6. A click shows the
            // bars, and after about 3 s they are hidden again.
            assertEquals(6, content.getSystemUiVisibility());
            content.performClick();
            assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, content.getSystemUiVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            assertEquals(6, content.getSystemUiVisibility());

            View exit = hud.findViewById(R.id.button_exit_hud);
            // A DOWN touch alone finishes the screen; no UP or click is needed.
            exit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertTrue(hud.isFinishing());
        }
        try (ActivityController<HudActivity> c = start(HudActivity.class, false, "hud_lock", false)) {
            HudActivity hud = c.get();
            // With hud_lock false, no orientation is requested.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, hud.getRequestedOrientation());
            TextView speed = hud.findViewById(R.id.fullscreen_content);
            fix(10f);
            float size = speed.getTextSize();
            RuntimeEnvironment.setQualifiers("+land");  // turned: the screen is wider
            c.configurationChange();
            assertTrue(speed.getTextSize() > size);
        }
    }

    @Test
    public void gpsUpdatesFollowTheLifecycleAndThreadsEndOnDestroy() throws Exception {
        // Not in try-with-resources, since the test drives the lifecycle itself down to destroy.
        ActivityController<HudActivity> c = start(HudActivity.class, false);
        HudActivity hud = c.get();
        // The activity is itself the GPS listener. Pause removes it and resume adds it back.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(hud));
        c.pause();
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(hud));
        c.resume();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(hud));
        c.pause().stop().destroy();
        // running is the activity's own list of threads, read directly; after destroy none may
        // still be alive.
        for (Thread thread : hud.running) {
            assertFalse(thread.isAlive());
        }
    }
}
