/*
 * Manages keyboard input from three toggleable panels and from hardware keys. Panel taps run the
 * KeyActionHandler stored in the tapped view's tag. Hardware KeyEvents are turned into scancodes
 * in handleKeyEvent, using the current layout's character map and then a fixed scancode table.
 * Each key path builds a Vector of VDPKeyboardPacket and hands it to one static KeyEventSender
 * thread, which forwards batches to native code in queue order. sendKeyCombo, sendCtrlAltDel and
 * handleKeyEvent each end by releasing pressed on-screen modifiers, so those act once.
 */
package com.solbevo.horizon.client.android.keyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.cdk.Util;
import com.solbevo.horizon.client.android.keyboard.KeyStateManager.KeyState;
import com.solbevo.horizon.client.android.keyboard.KeyStateManager.ModifierKey;
import com.solbevo.horizon.client.android.settings.SettingsManager;
import com.solbevo.horizon.client.android.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A class for managing the creation and interaction of keyboard panels.
 */
public class KeyboardManager {
    /**
     * IDs of on-screen keyboard panels.
     */
    public enum ViewType {
        AuxIm,
        ArrowKey,
        FunctionKey,
    }

    /**
     * Part of a key mapping.
     */
    public static class KeyMapping {
        /**
         * Used by handleKeyEvent as the scancode to send for the mapped character.
         */
        public int keyCode;

        /**
         * handleKeyEvent ignores this and reads only keyCode.
         */
        public boolean needsShift;
    }

    /**
     * Callback for keyboard layout changes.
     */
    public interface LayoutListener {
        /**
         * Called when the keyboard layout is set.
         */
        void onLayoutChanged(int layout);
    }

    /**
     * Callback for observing keyboard panel actions.
     */
    public interface KeyActionListener {
        /**
         * Called when a shown panel is hidden by releaseAllPanels().
         */
        public void onRelease();

        public void onKeyPressed(int keyCode);
    }

    /**
     * Lock state information applied by syncLockState().
     */
    public static class KeyEventParams {
        public int action;

        public int eventTime;

        /**
         * syncLockState reads only bit 4 of this, as Caps Lock being on.
         */
        public int modifierFlags;

        public int source;

        /**
         * Stored as the long-press timeout, in milliseconds.
         */
        public int timeoutMillis;
    }

    static final String TAG = "KeyboardManager";

    private static final String ACTION_CHANGE_KEYBOARD_LAYOUT =
            "com.solbevo.horizon.client.android.CHANGE_KEYBOARD_LAYOUT";
    /**
     * Packet type values; KeyEventSender passes the unicode flag to native code when a single
     * packet has type 1.
     */
    public static final int     KEY_TYPE_SCANCODE             = 0;
    public static final int     KEY_TYPE_UNICODE              = 1;

    /**
     * Static, so the value is shared by all managers. It starts at the system long-press timeout,
     * LongPressRepeater uses it as its repeat delay, and syncLockState can overwrite it.
     */
    private static int             longPressTimeout = ViewConfiguration.getLongPressTimeout();

    /**
     * One sender thread for all managers. It is not started here; restartSender stops it and
     * starts a fresh one.
     */
    private static KeyEventSender keySender         = new KeyEventSender();
    private View                   rootView;
    private Map<ViewType, ToggleKey> panels   = new HashMap<ViewType, ToggleKey>();
    private KeyStateManager keyStates  = KeyStateManager.createDefault();
    /**
     * Set by handleKeyEvent from hardware down and up events, so releaseHeldKeys can later send
     * key-up for any of them still held.
     */
    private boolean                altGrHeld;
    private boolean                altHeld;
    private ArrowKeyPanel          arrowPanel;

    /**
     * Shared click listener that routes every tap to handleClick.
     */
    private View.OnClickListener   clickListener  = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View v) {
                                                          handleClick(v);
                                                      }
                                                  };

    /**
     * Null until setLayout runs, so every lookup checks it for null first.
     */
    private Map<Character, KeyMapping> charMap;

    /**
     * Acts only on its own action. It picks the Japanese key layout from a boolean extra, then
     * calls setLayout with the unchanged current layout ID so charMap is fetched again and
     * layoutListener hears of it.
     */
    private BroadcastReceiver          layoutReceiver = new BroadcastReceiver() {
                                                         @Override
                                                         public void onReceive(Context context,
                                                                 Intent intent) {
                                                             if (ACTION_CHANGE_KEYBOARD_LAYOUT
                                                                     .equals(intent.getAction())) {
                                                                 String keyLayout = intent
                                                                         .getBooleanExtra(
                                                                                 "com.solbevo.horizon.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT",
                                                                                 false) ?
                                                                                         KeyboardLayouts.JAPANESE_106
                                                                                         : "ja-JP_101/102";
                                                                 KeyboardLayouts
                                                                         .setKeyLayout(KeyboardLayouts.LAYOUT_JAPANESE,
                                                                                 keyLayout);
                                                                 setLayout(layout);
                                                             }
                                                         }
                                                     };

    private LongPressRepeater      longPressRepeater;
    private FunctionKeyPanel       functionPanel;

    /**
     * Each call is one batch. A batch of one packet goes out through sendKeyEvent and a larger one
     * through onKeyboardPackets, and batches leave in the order they were queued.
     */
    public static void sendPackets(Vector<VDPKeyboardPacket> packets) {
        keySender.enqueue(packets);
    }

    /**
     * Simulate Ctrl+V operation
     */
    public synchronized static void sendCtrlV() {
        // Built as one batch so all four packets reach native code in a single call. 29 is the
        // Ctrl scan code from KeyStateManager; it is pressed first and released last, around key
        // 47.
        Vector<VDPKeyboardPacket> combo = new Vector<VDPKeyboardPacket>();
        combo.add(createPacket(KEY_TYPE_SCANCODE, 29, true));
        combo.add(createPacket(KEY_TYPE_SCANCODE, 47, true));
        combo.add(createPacket(KEY_TYPE_SCANCODE, 47, false));
        combo.add(createPacket(KEY_TYPE_SCANCODE, 29, false));
        sendPackets(combo);
    }

    /**
     * Static, so the change applies to every manager and to all LongPressRepeater loops from their
     * next repost.
     */
    public static void setLongPressTimeout(int timeout) {
        longPressTimeout = timeout;
    }

    private static VDPKeyboardPacket createPacket(int type, int code, boolean isDown) {
        return new VDPKeyboardPacket(type, code, isDown);
    }

    public static int getLongPressTimeout() {
        return longPressTimeout;
    }

    /**
     * Hides the soft keyboard of the session window that has the focus in this process, if any.
     */
    public static void hideSoftKeyboard() {
        com.solbevo.horizon.client.android.unity.UnityManagerImpl.Window window =
                com.solbevo.horizon.client.android.unity.UnityManagerImpl.getInstance().getFocusedWindow();
        // Does nothing unless a focused window with an activity exists; the decor view supplies
        // the window token to hide input from.
        if (window != null && window.activity != null) {
            android.view.View focus = window.activity.getWindow().getDecorView();
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                    window.activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Current layout ID. handleKeyEvent compares it with LAYOUT_KOREAN, and layoutReceiver passes
     * it back to setLayout.
     */
    private int                      layout;

    private KeyActionListener        keyActionListener;

    private LayoutListener           layoutListener;

    private KeyEventListener         keyEventListener;
    private AuxKeyPanel              auxPanel;

    private boolean                  tabHeld;

    /**
     * Entries are only added and removed here; removal matches with KeyEvent equals and returns
     * false when the event is absent.
     */
    private List<KeyEvent>           pendingEvents = new ArrayList<KeyEvent>();

    /**
     * The receiver is guarded by a permission and not exported. A long press repeats the button's
     * own action by calling handleClick again. All three ViewType values are registered, so
     * panels.get never returns null for a ViewType. loadDefaults runs before setLayout so that
     * getCharMap has layout data to return.
     */
    public KeyboardManager(Context context, View rootView, ViewGroup auxKeyboardFrame) {
        this.rootView = rootView;
        longPressRepeater = new LongPressRepeater() {
            @Override
            public void onRepeat(View view, int count) {
                handleClick(view);
            }
        };
        context.registerReceiver(layoutReceiver,
                new IntentFilter(ACTION_CHANGE_KEYBOARD_LAYOUT),
                "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST",
                null,
                Context.RECEIVER_NOT_EXPORTED);

        auxPanel = new AuxKeyPanel(context,
                this,
                auxKeyboardFrame);
        auxPanel.initViews();
        panels.put(ViewType.AuxIm, auxPanel);

        arrowPanel = new ArrowKeyPanel(context, this, rootView);
        arrowPanel.initViews();
        panels.put(ViewType.ArrowKey, arrowPanel);

        functionPanel = new FunctionKeyPanel(context, this, rootView);
        functionPanel.positionFunctionPopup();
        panels.put(ViewType.FunctionKey, functionPanel);

        KeyboardLayouts.loadDefaults(context);
        setLayout(KeyboardLayouts.LAYOUT_US);
    }

    /**
     * Every view wired to this listener or to the long-press repeater must carry a
     * KeyActionHandler as its tag, or the cast fails. The aux panel is cleared before the action
     * runs.
     */
    private void handleClick(View view) {
        Util.updateLastUserActivityTimestampInSeconds();

        clearAuxPanel();
        KeyActionHandler handler = (KeyActionHandler) view.getTag();
        handler.perform();
    }

    /**
     * Returns early if any open panel is also a KeyViewProvider, so modifier buttons stay pressed
     * while such a panel is on. Otherwise pressed modifiers are released.
     */
    protected void releaseIfNoPanelActive() {
        for (ViewType panel : panels.keySet()) {
            ToggleKey currentPanel =  panels.get(panel);
            if (currentPanel instanceof KeyViewProvider &&
                    currentPanel.isOn()) {
                return;
            }
        }
        releaseModifiers();
    }

    /**
     * Sends one packet as its own batch, so it takes the single-packet sendKeyEvent path.
     */
    protected void sendKey(int keyCode, boolean down, boolean isUnicode) {
        Vector<VDPKeyboardPacket> ps = new Vector<VDPKeyboardPacket>();
        ps.add(createPacket(isUnicode ?
                KEY_TYPE_UNICODE : KeyboardManager.KEY_TYPE_SCANCODE,
                keyCode,
                down));
        sendPackets(ps);
    }

    /**
     * Encode and send unicode text.
     * 
     * @param string text to type
     */
    public void typeText(String string) {
        // Runs on a background thread. Each UTF-16 char becomes a down and an up packet, so a
        // surrogate pair goes out as two separate units. The size check runs after each pair, so a
        // batch is flushed at 202 packets, that is 101 chars. The last sendPackets runs even when
        // nothing is left, as with an empty string. The returned count is the number of strings,
        // here 1.
        new AsyncTask<String, Integer, Integer>() {
            @Override
            protected Integer doInBackground(String... strings) {
                int count = strings.length;

                Vector<VDPKeyboardPacket> packets = new Vector<VDPKeyboardPacket>();
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < strings[i].length(); j++) {
                        char c = strings[i].charAt(j);
                        packets.add(createPacket(KEY_TYPE_UNICODE, c,
                                true));
                        packets.add(createPacket(KEY_TYPE_UNICODE, c,
                                false));

                        // Send in batches of about 200 packets
                        if (packets.size() > 200) {
                            sendPackets(packets);
                            packets = new Vector<VDPKeyboardPacket>();
                        }
                    }
                }
                sendPackets(packets);
                return count;
            }
        } .execute(string);
    }

    /**
     * Send a standard keyboard with the shift modifier.
     */
    public void sendKeyCombo(int keyCode, boolean needsShift) {
        // Every sendKey call is a separate batch; the sender's queue keeps them in order, so Shift
        // (42, the KEY_SHIFT scan code) goes down before the key and up after it.
        if (needsShift) {
            sendKey(42,
                    true,
                    false);
        }
        sendKey(keyCode, true, false);
        sendKey(keyCode, false, false);
        if (needsShift) {
            sendKey(42,
                    false,
                    false);
        }
        releaseModifiers();
    }

    /**
     * Replaces charMap for the new ID and tells layoutListener. layoutReceiver also comes here,
     * passing the same ID, to pick up a changed key layout.
     */
    public void setLayout(int layoutId) {
        this.layout = layoutId;
        AppLog.debug(TAG, "Set keyboardLayout to (" + layoutId + ")");

        charMap = KeyboardLayouts.getCharMap(layoutId);

        if (layoutListener != null) {
            layoutListener.onLayoutChanged(layoutId);
        }
    }

    /**
     * Sets an observer to be notified of key events.
     */
    public void setKeyEventListener(KeyEventListener listener) {
        this.keyEventListener = listener;
    }

    /**
     * Only updates local state and button images; no packet is sent. Bit 1 of lockstates means the
     * Caps Lock state is valid, and bit 2 means the timeout should be applied. For example,
     * lockstates 3 with modifierFlags 4 shows Caps Lock as PRESSED and sets the timeout, while
     * lockstates 2 leaves Caps Lock alone.
     */
    public void syncLockState(KeyEventParams p, int lockstates) {
        if ((lockstates & 1) != 0) {
            if ((p.modifierFlags & 4) != 0) {
                keyStates.setState(ModifierKey.KEY_CAPS_LOCK,  KeyStateManager.KeyState.KEY_PRESSED);
            } else {
                keyStates.setState(ModifierKey.KEY_CAPS_LOCK, KeyStateManager.KeyState.KEY_NORMAL);
            }
        }
         if ((lockstates & 2) != 0) {
             setLongPressTimeout(p.timeoutMillis);
         }
    }

    public void setPanelOn(ViewType panel, boolean on) {
        // ToggleKey.setOn ignores a request for the state the panel is already in, so repeated
        // calls are harmless.
        ToggleKey keyPanel = panels.get(panel);
        keyPanel.setOn(on);
    }

    public void setPanelListener(ViewType panel, ToggleStateListener listener) {
        panels.get(panel).setListener(listener);
    }

    public void setKeyActionListener(KeyActionListener listener) {
        this.keyActionListener =  listener;
    }

    public void setLayoutListener(LayoutListener listener) {
        this.layoutListener = listener;
    }


    /**
     * @param panel
     * @param sticky passed to the panel's setLocked()
     */
    public void setPanelSticky(ViewType panel, boolean sticky) {
        panels.get(panel).setLocked(sticky);
    }

    public boolean removePendingEvent(KeyEvent event) {
        return pendingEvents.remove(event);
    }

    public void togglePanel(ViewType panel) {
        setPanelOn(panel, !isPanelOn(panel));
    }

    /**
     * Unbinds KeyboardManager's interest in events from other components.
     * 
     * @param context
     */
    public void unregisterReceiver(Context context) {
        try {
            // Any exception is swallowed, for example when the receiver was never registered with
            // this context.
            context.unregisterReceiver(layoutReceiver);
        } catch (Exception e) {}
    }

    public void resumeAuxPanel() {
        if (auxPanel != null) auxPanel.resume();
    }

    public void clearAuxPanel() {
        if (auxPanel != null) auxPanel.clear();
    }

    /**
     * Release all pressed modifier keys except Caps Lock.
     */
    protected void releaseModifiers() {
        // Releases only keys in KEY_PRESSED; STICKY_PRESSED keys and Caps Lock keep their state.
        // Each released key is repainted through setState and then gets a key-up with its scan
        // code.
        KeyStateManager.ModifierKey key;
        for (int i = 0; i < KeyStateManager.ModifierKey.values().length; i++) {
            key = KeyStateManager.ModifierKey.values()[i];
            if (key != KeyStateManager.ModifierKey.KEY_CAPS_LOCK &&
                    keyStates.getState(key) == KeyStateManager.KeyState.KEY_PRESSED) {
                keyStates.setState(key, KeyStateManager.KeyState.KEY_NORMAL);
                sendKey(KeyStateManager.getScanCode(key), false, false);
            }
        }
    }

    /**
     * Returns null both when no layout map is loaded and when the character has no mapping.
     */
    protected KeyMapping findMapping(Character c) {
        if (charMap == null) {
            return null;
        }
        return charMap.get(c);
    }

    /**
     * Returns a panel based on an id.
     */
    public ToggleKey getPanel(ViewType id) {
        return panels.get(id);
    }

    public KeyStateManager getKeyStates() {
        return keyStates;
    }

    protected View.OnClickListener getClickListener() {
        return clickListener;
    }

    public KeyActionListener getKeyActionListener() {
        return keyActionListener;
    }

    protected LongPressRepeater getLongPressRepeater() {
        return longPressRepeater;
    }

    /**
     * Send Ctrl+Alt+Insert, then release modifiers and toggle the aux panel.
     */
    public synchronized void sendCtrlAltDel() {
        // One batch: Ctrl (29) and Alt (56), the KeyStateManager scan codes, go down, key 338 is
        // pressed and released, then both modifiers go up. Afterwards on-screen modifiers are
        // released and the aux panel is flipped.
        Vector<VDPKeyboardPacket> combo = new Vector<VDPKeyboardPacket>();
        combo.add(createPacket(KEY_TYPE_SCANCODE, 29, true));
        combo.add(createPacket(KEY_TYPE_SCANCODE, 56, true));
        combo.add(createPacket(KEY_TYPE_SCANCODE, 338, true));
        combo.add(createPacket(KEY_TYPE_SCANCODE, 338, false));
        combo.add(createPacket(KEY_TYPE_SCANCODE, 29, false));
        combo.add(createPacket(KEY_TYPE_SCANCODE, 56, false));
        sendPackets(combo);
        releaseModifiers();
        togglePanel(ViewType.AuxIm);
    }

    /**
     * Returns false to leave an event to Android and true once it is consumed or sent. Special
     * keys are filtered first. The scancode is then taken from the charMap by unicode char, then
     * by display label, then from SCAN_CODES, with numpad keys forced to the table value and the
     * event's own scan code as the last resort.
     */
    public boolean handleKeyEvent(final int keyCode, final KeyEvent event) {
        // The Menu key is left to Android when its scan code is above the F12 entry in the table
        // or when SettingsManager reports enabled.
        if (keyCode == KeyEvent.KEYCODE_MENU &&
                (event.getScanCode() > KeyboardLayouts.SCAN_CODES[KeyEvent.KEYCODE_F12][1] ||
                SettingsManager.getInstance().isEnabled())) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_CAPS_LOCK) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            // Caps Lock acts only on the down event and sends a toggle only when local state and
            // the event agree. For example, local NORMAL with the event showing it off sends 58
            // down and up, while local NORMAL with it on is consumed silently. The local state
            // itself is changed only through syncLockState.
            KeyState keyState = keyStates.getState(ModifierKey.KEY_CAPS_LOCK);
            boolean isPressed = (keyState == KeyState.KEY_PRESSED && !event.isCapsLockOn());
            isPressed = isPressed || (keyState == KeyState.KEY_NORMAL && event.isCapsLockOn());
            if (isPressed) {
                return true;
            }
            Util.updateLastUserActivityTimestampInSeconds();
            sendKey(58, true, false);
            sendKey(58, false, false);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_EISU) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            // EISU and KANA are always consumed, but send 241 or 242 only under the Korean layout.
            if (layout == KeyboardLayouts.LAYOUT_KOREAN) {
                sendKey(241, true, false);
                sendKey(241, false, false);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_KANA) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            if (layout == KeyboardLayouts.LAYOUT_KOREAN) {
                sendKey(242, true, false);
                sendKey(242, false, false);
            }
            return true;
        } else if (Utility.isChromeOs()) {
            // On ChromeOS, leave these meta state combinations unhandled.
            int metaState = event.getMetaState();
            if (metaState == (KeyEvent.META_NUM_LOCK_ON | KeyEvent.META_ALT_ON | KeyEvent.META_ALT_RIGHT_ON)) {
                return false;
            } else if (keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET) {
                if (metaState == (KeyEvent.META_NUM_LOCK_ON | KeyEvent.META_ALT_ON
                        | KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON)) {
                    return false;
                }
            } else if (keyCode == KeyEvent.KEYCODE_GRAVE) {
                if (metaState == KeyEvent.META_NUM_LOCK_ON) {
                    return false;
                }
            }
        }

        // Guards the SCAN_CODES[keyCode] lookups below against codes beyond the table.
        if (keyCode >= KeyboardLayouts.SCAN_CODES.length) {
            return false;
        }

        int unicode = 0, scancode = -1;
        char[] chars = null;
        // getUnicodeChar can return a value that toChars rejects; the exception is logged and
        // chars stays null, which skips the unicode lookup.
        try {
            unicode = event.getUnicodeChar();
            chars = Character.toChars(unicode);
        } catch (Exception e) {
            AppLog.errorWithThrowable(TAG, "Exception in getting character from key event", e);
        }

        // Only a single-char code point is looked up, so supplementary characters fall through to
        // the display-label path.
        if (unicode > 0 && chars != null && chars.length == 1 && charMap != null) {
            KeyMapping mapping = charMap.get(chars[0]);
            if (mapping != null) {
                scancode = mapping.keyCode;
            }
        }
        if (scancode == -1) {
            char displaylabel = event.getDisplayLabel();
            KeyMapping mapping = null;
            if (displaylabel != 0 && charMap != null) {
                mapping = charMap.get(displaylabel);
            }
            if (mapping != null) {
                scancode = mapping.keyCode;
            } else if (keyCode >= 0) {
                scancode = KeyboardLayouts.SCAN_CODES[keyCode][1];
            }
        }

        // Num lock and numpad keys always use the table's scancode
        if (keyCode >= KeyEvent.KEYCODE_NUM_LOCK && keyCode <= KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN) {
            // Numpad and Num Lock codes override any charMap match, so for example the numpad 1
            // key is not sent as the main row's 1.
            scancode = KeyboardLayouts.SCAN_CODES[keyCode][1];
        }

        // The event's own scan code is used for unknown keys, for unresolved ones, and for a Menu
        // key whose table code differs from the hardware code.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN || scancode == -1 || (keyCode == KeyEvent.KEYCODE_MENU && scancode != event.getScanCode())) {
            scancode = event.getScanCode();
        }

        if (scancode <= -1) {
            return false;
        }

        boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);

        // Records whether Alt, AltGr or Tab is now down, so releaseHeldKeys can release them
        // later.
        switch (scancode) {
            case 56:
                altHeld = down;
                break;
            case 312:
                altGrHeld = down;
                break;
            case 15:
                tabHeld = down;
                break;
            default:
                break;
        }

        // Modifiers are released after every event, including the down event, so a tapped
        // on-screen modifier applies only to the next hardware key.
        sendKey(scancode, down, false/*isUnicode*/);

        // Release held modifiers
        releaseModifiers();
        return true;
    }

    /**
     * Hides all keyboard panels and alerts listeners if a panel was shown.
     * 
     * @return {@code true} if there was some panel shown prior to this operation
     */
    public boolean releaseAllPanels() {
        // onRelease fires once for each panel that was on, so two open panels give two calls.
        boolean wasInputUsed = false;
        for (ViewType panelId : ViewType.values()) {
            if (isPanelOn(panelId)) {
                setPanelOn(panelId, false);
                if (keyActionListener != null) {
                    keyActionListener.onRelease();
                }
                wasInputUsed = true;
            }
        }
        return wasInputUsed;
    }

    public void addPendingEvent(KeyEvent event) {
        pendingEvents.add(event);
    }

    public void releaseHeldKeys() {
        // Each flag is cleared after its key-up is sent, so a second call sends nothing.
        if (tabHeld) {
            sendKey(15, false, false);
            tabHeld = false;
        }
        if (altHeld) {
            sendKey(56, false, false);
            altHeld = false;
        }
        if (altGrHeld) {
            sendKey(312, false, false);
            altGrHeld = false;
        }
    }

    public boolean isPanelOn(ViewType panelId) {
        return panels.get(panelId).isOn();
    }

    /**
     * Closes the function panel if open and refreshes all panels.
     */
    public void refreshPanels() {
        // The function panel is closed first, so its refresh below finds it off and does not
        // reopen it.
        ToggleKey functionPanel = panels.get(ViewType.FunctionKey);
        if (functionPanel.isOn()) {
            functionPanel.toggle();  // close function panel
        }
        for (ToggleKey panel : panels.values()) {
            panel.refresh();
        }
    }

    protected boolean dispatchKey(int keyCode, KeyEvent event) {
        // The listener sees every event. Only a Back key release hides panels, and it returns
        // true, consuming Back, only if a panel was open.
        if (keyEventListener != null) {
            keyEventListener.onKeyEvent(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return releaseAllPanels();
        }
        return false;
    }

    public void refreshArrowPanel() {
        // Does nothing while the arrow panel is hidden.
        if (isPanelOn(ViewType.ArrowKey)) {
            // Refresh arrow panel
            arrowPanel.onDeactivated();
            arrowPanel.restoreDisplayedPage();
        }
    }

    public void reopenAuxPanel() {
        ViewType panelID = ViewType.AuxIm;
        // Switching off then on re-runs onDeactivated and onActivated and notifies the listener
        // both times.
        if (isPanelOn(panelID)) {
            // Reopen the same Aux panel again
            setPanelOn(panelID, false);
            setPanelOn(panelID, true);
        }
    }

    public void restartSender() {
        // The old thread exits on its next semaphore wake; the new one becomes the shared sender
        // for all managers.
        keySender.requestStop();
        keySender = new KeyEventSender();
        keySender.start();
    }

}
