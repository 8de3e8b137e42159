/*
 * A drop target strip shown during a home-screen drag. Entering it tints the dragged view and the
 * text and starts the icon's transition, while resetHover undoes all three. A drag over it drops
 * the view into this strip's area and adds the dragged item as a shortcut. setPagedView must run
 * before any drag event, because it supplies the paged view, the drag layer and the transition
 * drawable.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class AddShortcutArea extends TextView implements DropTarget {

    private PagedView pagedView;
    private TransitionDrawable hoverTransition;
    private DragLayer dragLayer;
    private Context context;

    public AddShortcutArea(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public AddShortcutArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public void onDragEnd(int[] dragViewOriginalLocation) {
    }

    @Override
    public void onDragOver(DragInfo evt) {
        Rect finalRect = new Rect();
        dragLayer.getRectInLayer(this, finalRect);
        // This runs on each onDragOver call, so the drop animation and the addShortcut call repeat
        // every time this is called.
        dragLayer.drop(evt.dragView, finalRect, null, null);
        HomeScreenItem item = (HomeScreenItem) evt.dragItem;
        pagedView.addShortcut(item);
    }

    @Override
    public void onDragLeave(DragInfo evt) {

    }

    @Override
    public void onDragEnter(DragInfo evt) {
        DragView d = evt.dragView;
        int hoverTint = context.getResources().getColor(R.color.add_shortcut_area_hover_tint);
        d.setTintColor(hoverTint);
        this.setTextColor(hoverTint);
        // A duration of 0 switches straight to the hover drawable with no animation.
        hoverTransition.startTransition(0);
    }

    @Override
    public void resetHover(DragInfo evt) {
        DragView d = evt.dragView;
        d.setTintColor(0);
        this.setTextColor(Color.WHITE);
        hoverTransition.resetTransition();
    }

    public void setPagedView(PagedView pagedView) {
        this.pagedView = pagedView;
        dragLayer = (DragLayer) pagedView.getParent();

        // The first non-null compound drawable is cast to TransitionDrawable; any other drawable
        // type there throws ClassCastException.
        for (Drawable d : this.getCompoundDrawables()) {
            if (d != null) {
                hoverTransition = (TransitionDrawable) d;
                break;
            }
        }
    }
}
