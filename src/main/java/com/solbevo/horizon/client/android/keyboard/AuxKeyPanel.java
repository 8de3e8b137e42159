package com.solbevo.horizon.client.android.keyboard;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * The on-screen keyboard: a field docked in the session's container that takes the soft
 * keyboard's input. Each typed character goes out as the remote layout's key (with Shift where it
 * needs it) or, with no such key, as a unicode character; Enter and Backspace go out as keys.
 */
public class AuxKeyPanel extends ToggleKey {
    private final Context context;
    private final ViewGroup container;
    private MonitoredEditText input;
    private boolean shown;
    private boolean clearing;

    public AuxKeyPanel(Context context, KeyboardManager keyboard, ViewGroup container) {
        super(keyboard);
        this.context = context;
        this.container = container;
    }

    public void initViews() {
        input = new MonitoredEditText(context, null);
        input.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setAlpha(0);
        input.setPlaceholderMode(true);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (clearing) {
                    return;
                }
                if (count > before) {
                    type(s.subSequence(start + before, start + count).toString());
                }
                // Deleted characters, the placeholder included, go out as Backspace.
                for (int i = count; i < before; i++) {
                    keyboard.sendKeyCombo(0x0E, false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Keys that the soft keyboard sends as key events (Enter, Del on an empty field, arrows).
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode != KeyEvent.KEYCODE_BACK && keyboard.handleKeyEvent(keyCode, event);
            }
        });
        // The soft keyboard's Enter on this one-line field comes as its editor action ("Done"): it goes out as Enter.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event == null) {
                    keyboard.sendKeyCombo(0x1C, false);
                }
                return event == null;
            }
        });
        input.setVisibility(View.GONE);
        container.addView(input, new ViewGroup.LayoutParams(1, 1));
    }

    private void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00A0') {
                continue;
            }
            KeyboardManager.KeyMapping mapping = keyboard.findMapping(c);
            if (mapping != null) {
                keyboard.sendKeyCombo(mapping.keyCode, mapping.needsShift);
            } else {
                keyboard.typeText(String.valueOf(c));
            }
        }
    }

    /** Opens the on-screen keyboard. */
    public void show() {
        setOn(true);
    }

    @Override
    protected void onActivated() {
        shown = true;
        input.setVisibility(View.VISIBLE);
        input.requestFocus();
        inputMethodManager().showSoftInput(input, InputMethodManager.SHOW_FORCED);
    }

    @Override
    protected void onDeactivated() {
        shown = false;
        inputMethodManager().hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.setVisibility(View.GONE);
    }

    @Override
    public boolean isOn() {
        return shown;
    }

    /** Shows the soft keyboard again after the screen comes back. */
    public void resume() {
        if (shown) {
            onActivated();
        }
    }

    /** Drops what the field holds; it has been sent. */
    public void clear() {
        clearing = true;
        input.resetText();
        clearing = false;
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
