/*
 * Places a four-way on-screen d-pad inside a view and turns touch points into direction bits.
 * layout must run before contains or directionsAt, and again whenever the view size, x, y or scale
 * changes, since it computes the bounds, cell and centres they read. x and y give the pad centre
 * as fractions of the view's width and height; scale multiplies the base cell size.
 */
package org.fensaren.android;

final class TouchDpadLayout {
    private float centerX;
    private float centerY;
    float left;
    float top;
    float right;
    float bottom;
    float cell;

    // Order: up, down, left, right.
    final float[] cx = new float[4];
    final float[] cy = new float[4];
    float x = 0.15f;
    float y = 0.75f;
    float scale = 1f;
    boolean visible = true;
    boolean positioned;

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    void layout(float width, float height, float baseCell) {
        // The cell is baseCell × scale, capped at a third of the shorter side and floored at 1 px;
        // e.g. 1080×720 with base 100 and scale 1.5 gives min(150, 240) = 150.
        cell = Math.max(1f, Math.min(baseCell * scale, Math.min(width, height) / 3f));
        float margin = cell * 1.5f;
        // The centre stays 1.5 cells from every edge so the 3-cell square fits. Math.max keeps the
        // upper bound at or above the lower bound when the view is under three cells wide.
        // Example: width 1080 and x 0.15 give 162, which is raised to the 225 margin.
        centerX = clamp(width * x, margin, Math.max(margin, width - margin));
        centerY = clamp(height * y, margin, Math.max(margin, height - margin));
        left = centerX - margin;
        right = centerX + margin;
        top = centerY - margin;
        bottom = centerY + margin;
        cx[0] = cx[1] = centerX;
        cy[0] = centerY - cell;
        cy[1] = centerY + cell;
        cy[2] = cy[3] = centerY;
        cx[2] = centerX - cell;
        cx[3] = centerX + cell;
    }

    boolean contains(float sx, float sy) {
        return sx >= left && sx <= right && sy >= top && sy <= bottom;
    }

    // Bit mask: 1 up, 2 down, 4 left, 8 right.
    int directionsAt(float sx, float sy) {
        if (!contains(sx, sy)) return 0;
        float dx = sx - centerX;
        float dy = sy - centerY;
        // Each axis has a dead zone of 0.3 cell around the centre; a diagonal sets two bits. With
        // cell 100, dx = dy = -50 exceeds the 30 dead zone on both axes, giving 1|4 = 5.
        float deadZone = cell * 0.3f;
        int mask = 0;
        if (dy < -deadZone) mask = 1;
        else if (dy > deadZone) mask = 2;
        if (dx < -deadZone) mask |= 4;
        else if (dx > deadZone) mask |= 8;
        return mask;
    }
}
