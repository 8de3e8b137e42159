package com.solbevo.horizon.client.android.screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.solbevo.horizon.client.android.R;

/**
 * The open pie toolbar: the desktop menu's items on a half circle around the toolbar icon, fanned
 * away from the screen edge that the icon sits on. A tap on an item selects it; a tap elsewhere
 * closes the menu back to the icon.
 */
public class PieMenuView extends View {
    private final Menu menu;
    private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemRadius;
    private PieMenuHandler handler;
    private PieMenuHandler.PieMenuCallback callback;
    private int offsetX;
    private int offsetY;

    private final Runnable collapse = new Runnable() {
        @Override
        public void run() {
            if (handler != null) {
                handler.showWheel();
            }
        }
    };

    public PieMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        PopupMenu popup = new PopupMenu(context, this);
        popup.inflate(R.menu.desktop);
        menu = popup.getMenu();
        float density = getResources().getDisplayMetrics().density;
        itemRadius = 24 * density;
        itemPaint.setColor(Color.rgb(0x1F, 0x5F, 0x8B));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10 * density);
    }

    public void setHandler(PieMenuHandler handler) {
        this.handler = handler;
    }

    public void setMenuCallback(PieMenuHandler.PieMenuCallback callback) {
        this.callback = callback;
    }

    /** The icon centre, in this view's coordinates. */
    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        invalidate();
    }

    public void show() {
        removeCallbacks(collapse);
        setVisibility(VISIBLE);
        invalidate();
    }

    public void expand() {
        show();
    }

    /** Closes the menu back to the icon after delayMs. */
    public void hide(long delayMs) {
        removeCallbacks(collapse);
        if (delayMs <= 0) {
            collapse.run();
        } else {
            postDelayed(collapse, delayMs);
        }
    }

    /** Where item index sits: on a half circle around the icon, facing away from its edge. */
    PointF getItemCenter(int index) {
        float radius = Math.min(getWidth(), getHeight() / 2f) - itemRadius;
        boolean onRight = offsetX > getWidth() / 2;
        double angle = Math.PI * (index + 0.5) / menu.size() - Math.PI / 2;
        float dx = (float) (radius * Math.cos(angle));
        return new PointF(onRight ? offsetX - dx : offsetX + dx, offsetY + (float) (radius * Math.sin(angle)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < menu.size(); i++) {
            PointF center = getItemCenter(i);
            canvas.drawCircle(center.x, center.y, itemRadius, itemPaint);
            canvas.drawText(String.valueOf(menu.getItem(i).getTitle()), center.x, center.y, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        for (int i = 0; i < menu.size(); i++) {
            PointF center = getItemCenter(i);
            if (Math.hypot(event.getX() - center.x, event.getY() - center.y) <= itemRadius) {
                if (callback != null) {
                    callback.onMenuItemSelected(menu.getItem(i).getItemId());
                }
                break;
            }
        }
        hide(0);
        return true;
    }
}
