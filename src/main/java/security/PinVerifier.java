/*
 * encodePin keys HMAC-SHA256 with the given bytes and Base64-encodes the 32-byte digest without
 * line breaks. verify re-encodes an entered PIN with getPinKey and compares the result byte for
 * byte with the stored string, so the same PIN always gives the same stored form.
 */
package security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Encodes the PIN of a virtual smart card for smart_cards.pin (HMAC-SHA256, Base64) and checks
 * an entered PIN against the stored form.
 */
public final class PinVerifier {
    private static final byte[] PIN_KEY = "smart_cards.pin".getBytes(StandardCharsets.UTF_8);

    private PinVerifier() {
    }

    public static byte[] getPinKey() {
        // A fresh copy each call, so a caller that changes the returned array can't change the key
        // seen by later calls.
        return PIN_KEY.clone();
    }

    public static String encodePin(String pin, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(pin.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean verify(String pin, String storedSecret) {
        // A null PIN or a null stored form gives false; forms of different length compare unequal.
        return pin != null && storedSecret != null && MessageDigest.isEqual(
                encodePin(pin, getPinKey()).getBytes(StandardCharsets.UTF_8),
                storedSecret.getBytes(StandardCharsets.UTF_8));
    }
}
