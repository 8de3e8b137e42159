package com.solbevo.horizon.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PinCacheTest {

    @Test
    public void secretStoredInASlotIsReadBackAsACopyAndCleared() {
        PinCache cache = PinCache.getInstance();
        cache.setPin(1, new SpannableStringBuilder("pässwort"));
        byte[] secret = cache.getPin(1);
        assertArrayEquals("pässwort".getBytes(StandardCharsets.UTF_8), secret);
        assertArrayEquals("pässwort".toCharArray(), PinCache.decodePin(secret));

        // The copy handed out is wiped by its user; the slot keeps its own.
        PinCache.clear(secret);
        assertArrayEquals(new byte[secret.length], secret);
        assertArrayEquals(PinCache.toSecret("pässwort".toCharArray()), cache.getPin(1));

        cache.setPinBytes(1, null);
        assertNull(cache.getPin(1));
        assertTrue(PinCache.pinsMatch(new SpannableStringBuilder("1234"), new SpannableStringBuilder("1234")));
        assertFalse(PinCache.pinsMatch(new SpannableStringBuilder("1234"), new SpannableStringBuilder("1243")));
    }
}
