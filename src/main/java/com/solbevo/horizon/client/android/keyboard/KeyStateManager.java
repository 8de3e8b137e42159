/*
 * Tracks the state of five modifier keys and keeps their on-screen buttons in step with it.
 * createDefault fills one map with each key's scan code, starting state and a shared
 * state-to-drawable map. setState then repaints that key's view in every registered
 * KeyViewProvider, but only when the state actually changes. The map is static, so every instance
 * and the static getScanCode read the same entries.
 */
package com.solbevo.horizon.client.android.keyboard;

import android.view.View;

import com.solbevo.horizon.client.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Modifier key state management
 *
 */
 public final class KeyStateManager {
    public enum KeyState {
        KEY_NORMAL,
        KEY_PRESSED,
        KEY_STICKY_PRESSED
    }

    public enum ModifierKey {
        KEY_CTRL,
        KEY_SHIFT,
        KEY_ALT,
        KEY_WINKEY,
        KEY_CAPS_LOCK;
    }

    /**
     * Static, yet filled through an instance in createDefault, so each createDefault call replaces
     * all five entries and puts every key back to KEY_NORMAL for every holder of a manager.
     */
    private static HashMap<ModifierKey, ModifierKeyState> keyStates =
            new HashMap<KeyStateManager.ModifierKey, KeyStateManager.ModifierKeyState>();

    private List<KeyViewProvider> viewProviders = new ArrayList<KeyViewProvider>();

    private KeyStateManager() {
    }

    /**
     * One image map is shared by all five modifiers, so a given KeyState shows the same drawable
     * on every key button.
     */
    public static KeyStateManager createDefault() {
        Map<KeyState, Integer> stateImages = new HashMap<KeyState, Integer>();
        stateImages.put(KeyState.KEY_NORMAL, R.drawable.keybutton_normal);
        stateImages.put(KeyState.KEY_PRESSED, R.drawable.keybutton_pressed);
        stateImages.put(KeyState.KEY_STICKY_PRESSED, R.drawable.keybutton_stickypressed);

        KeyStateManager result = new KeyStateManager();
        result.keyStates.put(ModifierKey.KEY_CTRL, new ModifierKeyState(ModifierKey.KEY_CTRL,
                29, stateImages));
        result.keyStates.put(ModifierKey.KEY_SHIFT, new ModifierKeyState(ModifierKey.KEY_SHIFT,
                42, stateImages));
        result.keyStates.put(ModifierKey.KEY_ALT, new ModifierKeyState(ModifierKey.KEY_ALT,
                56, stateImages));
        result.keyStates.put(ModifierKey.KEY_WINKEY, new ModifierKeyState(ModifierKey.KEY_WINKEY,
                347, stateImages));
        result.keyStates.put(ModifierKey.KEY_CAPS_LOCK, new ModifierKeyState(ModifierKey.KEY_CAPS_LOCK,
                58, stateImages));
        return result;
    }

    /**
     * Works only once createDefault has filled the shared map; for example, KEY_SHIFT returns 42.
     */
    public static int getScanCode(ModifierKey key) {
        return keyStates.get(key).scanCode;
    }

    public void addViewProvider(KeyViewProvider viewProvider) {
        viewProviders.add(viewProvider);
    }

    public KeyState getState(ModifierKey mkey) {
        return keyStates.get(mkey).state;
    }

    /**
     * Setting the state a key already has does nothing, not even a repaint. Each KeyState has a
     * drawable in createDefault's map, so the resource ID lookup finds an entry, and providers
     * that return no view for this key are skipped.
     */
    public void setState(ModifierKey mkey, KeyState state) {
        ModifierKeyState keyState = keyStates.get(mkey);

        if (keyState.state != state) { // If mkeyState changed, we should change the button image.
            keyState.state = state;
            int resoureId = keyState.stateImages.get(state);
            for (int i = 0; i < viewProviders.size(); i++) {
                View view = viewProviders.get(i).getKeyView(mkey);
                if (view != null) {
                    view.setBackgroundResource(resoureId);
                }
            }
        }
    }

    private static class ModifierKeyState {
        public int scanCode;
        public ModifierKey key;
        public KeyState state;
        public Map<KeyState, Integer> stateImages;

        public ModifierKeyState(ModifierKey key, int scanCode, Map<KeyState, Integer> stateImages) {
            this.key = key;
            this.scanCode = scanCode;
            this.state = KeyState.KEY_NORMAL;
            this.stateImages = stateImages;
        }
    }
}
