/*
 * Runs one HUD screen as a manual demo rather than a check. It loads an optional preferences file,
 * registers the sounds the media layer may play, starts the chosen screen and feeds one optional
 * GPS fix per simulated second from a CSV file. It prints the screen's state after each second and
 * finally draws the window to a PNG. It reuses HudActivityTest's fix, run and text, so time and
 * fixes advance exactly as in the tests. System properties pick the screen, demo mode, settings,
 * fixes, duration and output file.
 */
package com.solvorix.mobile.simplehud;

import static com.solvorix.mobile.simplehud.HudActivityTest.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a HUD screen in Robolectric as a device would and runs it on real time (see README):
 * mvn -q test -Dtest=HudLauncher [-Dhud.screen=HudSpeedoActivity] [-Dhud.demo=true]
 * [-Dhud.settings=prefs.xml] [-Dhud.fixes=fixes.csv] [-Dhud.seconds=8] [-Dhud.png=target/hud.png]
 * Not part of the normal test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class HudLauncher {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String settings = System.getProperty("hud.settings", "");
        if (!settings.isEmpty()) {
            // The file is copied where the default SharedPreferences reads from, before anything
            // opens them, so both the screen and the notification lookup below see these settings.
            File prefs = new File(context.getDataDir(), "shared_prefs/" + context.getPackageName() + "_preferences.xml");
            prefs.getParentFile().mkdirs();
            Files.copy(new File(settings).toPath(), prefs.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The device's media layer knows the app's own sound and the chosen notification sound
        // unless its file is missing, and its alarm stream is not muted.
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(300, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.warning), media);
        String notification = PreferenceManager.getDefaultSharedPreferences(context).getString("speed_notification", "");
        Uri sound = Uri.parse(notification);
        // Sources that are not file URIs, and files that exist, are registered as playable. A
        // missing file is registered to throw IOException when opened.
        if (!"file".equals(sound.getScheme()) || new File(sound.getPath()).exists()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), media);
        } else {
            ShadowMediaPlayer.addException(DataSource.toDataSource(context, sound), new IOException("cannot open " + sound));
        }
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Each player's shadow is kept so the per-second line can count players that are playing
        // and players not yet released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            sounds.add(shadow);
            System.out.println("sound: a warning sound is played");
        });

        String screen = System.getProperty("hud.screen", "HudActivity");
        // hud.screen is a simple class name resolved in this package; a class that is not an
        // Activity makes asSubclass throw.
        Class<? extends Activity> cls = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Intent intent = new Intent(context, cls).putExtra("demo", Boolean.getBoolean("hud.demo"));
        // Each line holds "latitude, longitude, speed in m/s"; a blank line, or a second past the
        // last line, means no fix that second.
        List<String> fixes = System.getProperty("hud.fixes", "").isEmpty() ? List.of()
                : Files.readAllLines(new File(System.getProperty("hud.fixes")).toPath());
        // Integer.getInteger gives 5 when the property is missing or not a number.
        int seconds = Integer.getInteger("hud.seconds", 5);

        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup()) {
            Activity activity = controller.get();
            // Each pass is one simulated second: an optional fix, then 1000 ms of real and looper
            // time. With hud.seconds 3 and two fix lines, fixes arrive in seconds 1 and 2, and the
            // third second runs without one.
            for (int second = 0; second < seconds; second++) {
                if (second < fixes.size() && !fixes.get(second).isBlank()) {
                    String[] f = fixes.get(second).split(",");
                    HudActivityTest.fix(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()), Float.parseFloat(f[2].trim()));
                }
                HudActivityTest.run(1000);
                // isReallyPlaying and the END state come from the shadow. The counts show whether
                // warnings are still sounding and whether their players were released.
                System.out.println("t=" + (second + 1) + "s " + describe(activity) + " sounds playing="
                        + sounds.stream().filter(ShadowMediaPlayer::isReallyPlaying).count() + " not released="
                        + sounds.stream().filter(s -> s.getState() != ShadowMediaPlayer.State.END).count());
            }
            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which follows the @Config
            // qualifiers.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // A relative path resolves against the working directory, and the parent folder is not
            // created here.
            File png = new File(System.getProperty("hud.png", "target/hud.png")).getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved to " + png);
        }
    }

    /**
     * Dial screens have the speedo view, read through its private fields; other screens are read
     * through the speed text and the warning image's visibility. Both kinds read the four corner
     * texts, which must exist as TextViews on every screen.
     */
    private static String describe(Activity activity) throws ReflectiveOperationException {
        StringBuilder line = new StringBuilder();
        View speedo = activity.findViewById(R.id.fullscreen_content_speedo);
        if (speedo != null) {
            line.append("dial=").append(field(speedo, "speed")).append(' ').append(field(speedo, "unit"))
                    .append(" warning=").append(field(speedo, "warning"));
        } else {
            line.append("speed='").append(text(activity, R.id.fullscreen_content)).append("' warning=")
                    .append(activity.findViewById(R.id.warning_image).getVisibility() == View.VISIBLE);
        }
        line.append(" tl='").append(text(activity, R.id.tv_tl)).append("' tr='").append(text(activity, R.id.tv_tr))
                .append("' bl='").append(text(activity, R.id.tv_bl)).append("' br='").append(text(activity, R.id.tv_br)).append("'");
        return line.toString();
    }

    /**
     * getDeclaredField looks only at the view's own class, not its superclasses, so the field must
     * be declared there.
     */
    private static Object field(View view, String name) throws ReflectiveOperationException {
        Field field = view.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }
}
