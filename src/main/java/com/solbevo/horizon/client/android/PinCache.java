package com.solbevo.horizon.client.android;

import android.text.Editable;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Numbered slots for secrets (passwords, PINs, passcodes), so that they stay out of Intents and
 * Strings: 0 the secret or new PIN/password, 1 its confirmation, 2 the old one, 3 the token PIN.
 * A slot keeps its own copy, given out as a copy; a replaced copy is zeroed.
 */
public class PinCache {
    private static final PinCache instance = new PinCache();
    private final byte[][] slots = new byte[4][];

    public static PinCache getInstance() {
        return instance;
    }

    public synchronized void setPinBytes(int slot, byte[] secret) {
        clear(slots[slot]);
        slots[slot] = secret == null ? null : secret.clone();
    }

    public void setPin(int slot, Editable text) {
        byte[] secret = text == null ? null : toSecret(CharBuffer.wrap(text));
        setPinBytes(slot, secret);
        clear(secret);
    }

    public synchronized byte[] getPin(int slot) {
        return slots[slot] == null ? null : slots[slot].clone();
    }

    public static void clear(byte[] secret) {
        if (secret != null) {
            Arrays.fill(secret, (byte) 0);
        }
    }

    public static char[] decodePin(byte[] secret) {
        CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(secret));
        char[] pin = Arrays.copyOf(chars.array(), chars.limit());
        Arrays.fill(chars.array(), '\0');
        return pin;
    }

    public static byte[] toSecret(char[] pin) {
        return toSecret(CharBuffer.wrap(pin));
    }

    private static byte[] toSecret(CharBuffer chars) {
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(chars);
        byte[] secret = Arrays.copyOf(bytes.array(), bytes.limit());
        Arrays.fill(bytes.array(), (byte) 0);
        return secret;
    }

    /** Compares two fields char by char, without making Strings of them. */
    public static boolean pinsMatch(Editable first, Editable second) {
        if (first == null || second == null || first.length() != second.length()) {
            return false;
        }
        for (int i = 0; i < first.length(); i++) {
            if (first.charAt(i) != second.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
