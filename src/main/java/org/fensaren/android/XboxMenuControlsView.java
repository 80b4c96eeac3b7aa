/*
 * Draws two round touch buttons and a four-way D-pad, and turns multi-touch input into key presses
 * sent to the activity. Each pointer's position maps through keysAt to a set of key codes. The
 * union of those sets across pointers is compared with the keys already held, so only changes
 * produce down or up events. releaseAll sends an up event for every held key and clears both maps;
 * it runs on resize, cancel, the final lift and detach.
 */
package org.fensaren.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class XboxMenuControlsView extends View {

    private final DefJamActivity activity;
    private final MenuTouchSettings settings;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * names, keys and boxes are parallel arrays: index 0 draws "A" and sends K, index 1 draws "B"
     * and sends L.
     */
    private final String[] names = {"A", "B"};
    private final int[] keys = {KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_L};
    /**
     * Index i here matches bit i of the mask from dpad.directionsAt and arrow i drawn in onDraw,
     * so the order is up, down, left, right.
     */
    private final int[] directions = {KeyEvent.KEYCODE_NUMPAD_8, KeyEvent.KEYCODE_NUMPAD_2,
            KeyEvent.KEYCODE_NUMPAD_4, KeyEvent.KEYCODE_NUMPAD_6};
    private final RectF[] boxes = new RectF[names.length];
    private final TouchDpadLayout dpad = new TouchDpadLayout();
    /**
     * Maps each pointer id to the keys it currently covers; held is the union that was last sent
     * as key-down.
     */
    private final Map<Integer, Set<Integer>> pointers = new HashMap<Integer, Set<Integer>>();
    private final Set<Integer> held = new HashSet<Integer>();
    private float radius;

    public XboxMenuControlsView(DefJamActivity activity) {
        super(activity);
        this.activity = activity;
        setFocusable(false);
        settings = MenuTouchSettings.read(activity);
        setContentDescription(UiText.t("Use A, B and the D-pad to navigate menus"));
        for (int i = 0; i < boxes.length; i++)
            boxes[i] = new RectF();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The old hit areas stop matching the new layout, so held keys are released first;
        // otherwise they would get no up event.
        releaseAll();
        // Button radius is the smaller of two fractions, e.g. width 2400 and height 1080 give
        // min(73.44, 96) = 73.44 px.
        radius = Math.min(height * 0.068f, width * 0.040f);
        final float[] centerX = {0.86f, 0.95f};
        final float[] centerY = {0.83f, 0.83f};
        for (int i = 0; i < boxes.length; i++) {
            final float boxRadius = radius * settings.size[i];
            // Clamps the center so the whole circle stays inside the view, e.g. 0.95 × 2400 =
            // 2280, below 2400 − 73.44, so it is kept.
            final float cx = Math.max(boxRadius, Math.min(width - boxRadius, width * centerX[i]));
            final float cy = Math.max(boxRadius, Math.min(height - boxRadius, height * centerY[i]));
            boxes[i].set(cx - boxRadius, cy - boxRadius, cx + boxRadius, cy + boxRadius);
        }
        // settings.size and settings.alpha use index 0 and 1 for the buttons and index 2 for the
        // D-pad.
        dpad.x = 0.140f; dpad.y = 0.760f; dpad.scale = settings.size[2];
        dpad.layout(width, height, height * 0.075f);
    }

    private void label(Canvas canvas, String value, float cx, float cy, float size, int color) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextSize(size);
        paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative and descent positive, so subtracting their average centers the glyphs
        // on cy; ascent −20 and descent 5 put the baseline at cy + 7.5.
        final float baseline = cy - ((paint.ascent() + paint.descent()) * 0.5f);
        canvas.drawText(value, cx, baseline, paint);
    }

    private int faded(int color, float alpha) {
        // Only the alpha channel is scaled, e.g. alpha 180 at 0.5 becomes 90.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int[] colors = {Color.rgb(88, 214, 123), Color.rgb(242, 91, 91), Color.rgb(77, 166, 255), Color.rgb(246, 196, 68)};
        for (int i = 0; i < boxes.length; i++) {
            final RectF box = boxes[i];
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(faded(Color.argb(180, 16, 18, 22), settings.alpha[i]));
            if (i < 4) canvas.drawOval(box, paint);
            else canvas.drawRoundRect(box, dp(10f), dp(10f), paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2f));
            paint.setColor(faded(i < 4 ? colors[i] : Color.rgb(230, 174, 67), settings.alpha[i]));
            if (i < 4) canvas.drawOval(box, paint);
            else canvas.drawRoundRect(box, dp(10f), dp(10f), paint);
            // Text size follows the size setting but is capped at 35% of the box width so large
            // scales stay inside the circle.
            label(canvas, names[i], box.centerX(), box.centerY(), Math.min(dp(22f) * settings.size[i], box.width() * 0.35f),
                    faded(i < 4 ? colors[i] : Color.WHITE, settings.alpha[i]));
        }
        final String[] up = {"\u25B2", "\u25BC", "\u25C0", "\u25B6"};
        for (int i = 0; i < 4; i++) {
            // Each arrow tile is a square 96% of a D-pad cell wide, which leaves a small gap
            // between tiles.
            final float half = dpad.cell * 0.48f;
            final RectF box = new RectF(dpad.cx[i] - half, dpad.cy[i] - half, dpad.cx[i] + half, dpad.cy[i] + half);
            paint.setColor(faded(Color.argb(190, 22, 23, 27), settings.alpha[2]));
            paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(box, dp(9f), dp(9f), paint);
            label(canvas, up[i], box.centerX(), box.centerY(), dpad.cell * 0.50f, faded(Color.rgb(230, 174, 67), settings.alpha[2]));
        }
    }

    private Set<Integer> keysAt(float x, float y) {
        final Set<Integer> result = new HashSet<Integer>();
        // A touch can set several direction bits, but it adds at most one button because of the
        // break below.
        final int directionMask = dpad.directionsAt(x, y);
        for (int i = 0; i < 4; i++)
            if ((directionMask & (1 << i)) != 0) result.add(directions[i]);
        for (int i = 0; i < boxes.length; i++)
            if (boxes[i].contains(x, y)) { result.add(keys[i]); break; }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final int pointerIndex = event.getActionIndex();
        // Cancel drops every pointer and releases all keys without reading coordinates.
        if (action == MotionEvent.ACTION_CANCEL) { releaseAll(); return true; }
        // The lifted pointer is removed and then skipped in the loop, because this event still
        // reports its last position.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
            pointers.remove(event.getPointerId(pointerIndex));
        for (int i = 0; i < event.getPointerCount(); i++) {
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && i == pointerIndex)
                continue;
            pointers.put(event.getPointerId(i), keysAt(event.getX(i), event.getY(i)));
        }
        final Set<Integer> next = new HashSet<Integer>();
        for (final Set<Integer> value : pointers.values()) next.addAll(value);
        // Releases go out before new presses, so a finger sliding from one key to another sends
        // the up event first.
        for (final int key : new HashSet<Integer>(held)) if (!next.contains(key)) send(key, false);
        for (final int key : next) if (!held.contains(key)) send(key, true);
        held.clear(); held.addAll(next);
        // When the last finger lifts, everything is released even if the maps still hold
        // something.
        if (action == MotionEvent.ACTION_UP) releaseAll();
        return true;
    }

    private void send(int key, boolean down) {
        final long now = SystemClock.uptimeMillis();
        final int action = down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
        // Event time and down time are both now, with repeat count 0, and the event goes through
        // the activity's normal key dispatch.
        activity.dispatchKeyEvent(new KeyEvent(now, now, action, key, 0));
    }

    public void releaseAll() {
        for (final int key : new HashSet<Integer>(held)) send(key, false);
        held.clear(); pointers.clear();
    }

    /**
     * Releasing on detach sends up events for any key still held when the view leaves the window.
     */
    @Override protected void onDetachedFromWindow() {
        releaseAll();
        super.onDetachedFromWindow();
    }
}
