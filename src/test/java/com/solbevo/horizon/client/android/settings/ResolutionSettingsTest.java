/*
 * Checks the session size that ResolutionSettings picks for a display, with the last label
 * standing for the unscaled entry. A 2600 x 1600 display gives a 2560-wide entry marked selected
 * and keepAspect. A 3840 x 2400 display is used as it is, unselected. A stored auto-fit size
 * replaces the display size.
 */
package com.solbevo.horizon.client.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.solbevo.horizon.client.android.settings.ResolutionSettings.Resolution;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResolutionSettingsTest {
    private final ResolutionSettings settings = ResolutionSettings.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The settings object is one shared instance, so the auto-fit size is cleared for the
        // tests that follow.
        settings.setAutoFitResolution(null);
    }

    private Resolution unscaled() {
        String[] labels = settings.getResolutionLabels(context);
        // Choosing the last index makes the favourite the unscaled size.
        settings.setFavoriteResolutionIndex(labels.length - 1);
        return settings.getFavoriteResolution();
    }

    @Test
    public void sessionSizeIsTheLastAutoFitSizeElseTheNearestPresetAboveTheLargestEntry() {
        settings.initialize(context, new Resolution(2600, 1600));
        Resolution nearest = unscaled();
        assertEquals(2560, nearest.width);
        assertTrue(nearest.selected && nearest.keepAspect);

        settings.initialize(context, new Resolution(3840, 2400));
        assertEquals(3840, unscaled().width);
        assertFalse(unscaled().selected);

        settings.setAutoFitResolution(new Resolution(1800, 1000));
        settings.initialize(context, new Resolution(2600, 1600));
        assertEquals(1000, unscaled().height);
        // Three from the end is scale index 2, which turns the 1800 auto-fit width into 1200.
        settings.setFavoriteResolutionIndex(settings.getResolutionLabels(context).length - 3);
        assertEquals(2, settings.getFavoriteResolution().scaleIndex);
        assertEquals(1200, settings.getFavoriteResolution().width);
    }
}
