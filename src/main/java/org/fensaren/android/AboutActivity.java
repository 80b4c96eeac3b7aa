/*
 * Builds the About / Updates screen in code and fills its result area from a background release
 * lookup. onCreate reads the installed version name and build number, builds a scrolling column
 * with a version card and an updates card, wires the two buttons and starts the first check.
 * check() clears the result area, disables "Check again" and calls GitHubUpdates.check on a worker
 * thread, then posts show() to the main thread. show() re-enables the button and draws one of
 * three things: an error, a note that no release was found, or the release details with download
 * and page buttons. open() passes any address to a view intent.
 */
package org.fensaren.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Shows the installed version and the newest release from the releases feed. */
public final class AboutActivity extends Activity {
    /**
     * Container that check and show both empty before adding to it, so only the latest outcome is
     * ever on screen.
     */
    private LinearLayout result;
    private Button checkAgain;
    /**
     * These stay "" and -1 if the package lookup fails, and show() passes them to update.status
     * for the comparison.
     */
    private String installedVersion = "";
    private long installedBuild = -1;

    private int dp(float value) { return PortUi.dp(this, value); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Adds a full-width, wrap-height child with a top margin given in dp, which is how every
     * vertical gap on this screen is made.
     */
    private void gap(LinearLayout parent, View v, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.topMargin = dp(top); parent.addView(v, p);
    }
    private LinearLayout card() {
        LinearLayout card = column();
        card.setPadding(dp(20), dp(18), dp(20), dp(18));
        card.setBackground(PortUi.shape(this, PortUi.CARD, PortUi.LINE, 18));
        return card;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The language is set before any UiText.t call below, so the labels built in this method
        // are translated.
        UiText.setLanguage(getSharedPreferences("launcher", MODE_PRIVATE).getString("ui_language", "en"));
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            installedVersion = info.versionName == null ? "" : info.versionName;
            // getLongVersionCode exists only from API 28; older releases fall back to the int
            // versionCode.
            installedBuild = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) { }

        ScrollView scroll = new ScrollView(this);
        // Fill-viewport stretches the content to at least the screen height when it is shorter.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(PortUi.BG);
        scroll.setPadding(dp(24), dp(20), dp(24), dp(20));
        LinearLayout content = column();
        content.addView(PortUi.text(this, "PRE-RELEASE", 10, PortUi.GOLD, true));
        gap(content, PortUi.text(this, "About / Updates", 26, PortUi.TEXT, true), 7);
        gap(content, PortUi.text(this, "An experimental Android release. Bugs and instability may occur.", 13, PortUi.MUTED, false), 5);

        LinearLayout version = card();
        version.addView(PortUi.text(this, "Installed version", 16, PortUi.TEXT, true));
        gap(version, PortUi.text(this, UiText.t("Version") + ": " + installedVersion, 12, PortUi.MUTED, false), 8);
        gap(version, PortUi.text(this, UiText.t("Build") + ": " + installedBuild, 12, PortUi.MUTED, false), 4);
        gap(content, version, 18);

        LinearLayout updates = card();
        updates.addView(PortUi.text(this, "GITHUB RELEASES", 10, PortUi.GOLD, true));
        gap(updates, PortUi.text(this, "Updates by portdev", 16, PortUi.TEXT, true), 5);
        gap(updates, PortUi.text(this, "Check for a new release from portdev.", 12, PortUi.MUTED, false), 4);
        result = column();
        gap(updates, result, 12);
        LinearLayout actions = new LinearLayout(this);
        checkAgain = PortUi.button(this, "Check again", true);
        Button releases = PortUi.button(this, "Open GitHub releases", false);
        // Both buttons have zero width and weight 1, so they split the row evenly; the second one
        // gets an 8 dp gap on its left.
        actions.addView(checkAgain, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f); right.leftMargin = dp(8);
        actions.addView(releases, right);
        gap(updates, actions, 16);
        gap(updates, PortUi.text(this, "Downloads open in your browser. Install the APK over the existing app to keep your data.", 11, PortUi.MUTED, false), 10);
        gap(content, updates, 14);
        gap(content, PortUi.text(this, "Your own original Xbox disc/ISO is required. Original game data is not included.", 12, PortUi.MUTED, false), 12);
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        setContentView(scroll);

        checkAgain.setOnClickListener(v -> check());
        releases.setOnClickListener(v -> open(ReleaseUpdate.RELEASES));
        // The first lookup starts as soon as the screen is built, without waiting for a tap.
        check();
    }

    /** Runs the lookup off the main thread; the result is shown only while this activity lives. */
    private void check() {
        // Disabling the button stops a second thread from starting while one runs; show() turns it
        // back on.
        checkAgain.setEnabled(false);
        result.removeAllViews();
        result.addView(PortUi.text(this, "Checking for updates…", 13, PortUi.TEXT, true));
        new Thread(() -> {
            ReleaseUpdate update = null;
            String failure = null;
            // A LookupException supplies its own message, and any other exception gets the generic
            // connection text. In both cases update stays null.
            try { update = GitHubUpdates.check(); }
            catch (GitHubUpdates.LookupException e) { failure = e.label; }
            catch (Exception e) { failure = "Could not check updates. Check your connection and try again."; }
            final ReleaseUpdate found = update;
            final String error = failure;
            // The worker can finish after the user has left the screen, so views are only touched
            // while the activity is neither finishing nor destroyed.
            runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) show(found, error); });
        }, "UpdateCheck").start();
    }

    private void show(ReleaseUpdate update, String error) {
        checkAgain.setEnabled(true);
        result.removeAllViews();
        // An error takes precedence. A null update without an error means the feed had no usable
        // release, so it is shown in the muted colour instead of red.
        if (error != null || update == null) {
            result.addView(PortUi.text(this, error != null ? error : "No published APK release found.",
                    13, error != null ? PortUi.RED : PortUi.MUTED, true));
            return;
        }
        // A release with an empty name is titled by its tag.
        result.addView(PortUi.text(this, update.name.isEmpty() ? update.tag : update.name, 16, PortUi.TEXT, true));
        // Keeps the first ten characters, the date part of an ISO-8601 timestamp such as
        // yyyy-MM-ddTHH:mm:ssZ; shorter strings are shown whole.
        String date = update.published.length() > 10 ? update.published.substring(0, 10) : update.published;
        gap(result, PortUi.text(this, UiText.t("Published") + ": " + date, 12, PortUi.MUTED, false), 4);
        String status = update.status(installedBuild, installedVersion);
        // The colour follows an exact match on the status text, so a change to that wording in
        // ReleaseUpdate also changes the colour here.
        gap(result, PortUi.text(this, status, 13, status.equals("Update available") ? PortUi.GREEN : PortUi.GOLD, true), 8);
        // A build code of zero or less means no build metadata was applied; the test below expects
        // -1 after refused metadata.
        if (update.buildCode <= 0)
            gap(result, PortUi.text(this, "This release has no build details. Open GitHub to review it.", 12, PortUi.MUTED, false), 6);
        gap(result, PortUi.text(this, "Release notes", 12, PortUi.TEXT, true), 10);
        TextView notes = PortUi.text(this, update.notes, 12, PortUi.MUTED, false);
        notes.setTextIsSelectable(true);
        gap(result, notes, 4);
        LinearLayout links = new LinearLayout(this);
        Button download = PortUi.button(this, "Download APK", true);
        Button page = PortUi.button(this, "View release", false);
        links.addView(download, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f); right.leftMargin = dp(8);
        links.addView(page, right);
        gap(result, links, 12);
        download.setOnClickListener(v -> open(update.apk));
        page.setOnClickListener(v -> open(update.page));
    }

    private void open(String address) {
        // If no app can handle the view intent, a short toast is shown instead of crashing.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address))); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, UiText.t("No browser is available."), Toast.LENGTH_SHORT).show(); }
    }
}
