/*
 * Checks the dial screen, HudSpeedoActivity, with the shared start, fix, run and text helpers. The
 * dial view's package-visible fields give speed, unit, needle colour, mirroring and warning as
 * fixes arrive. The corner texts carry the ticking clock and the odometer, and a slow last fix
 * brings the dial to zero after a wait.
 */
package com.solvorix.mobile.simplehud.view;

import static com.solvorix.mobile.simplehud.HudActivityTest.fix;
import static com.solvorix.mobile.simplehud.HudActivityTest.run;
import static com.solvorix.mobile.simplehud.HudActivityTest.start;
import static com.solvorix.mobile.simplehud.HudActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.solvorix.mobile.simplehud.HudSpeedoActivity;
import com.solvorix.mobile.simplehud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The dial screen, HudSpeedoActivity, started from the manifest (in this package to read the dial). */
@RunWith(RobolectricTestRunner.class)
public class DialScreenTest {

    @Test
    public void dialShowsTheSpeedWithClockAndOdometer() throws Exception {
        try (ActivityController<HudSpeedoActivity> c = start(HudSpeedoActivity.class, false,
                "hud_color", Color.GREEN, "speed_warning", true, "speed_speed", "50")) {
            HudSpeedoActivity hud = c.get();
            SpeedoView dial = hud.findViewById(R.id.fullscreen_content_speedo);
            fix(20f);
            // 20 m/s is 72 kmh, above the limit of 50, so the warning is on; 10 m/s, or 36 kmh,
            // turns it off.
            assertEquals(72, dial.speed, 0);
            assertEquals("kmh", dial.unit);
            assertEquals(Color.GREEN, dial.mNeedlePaint.getColor());
            // The dial is mirrored by default, as on the digital screen.
            assertTrue(dial.isMirrored);
            assertTrue(dial.warning);
            fix(10f);
            assertFalse(dial.warning);
            run(1100);
            String first = text(hud, R.id.tv_tr);
            run(1000);
            assertNotEquals(first.replaceAll("\\d", ""), text(hud, R.id.tv_tr).replaceAll("\\d", ""));
            // The two fixes are only about 11 m apart, which still shows as 0.0 km.
            assertEquals("0.0 km", text(hud, R.id.tv_tl));
        }
    }

    @Test
    public void stopCorrectionDropsTheDialToZeroAfterASlowLastFix() throws Exception {
        try (ActivityController<HudSpeedoActivity> c = start(HudSpeedoActivity.class, false, "unit_list", "0")) {
            SpeedoView dial = c.get().findViewById(R.id.fullscreen_content_speedo);
            assertEquals("mph", dial.unit);
            fix(5f);
            // 5 m/s is 11.18 mph, held as 11 on the dial; it drops to 0 after 4.2 s with no
            // further fix.
            assertEquals(11, dial.speed, 0);
            run(4200);
            assertEquals(0, dial.speed, 0);
        }
    }
}
