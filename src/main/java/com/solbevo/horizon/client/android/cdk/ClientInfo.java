package com.solbevo.horizon.client.android.cdk;

/**
 * Represents client information.
 */
public class ClientInfo {
    /**
     * The top position of the client window.
     */
    public int top;

    /**
     * The left position of the client window.
     */
    public int left;

    /**
     * The width of the client window. This is in pixels.
     */
    public int width;

    /**
     * The height of the client window. This is in pixels.
     */
    public int height;
    
    /**
     * The bit depth of the client window. This is in bits.
     */
    public int bitsPerPixel;
    
    /**
     * The primary display flag of the client window.
     */
    public boolean isPrimary;
    
    /**
     * The dpi of the client window.
     */
    public int dpi;
    
    /**
     * The display number of the client window.
     */
    public int displayNumber;
    
    /**
     * Constructor.
     */
    public ClientInfo() {
        // Defaults are zero position, size and dpi, 32 bits per pixel, display 0, primary.
        top = 0;
        left = 0;
        width = 0;
        height = 0;
        bitsPerPixel = 32;
        isPrimary = true;
        dpi = 0;
        displayNumber = 0;
    }

    /**
     * Constructor with display number.
     * 
     * @param width Width of the client window.
     * @param height Height of the client window.
     * @param dpi Dpi of the client window.
     * @param displayNumber Number used to identify particular display
     */
    public ClientInfo(int width, int height, int dpi, int displayNumber) {
        // top and left are not set and stay 0. bitsPerPixel and isPrimary match the no-argument
        // defaults. Width, height and dpi are not range-checked.
        this.width = width;
        this.height = height;
        this.bitsPerPixel = 32;
        this.isPrimary = true;
        this.dpi = dpi;
        this.displayNumber = displayNumber;
    }
}
