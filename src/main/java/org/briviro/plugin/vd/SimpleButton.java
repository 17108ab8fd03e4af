/*
 * Base for an on-screen button feature. configure parses the button's rect in device coordinates,
 * sets up a translucent grey fill and centred black text, and registers the button as renderer and
 * touch listener; onDestroy removes both registrations. Each draw maps the rect to the current
 * view size, and a touch-up that lands inside the rect calls onClick and claims the event.
 */
package org.briviro.plugin.vd;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.briviro.plugin.device.MIDPDevice;

import unnamed.Feature;
import unnamed.GraphicsManager;
import unnamed.InputManager;
import unnamed.ResourceUtils;

/**
 * On-screen button drawn over the device screen; the argument is its rect "x,y,w,h" in device
 * coordinates. A tap that is released inside it clicks it.
 */
public abstract class SimpleButton implements Feature, GraphicsManager.Renderer, InputManager.TouchListener {
    private final Paint paint = new Paint();
    private final Paint textPaint = new Paint();
    /**
     * Null until configure runs, so drawing and touch handling need configure first.
     */
    private Rect rect;

    public abstract void onClick();

    /**
     * The word drawn on the button.
     */
    protected String label() {
        return "";
    }

    @Override
    public void configure(final String args) {
        this.rect = ResourceUtils.parseRect(args);
        this.paint.setColor(0x80C0C0C0);
        this.textPaint.setColor(0xFF000000);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        GraphicsManager.addRenderer(this);
        InputManager.addTouchListener(this);
    }

    @Override
    public void onDestroy() {
        GraphicsManager.removeRenderer(this);
        InputManager.removeTouchListener(this);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        final Rect view = MIDPDevice.toView(this.rect, canvas.getWidth(), canvas.getHeight());
        canvas.drawRect(view, this.paint);
        // Text is a third of the button height and its baseline sits a ninth of the height below
        // centre: on a 90 px tall button, 30 px text with the baseline 10 px below the middle.
        this.textPaint.setTextSize(view.height() / 3f);
        canvas.drawText(this.label(), view.exactCenterX(), view.exactCenterY() + view.height() / 9f, this.textPaint);
    }

    @Override
    public boolean onTouchAt(final int eventType, final int x, final int y, final int pointer) {
        // Only the release position counts, so a press that starts outside and ends inside still
        // clicks; returning true claims only that release.
        if ((eventType & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && this.rect.contains(MIDPDevice.toDeviceX(x), MIDPDevice.toDeviceY(y))) {
            this.onClick();
            return true;
        }
        return false;
    }
}
