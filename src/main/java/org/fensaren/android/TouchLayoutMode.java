package org.fensaren.android;

final class TouchLayoutMode {
    static final int AUTO = 0;
    static final int FIGHT = 1;
    static final int MENU = 2;

    private TouchLayoutMode() { }

    static int valid(int mode) {
        return mode < AUTO || mode > MENU ? AUTO : mode;
    }

    /**
     * An engine MENU status always wins. A MENU preference yields AUTO, out-of-range preferences
     * count as AUTO, and an AUTO preference follows the engine's FIGHT status.
     */
    static int resolve(int engineStatus, int preference) {
        if (engineStatus == MENU) return MENU;
        switch (valid(preference)) {
            case MENU: return AUTO;
            case FIGHT: return FIGHT;
            default: return engineStatus == FIGHT ? FIGHT : AUTO;
        }
    }
}
