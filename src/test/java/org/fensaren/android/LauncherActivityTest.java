/*
 * Robolectric tests that drive LauncherActivity through its rendered views, with Harness setting
 * up storage permission and the game folder before each activity is created. The helpers find a
 * settings row by its label text or a button by its caption and click it. The tests then check the
 * results in the "launcher" SharedPreferences, the started intents, toasts and the rewritten
 * settings.ini. UiText's language is static, so the test that switches it must restore English,
 * because the other tests look for English captions.
 */
package org.fensaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The 800x400 landscape screen is the size that PLAY is expected to write as window_width and
 * window_height in settings.ini.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class LauncherActivityTest {
    /**
     * Mode 0 is MODE_PRIVATE; the assertions treat this file as the one the activity reads and
     * writes.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0);

    /** The choice or toggle on the row with this label. */
    private static View control(Activity launcher, String label) {
        // A row is a parent with exactly two children, the label and a container; the control is
        // that container's first child, and the first matching label in view order wins.
        for (TextView text : Harness.texts(launcher.getWindow().getDecorView()))
            if (text.getText().toString().equals(label) && text.getParent() instanceof ViewGroup
                    && ((ViewGroup) text.getParent()).getChildCount() == 2
                    && ((ViewGroup) text.getParent()).getChildAt(1) instanceof ViewGroup)
                return ((ViewGroup) ((ViewGroup) text.getParent()).getChildAt(1)).getChildAt(0);
        // Failing with the label named makes a renamed or missing row show up clearly in the test
        // report.
        throw new AssertionError("no row " + label);
    }

    private static void press(Activity launcher, String label) {
        // Only Buttons count, since a row label with the same text must not be clicked; the first
        // exact caption match is clicked.
        for (TextView text : Harness.texts(launcher.getWindow().getDecorView()))
            if (text instanceof Button && text.getText().toString().equals(label)) { text.performClick(); return; }
        throw new AssertionError("no button " + label);
    }

    @Test public void launcherShowsGameStatusAndStorageButton() throws Exception {
        // Without file access the launcher offers the permission button and reports the missing
        // default.xbe; the click must open the all-files access settings screen.
        Harness.storage(false);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        String screen = Harness.screen(launcher);
        assertTrue(screen, screen.contains("ALLOW FILE ACCESS"));
        assertTrue(screen.contains("default.xbe not found"));
        Harness.click(launcher, "ALLOW FILE ACCESS");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(launcher).getNextStartedActivity().getAction());

        Harness.game(true);
        // Stored before the second activity is created, so its Show FPS toggle must read OFF from
        // the saved value.
        prefs.edit().putBoolean("show_fps", false).commit();
        launcher = Robolectric.setupActivity(LauncherActivity.class);
        screen = Harness.screen(launcher);
        assertTrue(screen, screen.contains("PLAY"));
        assertTrue(screen.contains("Game found"));
        assertEquals("OFF", ((TextView) control(launcher, "Show FPS")).getText());
    }

    @Test public void settingsAreStoredAtOnceAndPresetsSetTheirValues() {
        Harness.storage(true);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // One click on each control must write its new value at once, without any save step, for
        // example fps_limit becoming 30 and aspect becoming 3.
        control(launcher, "Frame limit").performClick();
        assertEquals(30, prefs.getInt("fps_limit", 0));
        control(launcher, "Aspect ratio").performClick();
        assertEquals(3, prefs.getInt("aspect", 0));
        control(launcher, "VSync").performClick();
        assertTrue(prefs.getBoolean("vsync", false));
        control(launcher, "HD textures / mods").performClick();
        assertTrue(prefs.getBoolean("hd_textures", false));

        // Quality sets render_scale 2 and turns on vsync and smooth but keeps the hd_textures set
        // above. Performance sets render_scale 1 and turns all four flags off. Balanced turns on
        // smooth and post_effects and confirms with a toast.
        press(launcher, "Quality");
        assertEquals(2, prefs.getInt("render_scale", 0));
        assertTrue(prefs.getBoolean("vsync", false) && prefs.getBoolean("smooth", false));
        assertTrue("Quality leaves HD textures alone", prefs.getBoolean("hd_textures", false));
        press(launcher, "Performance");
        assertEquals(1, prefs.getInt("render_scale", 0));
        assertFalse(prefs.getBoolean("vsync", true) || prefs.getBoolean("smooth", true)
                || prefs.getBoolean("post_effects", true) || prefs.getBoolean("hd_textures", true));
        press(launcher, "Balanced");
        assertTrue(prefs.getBoolean("smooth", false) && prefs.getBoolean("post_effects", false));
        assertEquals("Balanced preset enabled", ShadowToast.getTextOfLatestToast());

        // Choosing the next language stores pt-BR and relabels the whole screen, including PLAY
        // and the section titles.
        control(launcher, "Language").performClick();
        assertEquals("pt-BR", prefs.getString("ui_language", ""));
        String screen = Harness.screen(launcher);
        assertTrue(screen, screen.contains("JOGAR") && screen.contains("Configurações") && screen.contains("Português (Brasil)"));
        UiText.setLanguage("en");
    }

    @Test public void playMergesSettingsIniAndStartsTheGame() throws Exception {
        File game = Harness.game(true);
        File ini = new File(game.getParentFile(), "settings.ini");
        // The input has a comment, a top-level key, a header with inner spaces, a mixed-case known
        // key, an unknown key and a second section. The expected output keeps the comment, the
        // header and the unknown lines as written and rewrites Render_Scale = 4 as render_scale =
        // 1. It adds missing keys at the end of their section and appends new sections such as
        // [textures] and [gamepad] after a blank line.
        Files.write(ini.toPath(), String.join("\n", "; kept", "top = 1", "[ Display ]", "Render_Scale = 4",
                "custom = keep", "[input]", "other = 2").getBytes(StandardCharsets.UTF_8));
        // aspect 4 must come out as "widescreen (auto)", and fps_limit 30 must reach the launch
        // bundle.
        prefs.edit().putInt("aspect", 4).putInt("fps_limit", 30).commit();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        Harness.click(launcher, "PLAY");
        String merged = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
        assertTrue(merged, merged.startsWith("; kept\ntop = 1\n[ Display ]\nrender_scale = 1\ncustom = keep\n"
                + "aspect = widescreen (auto)\nfullscreen = 1\nwindow_width = 800\nwindow_height = 400\n"));
        assertTrue(merged, merged.contains("vignette = 1\n[input]\nother = 2\nrumble = 75\n\n[textures]\nenabled = 0\n"
                + "\n[gamepad]\nleft_deadzone = 15\nright_deadzone = 15\n"));
        // The game activity receives its settings as a Bundle under "defjam_launch", not as
        // separate extras.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DefJamActivity.class.getName(), started.getComponent().getClassName());
        Bundle launch = started.getBundleExtra("defjam_launch");
        assertEquals(30, launch.getInt("fps_limit"));
        assertTrue(launch.getBoolean("show_fps") && !launch.getBoolean("use_custom_driver"));

        // With the executable gone, PLAY must only show a toast naming the folder and start
        // nothing.
        new File(game, "default.xbe").delete();
        Harness.click(launcher, "PLAY");
        assertEquals("default.xbe not found in " + game, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /** A ZIP of the given names and contents. */
    private static Uri zip(String... entries) throws Exception {
        // Arguments alternate name and content, so an odd count fails on entries[i + 1].
        // ISO-8859-1 maps each char to a single byte, which keeps the header bytes from elf
        // unchanged.
        File file = File.createTempFile("turnip", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return Uri.fromFile(file);
    }

    /**
     * Builds a 20-byte header: the ELF magic, class 2 (64-bit), data 1 (little-endian) and the
     * machine code at offset 18. The tests expect machine 183 to be accepted and 62 to be refused.
     */
    private static String elf(int machine) {
        char[] header = new char[20];
        header[0] = 0x7f; header[1] = 'E'; header[2] = 'L'; header[3] = 'F'; header[4] = 2; header[5] = 1;
        header[18] = (char) machine;
        return new String(header);
    }

    /** Picks the ZIP as the document picker would and waits for the import's toast. */
    private static String pick(LauncherActivity launcher, Uri zip) throws Exception {
        // The picker button's caption depends on whether a driver is already installed, and it
        // goes through UiText.t to match the current language.
        press(launcher, UiText.t(new File(launcher.getFilesDir(), "gpu_driver/current").exists() ? "Replace ZIP" : "Import Turnip (.zip)"));
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, new Intent().setData(zip));
        // The import finishes off the main thread, so this polls up to 500 times at 10 ms (about 5
        // s). Each pass idles the main looper so that posted toasts arrive, until the toast no
        // longer starts with "Validating".
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast().startsWith("Validating"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void turnipDriverIsValidatedInstalledAndRemoved() throws Exception {
        Harness.storage(true);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The name and driverVersion are joined into driver_name, "Mesa Turnip 24.1", and
        // libraryName must match the library file in the ZIP.
        String meta = "{\"name\": \"Mesa Turnip\", \"driverVersion\": \"24.1\", \"libraryName\": \"libvulkan_freedreno.so\"}";
        assertTrue(pick(launcher, zip("lib/libvulkan_freedreno.so", elf(183), "meta.json", meta)).startsWith("Turnip installed"));
        File library = new File(launcher.getFilesDir(), "gpu_driver/current/libvulkan_freedreno.so");
        assertTrue(library.isFile());
        assertEquals("Mesa Turnip 24.1", prefs.getString("driver_name", ""));
        assertTrue(prefs.getBoolean("use_custom_driver", false));
        assertEquals("Turnip • Mesa Turnip 24.1   ›", ((TextView) control(launcher, "Active driver")).getText().toString());

        // In turn, the rejected packages are the wrong machine, 257 empty files, one library name
        // in two folders, unparsable meta.json, minApi 99, and a library whose name does not start
        // with libvulkan.
        String[] crowded = new String[514];
        for (int i = 0; i < 257; i++) { crowded[2 * i] = "f" + i + ".txt"; crowded[2 * i + 1] = ""; }
        Uri[] rejected = {zip("libvulkan_x.so", elf(62)), zip(crowded),
                zip("a/libvulkan_x.so", elf(183), "b/libvulkan_x.so", elf(183)),
                zip("libvulkan_x.so", elf(183), "meta.json", "{broken"),
                zip("libvulkan_x.so", elf(183), "meta.json", "{\"minApi\": 99}"), zip("libfoo.so", elf(183))};
        for (Uri bad : rejected) {
            assertTrue(pick(launcher, bad).startsWith("Invalid Turnip package: "));
            // A refused import must leave the installed library file and its stored name
            // untouched.
            assertTrue("the installed driver stays", library.isFile());
            assertEquals("libvulkan_freedreno.so", prefs.getString("driver_library", ""));
        }

        // Remove deletes the whole gpu_driver folder and switches the custom driver off.
        press(launcher, "Remove");
        assertFalse(new File(launcher.getFilesDir(), "gpu_driver").exists());
        assertFalse(prefs.getBoolean("use_custom_driver", true));
        assertTrue(Harness.screen(launcher).contains("No Turnip package installed"));
    }
}
