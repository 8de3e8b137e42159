/*
 * EditText that can keep a leading non-breaking space as a placeholder, so that in this mode an
 * emptied field gets the placeholder back when the caret ends up at the start. In placeholder mode
 * a PlaceholderWatcher reports empty and non-empty states to the EmptyStateListener whenever text
 * shrinks and puts the placeholder back. onSelectionChanged keeps the caret after the placeholder,
 * and getTextWithoutPlaceholder strips it. A KeyPreImeListener sees key events before the IME.
 */
package com.solbevo.horizon.client.android.keyboard;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class MonitoredEditText extends EditText {
    public interface EmptyStateListener {
        void onEmpty();
        void onNotEmpty();
    }

    public interface KeyPreImeListener {
        boolean onPreImeKey(View view, int keyCode, KeyEvent keyEvent);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        // A true result from the listener consumes the key and skips the default handling; false,
        // or no listener, falls through.
        if (keyPreImeListener != null) {
            boolean consumed = keyPreImeListener.onPreImeKey(this, keyCode, keyEvent);
            if (consumed) {
                return true;
            }
        }

        return super.onKeyPreIme(keyCode, keyEvent);
    }

    private EmptyStateListener emptyStateListener = null;
    private PlaceholderWatcher placeholderWatcher = null;
    private KeyPreImeListener keyPreImeListener;

    private boolean placeholderMode = false;

    class PlaceholderWatcher implements TextWatcher {
        /**
         * Snapshot taken before each change so onTextChanged can tell whether the text shrank.
         */
        private String previousText;
        /**
         * True only when the latest change made the text shorter.
         */
        private boolean cleared = false;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            previousText = charSequence.toString();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // The placeholder counts toward length: deleting the last typed character from the
            // placeholder plus "a" leaves length 1 and reports onNotEmpty, while deleting the
            // placeholder itself leaves 0 and reports onEmpty.
            if (charSequence.length() < previousText.length()) {
                cleared = true;
                int length = charSequence.length();
                if (length < 1 && emptyStateListener != null) {
                    emptyStateListener.onEmpty();
                }

                if (length >= 1 && emptyStateListener != null) {
                    emptyStateListener.onNotEmpty();
                }
            } else {
                cleared = false;
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            // The bitwise OR is zero only when both selection ends are 0, so the placeholder is
            // restored after a deletion that leaves the caret at the start; that setText makes the
            // text longer, which resets cleared and prevents a repeat.
            if ((getSelectionStart() | getSelectionEnd()) == 0 && cleared) {
                setText("\u00A0");
            }
        }
    }

    public MonitoredEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlaceholderMode(boolean on) {
        if (placeholderMode == on) {
            // Same status. Return directly.
            return;
        }

        if (on) {
            // The flag is set before setText so onSelectionChanged already clamps the caret; the
            // placeholder is added before the watcher exists, and the second setText with the same
            // text primes previousText and leaves cleared false.
            placeholderMode = on;
            setText("\u00A0" + super.getText().toString());
            placeholderWatcher = new PlaceholderWatcher();
            addTextChangedListener(placeholderWatcher);
            setText(super.getText().toString());
        } else {
            if (placeholderWatcher != null) {
                removeTextChangedListener(placeholderWatcher);
                // Drops the leading placeholder, then leaves placeholder mode before the caret moves.
                String text = getTextWithoutPlaceholder().toString();
                placeholderMode = on;
                setText(text);
            }
            // Also reached when no watcher was ever created, so the flag ends equal to on in both
            // cases.
            placeholderMode = on;
        }
    }

    public Editable getTextWithoutPlaceholder() {
        Editable editable = super.getText();
        String str = editable.toString();

        // Returns a new Editable without the first character, so changes to it do not reach the
        // field; otherwise it returns the field's own Editable.
        if (placeholderMode && str.length() >= 1) {
            return Editable.Factory.getInstance().newEditable(str.substring(1));
        }

        return editable;
    }

    public boolean isPlaceholderMode() {
        return placeholderMode;
    }

    public void resetText() {
        if (placeholderMode) {
            // In placeholder mode the reset keeps one character, the placeholder, rather than
            // none.
            setText("\u00A0");
        } else {
            setText("");
        }
    }

    public void setEmptyStateListener(EmptyStateListener listener) {
        emptyStateListener = listener;
    }

    public void setKeyPreImeListener(KeyPreImeListener listener) {
        keyPreImeListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (!placeholderMode) {
            super.onSelectionChanged(selStart, selEnd);
            return;
        }

        Editable editText = super.getText();
        if (editText != null && editText.length() > 0) {
            // A selection edge before index 1 is moved to 1, and setSelection calls this method
            // again; e.g. (0,0) becomes (1,0), then (1,1), which is then passed on.
            if (selStart < 1) {
                setSelection(1, selEnd);
            } else if (selEnd < 1) {
                setSelection(selStart, 1);
            } else {
                super.onSelectionChanged(selStart, selEnd);
            }
        } else {
            super.onSelectionChanged(selStart, selEnd);
        }
    }
}
