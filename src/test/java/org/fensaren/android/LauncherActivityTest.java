package org.fensaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test public void launcherShowsGameStatusAndStorageButton() throws Exception {
        Harness.storage(false);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        String screen = Harness.screen(launcher);
        assertTrue(screen, screen.contains("ALLOW FILE ACCESS"));
        assertTrue(screen.contains("default.xbe not found"));

        Harness.game(true);
        launcher = Robolectric.setupActivity(LauncherActivity.class);
        screen = Harness.screen(launcher);
        assertTrue(screen, screen.contains("PLAY"));
        assertTrue(screen.contains("Game found"));
    }
}
