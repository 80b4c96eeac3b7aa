/*
 * Draws nine touch controls over the game, turns touches into key events dispatched through the
 * activity, and in editing mode lets the user select, drag, resize, fade, hide and rebind them.
 * Each control's place is kept as a fraction of the view. relayout turns those fractions into
 * pixel boxes after a resize or any edit, and hands the D-pad's geometry to DpadLayout. Every
 * touch event rebuilds, for each finger, the set of keys under it. The union of those sets is then
 * compared with the keys already held, so several fingers and sliding between buttons produce
 * matched key-downs and key-ups. The constructor applies defaults and then the saved file; save
 * writes the file atomically and the layout mode to preferences.
 */
package org.fensaren.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Fight overlay and its editor. Control 0 is the grouped D-pad, kept in a DpadLayout; the others
 * are round buttons. Places are fractions of the view, sizes 0.5 to 2.2 and opacity 0 to 1, all
 * stored with the menu settings in controls-v7.json.
 */
public final class VirtualControlsView extends View {
    /**
     * NAMES, IDS, ART, DEFAULT_X and DEFAULT_Y are parallel arrays of nine, indexed by control.
     * Index 0 is the D-pad (its ART entry is unused 0) and index 8 is SETTINGS.
     */
    private static final String[] NAMES = {"D-PAD (grouped)", "PUNCH", "KICK", "GRAPPLE", "BLOCK",
            "SPECIAL", "RUN", "START / PAUSE", "SETTINGS"};
    /** Keys of each control in controls-v7.json. */
    private static final String[] IDS = {"dpad", "punch", "kick", "grapple", "block", "special",
            "run", "pause", "settings"};
    private static final int DPAD = 0, SETTINGS = 8;
    private static final int[] ART = {0, R.drawable.ctl_soco, R.drawable.ctl_chute,
            R.drawable.ctl_agarrar, R.drawable.ctl_defender, R.drawable.ctl_especial,
            R.drawable.ctl_correr, R.drawable.ctl_pause, R.drawable.ctl_config};
    private static final int[] ARROWS = {R.drawable.ctl_up, R.drawable.ctl_down, R.drawable.ctl_left,
            R.drawable.ctl_right};
    /** Game inputs, parallel to INPUT_KEYS; Pause sends ENTER, the START key of the quick bar. */
    private static final String[] INPUTS = {"Punch", "Kick", "Grab", "Block", "Special", "Run", "Pause"};
    private static final int[] INPUT_KEYS = {KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_L,
            KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_O,
            KeyEvent.KEYCODE_ENTER};
    /** Indexed by direction bit, as in XboxMenuControlsView: up, down, left, right. */
    private static final int[] DIRECTIONS = {KeyEvent.KEYCODE_NUMPAD_8, KeyEvent.KEYCODE_NUMPAD_2,
            KeyEvent.KEYCODE_NUMPAD_4, KeyEvent.KEYCODE_NUMPAD_6};
    /**
     * Default centres as fractions of the view's width and height.
     */
    private static final float[] DEFAULT_X = {.15F, .78F, .90F, .78F, .90F, .66F, .66F, .50F, .06F};
    private static final float[] DEFAULT_Y = {.75F, .78F, .64F, .50F, .90F, .64F, .90F, .10F, .10F};
    private static final float DEFAULT_ALPHA = .58F;

    final MenuTouchSettings menuSettings;
    private final DefJamActivity activity;
    private final boolean editing;
    private final DpadLayout dpad = new DpadLayout();
    /**
     * Per-control state indexed like NAMES. For the D-pad, x, y, size and visible are mirrored in
     * dpad and copied across on load, save and edits.
     */
    private final float[] x = new float[9], y = new float[9], size = new float[9], alpha = new float[9];
    private final boolean[] visible = new boolean[9];
    /**
     * Each entry indexes INPUTS and INPUT_KEYS. The default i-1 maps PUNCH (1) to Punch (0)
     * through START / PAUSE (7) to Pause (6); every read into those arrays skips DPAD and
     * SETTINGS.
     */
    private final int[] input = new int[9];
    private final RectF[] boxes = new RectF[9];
    private final Drawable[] art = new Drawable[9], arrows = new Drawable[4];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Maps each pointer id to the set of keys that finger currently presses.
     */
    private final Map<Integer, Set<Integer>> pointers = new HashMap<>();
    /**
     * Maps each pointer id to the control under it, -1 for none; used only for the pressed
     * highlight.
     */
    private final Map<Integer, Integer> touched = new HashMap<>();
    /**
     * Keys whose key-down has been sent and whose key-up has not.
     */
    private final Set<Integer> held = new HashSet<>();
    private int layoutMode;
    private boolean menuOnly;
    /**
     * -1 means no selected control, or no finger dragging.
     */
    private int selected = -1, dragPointer = -1;
    /**
     * Offset from the finger to the control's centre at touch-down, so the control does not jump
     * under the finger when a drag starts.
     */
    private float dragX, dragY;
    private Runnable onSelectionChanged;

    public VirtualControlsView(DefJamActivity activity) {
        this(activity, null, false);
    }

    /**
     * While editing no keys are sent, SETTINGS opens nothing and every control shows, hidden ones
     * dimmed.
     */
    public VirtualControlsView(Context context, AttributeSet attrs, boolean editing) {
        super(context, attrs);
        this.editing = editing;
        // The activity is kept only in play mode; when it is null, send and the SETTINGS shortcut
        // do nothing.
        activity = !editing && context instanceof DefJamActivity ? (DefJamActivity) context : null;
        setFocusable(false);
        JSONObject saved = null;
        try {
            saved = new JSONObject(new String(new AtomicFile(new File(context.getFilesDir(),
                    "controls-v7.json")).readFully(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // A missing or broken file gives the defaults.
        }
        // saved is null here when the file is missing or unreadable.
        menuSettings = new MenuTouchSettings(saved);
        layoutMode = TouchLayoutMode.valid(context.getSharedPreferences("launcher",
                Context.MODE_PRIVATE).getInt("touch_layout", TouchLayoutMode.AUTO));
        for (int i = 0; i < 9; i++) {
            boxes[i] = new RectF();
            // The D-pad has no single picture; its four arrow drawables are loaded just below.
            if (i != DPAD) art[i] = context.getDrawable(ART[i]);
        }
        for (int i = 0; i < 4; i++) arrows[i] = context.getDrawable(ARROWS[i]);
        // defaults() must run first because load uses the current values as fallbacks for absent
        // keys.
        defaults();
        if (saved != null) load(saved);
    }

    public static String[] controlNames() {
        String[] names = new String[NAMES.length];
        for (int i = 0; i < names.length; i++) names[i] = UiText.t(NAMES[i]);
        return names;
    }

    private void defaults() {
        for (int i = 0; i < 9; i++) {
            x[i] = DEFAULT_X[i]; y[i] = DEFAULT_Y[i]; size[i] = 1F; alpha[i] = DEFAULT_ALPHA;
            visible[i] = true; input[i] = i - 1;
        }
        dpad.x = DEFAULT_X[DPAD]; dpad.y = DEFAULT_Y[DPAD]; dpad.scale = 1F; dpad.visible = true;
        dpad.positioned = false;
    }

    /**
     * NaN and infinity give the fallback; anything else is clamped. For size, 3.0 becomes 2.2 and
     * NaN becomes 1.
     */
    private static float bounded(double value, float min, float max, float fallback) {
        return Double.isNaN(value) || Double.isInfinite(value) ? fallback
                : Math.max(min, Math.min(max, (float) value));
    }

    private void load(JSONObject json) {
        for (int i = 0; i < 9; i++) {
            String id = IDS[i];
            // Positions fall back to the default already in place, while size and alpha fall back
            // to fixed constants.
            x[i] = bounded(json.optDouble(id + "_x", x[i]), 0F, 1F, x[i]);
            y[i] = bounded(json.optDouble(id + "_y", y[i]), 0F, 1F, y[i]);
            size[i] = bounded(json.optDouble(id + "_size", 1d), .5F, 2.2F, 1F);
            alpha[i] = bounded(json.optDouble(id + "_alpha", DEFAULT_ALPHA), 0F, 1F, DEFAULT_ALPHA);
            visible[i] = json.optBoolean(id + "_visible", true);
            int key = json.optInt(id + "_input", input[i]);
            // A stored input is accepted only for the action buttons and only in the range 0 to 6,
            // so a stored 9 keeps the default.
            if (i != DPAD && i != SETTINGS && key >= 0 && key < INPUTS.length) input[i] = key;
        }
        // The saved D-pad x and y are applied only if it was dragged before; otherwise dpad keeps
        // the default place and stays unpositioned.
        dpad.positioned = json.optBoolean("dpad_positioned", false);
        if (dpad.positioned) { dpad.x = x[DPAD]; dpad.y = y[DPAD]; }
        dpad.scale = size[DPAD];
        dpad.visible = visible[DPAD];
    }

    /** Writes every control and the menu settings through AtomicFile, and the layout to prefs. */
    public boolean save(SharedPreferences prefs) {
        AtomicFile file = new AtomicFile(new File(getContext().getFilesDir(), "controls-v7.json"));
        FileOutputStream out = null;
        try {
            JSONObject json = new JSONObject();
            // Copies the D-pad's live position into the arrays so it is written under dpad_x and
            // dpad_y.
            x[DPAD] = dpad.x; y[DPAD] = dpad.y;
            for (int i = 0; i < 9; i++) {
                String id = IDS[i];
                json.put(id + "_x", x[i]).put(id + "_y", y[i]).put(id + "_size", size[i])
                        .put(id + "_alpha", alpha[i]).put(id + "_visible", visible[i])
                        .put(id + "_input", input[i]);
            }
            json.put("dpad_positioned", dpad.positioned);
            menuSettings.write(json);
            // AtomicFile writes a new copy and swaps it in on finishWrite. On any exception after
            // the stream opens, failWrite discards the partial write and false is returned.
            out = file.startWrite();
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
            prefs.edit().putInt("touch_layout", layoutMode).commit();
            return true;
        } catch (Exception e) {
            if (out != null) file.failWrite(out);
            return false;
        }
    }

    public void setMenuOnly(boolean value) {
        // Does nothing when the mode is unchanged. Otherwise it releases keys first, so a button
        // about to be hidden cannot leave its key stuck down.
        if (menuOnly == value) return;
        releaseAll();
        menuOnly = value;
        invalidate();
    }

    public int getLayoutMode() { return layoutMode; }

    public void setLayoutMode(int mode) {
        layoutMode = TouchLayoutMode.valid(mode);
        changed();
    }

    public void setOnSelectionChanged(Runnable callback) { onSelectionChanged = callback; }

    /**
     * The common tail of every change: recompute boxes, redraw, then notify the editor panel.
     */
    private void changed() {
        relayout();
        invalidate();
        if (onSelectionChanged != null) onSelectionChanged.run();
    }

    public void selectControl(int index) {
        // Any index outside 0 to 8 clears the selection.
        selected = index >= 0 && index < 9 ? index : -1;
        changed();
    }

    public boolean hasSelection() { return selected >= 0; }

    public int selectedSizePercent() {
        // For example, a size of 1.25 gives 125; with no selection the answer is 100.
        return hasSelection() ? Math.round((selected == DPAD ? dpad.scale : size[selected]) * 100) : 100;
    }

    public int selectedOpacityPercent() {
        return hasSelection() ? Math.round(alpha[selected] * 100) : Math.round(DEFAULT_ALPHA * 100);
    }

    public void setSelectedSize(int percent) {
        if (!hasSelection()) return;
        // Percent is clamped to the size range, so 300 gives 2.2 and 40 gives 0.5.
        size[selected] = Math.max(.5F, Math.min(2.2F, percent / 100F));
        if (selected == DPAD) dpad.scale = size[DPAD];
        changed();
    }

    public void setSelectedOpacity(int percent) {
        if (!hasSelection()) return;
        alpha[selected] = Math.max(0F, Math.min(1F, percent / 100F));
        changed();
    }

    /** Moves the selected button to the next game input; the D-pad and SETTINGS have none. */
    public void cycleKey() {
        if (!hasSelection() || selected == DPAD || selected == SETTINGS) return;
        // Wraps around, so Pause (6) moves to Punch (0).
        input[selected] = (input[selected] + 1) % INPUTS.length;
        changed();
    }

    public void toggleVisible() {
        if (!hasSelection()) return;
        visible[selected] = !visible[selected];
        if (selected == DPAD) dpad.visible = visible[DPAD];
        changed();
    }

    public void resetAll() {
        defaults();
        menuSettings.reset();
        layoutMode = TouchLayoutMode.AUTO;
        changed();
    }

    public String selectedInfo() {
        if (!hasSelection()) return null;
        String info = selected == DPAD ? UiText.t("D-PAD • move and resize together")
                : selected == SETTINGS ? UiText.t(NAMES[selected])
                : UiText.t(NAMES[selected]) + " • " + UiText.t(INPUTS[input[selected]]);
        return visible[selected] ? info : info + UiText.t(" (hidden)");
    }

    private void relayout() {
        int width = getWidth(), height = getHeight();
        // Before the first layout the size is 0 and nothing is computed; onSizeChanged runs this
        // again once the size is known.
        if (width <= 0 || height <= 0) return;
        // The base diameter is the smaller of 15% of height and 8.5% of width. In a 2400×1080 view
        // that is min(162, 204) = 162 px, so size 1.2 gives a half-width of 97.2 px.
        float base = Math.min(height * .15F, width * .085F);
        for (int i = 1; i < 9; i++) {
            float half = base * size[i] * .5F;
            // The centre is clamped so the whole box stays on screen, even when a stored fraction
            // is 0 or 1.
            float cx = Math.max(half, Math.min(width - half, x[i] * width));
            float cy = Math.max(half, Math.min(height - half, y[i] * height));
            boxes[i].set(cx - half, cy - half, cx + half, cy + half);
        }
        dpad.layout(width, height, height * .075F);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The old boxes no longer match where the fingers are, so held keys are released before
        // recomputing.
        releaseAll();
        relayout();
    }

    private boolean shown(int index) {
        // In the editor every control is shown. In play a control must be visible, and in
        // menu-only mode only SETTINGS qualifies.
        if (editing) return true;
        return visible[index] && (!menuOnly || index == SETTINGS);
    }

    /** The topmost shown control under the point, or -1. */
    private int controlAt(float px, float py) {
        // Scanning from 8 down means the higher index wins where boxes overlap, and the D-pad is
        // tried last.
        for (int i = 8; i >= 1; i--) if (shown(i) && boxes[i].contains(px, py)) return i;
        return shown(DPAD) && dpad.contains(px, py) ? DPAD : -1;
    }

    private Set<Integer> keysAt(int control, float px, float py) {
        Set<Integer> keys = new HashSet<>();
        if (control == DPAD) {
            // Bits 0 to 3 select up, down, left and right; a mask of 5 (bits 0 and 2) adds
            // NUMPAD_8 and NUMPAD_4.
            int mask = dpad.directionsAt(px, py);
            for (int i = 0; i < 4; i++) if ((mask & (1 << i)) != 0) keys.add(DIRECTIONS[i]);
        } else if (control > DPAD && control < SETTINGS) {
            keys.add(INPUT_KEYS[input[control]]);
        }
        return keys;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked(), index = event.getActionIndex();
        // A touch that starts on no shown control falls through to the overlays below.
        if (action == MotionEvent.ACTION_DOWN && controlAt(event.getX(), event.getY()) < 0) return false;
        if (editing) return edit(event, action, index);
        if (action == MotionEvent.ACTION_CANCEL) { releaseAll(); return true; }
        // A finger landing on SETTINGS opens the editor and sends no key.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                && controlAt(event.getX(index), event.getY(index)) == SETTINGS) {
            if (activity != null) activity.openControlsEditor();
            return true;
        }
        boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP;
        // A lifted pointer is still counted in this event, so its entries are dropped here and the
        // loop skips its index.
        if (up) { pointers.remove(event.getPointerId(index)); touched.remove(event.getPointerId(index)); }
        // Every remaining finger is recomputed on every event, which lets a finger slide from one
        // button or arrow to another.
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (up && i == index) continue;
            int control = controlAt(event.getX(i), event.getY(i));
            pointers.put(event.getPointerId(i), keysAt(control, event.getX(i), event.getY(i)));
            touched.put(event.getPointerId(i), control);
        }
        Set<Integer> next = new HashSet<>();
        for (Set<Integer> keys : pointers.values()) next.addAll(keys);
        // Key-ups go out before key-downs. A finger sliding from PUNCH to KICK gives next = {L},
        // so K is released before L is pressed; two fingers on the same button keep its key down
        // until both lift.
        for (int key : new HashSet<>(held)) if (!next.contains(key)) send(key, false);
        for (int key : next) if (!held.contains(key)) send(key, true);
        held.clear(); held.addAll(next);
        // When the last finger lifts, everything is cleared so no pointer state survives between
        // gestures.
        if (action == MotionEvent.ACTION_UP) releaseAll();
        invalidate();
        return true;
    }

    /** Touching a control selects it; dragging the first finger moves it inside the view. */
    private boolean edit(MotionEvent event, int action, int index) {
        if (action == MotionEvent.ACTION_DOWN) {
            int control = controlAt(event.getX(), event.getY());
            dragPointer = event.getPointerId(0);
            // control is at least 0 here because onTouchEvent has already declined a down on no
            // control.
            float cx = control == DPAD ? dpad.x * getWidth() : boxes[control].centerX();
            float cy = control == DPAD ? dpad.y * getHeight() : boxes[control].centerY();
            dragX = cx - event.getX();
            dragY = cy - event.getY();
            selectControl(control);
        } else if (action == MotionEvent.ACTION_MOVE && dragPointer >= 0 && hasSelection()) {
            int current = event.findPointerIndex(dragPointer);
            if (current < 0) return true;
            // The new centre is the finger position plus the offset, divided by the view size; the
            // Math.max(1, ...) guards against dividing by zero.
            float fx = (event.getX(current) + dragX) / Math.max(1, getWidth());
            float fy = (event.getY(current) + dragY) / Math.max(1, getHeight());
            if (selected == DPAD) {
                // Marking the D-pad as positioned makes load honour the saved x and y next time.
                dpad.x = fx; dpad.y = fy; dpad.positioned = true;
            } else {
                // Half the box as a fraction of the view keeps the button inside it; a 162 px box
                // in a 2400 px width gives about 0.034.
                float halfX = boxes[selected].width() * .5F / Math.max(1, getWidth());
                float halfY = boxes[selected].height() * .5F / Math.max(1, getHeight());
                x[selected] = Math.max(halfX, Math.min(1 - halfX, fx));
                y[selected] = Math.max(halfY, Math.min(1 - halfY, fy));
            }
            changed();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(index) == dragPointer)) {
            // Only the dragging finger ends the drag; other fingers lifting leave it active.
            dragPointer = -1;
        }
        return true;
    }

    private void send(int key, boolean down) {
        if (activity == null) return;
        long now = SystemClock.uptimeMillis();
        // Builds a synthetic key event with the same down and event time and a repeat count of 0.
        activity.dispatchKeyEvent(new KeyEvent(now, now,
                down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, key, 0));
    }

    public void releaseAll() {
        for (int key : new HashSet<>(held)) send(key, false);
        held.clear(); pointers.clear(); touched.clear();
        invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        // Releasing on detach stops the game from seeing a key held after the overlay is gone.
        releaseAll();
        super.onDetachedFromWindow();
    }

    /** A held control is drawn opaque with a white ring; hidden ones are dimmed in the editor. */
    @Override protected void onDraw(Canvas canvas) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        if (shown(DPAD)) {
            for (int i = 0; i < 4; i++) {
                // Each arrow is drawn in a square 0.96 of a cell wide, centred on the point
                // DpadLayout gives for that direction.
                float half = dpad.cell * .48F;
                boolean down = held.contains(DIRECTIONS[i]);
                draw(canvas, arrows[i], new RectF(dpad.cx[i] - half, dpad.cy[i] - half,
                        dpad.cx[i] + half, dpad.cy[i] + half), DPAD, down, null);
            }
            if (editing && selected == DPAD) outline(canvas, new RectF(dpad.left, dpad.top, dpad.right, dpad.bottom));
        }
        for (int i = 1; i < 9; i++) {
            if (!shown(i)) continue;
            // A button shows as pressed while any finger's touched entry names it.
            draw(canvas, art[i], boxes[i], i, touched.containsValue(i), UiText.t(NAMES[i]));
            if (editing && selected == i) outline(canvas, boxes[i]);
        }
    }

    private void draw(Canvas canvas, Drawable drawable, RectF box, int control, boolean down, String label) {
        // A pressed control is fully opaque. A hidden one in the editor drops to 35% of its alpha,
        // so 0.58 becomes 0.203.
        float opacity = down ? 1F : alpha[control] * (visible[control] ? 1F : .35F);
        drawable.setBounds(Math.round(box.left), Math.round(box.top), Math.round(box.right), Math.round(box.bottom));
        drawable.setAlpha(Math.round(255 * opacity));
        drawable.draw(canvas);
        if (down) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(box.width() * .06F);
            paint.setColor(Color.WHITE);
            canvas.drawOval(box, paint);
        }
        if (label == null) return;
        paint.setStyle(Paint.Style.FILL);
        // Label opacity never goes below 0.35, so labels stay readable even at alpha 0.
        paint.setColor(Color.argb(Math.round(255 * Math.max(opacity, .35F)), 255, 255, 255));
        // Text size is the smaller of 20% of the box height and 1.6 × width / max(4, length); for
        // PUNCH in a 162 px box that is min(32.4, 51.84) = 32.4.
        paint.setTextSize(Math.min(box.height() * .2F, box.width() * 1.6F / Math.max(4, label.length())));
        // Shifting by half of ascent plus descent centres the text vertically on the box.
        canvas.drawText(label, box.centerX(), box.centerY() - (paint.ascent() + paint.descent()) * .5F, paint);
    }

    private void outline(Canvas canvas, RectF box) {
        paint.setStyle(Paint.Style.STROKE);
        // The outline is at least 2 px wide, even on small controls.
        paint.setStrokeWidth(Math.max(2F, box.width() * .03F));
        paint.setColor(PortUi.GOLD);
        canvas.drawRect(box, paint);
    }
}
