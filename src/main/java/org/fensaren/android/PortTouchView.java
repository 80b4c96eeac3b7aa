/*
 * Tracks one pointer at a time and reports its down, move and up to SDL with coordinates scaled to
 * 0..1. The first finger down claims the pointer, and other fingers are ignored until it lifts.
 * releaseTouch sends a closing up event, so a cancel, a new down or detaching never leaves SDL
 * with a held touch.
 */
package org.fensaren.android;

import android.view.MotionEvent;
import android.view.View;

import org.libsdl.app.SDLActivity;

/** Single-pointer touch overlay that forwards normalized touches to SDL. */
public final class PortTouchView extends View {
    /**
     * pointer is -1 when no touch is tracked.
     */
    private int pointer = -1, device;
    private float x, y;

    public PortTouchView(DefJamActivity activity) {
        super(activity);
        setFocusable(false);
        setContentDescription("Port menu: tap items and drag sliders to adjust or scroll.");
    }

    private float normalized(float value, int extent) {
        // Divides by extent-1 so the last pixel maps to 1; for example, x 540 on width 1081 gives
        // 0.5. Extents of 0 or 1 map to the center.
        return Math.max(0f, Math.min(1f, extent > 1 ? value / (extent - 1f) : 0.5f));
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked(), index = event.getActionIndex();
        if (action == MotionEvent.ACTION_CANCEL) { releaseTouch(); return true; }
        if (action == MotionEvent.ACTION_DOWN) {
            releaseTouch();
            pointer = event.getPointerId(index);
            device = event.getDeviceId();
            x = normalized(event.getX(index), getWidth());
            y = normalized(event.getY(index), getHeight());
            SDLActivity.onNativeTouch(device, pointer, MotionEvent.ACTION_DOWN, x, y, 1f);
            return true;
        }
        if (pointer < 0) return true;
        int current = event.findPointerIndex(pointer);
        // If the tracked pointer is absent from this event, the last known position is kept.
        if (current >= 0) { x = normalized(event.getX(current), getWidth()); y = normalized(event.getY(current), getHeight()); }
        if ((action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP)
                && event.getPointerId(index) == pointer) { releaseTouch(); return true; }
        if (action == MotionEvent.ACTION_MOVE) SDLActivity.onNativeTouch(device, pointer, MotionEvent.ACTION_MOVE, x, y, 1f);
        return true;
    }

    public void releaseTouch() {
        if (pointer >= 0) SDLActivity.onNativeTouch(device, pointer, MotionEvent.ACTION_UP, x, y, 0f);
        pointer = -1;
    }

    @Override protected void onDetachedFromWindow() { releaseTouch(); super.onDetachedFromWindow(); }
}
