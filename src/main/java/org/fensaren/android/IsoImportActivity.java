/*
 * Lets the user pick a file with the system document picker, then extracts it into the FensaRen
 * folder on external storage on a background thread. The running ImportTask lives in a static
 * field, so a recreated activity reattaches to it instead of starting another. The worker updates
 * volatile progress fields and posts refresh calls to the main looper. There, render copies that
 * state into whichever activity the task's weak observer reference points to. Cancel and Back both
 * set the task's shared cancel flag, which is handed to the extractor.
 */
package org.fensaren.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** Picks an ISO through the system document picker and extracts it into the game folder. */
public final class IsoImportActivity extends Activity {
    /**
     * Request code that onActivityResult checks to recognize the picker's reply.
     */
    private static final int PICK_ISO = 18771;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Shared across activity instances. While it is running, a new pick is ignored, and rebuilt
     * screens reattach to it.
     */
    private static ImportTask active;

    private Button choose, cancel;
    private TextView status, percent, progressText, currentFile, detail;
    private ProgressBar progress;

    private int dp(float value) { return PortUi.dp(this, value); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Adds v at full width with a top margin of top dp.
     */
    private void gap(LinearLayout parent, View v, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.topMargin = dp(top); parent.addView(v, p);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The saved UI language is applied before buildUi creates any labels.
        UiText.setLanguage(getSharedPreferences("launcher", MODE_PRIVATE).getString("ui_language", "en"));
        buildUi();
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {0xFF171D28, PortUi.BG, 0xFF080B10}));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setPadding(dp(24), dp(20), dp(24), dp(20));
        LinearLayout content = column();
        content.addView(PortUi.text(this, "GAME FILES", 10, PortUi.GOLD, true));
        gap(content, PortUi.text(this, "Import Xbox ISO", 26, PortUi.TEXT, true), 7);
        gap(content, PortUi.text(this, "Your original game, ready on your phone.", 13, PortUi.MUTED, false), 5);

        LinearLayout card = column();
        card.setPadding(dp(20), dp(18), dp(20), dp(18));
        card.setBackground(PortUi.shape(this, PortUi.CARD, PortUi.LINE, 18));
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(status = PortUi.text(this, "Choose an ISO to begin.", 17, PortUi.TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        percent = PortUi.text(this, "—", 16, PortUi.GOLD, true);
        percent.setPadding(dp(12), dp(5), dp(12), dp(5));
        percent.setBackground(PortUi.shape(this, 0xFF26303D, Color.TRANSPARENT, 9));
        row.addView(percent, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        card.addView(row);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A range of 1000 gives per-mille resolution, which render turns into a whole percent.
        progress.setMax(1000);
        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[] {
                PortUi.shape(this, 0xFF313C4D, Color.TRANSPARENT, 5),
                new ClipDrawable(PortUi.shape(this, PortUi.GOLD, Color.TRANSPARENT, 5), Gravity.LEFT, ClipDrawable.HORIZONTAL)});
        // The ids let ProgressBar find the track layer and the clipped gold fill layer it widens
        // with progress.
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.progress);
        progress.setProgressDrawable(progressDrawable);
        progress.setIndeterminateTintList(ColorStateList.valueOf(PortUi.GOLD));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(8)); barParams.topMargin = dp(16);
        card.addView(progress, barParams);
        gap(card, progressText = PortUi.text(this, "Local ISO / XISO", 12, PortUi.MUTED, false), 10);
        currentFile = PortUi.text(this, "USA • Original Xbox", 12, PortUi.MUTED, false); currentFile.setSingleLine(true);
        currentFile.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        gap(card, currentFile, 5);
        detail = PortUi.text(this, "Select an uncompressed ISO/XISO from your own USA Xbox disc.", 12, PortUi.MUTED, false);
        detail.setTextIsSelectable(true);
        gap(card, detail, 10);

        LinearLayout actions = new LinearLayout(this);
        choose = PortUi.button(this, "Choose ISO", true);
        cancel = PortUi.button(this, "Cancel", false);
        Button back = PortUi.button(this, "Back", false);
        // Choose gets weight 1.3 and the others 1; cancel and back also get an 8 dp left gap. The
        // margin is set after addView because getLayoutParams then returns the params just
        // attached.
        for (int i = 0; i < 3; i++) {
            actions.addView(i == 0 ? choose : i == 1 ? cancel : back, new LinearLayout.LayoutParams(0, WRAP_CONTENT, i == 0 ? 1.3f : 1f));
            if (i > 0) ((LinearLayout.LayoutParams)(i == 1 ? cancel : back).getLayoutParams()).leftMargin = dp(8);
        }
        gap(card, actions, 16);
        gap(content, card, 18);
        gap(content, PortUi.text(this, "Saves stay safe. Your previous game folder is kept as a backup.",
                12, PortUi.MUTED, false), 12);
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Width is the smaller of 860 dp and the screen width, centered horizontally.
        int maxWidth = Math.min(dp(860), getResources().getDisplayMetrics().widthPixels);
        root.addView(scroll, new FrameLayout.LayoutParams(maxWidth, MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        setContentView(root);

        choose.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream,
            // while any MIME type is accepted.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            try { startActivityForResult(intent, PICK_ISO); }
            catch (ActivityNotFoundException e) { status.setText(UiText.t("No file picker is available.")); }
        });
        cancel.setOnClickListener(v -> {
            ImportTask task = active;
            // Only sets the shared flag; the worker stops once the extractor sees it. Render keeps
            // the button disabled while canceled is set.
            if (task != null && task.running) {
                task.canceled.set(true); cancel.setEnabled(false); status.setText(UiText.t("Canceling…"));
            }
        });
        back.setOnClickListener(v -> onBackPressed());
        // After recreation the new instance becomes the observer and immediately shows the task's
        // current state.
        if (active != null) { active.observer = new WeakReference<>(this); render(active); }
        else cancel.setEnabled(false);
    }

    /**
     * Hides the system bars each time the window regains focus. It uses the insets controller on
     * API 30 and newer, and the legacy immersive-sticky flags before that.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused) return;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) { c.hide(WindowInsets.Type.systemBars()); c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
        } else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Rebuilding recalculates the width cap for the new screen size. buildUi ends by rendering the
     * active task, so shown progress is restored.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); buildUi(); }

    /**
     * Example: done 350 MiB of total 700 MiB gives 367001600*1000/734003200 = 500, so the bar is
     * half full, percent shows 50% and the text reads 350 / 700 MiB. While the task runs with
     * total 0, the bar is indeterminate and shows an ellipsis.
     */
    private void render(ImportTask task) {
        choose.setEnabled(!task.running);
        cancel.setEnabled(task.running && !task.canceled.get());
        status.setText(UiText.t(task.running && task.canceled.get() ? "Canceling…" : task.phase));
        // Colors key off the exact phase strings that run assigns on failure and success.
        status.setTextColor(task.phase.equals("Import failed.") ? PortUi.RED
                : task.phase.equals("Import complete.") ? PortUi.GREEN : PortUi.TEXT);
        progress.setIndeterminate(task.running && task.total == 0);
        // The product is computed in long, and min holds the value at 1000 if done ever exceeds
        // total.
        int value = task.total <= 0 ? 0 : (int)Math.min(1000, task.done * 1000 / task.total);
        progress.setProgress(value);
        percent.setText(task.total <= 0 ? (task.running ? "…" : "—") : (value / 10) + "%");
        progressText.setText(task.total <= 0 ? UiText.t("Local ISO / XISO")
                : String.format(Locale.ROOT, "%d / %d MiB", task.done / 1048576, task.total / 1048576));
        currentFile.setText(task.file.isEmpty() ? UiText.t("USA • Original Xbox") : task.file);
        // The screen stays on only while extraction runs. Afterwards detail shows the result path
        // or error text.
        if (task.running) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); detail.setText(UiText.t("Keep this screen open until extraction finishes.")); }
        else { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); detail.setText(task.result); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, a dismissed picker and a reply without a document.
        if (request != PICK_ISO || result != RESULT_OK || data == null || data.getData() == null) return;
        if (active != null && active.running) return;
        active = new ImportTask(this, data.getData());
        // The observer is set before the first render and the thread start, so the earliest
        // refresh already reaches this screen.
        active.observer = new WeakReference<>(this);
        render(active);
        new Thread(active, "XboxIsoImport").start();
    }

    @Override public void onBackPressed() {
        ImportTask task = active;
        if (task != null && task.running) {
            // While importing, Back asks for confirmation; choosing to cancel sets the same flag
            // as the Cancel button.
            PortUi.show(PortUi.dialog(this).setMessage(UiText.t("Cancel ISO import?"))
                .setNegativeButton(UiText.t("Continue import"), null)
                .setPositiveButton(UiText.t("Cancel import"), (d, w) -> { active.canceled.set(true); cancel.setEnabled(false); }));
        } else finish();
    }

    @Override protected void onDestroy() {
        // Clears the reference only when it still points here, so a newer instance that registered
        // itself stays attached.
        if (active != null && active.observer.get() == this) active.observer.clear();
        super.onDestroy();
    }

    /**
     * Worker that can outlive any single activity: it keeps only the application context and
     * reports to a screen through the weak observer.
     */
    private static final class ImportTask implements Runnable {
        final Context app;
        final Uri uri;
        final AtomicBoolean canceled = new AtomicBoolean();
        volatile boolean running = true;
        /**
         * Volatile because the worker writes these fields while render reads them on the main
         * thread.
         */
        volatile String phase = "Reading ISO", result, file = "";
        volatile long done, total;
        WeakReference<IsoImportActivity> observer = new WeakReference<>(null);

        ImportTask(Context app, Uri uri) { this.app = app.getApplicationContext(); this.uri = uri; }
        /**
         * Posts to the main thread and skips rendering when no screen is attached or the attached
         * one is finishing.
         */
        void refresh() { MAIN.post(() -> { IsoImportActivity host = observer.get(); if (host != null && !host.isFinishing()) host.render(this); }); }

        /**
         * running is cleared in finally before the last refresh. That way the final render
         * re-enables Choose and shows the result after success, failure or cancellation.
         */
        @Override public void run() {
            try {
                File destination = new File(Environment.getExternalStorageDirectory(), "FensaRen");
                ParcelFileDescriptor descriptor = app.getContentResolver().openFileDescriptor(uri, "r");
                if (descriptor == null) throw new IOException("Could not open ISO.");
                File backup;
                try (ParcelFileDescriptor.AutoCloseInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
                    try {
                        // Probing position and size fails for documents that cannot be seeked;
                        // that failure is reported as a request to pick a locally stored file.
                        input.getChannel().position(0);
                        input.getChannel().size();
                    } catch (IOException e) {
                        throw new IOException("Select an ISO stored locally on this phone.", e);
                    }
                    // The callback stores phase, bytes done, total bytes and the current file
                    // name, then schedules a render.
                    backup = XisoExtractor.importIso(input.getChannel(), destination, canceled, (p, d, t, name) -> {
                        phase = p; done = d; total = t; file = name; refresh();
                    });
                }
                phase = "Import complete.";
                result = new File(destination, "game").getAbsolutePath();
                // When importIso returned a backup folder, its path is appended on a second line.
                if (backup != null) result += "\n" + UiText.t("Previous game backup: ") + backup.getAbsolutePath();
            } catch (Exception error) {
                // Any failure, including one raised by cancellation, lands here; the canceled flag
                // decides the phase. A null message falls back to a generic text.
                phase = canceled.get() ? "Import canceled." : "Import failed.";
                result = UiText.t(error.getMessage() == null ? "Could not read ISO data." : error.getMessage());
            } finally { running = false; refresh(); }
        }
    }
}
