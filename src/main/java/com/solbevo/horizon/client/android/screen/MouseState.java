/*
 * Holds one mouse sample as plain public fields that callers fill in and pass on.
 * TouchPadController sets x, y, button0, button2 and the two flags, and leaves the rest at zero.
 */
package com.solbevo.horizon.client.android.screen;

/*
 * Mouse position and button state handed to Native.
 */
public final class MouseState {
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int dz;
    public int button0;
    public int button1;
    public int button2;
    public int button3;
    public int button4;
    public int button5;
    public boolean isScaled;
    public boolean isAbsolute;

    MouseState() {
    }

    @Override
    public String toString() {
        // Formats every field as labelled text over several lines for debugging output. Some
        // labels differ from the field names.
        return ("mX: " + this.x + " mY: " + this.y + "\n mDdx: " + this.dx + " mDy: " + this.dy + " mDz:" + this.dz + "\n mButton0: " + this.button0 + " mButton1: " + this.button1 + "\n mButton2: "
                + this.button2 + " mButton3: " + this.button3
                + "\n  mButton4: " + this.button4 + " mButton5: " + this.button5 + "\n isScaled: " + this.isScaled
                + " isAbsolute: " + this.isAbsolute);
    }
}
