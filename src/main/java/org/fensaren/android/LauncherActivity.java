/*
 * Builds a two-pane landscape launcher entirely in code. The left column shows game status and the
 * launch and import buttons, and the right column holds scrollable setting cards. Settings live in
 * the private "launcher" SharedPreferences: each showLauncher call rebuilds every control from
 * them and then binds change callbacks, so any later change rewrites the whole set. Play merges
 * the chosen values into settings.ini in the shared FensaRen folder and starts the game activity
 * with a Bundle of launch flags. Driver import unpacks a picked ZIP on a background thread,
 * validates the library, swaps it into a private directory and then records it in prefs.
 */
package org.fensaren.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.services.l;

import com.android.support.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** Launcher screen: game status, settings and Vulkan driver import. */
public final class LauncherActivity extends Activity {
    /**
     * Request codes: STORAGE_REQUEST goes to requestPermissions, and DRIVER_REQUEST is matched in
     * onActivityResult to recognise the document picker result.
     */
    private static final int STORAGE_REQUEST = 17482;
    private static final int DRIVER_REQUEST = 21586;
    /**
     * Import limits: the total uncompressed bytes written across all extracted files (512 MiB) and
     * the number of ZIP entries read, counting directories and skipped files too.
     */
    private static final long MAX_DRIVER_BYTES = 512L * 1024L * 1024L;
    private static final int MAX_DRIVER_ENTRIES = 256;
    /**
     * Palette for the code-built views; BG also serves as the text colour on gold primary buttons
     * and on checked toggles.
     */
    private static final int BG = Color.rgb(9, 10, 12);
    private static final int CARD = Color.rgb(20, 22, 26);
    private static final int CARD_LINE = Color.rgb(43, 46, 53);
    private static final int GOLD = Color.rgb(230, 174, 67);
    private static final int MUTED = Color.rgb(166, 170, 178);
    private static final int GREEN = Color.rgb(102, 211, 145);
    private static final int RED = Color.rgb(238, 111, 103);

    /**
     * These controls are recreated on every showLauncher call, and saveUiPreferences and saveIni
     * read from them. scale also acts as the "screen already built" marker in onResume and
     * saveUiPreferences.
     */
    private ChoicePill scale;
    private ChoicePill fps;
    private ChoicePill lang;
    private ChoicePill aspect;
    private TogglePill vsync;
    private TogglePill smooth;
    private TogglePill postfx;
    private TogglePill hdTex;
    private TogglePill showFps;
    private ChoicePill driver;
    /**
     * True while showLauncher builds views, so setSelection calls made during construction cannot
     * save a half-built state through saveUiPreferences.
     */
    private boolean binding;

    /**
     * Shared-storage folder holding game/default.xbe and settings.ini; reading or writing it needs
     * the access that hasStorage checks.
     */
    private File root() { return new File(Environment.getExternalStorageDirectory(), "FensaRen"); }
    /**
     * App-private location of the active driver; installDriver replaces this whole directory by
     * rename rather than editing files inside it.
     */
    private File driverDir() { return new File(getFilesDir(), "gpu_driver/current"); }
    private SharedPreferences prefs() { return getSharedPreferences("launcher", MODE_PRIVATE); }
    /**
     * Converts density-independent units to whole pixels, e.g. 16 at density 2.75 gives
     * round(44.0) = 44.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void forceLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * On API 30 and above only all-files access counts; below that, both the read and write
     * runtime permissions must be granted.
     */
    private boolean hasStorage() {
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The orientation is locked before super.onCreate, and the UI language is set before any view
     * exists because text() and the pills translate only when they are created. The migration and
     * the forced prefs run before showLauncher so the controls start from the reset values.
     */
    @Override protected void onCreate(Bundle state) {
        Main.Start(this);
        l.j(this);
        forceLandscape();
        super.onCreate(state);
        UiText.setLanguage(prefs().getString("ui_language", "en"));
        migrateFromBrokenLayout();
        // One-time reset of frame generation and parallel vertices.
        if (!prefs().getBoolean("v13_recovery", false)) {
            // commit writes synchronously, so the reset and its flag are stored before the screen
            // reads prefs.
            prefs().edit().putBoolean("framegen", false)
                    .putBoolean("parallel_vertices", false).putBoolean("v13_recovery", true).commit();
        }
        // Async rendering always stays on and parallel vertices off.
        prefs().edit().putBoolean("async_render", true)
                .putBoolean("parallel_vertices", false).commit();
        // Builds the screen; bindPersistence runs at the end of this call.
        showLauncher();
    }

    @Override protected void onResume() {
        super.onResume();
        forceLandscape();
        // scale is null only before the first build. Rebuilding here refreshes the game-found
        // line, the storage-dependent PLAY label and the driver card after returning from another
        // screen or from system settings.
        if (scale != null) showLauncher();
    }

    /**
     * Guarded by ui_v2_migrated so it runs once. render_scale 1 maps to the 1x choice (selection
     * 0), and the control layout and size keys are only written here for other screens to read.
     */
    private void migrateFromBrokenLayout() {
        SharedPreferences p = prefs();
        if (p.getBoolean("ui_v2_migrated", false)) return;
        // One-time reset of render scale, vsync and the touch control layout.
        p.edit().putBoolean("ui_v2_migrated", true)
                .putInt("render_scale", 1).putBoolean("vsync", false)
                .putInt("control_layout", 1).putInt("control_size", 90).commit();
    }

    /**
     * A stroke of 0 means no border, and any other colour draws a 1dp outline. The radius is given
     * in dp and converted.
     */
    private GradientDrawable background(int color, float radiusDp, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }

    /**
     * value always goes through UiText.t, so callers pass the English text; the path shown at 281
     * passes through it as well.
     */
    private TextView text(String value, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(UiText.t(value));
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Returns a rounded panel that already holds the title and a muted subtitle; callers append
     * their rows below these two views.
     */
    private LinearLayout card(String title, String subtitle) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(13), dp(16), dp(13));
        box.setBackground(background(CARD, 16, CARD_LINE));
        box.addView(text(title, 16, Color.WHITE, true));
        TextView sub = text(subtitle, 11, MUTED, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(2);
        lp.bottomMargin = dp(5);
        box.addView(sub, lp);
        return box;
    }

    /**
     * The label takes 46% of the width and the control holder 54%. A toggle is fixed at 104dp and
     * right-aligned, and any other control fills the holder.
     */
    private LinearLayout row(String label, View control) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text(label, 12, Color.WHITE, false), new LinearLayout.LayoutParams(0, dp(43), 0.46f));
        LinearLayout holder = new LinearLayout(this);
        holder.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        int width = control instanceof TogglePill ? dp(104) : LinearLayout.LayoutParams.MATCH_PARENT;
        holder.addView(control, new LinearLayout.LayoutParams(width, dp(36)));
        row.addView(holder, new LinearLayout.LayoutParams(0, dp(43), 0.54f));
        return row;
    }

    private ChoicePill choice(String... labels) { return new ChoicePill(labels); }

    private TogglePill toggle(boolean value) { return new TogglePill(value); }

    private ValueSlider slider(int max, int value, int offset) {
        return new ValueSlider(max, value, offset);
    }

    /**
     * Combines a SeekBar with a badge showing progress + offset + suffix, e.g. progress 75 with
     * offset 0 shows "75%". The callback set through setOnValueChanged is optional.
     */
    private final class ValueSlider extends LinearLayout {
        private final SeekBar bar;
        private final TextView value;
        private final int offset;
        private final String suffix;
        private Runnable changed;

        ValueSlider(int max, int initial, int offset) {
            this(max, initial, offset, "%");
        }

        ValueSlider(int max, int initial, int offset, String suffix) {
            super(LauncherActivity.this);
            this.offset = offset;
            this.suffix = suffix;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            bar = new SeekBar(LauncherActivity.this);
            bar.setMax(max);
            // The starting value is clamped into 0..max, e.g. 120 with max 100 starts at 100.
            bar.setProgress(Math.max(0, Math.min(max, initial)));
            bar.setProgressTintList(ColorStateList.valueOf(GOLD));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(62, 66, 74)));
            bar.setThumbTintList(ColorStateList.valueOf(GOLD));
            bar.setPadding(0, 0, dp(8), 0);
            value = text("", 10, Color.WHITE, true);
            value.setGravity(Gravity.CENTER);
            value.setBackground(background(Color.rgb(29, 32, 38), 9, Color.rgb(61, 65, 74)));
            addView(bar, new LayoutParams(0, MATCH_PARENT, 1));
            addView(value, new LayoutParams(dp(54), dp(30)));
            // Changes made by the user run the callback on every drag step and again on release,
            // so one gesture can trigger it several times. Programmatic changes only refresh the
            // badge.
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seek, int progress, boolean user) {
                    refresh();
                    if (user && changed != null) changed.run();
                }
                @Override public void onStartTrackingTouch(SeekBar seek) { }
                @Override public void onStopTrackingTouch(SeekBar seek) {
                    if (changed != null) changed.run();
                }
            });
            // Fills the badge once, because setProgress above ran before the listener was
            // attached.
            refresh();
        }

        int getProgress() { return bar.getProgress(); }
        void setOnValueChanged(Runnable callback) { changed = callback; }
        private void refresh() { value.setText((bar.getProgress() + offset) + suffix); }
    }

    /**
     * A primary button is gold with dark text and no border; a secondary one is dark with a 1dp
     * outline. Removing elevation and the state animator keeps the buttons flat when pressed.
     */
    private Button button(String text, boolean primary) {
        Button b = new Button(this);
        b.setText(UiText.t(text));
        b.setTextSize(11);
        b.setAllCaps(false);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setTextColor(primary ? BG : Color.WHITE);
        b.setMinWidth(0);
        b.setMinHeight(0);
        b.setPadding(dp(12), 0, dp(12), 0);
        b.setElevation(0);
        b.setStateListAnimator(null);
        b.setBackground(background(primary ? GOLD : Color.rgb(31, 34, 40), 13, primary ? 0 : Color.rgb(58, 62, 70)));
        return b;
    }

    private void showAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Each call discards the previous view tree and builds a new one from prefs. binding stays set
     * until every control holds its stored value.
     */
    private void showLauncher() {
        binding = true;
        SharedPreferences p = prefs();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.HORIZONTAL);
        page.setPadding(dp(20), dp(16), dp(20), dp(16));
        page.setBackgroundColor(BG);

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.CENTER_VERTICAL);
        left.setPadding(dp(10), 0, dp(22), 0);
        left.addView(text("NEW YORK  /  ANDROID ARM64", 10, GOLD, true));
        TextView title = text("Def Jam\nAndroid Native Port", 25, Color.WHITE, true);
        title.setLetterSpacing(-0.02f);
        LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lpTitle.topMargin = dp(6);
        left.addView(title, lpTitle);
        TextView sub = text("Native Android port • local settings", 12, MUTED, false);
        LinearLayout.LayoutParams lpSub = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lpSub.topMargin = dp(7);
        left.addView(sub, lpSub);

        Button aboutButton = button("About / Updates", false);
        LinearLayout.LayoutParams lpAbout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(40));
        lpAbout.topMargin = dp(10);
        left.addView(aboutButton, lpAbout);
        aboutButton.setOnClickListener(v -> showAbout());

        // Checked once per build; onResume rebuilds refresh it after files are added.
        File game = new File(root(), "game/default.xbe");
        boolean gameFound = game.isFile();
        TextView gameStatus = text(gameFound ? "●  Game found" : "●  default.xbe not found", 12, gameFound ? GREEN : RED, true);
        LinearLayout.LayoutParams lpStatus = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lpStatus.topMargin = dp(22);
        left.addView(gameStatus, lpStatus);
        left.addView(text(new File(root(), "game").getAbsolutePath(), 10, MUTED, false));

        // Only the label depends on access here; play() itself asks for access when it is missing.
        Button play = button(hasStorage() ? "PLAY" : "ALLOW FILE ACCESS", true);
        LinearLayout.LayoutParams lpPlay = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        lpPlay.topMargin = dp(20);
        left.addView(play, lpPlay);
        play.setOnClickListener(v -> play());

        Button importIso = button("Import Xbox ISO", false);
        LinearLayout.LayoutParams lpIso = new LinearLayout.LayoutParams(MATCH_PARENT, dp(42));
        lpIso.topMargin = dp(8);
        left.addView(importIso, lpIso);
        // Current choices are saved before leaving, so the import screen and later launches see
        // them.
        importIso.setOnClickListener(v -> {
            if (!hasStorage()) { askForStorage(); return; }
            saveUiPreferences();
            startActivity(new Intent(this, IsoImportActivity.class));
        });
        TextView tip = text("Tip: start at 1x on mobile. 2x renders four times as many pixels.", 10, MUTED, false);
        LinearLayout.LayoutParams lpTip = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lpTip.topMargin = dp(10);
        left.addView(tip, lpTip);

        LinearLayout rightContent = new LinearLayout(this);
        rightContent.setOrientation(LinearLayout.VERTICAL);

        rightContent.addView(text("Settings", 22, Color.WHITE, true));
        rightContent.addView(text("Changes are saved immediately.", 11, MUTED, false));

        LinearLayout cards = new LinearLayout(this);
        cards.setOrientation(LinearLayout.VERTICAL);

        LinearLayout video = card("Performance", "Start at 1x for better performance on mobile");
        // Index 1 maps to "pt-BR" and index 0 to "en" wherever the language is saved.
        lang = choice("English", "Português (Brasil)");
        lang.setSelection(UiText.isPortuguese() ? 1 : 0);
        video.addView(row("Language", lang));
        fps = choice("30 FPS", "60 FPS");
        // Any stored limit other than 30 shows as the 60 FPS choice.
        fps.setSelection(p.getInt("fps_limit", 60) == 30 ? 0 : 1);
        video.addView(row("Frame limit", fps));
        LinearLayout presets = new LinearLayout(this);
        presets.setGravity(Gravity.CENTER);
        String[] presetNames = { "Performance", "Balanced", "Quality" };
        // The index is copied into a final local for the lambda; 0, 1 and 2 match the branches of
        // applyPreset.
        for (int i = 0; i < presetNames.length; i++) {
            Button b = button(presetNames[i], false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1);
            if (i > 0) lp.leftMargin = dp(7);
            presets.addView(b, lp);
            final int preset = i;
            b.setOnClickListener(v -> applyPreset(preset));
        }
        LinearLayout.LayoutParams lpPresets = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lpPresets.topMargin = dp(7);
        video.addView(presets, lpPresets);
        scale = choice("1x • 480p", "2x • 960p", "3x • 1440p", "4x • 1920p");
        // render_scale is stored 1-based and the selection is 0-based, clamped to 0..3: a stored 4
        // selects index 3, and the default 1 selects index 0.
        scale.setSelection(Math.max(0, Math.min(3, p.getInt("render_scale", 1) - 1)));
        aspect = choice("4:3 original", "Stretch", "Automatic widescreen", "16:9", "Device fullscreen", "21:9 (experimental)");
        // The aspect pref stores the selection index itself, clamped to 0..5 with default 2;
        // saveIni maps it through a parallel array.
        aspect.setSelection(Math.max(0, Math.min(5, p.getInt("aspect", 2))));
        vsync = toggle(p.getBoolean("vsync", false));
        smooth = toggle(p.getBoolean("smooth", true));
        postfx = toggle(p.getBoolean("post_effects", true));
        hdTex = toggle(p.getBoolean("hd_textures", false));
        showFps = toggle(p.getBoolean("show_fps", true));
        video.addView(row("Internal resolution", scale));
        video.addView(row("Aspect ratio", aspect));
        video.addView(row("VSync", vsync));
        video.addView(row("Smooth filtering", smooth));
        video.addView(row("Gamma and vignette", postfx));
        video.addView(row("HD textures / mods", hdTex));
        video.addView(row("Show FPS", showFps));

        // Valid only when prefs name a library file that still exists in driverDir, so a stale
        // pref after the files are lost counts as not installed.
        boolean customInstalled = installedDriverValid();
        String driverName = p.getString("driver_name", "Imported Turnip");
        LinearLayout driverCard = card("Vulkan driver", "Optional Turnip driver for Snapdragon/Adreno devices");
        // The second option exists only with a valid install, so selection 1 always means the
        // custom driver.
        driver = customInstalled
                ? choice("System • recommended", "Turnip • " + driverName)
                : choice("System • recommended");
        // The stored preference is ignored when no valid install exists.
        int driverSelection = customInstalled && p.getBoolean("use_custom_driver", false) ? 1 : 0;
        driver.setSelection(driverSelection);
        driverCard.addView(row("Active driver", driver));
        TextView driverState = text(customInstalled
                ? "● Installed package: " + p.getString("driver_library", "")
                : "No Turnip package installed", 10, customInstalled ? GREEN : MUTED, false);
        LinearLayout.LayoutParams lpDriverState = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lpDriverState.topMargin = dp(2);
        driverCard.addView(driverState, lpDriverState);
        LinearLayout driverActions = new LinearLayout(this);
        // The same picker both imports and replaces. Remove is disabled and dimmed when nothing is
        // installed.
        Button importDriver = button(customInstalled ? "Replace ZIP" : "Import Turnip (.zip)", false);
        Button removeDriver = button("Remove", false);
        removeDriver.setEnabled(customInstalled);
        removeDriver.setAlpha(customInstalled ? 1f : 0.4f);
        LinearLayout.LayoutParams lpImportDriver = new LinearLayout.LayoutParams(0, dp(40), 1);
        LinearLayout.LayoutParams lpRemoveDriver = new LinearLayout.LayoutParams(0, dp(40), 0.55f);
        lpRemoveDriver.leftMargin = dp(7);
        driverActions.addView(importDriver, lpImportDriver);
        driverActions.addView(removeDriver, lpRemoveDriver);
        LinearLayout.LayoutParams lpDriverActions = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lpDriverActions.topMargin = dp(8);
        driverCard.addView(driverActions, lpDriverActions);
        importDriver.setOnClickListener(v -> chooseDriverZip());
        removeDriver.setOnClickListener(v -> removeDriver());

        LinearLayout controls = card("Touch controls", "Adjust each button in the editor. Touch hides automatically when a gamepad is connected.");
        Button edit = button("Edit touch controls", true);
        LinearLayout.LayoutParams lpEdit = new LinearLayout.LayoutParams(MATCH_PARENT, dp(40));
        lpEdit.topMargin = dp(7);
        controls.addView(edit, lpEdit);
        edit.setOnClickListener(v -> startActivity(new Intent(this, ControlsEditorActivity.class)));

        addCard(cards, video);
        addCard(cards, driverCard);
        addCard(cards, controls);
        LinearLayout pads = card("Gamepads", "Xbox, PlayStation and generic Android gamepads via USB or Bluetooth");
        pads.addView(text("Connect or pair your controller in Android. Touch and the first gamepad share player 1.", 11, MUTED, false));
        pads.addView(text("For an unmapped controller, place an SDL gamecontrollerdb.txt in the FensaRen folder.", 11, MUTED, false));
        addCard(cards, pads);

        rightContent.addView(cards);
        // Only the settings column scrolls; the left column keeps its 36% share of the width.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        scroll.addView(rightContent);
        page.addView(left, new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.36f));
        LinearLayout.LayoutParams lpScroll = new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.64f);
        lpScroll.leftMargin = dp(8);
        page.addView(scroll, lpScroll);
        setContentView(page);
        // binding is cleared before callbacks are attached, so only changes made after the build
        // is complete save.
        binding = false;
        bindPersistence();
    }

    private void addCard(LinearLayout parent, View card) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(10);
        parent.addView(card, lp);
    }

    /**
     * Every control change saves the full set. A language change also rebuilds the screen, because
     * translations apply only when views are created; it saves first so the rebuilt controls read
     * the new values.
     */
    private void bindPersistence() {
        Runnable save = this::saveUiPreferences;
        fps.setOnSelectionChanged(save);
        lang.setOnSelectionChanged(() -> {
            saveUiPreferences();
            UiText.setLanguage(lang.getSelectedItemPosition() == 1 ? "pt-BR" : "en");
            showLauncher();
        });
        scale.setOnSelectionChanged(save);
        aspect.setOnSelectionChanged(save);
        driver.setOnSelectionChanged(save);
        vsync.setOnCheckedChanged(save);
        smooth.setOnCheckedChanged(save);
        postfx.setOnCheckedChanged(save);
        hdTex.setOnCheckedChanged(save);
        showFps.setOnCheckedChanged(save);
    }

    /**
     * Does nothing during a build or before the first one. It always writes every key, and it
     * forces the core counts, parallel_vertices and async_render to fixed values. The custom
     * driver flag is true only when option 1 is chosen and the install is still valid.
     */
    private void saveUiPreferences() {
        if (binding || scale == null || driver == null) return;
        boolean custom = driver.getSelectedItemPosition() == 1 && installedDriverValid();
        prefs().edit()
                .putInt("render_scale", scale.getSelectedItemPosition() + 1)
                .putInt("aspect", aspect.getSelectedItemPosition())
                .putInt("fps_limit", fps.getSelectedItemPosition() == 0 ? 30 : 60)
                .putString("ui_language", lang.getSelectedItemPosition() == 1 ? "pt-BR" : "en")
                .putInt("guest_cores", 1)
                .putInt("native_cores", 0)
                .putBoolean("vsync", vsync.isChecked())
                .putBoolean("smooth", smooth.isChecked())
                .putBoolean("post_effects", postfx.isChecked())
                .putBoolean("hd_textures", hdTex.isChecked())
                .putBoolean("show_fps", showFps.isChecked())
                .putBoolean("parallel_vertices", false)
                .putBoolean("async_render", true)
                .putBoolean("use_custom_driver", custom).commit();
    }

    /**
     * Each setter fires the bound save callback when its value changes, and the final
     * saveUiPreferences covers a preset whose values were already set. Performance turns
     * everything off at 1x, Balanced keeps 1x with smoothing and post effects on, and Quality uses
     * 2x with vsync and leaves HD textures unchanged.
     */
    private void applyPreset(int preset) {
        if (preset == 0) {
            scale.setSelection(0); vsync.setChecked(false); smooth.setChecked(false);
            postfx.setChecked(false); hdTex.setChecked(false);
        } else if (preset == 1) {
            scale.setSelection(0); vsync.setChecked(false); smooth.setChecked(true);
            postfx.setChecked(true); hdTex.setChecked(false);
        } else {
            scale.setSelection(1); vsync.setChecked(true); smooth.setChecked(true);
            postfx.setChecked(true);
        }
        saveUiPreferences();
        Toast.makeText(this, UiText.t(preset == 0 ? "Performance preset enabled"
                : preset == 1 ? "Balanced preset enabled" : "Quality preset enabled"), Toast.LENGTH_SHORT).show();
    }

    private void play() {
        // Missing access opens the permission flow instead of launching.
        if (!hasStorage()) { askForStorage(); return; }
        File game = new File(root(), "game");
        // The game folder is created even when empty, so the path the toast names exists for the
        // user to fill.
        game.mkdirs();
        if (!new File(game, "default.xbe").isFile()) {
            Toast.makeText(this, UiText.t("default.xbe not found in ") + game, Toast.LENGTH_LONG).show();
            return;
        }
        saveUiPreferences();
        // The launch is aborted if settings.ini cannot be written, so the game never starts with
        // stale display settings.
        try { saveIni(); } catch (Exception e) {
            Toast.makeText(this, UiText.t("Could not save settings.ini: ") + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        Bundle launch = new Bundle();
        SharedPreferences p = prefs();
        launch.putInt("guest_cores", 1);
        launch.putInt("native_cores", 0);
        launch.putInt("fps_limit", p.getInt("fps_limit", 60));
        launch.putString("ui_language", p.getString("ui_language", "en"));
        launch.putBoolean("async_render", true);
        launch.putBoolean("parallel_vertices", false);
        // Defaults come from !key.equals(...): touch_controls and show_fps default to true, and
        // use_custom_driver defaults to false.
        for (String key : new String[] {
                "touch_controls", "show_fps", "use_custom_driver" }) {
            launch.putBoolean(key, p.getBoolean(key, !key.equals("use_custom_driver")));
        }
        // Empty when no driver has been imported.
        launch.putString("driver_library", p.getString("driver_library", ""));
        startActivity(new Intent(this, DefJamActivity.class).putExtra("defjam_launch", launch));
    }

    /** Writes the launcher's values into settings.ini, keeping all other lines and sections. */
    private void saveIni() throws Exception {
        File ini = new File(root(), "settings.ini");
        // Maps section to key to value; insertion order fixes the order of appended keys and
        // sections.
        LinkedHashMap<String, LinkedHashMap<String, String>> updates = new LinkedHashMap<>();
        // Indexed like the aspect choices. "Automatic widescreen" (2) and "Device fullscreen" (4)
        // write the same value and differ only in the window size set below.
        String[] aspects = { "4:3", "stretch", "widescreen (auto)", "16:9", "widescreen (auto)", "21:9 (experimental)" };
        put(updates, "display", "render_scale", Integer.toString(scale.getSelectedItemPosition() + 1));
        put(updates, "display", "aspect", aspects[aspect.getSelectedItemPosition()]);
        put(updates, "display", "fullscreen", "1");
        // Defaults to 1920x1080. Device fullscreen uses the real display size in landscape order,
        // e.g. metrics of 1080x2400 give w 2400 and h 1080.
        int w = 1920, h = 1080;
        if (aspect.getSelectedItemPosition() == 4) {
            DisplayMetrics d = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(d);
            w = Math.max(d.widthPixels, d.heightPixels); h = Math.min(d.widthPixels, d.heightPixels);
        }
        put(updates, "display", "window_width", Integer.toString(w));
        put(updates, "display", "window_height", Integer.toString(h));
        put(updates, "display", "filter", smooth.isChecked() ? "smooth" : "sharp");
        put(updates, "display", "vsync", vsync.isChecked() ? "1" : "0");
        put(updates, "display", "gamma", postfx.isChecked() ? "1" : "0");
        put(updates, "display", "vignette", postfx.isChecked() ? "1" : "0");
        put(updates, "textures", "enabled", hdTex.isChecked() ? "1" : "0");
        // Rumble and deadzone come only from prefs, with defaults 75 and 15; both sticks get the
        // same deadzone.
        put(updates, "input", "rumble", Integer.toString(prefs().getInt("rumble", 75)));
        put(updates, "gamepad", "left_deadzone", Integer.toString(prefs().getInt("deadzone", 15)));
        put(updates, "gamepad", "right_deadzone", Integer.toString(prefs().getInt("deadzone", 15)));

        // A missing file starts empty, so every section is appended as a new block.
        List<String> lines = ini.isFile() ? Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
        ArrayList<String> out = new ArrayList<>();
        LinkedHashMap<String, LinkedHashMap<String, String>> pending = new LinkedHashMap<>();
        // Works on a copy, so matched keys can be removed from pending without changing updates.
        for (Map.Entry<String, LinkedHashMap<String, String>> e : updates.entrySet()) pending.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        // Lines before the first header belong to section "", which has no pending keys, so they
        // are copied unchanged.
        String section = "";
        for (String line : lines) {
            String trim = line.trim();
            // On each header, keys still pending for the section that just ended are appended
            // before the new header, so new keys land at the end of their existing section.
            // Section names are compared trimmed and lower-cased.
            if (trim.startsWith("[") && trim.endsWith("]")) {
                appendPending(out, section, pending);
                section = trim.substring(1, trim.length() - 1).trim().toLowerCase(Locale.ROOT);
                out.add(line);
                continue;
            }
            int eq = trim.indexOf('=');
            // eq > 0 skips lines without '=' and lines that start with it. Keys are matched
            // case-insensitively and rewritten as "key = value" in lower case. Because the match
            // removes the key, a later duplicate in the same section is kept as it was.
            if (eq > 0 && pending.containsKey(section)) {
                String key = trim.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String value = pending.get(section).remove(key);
                if (value != null) { out.add(key + " = " + value); continue; }
            }
            out.add(line);
        }
        // Flushes the keys still pending for the last section in the file.
        appendPending(out, section, pending);
        // Sections absent from the file are appended in the order of updates, each after a blank
        // separator line unless the output already ends with one.
        for (String name : new ArrayList<>(pending.keySet())) {
            if (pending.get(name).isEmpty()) continue;
            if (!out.isEmpty() && !out.get(out.size() - 1).isEmpty()) out.add("");
            out.add("[" + name + "]");
            appendPending(out, name, pending);
        }
        // Files.write replaces the whole file, so the folder must exist first.
        root().mkdirs();
        Files.write(ini.toPath(), out, StandardCharsets.UTF_8);
    }

    /**
     * Creates the section map on first use.
     */
    private static void put(LinkedHashMap<String, LinkedHashMap<String, String>> values, String section, String key, String value) {
        if (!values.containsKey(section)) values.put(section, new LinkedHashMap<String, String>());
        values.get(section).put(key, value);
    }

    /**
     * Writes and then clears the section's pending keys, so each key is written at most once. The
     * emptied map stays in pending, and the isEmpty check at the end skips it.
     */
    private static void appendPending(List<String> out, String section, LinkedHashMap<String, LinkedHashMap<String, String>> pending) {
        LinkedHashMap<String, String> values = pending.get(section);
        if (values == null) return;
        for (Map.Entry<String, String> e : values.entrySet()) out.add(e.getKey() + " = " + e.getValue());
        values.clear();
    }

    /**
     * Also accepts application/octet-stream, so ZIPs that a document provider reports with that
     * generic type can still be picked. The result arrives in onActivityResult under
     * DRIVER_REQUEST.
     */
    private void chooseDriverZip() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("application/zip");
        pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip", "application/x-zip-compressed", "application/octet-stream" });
        startActivityForResult(pick, DRIVER_REQUEST);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other requests, a cancelled picker and results without a URI.
        if (req != DRIVER_REQUEST || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        Toast.makeText(this, UiText.t("Validating Turnip package…"), Toast.LENGTH_SHORT).show();
        // Unpacking and validation run off the UI thread, and the rebuild and toasts are posted
        // back. Prefs are written only after installDriver returns, so a failed import leaves the
        // stored driver settings unchanged.
        new Thread(() -> {
            try {
                DriverInfo info = installDriver(uri);
                prefs().edit()
                        .putString("driver_library", info.library)
                        .putString("driver_name", info.name)
                        .putBoolean("use_custom_driver", true).commit();
                runOnUiThread(() -> {
                    showLauncher();
                    Toast.makeText(this, UiText.t(
                                    "Turnip installed. If loading fails, the app falls back to the system driver."),
                            Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        UiText.t("Invalid Turnip package: ") + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }, "TurnipImport").start();
    }

    /**
     * Extracts into a fresh incoming-<nanoTime> directory and validates it there; only then is it
     * moved over the active directory. Each validation failure deletes the incoming directory
     * before throwing.
     */
    private DriverInfo installDriver(Uri uri) throws Exception {
        File gpu = new File(getFilesDir(), "gpu_driver");
        if (!gpu.exists() && !gpu.mkdirs()) throw new Exception("could not create the private directory");
        File incoming = new File(gpu, "incoming-" + System.nanoTime());
        if (!incoming.mkdirs()) throw new Exception("could not prepare import");
        InputStream raw = getContentResolver().openInputStream(uri);
        if (raw == null) throw new Exception("could not open file");
        try (InputStream source = raw; ZipInputStream zip = new ZipInputStream(source)) {
            ZipEntry entry; long written = 0; int entries = 0; byte[] buffer = new byte[65536];
            while ((entry = zip.getNextEntry()) != null) {
                // Every entry counts, including directories and skipped files.
                if (++entries > MAX_DRIVER_ENTRIES) throw new Exception("too many files in ZIP");
                if (entry.isDirectory()) continue;
                // The entry path is reduced to its last component, after backslashes are turned
                // into slashes. Files from subfolders therefore land directly in incoming, and no
                // entry name can point outside it.
                String safeRelative = entry.getName().replace('\\', '/');
                String name = new File(safeRelative).getName();
                String lower = name.toLowerCase(Locale.ROOT);
                // Only .so files and meta.json, in any letter case, are kept.
                if (name.isEmpty() || (!lower.endsWith(".so") && !lower.equals("meta.json"))) continue;
                File out = new File(incoming, name);
                // Two entries with the same base name, e.g. a/x.so and b/x.so, abort the import
                // rather than overwrite each other.
                if (out.exists()) throw new Exception("duplicate filename in ZIP: " + name);
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    // written accumulates across all files and is checked before each write, so
                    // the whole extraction never writes more than the cap.
                    for (int n; (n = zip.read(buffer)) != -1;) {
                        written += n;
                        if (written > MAX_DRIVER_BYTES) throw new Exception("unpacked ZIP exceeds 512 MB");
                        fos.write(buffer, 0, n);
                    }
                }
                // Owner-only read permission; libraries also get owner-only execute permission.
                out.setReadable(true, true);
                if (lower.endsWith(".so")) out.setExecutable(true, true);
            }
        } catch (Exception e) {
            deleteTree(incoming);
            throw e;
        }

        // Falls back to a case-insensitive match, e.g. META.JSON.
        File metaFile = new File(incoming, "meta.json");
        if (!metaFile.isFile()) {
            File[] files = incoming.listFiles();
            if (files != null)
                for (File file : files)
                    if (file.getName().equalsIgnoreCase("meta.json")) metaFile = file;
        }
        JSONObject meta = null;
        if (metaFile.isFile()) {
            // A malformed meta.json aborts the import; a missing one is allowed, and defaults are
            // used.
            try { meta = new JSONObject(new String(Files.readAllBytes(metaFile.toPath()), StandardCharsets.UTF_8)); }
            catch (Exception e) { deleteTree(incoming); throw new Exception("invalid meta.json"); }
        }
        // libraryName is reduced to its base name. When it is absent or names no extracted file,
        // the search by known names decides instead.
        String declared = meta == null ? "" : new File(meta.optString("libraryName", "")).getName();
        File library = declared.isEmpty() ? null : new File(incoming, declared);
        if (library == null || !library.isFile()) library = findDriverLibrary(incoming);
        if (library == null) { deleteTree(incoming); throw new Exception("Vulkan library not found"); }
        // The library must pass the ELF check, and any minApi in meta must not exceed the running
        // SDK level.
        if (!isArm64Elf(library)) { deleteTree(incoming); throw new Exception("driver is not Android ARM64"); }
        int minApi = meta == null ? 0 : meta.optInt("minApi", 0);
        if (minApi > Build.VERSION.SDK_INT) {
            deleteTree(incoming); throw new Exception("driver requires Android API " + minApi);
        }
        // The name is meta "name" plus driverVersion, or else packageVersion, cut to 46
        // characters, e.g. "Pkg" with version "24.1" gives "Pkg 24.1".
        String name = meta == null ? "Imported Turnip" : meta.optString("name", "Imported Turnip");
        String version = meta == null ? "" : meta.optString("driverVersion",
                meta.optString("packageVersion", ""));
        if (!version.isEmpty()) name += " " + version;
        if (name.length() > 46) name = name.substring(0, 46);

        // Swap order: delete any stale backup, move current to previous, then move incoming to
        // current. If the second move fails, the backup is moved back. On success the backup is
        // deleted.
        File current = driverDir();
        File previous = new File(gpu, "previous");
        deleteTree(previous);
        if (current.exists() && !current.renameTo(previous)) {
            deleteTree(incoming); throw new Exception("could not replace the previous driver");
        }
        if (!incoming.renameTo(current)) {
            if (previous.exists()) previous.renameTo(current);
            deleteTree(incoming); throw new Exception("could not activate the package");
        }
        deleteTree(previous);
        return new DriverInfo(library.getName(), name);
    }

    /**
     * The known file names are tried first in a fixed order. After that, the first .so whose name
     * contains "vulkan" wins, and with several such files the pick follows listFiles order, which
     * is not defined.
     */
    private File findDriverLibrary(File directory) {
        for (String known : new String[] {
                "libvulkan_freedreno.so", "libvulkan_turnip.so", "vulkan.ad07xx.so" }) {
            File exact = new File(directory, known);
            if (exact.isFile()) return exact;
        }
        File[] files = directory.listFiles();
        if (files == null) return null;
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isFile() && name.endsWith(".so") && name.contains("vulkan")) return file;
        }
        return null;
    }

    /** Checks for a 64-bit little-endian ELF header with machine type AArch64 (183). */
    private boolean isArm64Elf(File file) {
        // 20 bytes cover the 16-byte identification, the 2-byte type and the 2-byte machine field.
        // Byte 4 = 2 marks 64-bit, byte 5 = 1 marks little-endian, and bytes 18–19 hold the
        // machine value low byte first.
        byte[] header = new byte[20];
        try (FileInputStream in = new FileInputStream(file)) {
            // Uses a single read; a short read or an I/O error counts as not matching.
            if (in.read(header) != header.length) return false;
        } catch (Exception e) { return false; }
        return header[0] == 0x7f && header[1] == 'E' && header[2] == 'L'
                && header[3] == 'F' && header[4] == 2 && header[5] == 1
                && (header[18] & 0xff) == 183 && header[19] == 0;
    }

    /**
     * The pref and the file on disk must agree.
     */
    private boolean installedDriverValid() {
        String name = prefs().getString("driver_library", "");
        return !name.isEmpty() && new File(driverDir(), name).isFile();
    }

    /**
     * Deletes the whole gpu_driver tree, including any leftover incoming or previous directories.
     * It clears the driver prefs and then rebuilds, so the driver choice drops back to its single
     * system option.
     */
    private void removeDriver() {
        deleteTree(new File(getFilesDir(), "gpu_driver"));
        prefs().edit().remove("driver_library").remove("driver_name")
                .putBoolean("use_custom_driver", false).commit();
        showLauncher();
        Toast.makeText(this, UiText.t("Driver removed. System Vulkan selected."), Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes children depth-first before their parent. Failed deletions are ignored.
     */
    private static void deleteTree(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /**
     * On API 30 and above, opens this app's all-files access screen and falls back to the general
     * list if that intent fails. Below API 30, it asks for both storage permissions at runtime.
     */
    private void askForStorage() {
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else {
            requestPermissions(new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_REQUEST);
        }
    }

    /**
     * Text-based on/off switch. A tap flips it through setChecked, which runs the callback only
     * when the value changes, and setCheckedSilently only updates the look, so construction never
     * triggers a save.
     */
    private final class TogglePill extends TextView {
        private boolean checked;
        private Runnable changed;

        TogglePill(boolean initial) {
            super(LauncherActivity.this);
            setTextSize(10);
            setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            setGravity(Gravity.CENTER);
            setPadding(dp(9), 0, dp(9), 0);
            setOnClickListener(v -> setChecked(!checked));
            setCheckedSilently(initial);
        }
        boolean isChecked() { return checked; }
        void setOnCheckedChanged(Runnable callback) { changed = callback; }
        void setChecked(boolean value) {
            boolean different = value != checked;
            setCheckedSilently(value);
            if (different && changed != null) changed.run();
        }
        private void setCheckedSilently(boolean value) {
            checked = value;
            setText(UiText.t(value ? "ON" : "OFF"));
            setTextColor(value ? BG : MUTED);
            setBackground(background(value ? GOLD : Color.rgb(29, 32, 38), 18, value ? 0 : Color.rgb(61, 65, 74)));
        }
    }

    /**
     * Result of installDriver: the library's file name, stored as driver_library, and the display
     * name, stored as driver_name.
     */
    private static final class DriverInfo {
        final String library;
        final String name;
        DriverInfo(String library, String name) {
            this.library = library;
            this.name = name;
        }
    }

    /**
     * Option selector shown as text. Each tap advances to the next label and wraps around,
     * setSelection clamps its argument and runs the callback only on a real change, and with a
     * single label it is dimmed and does not cycle.
     */
    private final class ChoicePill extends TextView {
        private final String[] values;
        private int selection;
        private Runnable changed;

        ChoicePill(String... values) {
            super(LauncherActivity.this);
            // Copies the labels so translating them does not change the caller's varargs array.
            this.values = values.clone();
            for (int i = 0; i < this.values.length; i++)
                this.values[i] = UiText.t(this.values[i]);
            setTextSize(11);
            setTextColor(Color.WHITE);
            setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            setGravity(Gravity.CENTER_VERTICAL);
            setSingleLine(true);
            setEllipsize(TextUtils.TruncateAt.END);
            setPadding(dp(13), 0, dp(10), 0);
            setBackground(background(Color.rgb(29, 32, 38), 11, Color.rgb(61, 65, 74)));
            setOnClickListener(v -> {
                // With 4 labels, selection 3 becomes (3 + 1) % 4 = 0.
                if (this.values.length > 1) setSelection((selection + 1) % this.values.length);
            });
            refresh();
        }

        void setSelection(int value) {
            // Clamps into range, e.g. 7 with 4 labels becomes 3, and −1 becomes 0.
            int next = Math.max(0, Math.min(values.length - 1, value));
            boolean different = next != selection;
            selection = next;
            refresh();
            if (different && changed != null) changed.run();
        }

        int getSelectedItemPosition() { return selection; }
        void setOnSelectionChanged(Runnable callback) { changed = callback; }
        private void refresh() {
            // Clamps again when indexing and appends the arrow that marks the pill as tappable.
            setText(values[Math.max(0, Math.min(values.length - 1, selection))] + "   ›");
            setAlpha(values.length > 1 ? 1f : 0.72f);
        }
    }
}
