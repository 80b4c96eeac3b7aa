/*
 * Robolectric tests that drive AboutActivity and ReleaseUpdate against a local HTTP server. A URL
 * stream handler factory redirects every https address to that server while keeping its path, so
 * the release feed and the metadata asset are served from PAGES. The UI tests start the launcher,
 * tap About / Updates and build the activity from the intent it started. They then poll the screen
 * text, idling the main looper, until the worker thread's result is drawn. releaseRules calls
 * ReleaseUpdate directly for release selection, metadata checks, status texts and version
 * comparison.
 */
package org.fensaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private static final String DOWNLOAD = "https://github.com/" + ReleaseUpdate.REPO + "/releases/download/";
    /**
     * A 64-character value used as apk_sha256 in the metadata.
     */
    private static final String SHA = "ab".repeat(32);
    /** Path to status and body, served by the local stand-in of the releases API. */
    private static final Map<String, Object[]> PAGES = new ConcurrentHashMap<>();
    /**
     * Created once and shared by all tests in the JVM; PAGES is cleared before each test instead.
     */
    private static HttpServer server;

    /** Every https address is sent to the stand-in on 127.0.0.1, whose port a property names. */
    @Before public void serveFeed() throws IOException {
        PAGES.clear();
        if (server == null) {
            // Port 0 lets the system pick a free port, which is then published in the feed.port
            // property.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Unknown paths get a 404 with an empty body.
                Object[] page = PAGES.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {404, ""});
                byte[] body = ((String) page[1]).getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer there is no response body, which is used for
                // empty pages.
                exchange.sendResponseHeaders((Integer) page[0], body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            System.setProperty("feed.port", Integer.toString(server.getAddress().getPort()));
        }
        // URL.setURLStreamHandlerFactory may be set only once per JVM, so a system property
        // records that it is already installed.
        if (System.getProperty("feed.handler") == null) {
            System.setProperty("feed.handler", "set");
            // Returning null for any other protocol leaves its default handler in place.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    // Only the host and scheme are replaced; url.getFile keeps the path and query
                    // that PAGES is keyed on.
                    return new URL("http", "127.0.0.1", Integer.getInteger("feed.port"), url.getFile()).openConnection();
                }
            });
        }
    }

    private static JSONObject asset(String name, long size) throws Exception {
        // Every asset's download address sits under the v2 folder, whatever the release tag.
        return new JSONObject().put("name", name).put("state", "uploaded").put("size", size)
                .put("browser_download_url", DOWNLOAD + "v2/" + name);
    }

    private static JSONObject release(String tag, String published, String... apks) throws Exception {
        JSONArray assets = new JSONArray();
        for (String apk : apks) assets.put(asset(apk, 1234));
        // The name and body patterns are what the screen assertions look for, such as "Release v2"
        // and "Notes of v2".
        return new JSONObject().put("tag_name", tag).put("name", "Release " + tag).put("body", "Notes of " + tag)
                .put("html_url", "https://github.com/" + ReleaseUpdate.REPO + "/releases/tag/" + tag)
                .put("published_at", published).put("assets", assets);
    }

    private static JSONObject metadata() throws Exception {
        return new JSONObject().put("package_name", "org.fensaren.android").put("version_code", 5)
                .put("version_name", "2.0").put("apk_sha256", SHA).put("apk_name", "app.apk").put("apk_size", 1234);
    }

    private static void feed(int status, String body) {
        // The feed is served at /repos/<REPO>/releases.
        PAGES.put("/repos/" + ReleaseUpdate.REPO + "/releases", new Object[] {status, body});
    }

    private static String await(AboutActivity about, String text) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so the
        // posted show() call can run.
        for (int i = 0; i < 500 && !Harness.screen(about).contains(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String screen = Harness.screen(about);
        // The screen text is used as the failure message, so a failed wait shows what was actually
        // displayed.
        assertTrue(screen, screen.contains(text));
        return screen;
    }

    private AboutActivity open() {
        Harness.storage(true);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        Harness.click(launcher, "About / Updates");
        // The About activity is built from the exact intent the launcher started.
        return Robolectric.buildActivity(AboutActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    @Test public void newestReleaseShowsAnUpdate() throws Exception {
        // The newest release carries update.json with version_code 5, so against the installed
        // build 1 the status is "Update available".
        JSONObject newest = release("v2", "2026-12-01T10:00:00Z", "app.apk");
        newest.getJSONArray("assets").put(asset("update.json", 200));
        feed(200, new JSONArray().put(release("v1", "2026-01-01T10:00:00Z", "app.apk")).put(newest).toString());
        PAGES.put("/" + ReleaseUpdate.REPO + "/releases/download/v2/update.json", new Object[] {200, metadata().toString()});
        AboutActivity about = open();
        String screen = await(about, "Update available");
        assertTrue(screen, screen.contains("Release v2") && screen.contains("Notes of v2"));
        // These are the installed version and build that the test app reports, with the publish
        // time cut to its date.
        assertTrue(screen.contains("Version: 1.0") && screen.contains("Build: 1") && screen.contains("Published: 2026-12-01"));
        Harness.click(about, "Download APK");
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DOWNLOAD + "v2/app.apk", view.getDataString());

        Harness.click(about, "Check again");
        // The checking text is drawn synchronously, before the worker has finished.
        assertTrue(Harness.screen(about).contains("Checking for updates…"));
        await(about, "Update available");
    }

    @Test public void failuresShowTheirMessages() throws Exception {
        // The three steps cover a 404 from the feed, a release without an APK asset, and a body
        // that is not JSON.
        feed(404, "");
        AboutActivity about = open();
        await(about, "Releases are unavailable or private.");
        feed(200, new JSONArray().put(release("v3", "2026-12-01T10:00:00Z")).toString());
        Harness.click(about, "Check again");
        await(about, "No published APK release found.");
        feed(200, "<html>");
        Harness.click(about, "Check again");
        await(about, "Could not check updates. Check your connection and try again.");
    }

    @Test public void releaseRules() throws Exception {
        JSONObject draft = release("v9", "2026-12-09T00:00:00Z", "app.apk").put("draft", true);
        JSONObject unpublished = release("v8", "2026-12-08T00:00:00Z", "app.apk").put("published_at", JSONObject.NULL);
        JSONObject elsewhere = release("v7", "2026-12-07T00:00:00Z", "app.apk")
                .put("html_url", "https://github.com/someone/else/releases/tag/v7");
        JSONObject twoApks = release("v6", "2026-12-06T00:00:00Z", "a.apk", "b.apk");
        JSONObject noApk = release("v5", "2026-12-05T00:00:00Z");
        // Draft, unpublished, foreign, two-APK and no-APK releases are mixed with v1 and v2; the
        // expected pick is v2.
        JSONArray feed = new JSONArray().put(release("v1", "2026-01-01T00:00:00Z", "app.apk")).put(draft)
                .put(unpublished).put(elsewhere).put(twoApks).put(noApk).put(release("v2", "2026-02-01T00:00:00Z", "app.apk"));
        ReleaseUpdate update = ReleaseUpdate.fromFeed(feed.toString());
        assertEquals("v2", update.tag);
        assertNull(ReleaseUpdate.fromFeed(new JSONArray().put(draft).put(twoApks).toString()));

        // Each bad metadata must throw and leave version and buildCode as they were, "v2" and -1.
        for (JSONObject bad : new JSONObject[] {metadata().put("package_name", "other"), metadata().put("apk_size", 1),
                metadata().put("apk_name", "other.apk"), metadata().put("apk_sha256", "xyz")}) {
            try { update.applyMetadata(bad.toString()); throw new AssertionError(bad); }
            catch (Exception refused) { assertEquals("v2", update.version); assertEquals(-1, update.buildCode); }
        }
        // Without a build code, the status comes from comparing version names, as the three cases
        // show.
        assertEquals("Build information unavailable", update.status(1, "v2"));
        assertEquals("Update available", update.status(1, "1.9"));
        assertEquals("Your build is newer", update.status(1, "2.1"));
        // "App.apk" is accepted for the asset app.apk, so this name check ignores case.
        update.applyMetadata(metadata().put("apk_name", "App.apk").toString());
        assertEquals(5, update.buildCode);
        assertEquals("You're up to date", update.status(5, "0"));
        assertEquals("Your build is newer", update.status(6, "0"));
        // Missing trailing parts compare equal, a leading "v" is ignored, parts compare as
        // numbers, and a non-numeric version gives Integer.MIN_VALUE.
        assertEquals(0, ReleaseUpdate.compareVersions("1.2", "1.2.0"));
        assertTrue(ReleaseUpdate.compareVersions("v1.10", "1.9") > 0);
        assertEquals(Integer.MIN_VALUE, ReleaseUpdate.compareVersions("beta", "1.0"));

        // The feed gives null for a release with no title or notes and for an asset with no digest.
        JSONObject bare = release("v3", "2026-03-01T00:00:00Z", "app.apk").put("name", JSONObject.NULL).put("body", JSONObject.NULL);
        // With a null title and notes, the name falls back to the tag and the notes become empty.
        // A null digest does not block the metadata.
        bare.getJSONArray("assets").getJSONObject(0).put("digest", JSONObject.NULL);
        update = ReleaseUpdate.fromFeed(new JSONArray().put(bare).toString());
        assertEquals("v3", update.name);
        assertEquals("", update.notes);
        update.applyMetadata(metadata().toString());
        assertEquals(5, update.buildCode);
    }
}
