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
     * A MENU preference always wins. An engine MENU status yields AUTO, and out-of-range statuses
     * count as AUTO.
     */
    static int resolve(int preference, int engineStatus) {
        if (preference == MENU) return MENU;
        switch (valid(engineStatus)) {
            case MENU: return AUTO;
            case FIGHT: return FIGHT;
            default: return preference == FIGHT ? FIGHT : AUTO;
        }
    }
}
