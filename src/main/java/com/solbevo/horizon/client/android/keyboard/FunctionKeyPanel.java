package com.solbevo.horizon.client.android.keyboard;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solbevo.horizon.client.android.R;

/**
 * The floating F1-F12 panel, opened from the Fn key of the arrow-key panel and placed next to it.
 */
public class FunctionKeyPanel extends KeyboardPopup {
    private static final int KEYS_PER_ROW = 6;

    public FunctionKeyPanel(Context context, KeyboardManager keyboard, View anchorView) {
        super(context, keyboard, anchorView);
    }

    /**
     * Builds the two rows of function keys and measures the popup, so that the arrow-key panel can
     * place it by its size.
     */
    public void positionFunctionPopup() {
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < 12; i++) {
            if (i % KEYS_PER_ROW == 0) {
                row = new LinearLayout(context);
                rows.addView(row);
            }
            Button key = new Button(context);
            key.setText("F" + (i + 1));
            key.setBackgroundResource(R.drawable.keybutton_normal);
            // F1-F10 are 0x3B-0x44; F11 and F12 are 0x57 and 0x58.
            key.setTag(new ScanCodeKey(i < 10 ? 0x3B + i : 0x57 + i - 10, keyboard));
            key.setOnClickListener(keyboard.getClickListener());
            row.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        popupWindow.setContentView(rows);
        popupWindow.setBackgroundDrawable(null);
        measurePopup();
    }
}
