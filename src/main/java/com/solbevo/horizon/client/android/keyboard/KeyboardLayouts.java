package com.solbevo.horizon.client.android.keyboard;

import android.content.Context;
import android.view.KeyEvent;

import com.solbevo.horizon.client.android.util.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * The scancode tables that keys are looked up in: Android key codes to PC (set 1) scancodes, with
 * extended keys as 0x100 | code, and per remote keyboard layout the characters that its keys type.
 */
public final class KeyboardLayouts {
    /** Layout ids as the remote side reports them (KeyboardManager.setLayout). */
    static final int LAYOUT_US = 1, LAYOUT_JAPANESE = 92, LAYOUT_KOREAN = 96;
    static final String JAPANESE_106 = "ja-JP_106/109";
    private static final String PREF_JAPANESE_106 =
            "com.solbevo.horizon.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT";

    /** [Android key code] = {key code, scancode}; -1 where the key has no scancode. */
    public static final int[][] SCAN_CODES = new int[KeyEvent.KEYCODE_KANA + 1][];

    private static final Map<Integer, String> layoutNames = new HashMap<>();
    private static final Map<Character, KeyboardManager.KeyMapping> US = new HashMap<>();
    private static final Map<Character, KeyboardManager.KeyMapping> JAPANESE = new HashMap<>();

    static {
        for (int i = 0; i < SCAN_CODES.length; i++) {
            SCAN_CODES[i] = new int[] {i, -1};
        }
        String letters = "abcdefghijklmnopqrstuvwxyz";
        int[] letterCodes = {0x1E, 0x30, 0x2E, 0x20, 0x12, 0x21, 0x22, 0x23, 0x17, 0x24, 0x25, 0x26, 0x32,
                0x31, 0x18, 0x19, 0x10, 0x13, 0x1F, 0x14, 0x16, 0x2F, 0x11, 0x2D, 0x15, 0x2C};
        for (int i = 0; i < letters.length(); i++) {
            SCAN_CODES[KeyEvent.KEYCODE_A + i][1] = letterCodes[i];
        }
        SCAN_CODES[KeyEvent.KEYCODE_0][1] = 0x0B;
        for (int i = 1; i <= 9; i++) {
            SCAN_CODES[KeyEvent.KEYCODE_0 + i][1] = 0x01 + i;
        }
        for (int i = 0; i < 10; i++) {
            SCAN_CODES[KeyEvent.KEYCODE_F1 + i][1] = 0x3B + i;
        }
        int[] numpad = {0x52, 0x4F, 0x50, 0x51, 0x4B, 0x4C, 0x4D, 0x47, 0x48, 0x49};
        for (int i = 0; i < numpad.length; i++) {
            SCAN_CODES[KeyEvent.KEYCODE_NUMPAD_0 + i][1] = numpad[i];
        }
        int[] keys = {
            KeyEvent.KEYCODE_DPAD_UP, 0x148, KeyEvent.KEYCODE_DPAD_DOWN, 0x150,
            KeyEvent.KEYCODE_DPAD_LEFT, 0x14B, KeyEvent.KEYCODE_DPAD_RIGHT, 0x14D,
            KeyEvent.KEYCODE_COMMA, 0x33, KeyEvent.KEYCODE_PERIOD, 0x34,
            KeyEvent.KEYCODE_ALT_LEFT, 0x38, KeyEvent.KEYCODE_ALT_RIGHT, 0x138,
            KeyEvent.KEYCODE_SHIFT_LEFT, 0x2A, KeyEvent.KEYCODE_SHIFT_RIGHT, 0x36,
            KeyEvent.KEYCODE_TAB, 0x0F, KeyEvent.KEYCODE_SPACE, 0x39, KeyEvent.KEYCODE_ENTER, 0x1C,
            KeyEvent.KEYCODE_DEL, 0x0E, KeyEvent.KEYCODE_GRAVE, 0x29, KeyEvent.KEYCODE_MINUS, 0x0C,
            KeyEvent.KEYCODE_EQUALS, 0x0D, KeyEvent.KEYCODE_LEFT_BRACKET, 0x1A,
            KeyEvent.KEYCODE_RIGHT_BRACKET, 0x1B, KeyEvent.KEYCODE_BACKSLASH, 0x2B,
            KeyEvent.KEYCODE_SEMICOLON, 0x27, KeyEvent.KEYCODE_APOSTROPHE, 0x28, KeyEvent.KEYCODE_SLASH, 0x35,
            KeyEvent.KEYCODE_MENU, 0x15D, KeyEvent.KEYCODE_PAGE_UP, 0x149, KeyEvent.KEYCODE_PAGE_DOWN, 0x151,
            KeyEvent.KEYCODE_ESCAPE, 0x01, KeyEvent.KEYCODE_FORWARD_DEL, 0x153,
            KeyEvent.KEYCODE_CTRL_LEFT, 0x1D, KeyEvent.KEYCODE_CTRL_RIGHT, 0x11D,
            KeyEvent.KEYCODE_CAPS_LOCK, 0x3A, KeyEvent.KEYCODE_SCROLL_LOCK, 0x46,
            KeyEvent.KEYCODE_META_LEFT, 0x15B, KeyEvent.KEYCODE_META_RIGHT, 0x15C,
            KeyEvent.KEYCODE_SYSRQ, 0x137, KeyEvent.KEYCODE_MOVE_HOME, 0x147, KeyEvent.KEYCODE_MOVE_END, 0x14F,
            KeyEvent.KEYCODE_INSERT, 0x152, KeyEvent.KEYCODE_F11, 0x57, KeyEvent.KEYCODE_F12, 0x58,
            KeyEvent.KEYCODE_NUM_LOCK, 0x45, KeyEvent.KEYCODE_NUMPAD_DIVIDE, 0x135,
            KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 0x37, KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 0x4A,
            KeyEvent.KEYCODE_NUMPAD_ADD, 0x4E, KeyEvent.KEYCODE_NUMPAD_DOT, 0x53,
            KeyEvent.KEYCODE_NUMPAD_COMMA, 0x7E, KeyEvent.KEYCODE_NUMPAD_ENTER, 0x11C,
            KeyEvent.KEYCODE_NUMPAD_EQUALS, 0x59, KeyEvent.KEYCODE_ZENKAKU_HANKAKU, 0x29,
            KeyEvent.KEYCODE_MUHENKAN, 0x7B, KeyEvent.KEYCODE_HENKAN, 0x79,
            KeyEvent.KEYCODE_KATAKANA_HIRAGANA, 0x70, KeyEvent.KEYCODE_YEN, 0x7D, KeyEvent.KEYCODE_RO, 0x73,
        };
        for (int i = 0; i < keys.length; i += 2) {
            SCAN_CODES[keys[i]][1] = keys[i + 1];
        }

        // US 101/102: each row of keys, unshifted then shifted.
        row(US, "1234567890-=", "!@#$%^&*()_+", 0x02);
        row(US, "qwertyuiop[]", "QWERTYUIOP{}", 0x10);
        row(US, "asdfghjkl;'`", "ASDFGHJKL:\"~", 0x1E);
        row(US, "\\zxcvbnm,./", "|ZXCVBNM<>?", 0x2B);
        row(US, " ", "", 0x39);
        row(US, "\t", "", 0x0F);
        row(US, "\n", "", 0x1C);
        // Japanese 106/109: the symbols sit on other keys, and Ro and Yen are keys of their own.
        row(JAPANESE, "1234567890-^", "!\"#$%&'()\u0000=~", 0x02);
        row(JAPANESE, "qwertyuiop@[", "QWERTYUIOP`{", 0x10);
        row(JAPANESE, "asdfghjkl;:", "ASDFGHJKL+*", 0x1E);
        row(JAPANESE, "]zxcvbnm,./", "}ZXCVBNM<>?", 0x2B);
        row(JAPANESE, "\\", "_", 0x73);
        row(JAPANESE, "\u00A5", "|", 0x7D);
        row(JAPANESE, " ", "", 0x39);
        JAPANESE.put('\n', US.get('\n'));
        JAPANESE.put('\t', US.get('\t'));
    }

    private KeyboardLayouts() {
    }

    /** Keys from firstScanCode on type the characters of plain, and with Shift those of shifted. */
    private static void row(Map<Character, KeyboardManager.KeyMapping> map, String plain, String shifted,
            int firstScanCode) {
        for (int i = 0; i < plain.length(); i++) {
            map.put(plain.charAt(i), mapping(firstScanCode + i, false));
            if (i < shifted.length() && shifted.charAt(i) != 0) {
                map.put(shifted.charAt(i), mapping(firstScanCode + i, true));
            }
        }
    }

    private static KeyboardManager.KeyMapping mapping(int scanCode, boolean needsShift) {
        KeyboardManager.KeyMapping mapping = new KeyboardManager.KeyMapping();
        mapping.keyCode = scanCode;
        mapping.needsShift = needsShift;
        return mapping;
    }

    /** Takes the Japanese keyboard type that the settings chose. */
    public static void loadDefaults(Context context) {
        setKeyLayout(LAYOUT_JAPANESE, Utility.getMigratedPreferences(context).getBoolean(PREF_JAPANESE_106, false)
                ? JAPANESE_106 : "ja-JP_101/102");
    }

    /** Names the keyboard that a layout id stands for, e.g. (92, "ja-JP_106/109"). */
    public static void setKeyLayout(int layoutId, String layoutName) {
        layoutNames.put(layoutId, layoutName);
    }

    /** The characters of a layout and the keys that type them; null for a layout with no map. */
    public static Map<Character, KeyboardManager.KeyMapping> getCharMap(int layoutId) {
        switch (layoutId) {
            case LAYOUT_US:
            case LAYOUT_KOREAN:
                return US;
            case LAYOUT_JAPANESE:
                return JAPANESE_106.equals(layoutNames.get(layoutId)) ? JAPANESE : US;
            default:
                return null;
        }
    }
}
