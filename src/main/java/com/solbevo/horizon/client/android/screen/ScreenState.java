package com.solbevo.horizon.client.android.screen;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import session.CursorShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The process-wide state of the session screen: the remote displays and the local views that draw them,
 * zoom and pan, the remote cursor and the mode flags. The native callbacks, the desktop helper and the
 * touchpad read and write it directly.
 */
public final class ScreenState {
   private static final ScreenState instance = new ScreenState();

   /** Remote desktop rectangles, each drawn by one local view; region 0 is the main one. */
   public final List<DesktopRegion> regions = new ArrayList<>();
   /** Session display id to where that display sits. */
   public final Map<Integer, DisplayInfo> displayMap = new HashMap<>();
   public final Map<CursorShape, Bitmap> cursorBitmaps = new HashMap<>();
   /** The displays as the client asks the remote desktop for them. */
   public Rect[] displayTopology = new Rect[0];

   public int expectedWidth, expectedHeight, currentWidth, currentHeight;
   public int displayWidth, displayHeight, altDisplayWidth, altDisplayHeight;
   public float scaleX = 1, scaleY = 1, lastScaleX = 1, lastScaleY = 1, widthRatio = 1, heightRatio = 1;
   public float panOffsetX, panOffsetY;
   /** View pixels per remote pixel before zoom, and the view's own offsets and insets (touchpad). */
   public float baseScaleX = 1, baseScaleY = 1, viewX, viewY;
   public float insetLeft, insetTop, insetRight, insetBottom;
   public int leftOffset, topOffset, maxX, maxY;
   /** The touchpad's pointer in remote pixels, and the origin of the region that the cursor is relative to. */
   public float posX, posY;
   public int originX, originY;
   private boolean cursorDirty;

   public float cursorX, cursorY;
   public int cursorLeft, cursorTop, cursorWidth, cursorHeight, hotspotX, hotspotY;
   public int[] cursorPixels;
   public Bitmap cursorBitmap;
   public boolean cursorVisible, isColorCursor;

   /** Touches go to the remote side as touches (when it takes them) rather than as mouse gestures. */
   public boolean touchRedirection;
   public boolean serverInputEnabled, serverPenEnabled, standby, firstFrameArrived, scaleChanged;
   public boolean fixedResolution, splitMode, useAltDisplaySize;
   /** The session being launched or shown uses the BLAST protocol. */
   public boolean blastSession;
   /** The sidebar takes no swipe while this is set. */
   public boolean swipeBlocked;

   /** The size asked of the remote side and the size applied to the main region (even). */
   public int appliedWidth, appliedHeight;
   /** The local room for the desktop: the whole view, and what the keyboard and insets leave. */
   public int viewWidth, viewHeight, availableWidth, availableHeight, scrollX, scrollY;
   /** Where the secondary displays sit: per display its desktop rect, its screen and its scale. */
   public Rect[] screenRects = new Rect[0];
   public int[] displayIds = new int[0];
   public float[] scaleFactors = new float[0];
   public int secondaryDisplayId;
   public boolean connected, sessionActive, standbyReady, redrawPending, resizePending, fullRedraw;
   /** Second display modes: the phone as touchpad, mirrored, extended, or a session activity of its own. */
   public boolean touchpadMode, mirrorMode, extendedMode, presentationMode, secondaryActivityMode;
   public boolean secondaryDisplayRequested, secondaryDisplayRestartPending, orientationChanged;

   private ScreenState() {
   }

   public static ScreenState getInstance() {
      return instance;
   }

   /** The cursor is drawn locally while the remote side shows it. */
   public boolean shouldDrawCursor() {
      return cursorVisible;
   }

   /** Marks the cursor image itself as changed (true) or only its place (false). */
   public void setCursorDirty(boolean dirty) {
      cursorDirty |= dirty;
   }

   /** Places the cursor at cursorX, cursorY and redraws the views that show it. */
   public void commitCursor() {
      cursorLeft = (int) cursorX - hotspotX;
      cursorTop = (int) cursorY - hotspotY;
      for (DesktopRegion region : regions) {
         if (region.view != null) {
            if (cursorDirty) {
               region.view.setCursorBitmap(cursorBitmap);
            }
            region.view.postInvalidate();
         }
      }
      cursorDirty = false;
   }

   /** Back to the state of no session: no regions, displays or cursor, no zoom or pan, no modes. */
   public void reset() {
      regions.clear();
      displayMap.clear();
      cursorBitmaps.clear();
      displayTopology = new Rect[0];
      screenRects = new Rect[0];
      displayIds = new int[0];
      scaleFactors = new float[0];
      scaleX = scaleY = lastScaleX = lastScaleY = widthRatio = heightRatio = baseScaleX = baseScaleY = 1;
      panOffsetX = panOffsetY = 0;
      expectedWidth = expectedHeight = currentWidth = currentHeight = appliedWidth = appliedHeight = 0;
      cursorBitmap = null;
      cursorPixels = null;
      cursorVisible = false;
      connected = sessionActive = standby = standbyReady = firstFrameArrived = redrawPending = resizePending = false;
      touchpadMode = mirrorMode = extendedMode = presentationMode = secondaryActivityMode = splitMode = false;
      secondaryDisplayRequested = secondaryDisplayRestartPending = false;
      secondaryDisplayId = 0;
   }

   /**
    * Sets region index (0: the main one, drawn by the desktop view; then one a secondary display) to an
    * even width x height drawn by view, each region right of the one before, and the topology with it.
    */
   public void setDesktopRegion(DesktopView view, int width, int height, int index) {
      width &= ~1;
      height &= ~1;
      if (index == 0) {
         appliedWidth = width;
         appliedHeight = height;
      }
      DesktopRegion region = index < regions.size() ? regions.get(index) : new DesktopRegion();
      region.type = index == 0 ? 0 : 1;
      region.view = view;
      region.width = width;
      region.height = height;
      region.dirty = true;
      if (index >= regions.size()) {
         regions.add(region);
      }
      if (view != null) {
         view.region = region;
      }
      int left = 0;
      for (DesktopRegion r : regions) {
         r.bounds = new Rect(left, 0, left + r.width, r.height);
         left += r.width;
      }
      updateTopology();
   }

   /** The topology that the remote side is asked for: one display a region, as the regions lie. */
   public void updateTopology() {
      displayTopology = new Rect[regions.size()];
      for (int i = 0; i < displayTopology.length; i++) {
         displayTopology[i] = new Rect(regions.get(i).bounds);
      }
      updateBounds();
   }

   /** The far corner of all regions, which the pointer stays within. */
   public void updateBounds() {
      maxX = maxY = 0;
      for (DesktopRegion region : regions) {
         maxX = Math.max(maxX, region.bounds.right);
         maxY = Math.max(maxY, region.bounds.bottom);
      }
   }

   public boolean hasCursorBitmap(CursorShape shape) {
      return cursorBitmaps.containsKey(shape);
   }

   public Bitmap getCursorBitmap(CursorShape shape) {
      return cursorBitmaps.get(shape);
   }

   /**
    * Adds a region of width x height right of the last one, drawn by view, and points the display with
    * that session id at it.
    */
   public void addRegion(DesktopView view, int width, int height, int sessionDisplayId) {
      int left = regions.isEmpty() ? 0 : regions.get(regions.size() - 1).bounds.right;
      DesktopRegion region = new DesktopRegion();
      region.type = regions.isEmpty() ? 0 : 1;
      region.bounds = new Rect(left, 0, left + width, height);
      region.view = view;
      region.width = width;
      region.height = height;
      regions.add(region);
      DisplayInfo display = displayMap.get(sessionDisplayId);
      if (display != null) {
         display.region = region;
      }
   }

   /** One remote desktop rectangle and the local view that draws it. */
   public static class DesktopRegion {
      /** 0 for the main region, which zooms and pans; others draw at their view's density. */
      public int type;
      public Rect bounds;
      public DesktopView view;
      public int width, height;
      /** Set when the region changed since it was last drawn. */
      public boolean dirty;

      /** View pixels per remote pixel, so that the whole region fits its view. */
      public void calculateDensity() {
         if (view != null && view.densityScale > 0) {
            view.density = view.densityScale;
         } else if (view != null && width > 0 && height > 0 && view.getWidth() > 0 && view.getHeight() > 0) {
            view.density = Math.min(view.getWidth() / (float) width, view.getHeight() / (float) height);
         }
      }
   }

   /** Where one display of the session sits in the remote topology. */
   public static class DisplayInfo {
      public DesktopRegion region;
      public Point position;
      public boolean mirrored;
   }
}
