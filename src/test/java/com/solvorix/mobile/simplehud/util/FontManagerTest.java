/*
 * Checks that every font FontManager.enumerateFonts lists opens from the app's assets and loads as
 * a Typeface, using the map's keys as asset paths. An empty map fails the test, so it cannot pass
 * without checking a font.
 */
package com.solvorix.mobile.simplehud.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FontManagerTest {

    @Test
    public void eachListedFontOpensAsAnAsset() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        Map<String, String> fonts = FontManager.enumerateFonts();
        assertFalse(fonts.isEmpty());
        for (String path : fonts.keySet()) {
            // open throws IOException for a path that is not an asset, so the first missing font
            // fails the test.
            assets.open(path).close();
            assertNotNull(Typeface.createFromAsset(assets, path));
        }
    }
}
