/*
 * Drop target that removes a dragged home-screen item when it is released over this view. attach
 * must run before any drag event, because it records the parent DragLayer and takes the first
 * non-null compound drawable as the TransitionDrawable. Entering tints the text and the drag view
 * and starts the transition, and resetHover undoes both. Drag end animates the view into this area
 * and passes the item to the callback.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The remove zone implemented as a View
 * icon can be dropped here to be removed from the parent.
 */
public class RemoveArea extends TextView implements DropTarget {

  private TransitionDrawable transitionDrawable;
  private PagedView pagedView;
  private DragLayer dragLayer;
  private ItemStateCallback callback;
  private Context context;

  public RemoveArea(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RemoveArea(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  public void attach(final PagedView pagedView, final ItemStateCallback callback) {
    this.pagedView = pagedView;
    this.callback = callback;
    this.dragLayer = (DragLayer) pagedView.getParent();
    // The labeled block lets the loop stop at the first non-null drawable. A drawable that is not
    // a TransitionDrawable fails the cast here.
    eachAttachedDrawable:
    {
      for (final Drawable drawable : getCompoundDrawables()) {
        if (drawable != null) {
          this.transitionDrawable = (TransitionDrawable) drawable;
          break eachAttachedDrawable;
        }
      }
    }
  }

  @Override
  public void resetHover(DragInfo evt) {
    evt.dragView.setTintColor(0);
    setTextColor(Color.WHITE);
    transitionDrawable.resetTransition();
  }

  @Override
  public void onDragLocation(int[] currentDragPosition) {
    // nop
  }

  @Override
  public void onDragEnd(DragInfo evt) {
    final DragLayer dragLayer = this.dragLayer;
    final Rect tmp = new Rect();
    // Fills tmp with this view's bounds in layer coordinates, which become the destination of the
    // drop animation.
    dragLayer.getRectInLayer(this, tmp);
    dragLayer.drop(evt.dragView, tmp,null, null);
    // The cast assumes every item dragged onto this target is a HomeScreenItem. With no callback
    // attached, the view still drops but nothing is removed.
    final HomeScreenItem homeScreenItem = (HomeScreenItem) evt.dragItem;
    if (callback != null) {
      callback.removeItem(homeScreenItem);
    }
  }

  @Override
  public void onDragExit(DragInfo evt) {
    // nop
  }

  @Override
  public void onDragEnter(DragInfo evt) {
    final DragView dragView = evt.dragView;

    final int hoverColor = context.getResources().getColor(R.color.remove_area_hover_tint);
    setTextColor(hoverColor);
    dragView.setTintColor(hoverColor);
    // A duration of 0 switches to the second layer at once.
    transitionDrawable.startTransition(0);
  }
}
