/*
 * Popup keyboard panel with two pages in a ViewFlipper, a modifier and editing row and a
 * navigation row, that sends key input through the shared KeyboardManager. initViews inflates the
 * layout, binds each key view to a ScanCodeKey or CycleKeyAction through its tag for the
 * keyboard's shared click listener, and records the modifier views for getKeyView. The panel's own
 * onClick closes it, flips pages and toggles the function-key panel, which positionFunctionPopup
 * places beside it. The page last shown is kept in savedPage and reapplied whenever the popup is
 * shown again. initViews must run before any other method, since it creates the flipper.
 */
package com.solbevo.horizon.client.android.keyboard;

import android.content.Context;
import android.view.View;
import android.widget.ViewFlipper;

import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.cdk.Util;
import com.solbevo.horizon.client.android.keyboard.KeyboardManager.ViewType;
import com.solbevo.horizon.client.android.keyboard.KeyStateManager.ModifierKey;

import java.util.HashMap;
import java.util.Map;

public class ArrowKeyPanel extends KeyboardPopup implements KeyViewProvider, View.OnClickListener {
    /**
     * Null until initViews, and most methods dereference it without a check.
     */
    private ViewFlipper flipper;
    /**
     * Holds only the four modifier key views; getKeyView returns null for any other key.
     */
    private Map<ModifierKey, View> viewMap;

    /**
     * Index of the flipper child last shown, 0 or 1; it starts at 0, the page holding the
     * flip-to-modifier button.
     */
    private int savedPage;

    ArrowKeyPanel(Context context, KeyboardManager kbdManager, View anchorView) {
        super(context, kbdManager, anchorView);
        savedPage = 0;
        viewMap = new HashMap<>();
    }

    /**
     * Places the function-key popup above the drag handle when there is room, or else at the
     * current page's flip button plus the fn key's height. diff converts screen to window
     * coordinates. Example: anchor at window y 100 and screen y 160 gives diff -60; a drag icon at
     * screen y 900 becomes 840, and with a 300-pixel panel 840 > 100 + 300, so the popup goes to y
     * 540.
     */
    private void positionFunctionPopup() {
        FunctionKeyPanel functionKeyPanel = (FunctionKeyPanel) keyboard.getPanel(ViewType.FunctionKey);
        int[] anchorLoc = new int[2];

        anchorView.getLocationInWindow(anchorLoc);
        int viewTopInWin = anchorLoc[1];

        anchorView.getLocationOnScreen(anchorLoc);
        int diff = viewTopInWin - anchorLoc[1];
        View arrowFnView = flipper.findViewById(R.id.keyid_arrow_fn);
        int[] loc = new int[2];

        View flipSource;
        if (flipper.getDisplayedChild() == 0) {
            flipSource = flipper.findViewById(R.id.keyid_flipToModifierKeys);
        } else {
            flipSource = flipper.findViewById(R.id.keyid_flipToArrowKeys);
        }

        flipSource.getLocationOnScreen(loc);
        loc[1] += diff;

        View panelRoot = popupWindow.getContentView();
        View dragIcon = panelRoot.findViewById(R.id.keyid_drag);
        int[] dragIconLoc = new int[2];
        dragIcon.getLocationOnScreen(dragIconLoc);
        dragIconLoc[1] += diff;
        int x = dragIconLoc[0];
        int y = dragIconLoc[1];

        // Uses the function panel's current window height, so that panel must already be sized
        // when this runs.
        int panelHeight = functionKeyPanel.getPopupWindow().getHeight();
        if (y > viewTopInWin + panelHeight) {
            functionKeyPanel.updatePosition(x, y - panelHeight);
        } else {
            functionKeyPanel.updatePosition(x, loc[1] + arrowFnView.getHeight());
        }

    }

    @Override
    public View getKeyView(ModifierKey modifierKey) {
        return viewMap.get(modifierKey);
    }

    @Override
    protected void onDeactivated() {
        super.onDeactivated();
        // Only when deactivated on page 1 does it ask the keyboard to release if no other panel is
        // active; page 0 needs nothing extra.
        if (flipper.getDisplayedChild() == 1) {
            keyboard.releaseIfNoPanelActive();
        }
    }

    @Override
    public void setActive(boolean isActive) {
        super.setActive(isActive);
        // Showing this panel always shows the AuxIm panel too, and hiding it turns the
        // function-key panel off if it is on.
        if (isActive) {
            AuxKeyPanel auxImPanel = (AuxKeyPanel) keyboard.getPanel(ViewType.AuxIm);

            auxImPanel.show();
        } else {
            FunctionKeyPanel functionPanel = (FunctionKeyPanel) keyboard.getPanel(ViewType.FunctionKey);
            if (functionPanel.isOn()) {
                functionPanel.setActive(false);
            }
        }
    }

    @Override
    protected void onContentShown() {
        // Measures first so getHeight is valid, then offsets the popup down by half its height
        // before restoring the saved page.
        measurePopup();
        showAtOffset(0, popupWindow.getHeight() / 2);
        flipper.setDisplayedChild(savedPage);
    }

    @Override
    public void onClick(View view) {
        // Every click on the panel's own buttons counts as user activity and clears the aux panel
        // before the button acts.
        Util.updateLastUserActivityTimestampInSeconds();
        keyboard.clearAuxPanel();
        int id = view.getId();
        // 判断id
        switch (id) {
            case R.id.keyid_close: {
                keyboard.togglePanel(ViewType.ArrowKey);
                break;
            }
            case R.id.keyid_flipToModifierKeys:
            case R.id.keyid_flipToArrowKeys:
                // With two children showNext alternates pages, so both flip buttons share this
                // branch; modifiers are released on a flip unless the AuxIm panel is on.
                flipper.showNext();
                if (!keyboard.isPanelOn(ViewType.AuxIm)) {
                    keyboard.releaseModifiers();
                }
                savedPage = flipper.getDisplayedChild();
                break;
            case R.id.keyid_arrow_fn: {
                FunctionKeyPanel panel = (FunctionKeyPanel) keyboard.getPanel(ViewType.FunctionKey);
                panel.toggle();
                // Positioned only after toggling on, so a hidden popup is never moved.
                if (panel.isOn()) {
                    positionFunctionPopup();
                }
                break;
            }
        }
    }

    public void initViews() {
        setContentLayout(R.layout.keyboard_arrowkey);
        View container = popupWindow.getContentView();
        flipper = container.findViewById(R.id.flipper);

        View modifierKeyRow = flipper.findViewById(R.id.linearlayout_modifierkeys);
        View arrowKeyRow = flipper.findViewById(R.id.linearlayout_arrowkeys);

        View escKey = modifierKeyRow.findViewById(R.id.keyid_esc);
        View delKey = modifierKeyRow.findViewById(R.id.keyid_del);
        View ctrlKey = modifierKeyRow.findViewById(R.id.keyid_left_ctrl);
        View shiftKey = modifierKeyRow.findViewById(R.id.keyid_left_shift);
        View altKey = modifierKeyRow.findViewById(R.id.keyid_left_alt);
        View winKey = modifierKeyRow.findViewById(R.id.keyid_winkey);

        View pageUpKey = arrowKeyRow.findViewById(R.id.keyid_pageup);
        View pageDownKey = arrowKeyRow.findViewById(R.id.keyid_pagedown);
        View arrowLeft = arrowKeyRow.findViewById(R.id.keyid_arrowleft);
        View arrowRight = arrowKeyRow.findViewById(R.id.keyid_arrowright);
        View arrowUp = arrowKeyRow.findViewById(R.id.keyid_arrowup);
        View arrowDown = arrowKeyRow.findViewById(R.id.keyid_arrowdown);
        View homeKey = arrowKeyRow.findViewById(R.id.keyid_home);

        // Key views share the keyboard's click listener, which gets each key's action from the tag
        // set below; the close, fn and flip buttons use this panel's onClick instead.
        View.OnClickListener clickListener = keyboard.getClickListener();
        escKey.setOnClickListener(clickListener);
        delKey.setOnClickListener(clickListener);
        ctrlKey.setOnClickListener(clickListener);
        shiftKey.setOnClickListener(clickListener);
        altKey.setOnClickListener(clickListener);
        winKey.setOnClickListener(clickListener);

        pageUpKey.setOnClickListener(clickListener);
        pageDownKey.setOnClickListener(clickListener);
        arrowLeft.setOnClickListener(clickListener);
        arrowRight.setOnClickListener(clickListener);
        arrowUp.setOnClickListener(clickListener);
        arrowDown.setOnClickListener(clickListener);
        homeKey.setOnClickListener(clickListener);

        ScanCodeKey esc = new ScanCodeKey(1, keyboard);        // 创建各种物理键的输入逻辑
        ScanCodeKey del = new ScanCodeKey(339, keyboard);
        // Modifiers get a CycleKeyAction bound to a ModifierKey rather than a fixed scan code.
        CycleKeyAction leftCtrl = new CycleKeyAction(ModifierKey.KEY_CTRL, keyboard);
        CycleKeyAction leftShift = new CycleKeyAction(ModifierKey.KEY_SHIFT, keyboard);
        CycleKeyAction leftAlt = new CycleKeyAction(ModifierKey.KEY_ALT, keyboard);
        CycleKeyAction winKeyAction = new CycleKeyAction(ModifierKey.KEY_WINKEY, keyboard);

        ScanCodeKey pageup = new ScanCodeKey(329, keyboard);
        ScanCodeKey pagedown = new ScanCodeKey(337, keyboard);
        ScanCodeKey left = new ScanCodeKey(331, keyboard);
        ScanCodeKey right = new ScanCodeKey(333, keyboard);
        ScanCodeKey up = new ScanCodeKey(328, keyboard);
        ScanCodeKey down = new ScanCodeKey(336, keyboard);
        ScanCodeKey home = new ScanCodeKey(327, keyboard);

        escKey.setTag(esc);        // 把逻辑对象绑到View接口的tag上作为默认值
        delKey.setTag(del);
        ctrlKey.setTag(leftCtrl);
        shiftKey.setTag(leftShift);
        altKey.setTag(leftAlt);
        winKey.setTag(winKeyAction);

        pageUpKey.setTag(pageup);
        pageDownKey.setTag(pagedown);
        arrowLeft.setTag(left);
        arrowRight.setTag(right);
        arrowUp.setTag(up);
        arrowDown.setTag(down);
        homeKey.setTag(home);

        // Long-press repeat goes only to delete, page up, page down and the four arrows; esc, home
        // and the modifiers have none.
        LongPressRepeater repeater = keyboard.getLongPressRepeater();
        delKey.setOnLongClickListener(repeater);
        pageUpKey.setOnLongClickListener(repeater);
        pageDownKey.setOnLongClickListener(repeater);
        arrowLeft.setOnLongClickListener(repeater);
        arrowRight.setOnLongClickListener(repeater);
        arrowUp.setOnLongClickListener(repeater);
        arrowDown.setOnLongClickListener(repeater);

        container.findViewById(R.id.keyid_close).setOnClickListener(this);
        modifierKeyRow.findViewById(R.id.keyid_arrow_fn).setOnClickListener(this);
        View otherFlipButton = arrowKeyRow.findViewById(R.id.keyid_flipToModifierKeys);
        modifierKeyRow.findViewById(R.id.keyid_flipToArrowKeys).setOnClickListener(this);
        otherFlipButton.setOnClickListener(this);

        View dragHandle = container.findViewById(R.id.keyid_drag);
        attachView(dragHandle);
        viewMap.put(ModifierKey.KEY_CTRL, ctrlKey);
        viewMap.put(ModifierKey.KEY_SHIFT, shiftKey);
        viewMap.put(ModifierKey.KEY_ALT, altKey);
        viewMap.put(ModifierKey.KEY_WINKEY, winKey);
        // Registers this panel as a KeyViewProvider, whose getKeyView answers from viewMap.
        keyboard.getKeyStates().addViewProvider(this);
    }

    /**
     * Unlike onContentShown, this reuses the stored offsetX and offsetY instead of the half-height
     * offset.
     */
    public void restoreDisplayedPage() {
        measurePopup();
        showAtOffset(offsetX, offsetY);
        flipper.setDisplayedChild(savedPage);
    }
}
