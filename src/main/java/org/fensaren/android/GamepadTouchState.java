/*
 * Decides whether touch overlays should be hidden for a physical pad. It keeps removed device ids
 * and a user request for touch that overrides pad presence until pad input or a new pad arrives.
 */
package org.fensaren.android;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntPredicate;

final class GamepadTouchState {
    /**
     * An id stays here until it is added again.
     */
    private final Set<Integer> removed = new HashSet<>();
    private boolean touchRequested;

    void deviceAdded(int id, boolean gamepad) {
        removed.remove(id);
        // Connecting a pad cancels any touch request.
        if (gamepad) touchRequested = false;
    }

    void deviceRemoved(int id) { removed.add(id); }
    void requestTouch() { touchRequested = true; }

    /// Returns true only when real pad input should replace a visible touch mode.
    boolean useGamepad(int id) {
        if (removed.contains(id)) return false;
        touchRequested = false;
        return true;
    }

    /**
     * A touch request always wins. Otherwise any id not marked removed that passes the predicate
     * hides touch.
     */
    boolean shouldHideTouch(int[] ids, IntPredicate gamepad) {
        if (touchRequested) return false;
        for (int id : ids) if (!removed.contains(id) && gamepad.test(id)) return true;
        return false;
    }
}
