/*
 * Holds size and opacity for four touch menu controls, read from controls-v7.json through
 * AtomicFile. write puts them back into a caller-supplied JSONObject under keys menu_0_size
 * through menu_3_alpha. A failed read yields defaults of 1.
 */
package org.fensaren.android;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Size and opacity of the four touch menu controls, stored in the shared controls file. */
final class MenuTouchSettings {
    final float[] size = {1f, 1f, 1f, 1f};
    final float[] alpha = {1f, 1f, 1f, 1f};

    /**
     * A null source keeps the defaults; missing keys read as 1, and every value is clamped.
     */
    MenuTouchSettings(JSONObject source) {
        if (source == null) return;
        for (int i = 0; i < 4; i++) {
            size[i] = bounded((float)source.optDouble("menu_" + i + "_size", 1d), 0.5f, 2.2f);
            alpha[i] = bounded((float)source.optDouble("menu_" + i + "_alpha", 1d), 0f, 1f);
        }
    }

    /**
     * NaN and infinities fall to min; otherwise the value is clamped, so a size of 3.0 becomes 2.2
     * and 0.2 becomes 0.5.
     */
    private static float bounded(float value, float min, float max) {
        return Float.isNaN(value) || Float.isInfinite(value) ? min : Math.max(min, Math.min(max, value));
    }

    void reset() { Arrays.fill(size, 1f); Arrays.fill(alpha, 1f); }

    void write(JSONObject target) throws JSONException {
        for (int i = 0; i < 4; i++) {
            target.put("menu_" + i + "_size", size[i]);
            target.put("menu_" + i + "_alpha", alpha[i]);
        }
    }

    static MenuTouchSettings read(Context context) {
        try {
            File file = new File(context.getFilesDir(), "controls-v7.json");
            AtomicFile source = new AtomicFile(file);
            return new MenuTouchSettings(new JSONObject(new String(source.readFully(),
                    StandardCharsets.UTF_8)));
        } catch (Exception ignored) { return new MenuTouchSettings(null); }
    }
}
