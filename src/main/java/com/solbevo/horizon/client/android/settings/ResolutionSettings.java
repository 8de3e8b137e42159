/*
 * Holds the process-wide display and input settings of a session in one singleton and builds the
 * list of resolutions the user can pick. initialize must run first: it reads the resolution
 * entries from resources, takes the last one as the maximum, picks the current resolution with
 * chooseBestResolution and builds the candidate list. getResolutionLabels and
 * getFavoriteResolution both rebuild that list. A label's position is therefore the index stored
 * by setFavoriteResolutionIndex and read back by getFavoriteResolution. Most other fields are
 * flags and numbers with plain setters and getters.
 */
package com.solbevo.horizon.client.android.settings;

import android.content.Context;
import android.content.res.Resources;

import com.solbevo.horizon.client.android.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public final class ResolutionSettings {

    /**
     * Fallback sizes, each written as width*height and read with Resolution.parse. They are
     * consulted only when the preferred size is larger than the maximum supported size.
     */
    private static final String[] PRESET_RESOLUTIONS = {"1920*1200", "2048*1200", "2048*1536", "2560*1600"};

    /**
     * Created eagerly when the class loads, so getInstance needs no lazy setup.
     */
    private static final ResolutionSettings INSTANCE = new ResolutionSettings();
    /**
     * Rebuilt in a fixed order: auto-fit at index 0, then each parsable resource entry, then the
     * 1/2, 2/3 and 3/4 scaled sizes, then currentResolution last.
     */
    private List<Resolution> resolutionCandidates;
    private String[] resolutionEntries;
    /**
     * Null until initialize sets it from a parsable last entry; the list and label builders
     * dereference it.
     */
    private Resolution currentResolution;
    private Resolution maxResolution;
    private float scale;
    /**
     * A position in resolutionCandidates; getFavoriteResolution throws IndexOutOfBoundsException
     * when it falls outside the list.
     */
    private int favoriteResolutionIndex;
    private boolean fullScreenTouchpad;
    private boolean favoriteResolutionEnabled;
    private boolean resolutionOverridden;
    private boolean immersiveMode;
    private boolean gesturesEnabled;
    private int sidebarWidth;
    private boolean networkStateDisplay;
    private boolean japaneseLayout;
    private boolean touchRedirectionEnabled;
    private int touchpadSensitivity;
    private boolean toolTipsEnabled;
    private boolean flexMode;
    private boolean seamlessWindow;
    private boolean keyboardPopupEnabled;
    private boolean keyboardDismissEnabled;
    /**
     * When set, chooseBestResolution returns this object as it is and skips the preset search.
     */
    private Resolution autoFitResolution;
    private boolean dpiSyncActive;
    private boolean serverInputCaps;
    private boolean resolutionLimited;
    private boolean locked;

    private ResolutionSettings() {
        resolutionCandidates = new ArrayList<>();
        maxResolution = null;
        favoriteResolutionEnabled = false;
        resolutionOverridden = false;
        gesturesEnabled = false;
        networkStateDisplay = false;
        japaneseLayout = false;
        flexMode = false;
        seamlessWindow = false;
    }

    /**
     * Returns the last auto-fit resolution unchanged when it has one. Otherwise, if preferred
     * exceeds maxSupported in either dimension, it returns the nearest preset and marks it
     * selected. If no preset qualifies, it returns preferred itself with selected cleared.
     */
    private Resolution chooseBestResolution(Resolution preferred, Resolution maxSupported) {
        // 1. reuse the last resolution if one is known.
        Resolution bestFitResolution = autoFitResolution;
        if (bestFitResolution != null) {
            return bestFitResolution;
        }

        // 2. choose nearest to preset resolution greedily
        int minDistance = 100;
        // When preferred fits within maxSupported in both dimensions, no preset is tried and
        // preferred comes back.
        if (preferred.width > maxSupported.width || preferred.height > maxSupported.height) {
            for (int i = 0; i < PRESET_RESOLUTIONS.length; i++) {
                Resolution candidate = Resolution.parse(PRESET_RESOLUTIONS[i]);
                if (candidate != null) {
                    int distance = preferred.distanceTo(candidate);
                    if (distance < minDistance) {
                        minDistance = preferred.distanceTo(candidate);
                        bestFitResolution = candidate;
                    }
                }
            }
        }

        if (bestFitResolution != null) {
            // equals and hashCode include selected, so the marked preset no longer equals an
            // unmarked Resolution of the same size.
            bestFitResolution.selected = true;
            return bestFitResolution;
        } else {
            // This changes the caller's object in place.
            preferred.selected = false;
            return preferred;
        }
    }

    private void rebuildResolutionList() {
        //rebuild resolution candidates list
        resolutionCandidates.clear();

        // Index 0 is the auto-fit placeholder, told apart by its autoFit flag rather than by its
        // size.
        Resolution autoFit = new Resolution(0, 0);
        autoFit.autoFit = true;
        resolutionCandidates.add(autoFit);

        for (int i = 0; i < resolutionEntries.length; i++) {
            Resolution re = Resolution.parse(resolutionEntries[i]);
            if (re != null) {
                resolutionCandidates.add(re);
            }
        }

        // add scaled resolution
        for (int i = 1; i < 4; i++) {
            // scaleIndex i gives i/(i+1) of the current size, the same formula getScaledLabel uses
            // for the labels. Integer division truncates, so 2560*1600 yields 1280*800, 1706*1066
            // and 1920*1200.
            Resolution scale = new Resolution(currentResolution.width * i / (i + 1), currentResolution.height * i / (i + 1));
            scale.scaleIndex = i;
            resolutionCandidates.add(scale);
        }

        // The same object stays last in the list, so later setCurrentResolution calls change this
        // entry without a rebuild.
        currentResolution.keepAspect = true;
        resolutionCandidates.add(currentResolution);
    }

    public static synchronized ResolutionSettings getInstance() {
        return INSTANCE;
    }

    /** The size that fits the screen, published by the session screen on each layout. */
    public void setAutoFitResolution(Resolution resolution) {
        autoFitResolution = resolution;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setFavoriteResolutionIndex(int favoriteResolutionIndex) {
        this.favoriteResolutionIndex = favoriteResolutionIndex;
    }

    public void setFullScreenTouchpad(boolean fullScreenTouchpad) {
        this.fullScreenTouchpad = fullScreenTouchpad;
    }

    public void setResolutionOverridden(boolean resolutionOverridden) {
        this.resolutionOverridden = resolutionOverridden;
    }

    public void setImmersiveMode(boolean immersiveMode) {
        this.immersiveMode = immersiveMode;
    }

    public void setCurrentResolution(Resolution resolution) {
        // Updates the shared object's fields instead of replacing it, with width forced to the
        // larger side; keepAspect and selected keep their old values.
        currentResolution.width = Math.max(resolution.width, resolution.height);
        currentResolution.height = Math.min(resolution.width, resolution.height);
    }

    public void setGesturesEnabled(boolean gesturesEnabled) {
        this.gesturesEnabled = gesturesEnabled;
    }

    public void setSeamlessWindow(boolean seamlessWindow) { this.seamlessWindow = seamlessWindow; }

    public void setTouchpadSensitivity(int sensitivity) { this.touchpadSensitivity = sensitivity; }

    public void setToolTipsEnabled(boolean toolTipsEnabled) { this.toolTipsEnabled = toolTipsEnabled; }

    public void setJapaneseLayout(boolean japaneseLayout) { this.japaneseLayout = japaneseLayout; }

    public void setTouchRedirectionEnabled(boolean touchRedirectionEnabled) {
        this.touchRedirectionEnabled = touchRedirectionEnabled;
    }

    public void setFlexMode(boolean flexMode) {
        this.flexMode = flexMode;
    }

    public void setNetworkStateDisplay(boolean networkStateDisplay) {
        this.networkStateDisplay = networkStateDisplay;
    }

    public boolean isKeyboardDismissEnabled() {
        return keyboardDismissEnabled;
    }

    public boolean isKeyboardPopupEnabled() {
        return keyboardPopupEnabled;
    }

    public boolean isJapaneseLayout() { return japaneseLayout; }

    public boolean isTouchRedirectionEnabled() {
        return touchRedirectionEnabled;
    }

    public String[] getResolutionLabels(Context ctx) {
        // Rebuilt so the labels match resolutionCandidates one for one: auto-fit, the resource
        // entries that parse, three scaled sizes, and the unscaled current size.
        rebuildResolutionList();
        List<String> labels = new ArrayList<>();
        Resources res = ctx.getResources();
        labels.add(res.getString(R.string.resolution_auto_fit));
        // Read again into a local that shadows the field, from the same resource, so the same
        // entries parse and the same ones are skipped.
        String[] resolutionEntries = res.getStringArray(R.array.resolution_entries);
        for (int i = 0; i < resolutionEntries.length; i++) {
            Resolution re = Resolution.parse(resolutionEntries[i]);
            if (re != null) {
                labels.add(re.getLabel());
            }
        }
        labels.add(String.format(res.getString(R.string.resolution_scaling), "1/2") + " (" + currentResolution.getScaledLabel(1) + ")");
        labels.add(String.format(res.getString(R.string.resolution_scaling), "2/3") + " (" + currentResolution.getScaledLabel(2) + ")");
        labels.add(String.format(res.getString(R.string.resolution_scaling), "3/4") + " (" + currentResolution.getScaledLabel(3) + ")");
        labels.add(res.getString(R.string.resolution_no_scaling) + " (" +currentResolution.getLabel() + ")");

        String[] temp = new String[1];
        // The list always holds at least five labels, so toArray allocates a new array of the full
        // size.
        return labels.toArray(temp);
    }

    public int getSidebarWidth() {
        return sidebarWidth;
    }

    public Resolution getMaxResolution() {
        return maxResolution;
    }

    public boolean isFavoriteResolutionEnabled() {
        return favoriteResolutionEnabled;
    }

    public float getScale() {
        return scale;
    }

    public Resolution getFavoriteResolution() {
        // Rebuilt first so the scaled entries follow the latest current resolution.
        rebuildResolutionList();
        return resolutionCandidates.get(favoriteResolutionIndex);
    }

    public boolean isFullScreenTouchpad() {
        return fullScreenTouchpad;
    }

    public int getTouchpadSensitivity() {
        return touchpadSensitivity;
    }

    public void initialize(Context ctx, Resolution preferred) {
        Resources res = ctx.getResources();
        resolutionEntries = res.getStringArray(R.array.resolution_entries);
        // The last entry is taken as the maximum size; when it does not parse, maxResolution is
        // null and currentResolution keeps its earlier value.
        maxResolution = Resolution.parse(resolutionEntries[resolutionEntries.length - 1]);
        if (maxResolution != null) {
            currentResolution = chooseBestResolution(preferred, maxResolution);
        }
        rebuildResolutionList(); // what if it fails?
    }

    public boolean isImmersiveMode() {
        return immersiveMode;
    }

    public boolean isResolutionOverridden() {
        return resolutionOverridden;
    }

    public boolean isGesturesEnabled() {
        return gesturesEnabled;
    }

    public boolean isSeamlessWindow() {
        return seamlessWindow;
    }

    public boolean isToolTipsEnabled() {
        return toolTipsEnabled;
    }

    public void setSidebarWidth(int sidebarWidth) {
        this.sidebarWidth = sidebarWidth;
    }

    public void setKeyboardDismissEnabled(boolean keyboardDismissEnabled) {
        this.keyboardDismissEnabled = keyboardDismissEnabled;
    }

    public void setKeyboardPopupEnabled(boolean keyboardPopupEnabled) {
        this.keyboardPopupEnabled = keyboardPopupEnabled;
    }

    public void setFavoriteResolutionEnabled(boolean favoriteResolutionEnabled) {
        this.favoriteResolutionEnabled = favoriteResolutionEnabled;
    }

    /** The session follows the device's DPI (high-quality mode in effect). */
    public boolean isDpiSyncActive() { return dpiSyncActive; }

    public void setDpiSyncActive(boolean active) { dpiSyncActive = active; }

    /** The server takes touch and pen input as such. */
    public boolean isInputCapsEnabled() { return serverInputCaps; }

    public void setServerInputCaps(boolean supported) { serverInputCaps = supported; }

    /** The resolution was cut down to what the H.264 decoder takes. */
    public boolean isResolutionLimited() { return resolutionLimited; }

    public void setResolutionLimited(boolean limited) { resolutionLimited = limited; }

    public void setResolutionEditable(boolean editable) {}

    public void setLocked(boolean locked) { this.locked = locked; }

    public void setSidebarShown(boolean shown) {}

    /** A locked session shows no aux keyboard. */
    public boolean isAuxKeyboardDisabled() { return locked; }

    /** In flex mode the session uses the half of the screen above the fold. */
    public boolean useAltDisplaySize() { return flexMode; }

    public boolean isFlexMode() {
        return flexMode;
    }

    public static class Resolution {
        public int width; //width must be larger than height
        public int height;
        public boolean autoFit;
        /**
         * True when chooseBestResolution picked a preset and false when it fell back to preferred;
         * it is part of equals and hashCode.
         */
        public boolean selected;
        public int scaleIndex; //non-zero if it is a scaled resolution
        public boolean keepAspect; //true for the unscaled screen-size entry, which follows the screen

        public Resolution(int width, int height) {
            autoFit = false;
            selected = false;
            scaleIndex = 0;
            // Swaps the sides into landscape order, so new Resolution(1200, 1920) holds 1920*1200.
            this.width = Math.max(width, height);
            this.height = Math.min(width, height);
        }

        /**
         * The default-locale NumberFormat may add grouping separators, e.g. "1,920*1,200" in US
         * English. parse reads labels back in the same locale.
         */
        private String toSizeString(int w, int h) {
            NumberFormat NF = NumberFormat.getInstance();
            return NF.format(w) + "*" + NF.format(h);
        }

        public static Resolution parse(String res) {
            if (res == null) return null;
            // The split pattern is a character class that matches a literal asterisk, so any other
            // separator, or more than two parts, yields null.
            String[] wh = res.split("[*]");
            if (wh != null && wh.length == 2) {
                try {
                    // Uses the default-locale NumberFormat, like toSizeString. A part with no
                    // leading number throws ParseException, and the catch turns it into null.
                    int width = NumberFormat.getInstance().parse(wh[0]).intValue();
                    int height = NumberFormat.getInstance().parse(wh[1]).intValue();
                    return new Resolution(width, height);
                }
                catch (Exception e) {
                    return null;
                }
            }
            return null;
        }

        public int distanceTo(Resolution rhs) {
            // The sum of the absolute width and height differences; chooseBestResolution compares
            // it against 100.
            return Math.abs(width - rhs.width) + Math.abs(height - rhs.height);
        }

        public String getLabel() {
            return toSizeString(width, height);
        }

        public String getScaledLabel(int scaleIndex) {
            // Uses the same integer formula as the scaled entries, so 1 gives half, 2 gives two
            // thirds and 3 gives three quarters of this size.
            return toSizeString(width * scaleIndex / (1 + scaleIndex), height * scaleIndex / (1 + scaleIndex));
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Resolution)) return false;
            Resolution res = (Resolution) other;
            // scaleIndex and keepAspect are ignored, so a scaled entry equals any other entry with
            // the same size and flags.
            return !(width != res.width || height != res.height || autoFit != res.autoFit || selected != res.selected);
        }

        @Override
        public int hashCode() {
            // Mixes the same four fields that equals compares, so equal objects always have equal
            // hashes.
            int result = 17;
            result = 31 * result + width;
            result = 31 * result + height;
            result = 31 * result + (autoFit ? 1 : 0);
            result = 31 * result + (selected ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "width: " + width + ", height: " + height;
        }
    }
}
