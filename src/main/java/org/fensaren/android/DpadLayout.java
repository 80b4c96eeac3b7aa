/*
 * Geometry for a four-way on-screen D-pad. A fractional center and a scale persist between calls.
 * layout turns them into pixel button centers and a square hit box, and directionsAt maps a touch
 * point to a direction bitmask.
 */
package org.fensaren.android;

final class DpadLayout {
    /**
     * x and y are fractions of the view size. cell is the button size in pixels and stays 0 until
     * layout runs with a positive size.
     */
    float x = .15F, y = .75F, scale = 1F, cell;
    float left, top, right, bottom;
    boolean visible = true, positioned;
    final float[] cx = new float[4], cy = new float[4];

    private static float clamp(float value, float min, float max) {
        // NaN or infinite input falls back to min.
        if (Float.isNaN(value) || Float.isInfinite(value))
            return min;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Example with 2000 x 1000, base 100, scale 1: cell = min(100, 312.5) = 100, gap 104, half
     * 154. The center (300, 750) lies within [154, 1846] x [154, 846], so it stays.
     */
    void layout(float width, float height, float base) {
        if (width <= 0 || height <= 0) return;
        scale = clamp(scale, .5F, 2.2F);
        cell = Math.min(base * scale, Math.min(width, height) / 3.2F);
        float gap = cell * 1.04F;
        float half = cell * .5F + gap;
        float centerX = clamp(x * width, half, width - half);
        float centerY = clamp(y * height, half, height - half);
        // The clamped center is written back so the stored position stays on screen.
        x = centerX / width;
        y = centerY / height;
        // Index 0 is up, 1 down, 2 left and 3 right.
        cx[0] = cx[1] = centerX;
        cy[0] = centerY - gap;
        cy[1] = centerY + gap;
        cx[2] = centerX - gap;
        cx[3] = centerX + gap;
        cy[2] = cy[3] = centerY;
        left = centerX - half;
        right = centerX + half;
        top = centerY - half;
        bottom = centerY + half;
    }

    boolean contains(float x, float y) {
        return cell > 0 && x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Bits are up 1, down 2, left 4 and right 8. With cell 100, a touch must be over 32 px from
     * center on an axis; 5 means up-left, and the center dead zone gives 0.
     */
    int directionsAt(float x, float y) {
        if (!visible || !contains(x, y)) return 0;
        float dx = x - cx[0], dy = y - cy[2], threshold = .32F * cell;
        int value = 0;
        if (dy < -threshold) value |= 1;        // up
        else if (dy > threshold) value |= 2;    // down
        if (dx < -threshold) value |= 4;        // left
        else if (dx > threshold) value |= 8;    // right
        return value;
    }
}
