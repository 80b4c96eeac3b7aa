/*
 * Runs DefJamActivity under Robolectric in an 800 by 400 landscape window (mdpi, so 1 dp is 1 px)
 * and checks, through the lines logged under the SDLActivity tag, the launch arguments built from
 * the launch Bundle, the keys sent by the fight and menu touch overlays, the quick bar, the port
 * touch view and gamepad handling. Each test grants storage first, may write a controls file and a
 * touch_layout preference before start, and clears the log after start so Harness.sdl returns only
 * what later input caused. The touch helpers build multi-finger events at fractions of a view and
 * send them through the activity's dispatchTouchEvent.
 */
package org.fensaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class DefJamActivityTest {
    private Context app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Harness.storage(true);
    }

    /**
     * setup runs create, start and resume; the looper is idled so posted start-up work runs before
     * the log is cleared.
     */
    private ActivityController<DefJamActivity> start(Bundle launch) {
        Intent intent = new Intent(app, DefJamActivity.class);
        if (launch != null) intent.putExtra("defjam_launch", launch);
        ActivityController<DefJamActivity> game = Robolectric.buildActivity(DefJamActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
        return game;
    }

    private void layout(String json, int touchLayout) throws Exception {
        // A null json leaves the controls file as it is; commit writes the preference
        // synchronously, so the activity started next reads it.
        if (json != null) Files.write(new File(app.getFilesDir(), "controls-v7.json").toPath(), json.getBytes());
        app.getSharedPreferences("launcher", 0).edit().putInt("touch_layout", touchLayout).commit();
    }

    /** Sends a touch through the window; points are fractions of the given view, one a finger. */
    static boolean touch(DefJamActivity game, View view, int action, float... points) {
        // Going through the activity's dispatchTouchEvent delivers the event the way the window
        // would, to whichever view is on top at that moment.
        boolean handled = game.dispatchTouchEvent(event(view, action, points));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /**
     * Points come in x, y pairs, so count is half the array length and an odd last value is
     * dropped; each pair is scaled by the view's size and shifted by its place in the window, e.g.
     * .78 across an 800 px view at x 0 gives 624.
     */
    static MotionEvent event(View view, int action, float... points) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int count = points.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the pair order, so for ACTION_POINTER_DOWN the pointer index
            // shifted into the action names the pair that went down.
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[0] + points[2 * i] * view.getWidth();
            coords[i].y = at[1] + points[2 * i + 1] * view.getHeight();
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        // After the coordinates come meta state 0, button state 0, precisions 1, device 0, edge
        // flags 0, the touchscreen source and flags 0; down time and event time are the same
        // instant.
        return MotionEvent.obtain(now, now, action, count, ids, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    static boolean tap(DefJamActivity game, View view, float x, float y) {
        touch(game, view, MotionEvent.ACTION_DOWN, x, y);
        // Only the release's handled flag is returned.
        return touch(game, view, MotionEvent.ACTION_UP, x, y);
    }

    @Test public void gameStartPassesArgumentsFromTheBundle() throws Exception {
        Bundle launch = new Bundle();
        launch.putInt("fps_limit", 30);
        ShadowLog.clear();
        Robolectric.buildActivity(DefJamActivity.class,
                new Intent(app, DefJamActivity.class).putExtra("defjam_launch", launch)).setup();
        // The 30 fps limit is passed through unchanged, and without use_custom_driver no driver
        // arguments appear.
        String sdl = Harness.sdl();
        assertTrue(sdl, sdl.contains("--fps-limit=30"));
        assertTrue(sdl.contains("SDL3") && sdl.contains("main"));
        assertFalse(sdl.contains("--driver-lib"));

        // The driver folder exists but holds no library yet.
        File driver = new File(app.getFilesDir(), "gpu_driver/current");
        driver.mkdirs();
        // The same Bundle is changed and reused for each launch; 45 comes out as --fps-limit=60,
        // so not every requested limit is passed on as given.
        launch.putInt("fps_limit", 45);
        launch.putBoolean("use_custom_driver", true);
        launch.putString("driver_library", "libvulkan_freedreno.so");
        ShadowLog.clear();
        Robolectric.buildActivity(DefJamActivity.class,
                new Intent(app, DefJamActivity.class).putExtra("defjam_launch", launch)).setup();
        sdl = Harness.sdl();
        assertTrue(sdl, sdl.contains("--fps-limit=60"));
        assertFalse("named but missing", sdl.contains("--driver-lib"));

        // With the named library present, the driver folder with a trailing separator, the library
        // name and a hook folder are all passed.
        Files.write(new File(driver, "libvulkan_freedreno.so").toPath(), new byte[] {1});
        ShadowLog.clear();
        DefJamActivity game = Robolectric.buildActivity(DefJamActivity.class,
                new Intent(app, DefJamActivity.class).putExtra("defjam_launch", launch)).setup().get();
        sdl = Harness.sdl();
        assertTrue(sdl, sdl.contains("--driver-dir=" + driver.getAbsolutePath() + File.separator));
        assertTrue(sdl.contains("--driver-lib=libvulkan_freedreno.so"));
        assertTrue(sdl.contains("--hook-dir="));
        // The FPS text is checked only after 600 ms of main-looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(Harness.screen(game).contains("FPS unavailable"));

        // Turning use_custom_driver off drops the driver arguments even though the library file is
        // still present.
        launch.putBoolean("use_custom_driver", false);
        ShadowLog.clear();
        Robolectric.buildActivity(DefJamActivity.class,
                new Intent(app, DefJamActivity.class).putExtra("defjam_launch", launch)).setup();
        assertFalse(Harness.sdl().contains("--driver-lib"));
    }

    @Test public void fightOverlaySendsKeyPairs() throws Exception {
        // kick_input 2 remaps KICK to the input the later second-finger touch expects, key 38.
        layout("{\"kick_input\": 2}", TouchLayoutMode.FIGHT);
        DefJamActivity game = start(null).get();
        VirtualControlsView controls = Harness.find(game.getWindow().getDecorView(), VirtualControlsView.class);
        // In the fight layout a touch at .78, .78 of the overlay lands on PUNCH, which sends key
        // 39 down and, on release, up.
        touch(game, controls, MotionEvent.ACTION_DOWN, .78F, .78F);
        assertEquals("key down 39\n", Harness.sdl());
        touch(game, controls, MotionEvent.ACTION_UP, .78F, .78F);
        assertEquals("key down 39\nkey up 39\n", Harness.sdl());

        ShadowLog.clear();
        // At 800 by 400 px this is 30 px left of and 30 px above .15, .75, i.e. x 90 and y 270,
        // where keys 152 and 148 go down together.
        touch(game, controls, MotionEvent.ACTION_DOWN, .15F - 30F / 800, .75F - 30F / 400);
        String sdl = Harness.sdl();
        assertTrue(sdl, sdl.contains("key down 152") && sdl.contains("key down 148"));
        // The finger slides to the right arrow: up and left are lifted, right goes down.
        touch(game, controls, MotionEvent.ACTION_MOVE, .15F + 30F / 800, .75F);
        sdl = Harness.sdl();
        assertTrue(sdl, sdl.contains("key up 152") && sdl.contains("key up 148") && sdl.contains("key down 150"));
        // A second finger on the remapped KICK sends its new input, Grab.
        touch(game, controls, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                .15F + 30F / 800, .75F, .90F, .64F);
        assertTrue(Harness.sdl().contains("key down 38"));
        ShadowLog.clear();
        // releaseAll lifts every key still held by either finger, both the d-pad's and KICK's.
        controls.releaseAll();
        sdl = Harness.sdl();
        assertTrue(sdl, sdl.contains("key up 150") && sdl.contains("key up 38"));
    }

    @Test public void menuLayoutLeavesOnlySettingsAndTheMenuOverlay() throws Exception {
        layout(null, TouchLayoutMode.MENU);
        DefJamActivity game = start(null).get();
        VirtualControlsView controls = Harness.find(game.getWindow().getDecorView(), VirtualControlsView.class);
        // In the menu layout PUNCH is hidden, so its spot sends nothing.
        tap(game, controls, .78F, .78F);
        assertEquals("PUNCH is hidden", "", Harness.sdl());
        // Touches that miss SETTINGS fall through to A on the menu overlay below.
        tap(game, controls, .86F, .83F);
        assertEquals("key down 39\nkey up 39\n", Harness.sdl());
    }

    @Test public void menuOverlaySendsAAndBAndTheDpad() throws Exception {
        // The controls file sets A (index 0) to size 2 and index 3 to 1.5; under the automatic
        // layout the menu overlay is visible at start.
        layout("{\"menu_0_size\": 2.0, \"menu_3_size\": 1.5}", TouchLayoutMode.AUTO);
        DefJamActivity game = start(null).get();
        XboxMenuControlsView menu = Harness.find(game.getWindow().getDecorView(), XboxMenuControlsView.class);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // A's radius is 27.2 px at size 1; at size 2 a touch 45 px left of its centre still hits it.
        tap(game, menu, .86F - 45F / 800, .83F);
        assertEquals("key down 39\nkey up 39\n", Harness.sdl());
        ShadowLog.clear();
        // A touch at .95, .83 reaches B, which sends key 40.
        tap(game, menu, .95F, .83F);
        assertEquals("key down 40\nkey up 40\n", Harness.sdl());
        ShadowLog.clear();
        // 20 px up and left of .14, .76 on the menu overlay presses the same two keys as the fight
        // d-pad's up-left diagonal.
        touch(game, menu, MotionEvent.ACTION_DOWN, .14F - 20F / 800, .76F - 20F / 400);
        String sdl = Harness.sdl();
        assertTrue(sdl, sdl.contains("key down 152") && sdl.contains("key down 148"));
        // With this controls file the quick bar's ENTER button is 120 px wide.
        assertEquals(120, Harness.find(game.getWindow().getDecorView(), "ENTER").getLayoutParams().width);
    }

    @Test public void quickBarEnterIsReleasedAfter120ms() {
        DefJamActivity game = start(null).get();
        Button enter = (Button) Harness.find(game.getWindow().getDecorView(), "ENTER");
        // A second click while ENTER is still held sends no second key down.
        enter.performClick();
        enter.performClick();
        assertEquals("key down 66\n", Harness.sdl());
        // The key up is posted 120 ms after the press, so it shows only once the looper has
        // advanced that far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertEquals("key down 66\nkey up 66\n", Harness.sdl());
    }

    @Test public void portMenuTouchReachesSdlNormalised() {
        ActivityController<DefJamActivity> controller = start(null);
        PortTouchView port = Harness.find(controller.get().getWindow().getDecorView(), PortTouchView.class);
        // The port view is shown and laid out by hand at 1080 by 600 px so its coordinates are
        // known.
        port.setVisibility(View.VISIBLE);
        port.layout(0, 0, 1080, 600);
        long now = SystemClock.uptimeMillis();
        port.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 539, 300, 0));
        // 539 of 1080 px reads back as 0.4995..., above 539 / 1080 = 0.4991, and the far corner
        // 1080, 600 below reads back as exactly 1.0 on both axes.
        assertTrue(Harness.sdl(), Harness.sdl().startsWith("touch device=0 pointer=0 action=0 x=0.4995"));
        ShadowLog.clear();
        port.dispatchTouchEvent(event(port, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), .5F, .5F, .9F, .9F));
        // A second finger going down is not forwarded.
        assertEquals("only the first finger", "", Harness.sdl());
        port.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1080, 600, 0));
        assertEquals("touch device=0 pointer=0 action=1 x=1.0 y=1.0 pressure=0.0\n", Harness.sdl());
        port.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLog.clear();
        // The press made just before the clear is cancelled here, and ACTION_CANCEL is logged as
        // action 1, like a lift, with pressure 0.
        port.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertTrue(Harness.sdl().contains("action=1 x=0.0 y=0.0 pressure=0.0"));
        port.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLog.clear();
        // Pausing with a finger still down logs a release with pressure 0 for it.
        controller.pause();
        assertTrue(Harness.sdl().contains("pressure=0.0"));
    }

    @Test public void gamepadHidesTouchOverlaysUntilAFingerTouches() {
        DefJamActivity game = start(null).get();
        // An external device with gamepad and joystick sources and id 7, the same id the key event
        // below carries as its device id.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("pad").setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        // Registered with the input manager so id 7 resolves to this device.
        shadowOf(game.getSystemService(InputManager.class)).addInputDevice(pad);
        long now = SystemClock.uptimeMillis();
        KeyEvent press = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0);
        shadowOf(press).setDevice(pad);
        // One button press from the pad hides the menu overlay and the quick bar holding ENTER,
        // while the fight overlay stays for SETTINGS.
        game.dispatchKeyEvent(press);
        View root = game.getWindow().getDecorView();
        VirtualControlsView controls = Harness.find(root, VirtualControlsView.class);
        assertEquals(View.GONE, Harness.find(root, XboxMenuControlsView.class).getVisibility());
        assertEquals(View.GONE, ((View) Harness.find(root, "ENTER").getParent()).getVisibility());
        assertEquals(View.VISIBLE, controls.getVisibility());
        // A touch at .06, .10 of the overlay hits SETTINGS, which opens the in-game editor panel.
        assertTrue("SETTINGS stays", touch(game, controls, MotionEvent.ACTION_DOWN, .06F, .10F));
        assertNotNull(Harness.find(root, ControlsEditorPanel.class));
        game.onBackPressed();
        // After Back closes the panel, a touch anywhere on the overlay brings the menu overlay
        // back.
        touch(game, controls, MotionEvent.ACTION_DOWN, .5F, .5F);
        assertEquals(View.VISIBLE, Harness.find(root, XboxMenuControlsView.class).getVisibility());
    }

    @Test public void inGameEditorSavesNewPlacesAndBackCancels() throws Exception {
        layout(null, TouchLayoutMode.FIGHT);
        DefJamActivity game = start(null).get();
        View root = game.getWindow().getDecorView();
        // The SETTINGS spot opens the panel; Back then closes it without writing controls-v7.json.
        tap(game, Harness.find(root, VirtualControlsView.class), .06F, .10F);
        ControlsEditorPanel editor = Harness.find(root, ControlsEditorPanel.class);
        assertNotNull(editor);
        game.onBackPressed();
        assertNull(Harness.find(root, ControlsEditorPanel.class));
        assertFalse(new File(app.getFilesDir(), "controls-v7.json").exists());

        tap(game, Harness.find(root, VirtualControlsView.class), .06F, .10F);
        editor = Harness.find(root, ControlsEditorPanel.class);
        // Harness.find returns the last match in drawing order, so searching inside the panel gets
        // the editor's own overlay instead of the game's.
        VirtualControlsView editing = Harness.find(editor, VirtualControlsView.class);
        // Dragging from PUNCH's spot at .78, .78 to .82, .45 moves it; Save then writes the file
        // and closes the panel.
        touch(game, editing, MotionEvent.ACTION_DOWN, .78F, .78F);
        touch(game, editing, MotionEvent.ACTION_MOVE, .82F, .45F);
        touch(game, editing, MotionEvent.ACTION_UP, .82F, .45F);
        Harness.find(editor, "Save").performClick();
        assertNull(Harness.find(root, ControlsEditorPanel.class));
        VirtualControlsView controls = Harness.find(root, VirtualControlsView.class);
        ShadowLog.clear();
        // The old spot now sends nothing and the new spot sends PUNCH's key 39, so the running
        // overlay took the saved place.
        tap(game, controls, .78F, .78F);
        assertEquals("", Harness.sdl());
        tap(game, controls, .82F, .45F);
        assertEquals("key down 39\nkey up 39\n", Harness.sdl());
    }

    @Test public void gamepadAndLayoutRules() {
        // A pad id counts towards hiding touch while the predicate accepts it and it has not been
        // removed; requestTouch overrides the pad until useGamepad(3) is called, which then
        // returns true and lets the pad hide touch once more.
        GamepadTouchState state = new GamepadTouchState();
        assertTrue(state.shouldHideTouch(new int[] {3}, id -> true));
        state.deviceRemoved(3);
        assertFalse("a removed pad counts no more", state.shouldHideTouch(new int[] {3}, id -> true));
        assertFalse(state.useGamepad(3));
        state.deviceAdded(3, true);
        state.requestTouch();
        assertFalse("a touch request wins over a pad", state.shouldHideTouch(new int[] {3}, id -> true));
        assertTrue(state.useGamepad(3));
        assertTrue(state.shouldHideTouch(new int[] {3}, id -> true));
        // Id 4 with a predicate that rejects it does not hide touch.
        assertFalse(state.shouldHideTouch(new int[] {4}, id -> false));

        // Worked cases of resolve: MENU with FIGHT stays MENU, FIGHT with MENU gives AUTO, AUTO
        // with FIGHT gives FIGHT, and with 7 or -1 as second argument the first is kept; valid
        // maps 3 to AUTO.
        assertEquals(TouchLayoutMode.MENU, TouchLayoutMode.resolve(TouchLayoutMode.MENU, TouchLayoutMode.FIGHT));
        assertEquals(TouchLayoutMode.AUTO, TouchLayoutMode.resolve(TouchLayoutMode.FIGHT, TouchLayoutMode.MENU));
        assertEquals(TouchLayoutMode.FIGHT, TouchLayoutMode.resolve(TouchLayoutMode.AUTO, TouchLayoutMode.FIGHT));
        assertEquals(TouchLayoutMode.FIGHT, TouchLayoutMode.resolve(TouchLayoutMode.FIGHT, 7));
        assertEquals(TouchLayoutMode.AUTO, TouchLayoutMode.resolve(TouchLayoutMode.AUTO, -1));
        assertEquals(TouchLayoutMode.AUTO, TouchLayoutMode.valid(3));
    }
}
