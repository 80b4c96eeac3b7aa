/*
 * Drives the touch-controls editor from the launcher's button and checks what it writes by loading
 * a fresh VirtualControlsView and MenuTouchSettings afterwards. Helpers open the editor with the
 * launcher's own intent, fetch and confirm the dialogs it raises once the main looper idles, and
 * move its sliders. The tests cover a full edit followed by a reset to defaults, Cancel writing no
 * file, and a broken controls file falling back to defaults.
 */
package org.fensaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class ControlsEditorTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Starts the editor with the intent the launcher's button actually fires, so it gets whatever
     * extras the launcher adds; storage is granted first.
     */
    private ControlsEditorActivity open() {
        Harness.storage(true);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        Harness.click(launcher, "Edit touch controls");
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(ControlsEditorActivity.class, next).setup().get();
    }

    private static AlertDialog dialog() {
        // Dialogs are shown from posted work, so the looper must run before the latest dialog is
        // the one just opened.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler and the dismissal finish before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the editor's size (0) or opacity (1) slider as a finger would. */
    private static void slide(ControlsEditorActivity editor, int index, int progress) {
        // The SeekBars are listed in drawing order, which is what makes index 0 the size slider
        // and 1 the opacity slider.
        SeekBar bar = Harness.all(editor.getWindow().getDecorView(), SeekBar.class).get(index);
        bar.setProgress(progress);
        // setProgress reports the change to the listener with fromUser false, so the listener is
        // called again with true to make the change arrive as a finger drag.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    @Test public void editorChangesEverythingAndSavesIt() {
        ControlsEditorActivity editor = open();
        Harness.click(editor, "KICK");
        // Item 1 of the dialog raised by the KICK label turns the selection into PUNCH with its
        // Punch input, as the screen text shows.
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(Harness.screen(editor).contains("PUNCH • Punch"));
        // Size progress 100 reads back as 150 percent in assertSaved, so the slider's progress is
        // not the percent itself; opacity 30 reads back as 30.
        slide(editor, 0, 100);
        slide(editor, 1, 30);
        Harness.click(editor, "Remap button");
        Harness.click(editor, "Show/hide");
        Harness.click(editor, "Layout: Automatic");
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(Harness.screen(editor).contains("Layout: Fight"));
        Harness.click(editor, "Menu buttons");
        shadowOf(dialog()).clickOnItem(0);
        AlertDialog menu = dialog();
        // Progress 150 on the menu dialog's first slider is read back as size 2 for A.
        Harness.all(menu.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(150);
        confirm(menu);
        Harness.click(editor, "Save");
        assertTrue(editor.isFinishing());

        // Remap button and Show/hide acted on the selected PUNCH, so it is saved with the Kick
        // input and hidden.
        assertSaved(150, 30, "PUNCH • Kick (hidden)", TouchLayoutMode.FIGHT, 2F);

        editor = open();
        // Default, once confirmed, resets every value: the second save writes size 100, opacity
        // 58, the Punch input, the automatic layout and menu size 1.
        Harness.click(editor, "Default");
        confirm(dialog());
        Harness.click(editor, "Save");
        assertSaved(100, 58, "PUNCH • Punch", TouchLayoutMode.AUTO, 1F);
    }

    /** What a new view and MenuTouchSettings read back of PUNCH, the layout and A's menu size. */
    private void assertSaved(int size, int opacity, String info, int layout, float menuSize) {
        // The third argument makes the view load the saved controls file; index 1 is PUNCH, as its
        // info string shows.
        VirtualControlsView saved = new VirtualControlsView(app, null, true);
        saved.selectControl(1);
        assertEquals(size, saved.selectedSizePercent());
        assertEquals(opacity, saved.selectedOpacityPercent());
        assertEquals(info, saved.selectedInfo());
        assertEquals(layout, saved.getLayoutMode());
        assertEquals(menuSize, MenuTouchSettings.read(app).size[0], 0.001F);
    }

    @Test public void cancelSavesNothing() {
        ControlsEditorActivity editor = open();
        Harness.click(editor, "Remap button");
        Harness.click(editor, "Cancel");
        assertTrue(editor.isFinishing());
        // Remap button changed a control before Cancel, yet controls-v7.json is never created.
        assertFalse(new File(app.getFilesDir(), "controls-v7.json").exists());
    }

    @Test public void brokenControlsFileGivesTheDefaults() throws Exception {
        // A JSON text cut off after its first key, which cannot be parsed.
        Files.write(new File(app.getFilesDir(), "controls-v7.json").toPath(), "{\"punch_size\": ".getBytes());
        VirtualControlsView view = new VirtualControlsView(app, null, true);
        // Nothing is selected until selectControl is called, so the info is null.
        assertNull(view.selectedInfo());
        view.selectControl(0);
        assertEquals(100, view.selectedSizePercent());
        assertEquals("D-PAD • move and resize together", view.selectedInfo());
        assertEquals(1F, view.menuSettings.size[3], 0F);
        assertEquals(1F, MenuTouchSettings.read(app).alpha[0], 0F);
    }
}
