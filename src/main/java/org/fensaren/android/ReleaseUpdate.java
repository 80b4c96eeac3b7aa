/*
 * Picks the newest usable release from the JSON array returned by GitHub's releases API and judges
 * it against the installed build. fromFeed filters releases and assets by URL shape and upload
 * state, then builds an instance from a release with exactly one APK asset. applyMetadata can
 * afterwards replace version and fill buildCode from a fetched update.json, after checking that
 * the file matches that APK. status then compares by buildCode when it was set, and by parsed
 * version strings otherwise. version and buildCode are the only fields that change after
 * construction.
 */
package org.fensaren.android;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReleaseUpdate {
    static final String REPO = "example-dev/example-port";
    static final String ROOT = "https://github.com/" + REPO;
    /**
     * per_page=30 caps the response at 30 releases, so fromFeed only ever considers those.
     */
    static final String API =
            "https://api.github.com/repos/" + REPO + "/releases?per_page=30";
    static final String RELEASES = ROOT + "/releases";

    final String tag;
    final String name;
    final String page;
    final String apk;
    final String metadata;
    final String notes;
    final String published;
    final String apkName;
    final long apkSize;
    final String digest;
    final boolean prerelease;
    /**
     * version starts as the tag, and buildCode stays -1 (unknown) until applyMetadata succeeds.
     */
    String version;
    long buildCode = -1;

    /**
     * Absent fields become empty strings or 0. Explicit JSON nulls are checked with isNull first
     * because optString would return the text "null" for them. A null name falls back to the tag.
     */
    private ReleaseUpdate(JSONObject release, JSONObject apk, String metadata) {
        this.tag = release.optString("tag_name");
        this.name = release.isNull("name") ? tag : release.optString("name");
        this.page = release.optString("html_url");
        this.apk = apk.optString("browser_download_url");
        this.metadata = metadata;
        this.notes = release.isNull("body") ? "" : release.optString("body");
        this.published = release.optString("published_at");
        this.apkName = apk.optString("name");
        this.apkSize = apk.optLong("size");
        this.digest = apk.isNull("digest") ? "" : apk.optString("digest");
        this.prerelease = release.optBoolean("prerelease");
        this.version = tag;
    }

    /**
     * Accepts only https URLs on github.com with no user info, explicit port, query or fragment,
     * whose path starts with "/" + REPO + sub and has no "/../" or "/./" segments. A malformed URI
     * throws and yields false. For example, a tag page URL passes with sub "/releases/tag/", but
     * the same URL with ":443" fails because the port is no longer -1.
     */
    static boolean trusted(String candidate, String sub) {
        try {
            URI url = new URI(candidate);
            String path = url.getPath();
            return "https".equals(url.getScheme()) && "github.com".equals(url.getHost()) &&
                    url.getRawUserInfo() == null && url.getPort() == -1 &&
                    url.getRawQuery() == null && url.getRawFragment() == null &&
                    path.startsWith("/" + REPO + sub) &&
                    !path.contains("/../") && !path.contains("/./");
        } catch (Exception ignored) {
            return false;
        }
    }

    static ReleaseUpdate fromFeed(String body) throws Exception {
        JSONArray feed = new JSONArray(body);
        ReleaseUpdate best = null;
        for (int index = 0; index < feed.length(); index++) {
            JSONObject release = feed.getJSONObject(index);
            // Skips drafts, releases without a published_at value, and release pages outside REPO.
            if (release.optBoolean("draft") || release.isNull("published_at") ||
                    release.optString("published_at").isEmpty() ||
                    !trusted(release.optString("html_url"), "/releases/tag/")) continue;
            JSONArray assets = release.optJSONArray("assets");
            if (assets == null) continue;
            JSONObject apk = null;
            String metadata = "";
            int apkCount = 0;
            for (int asset = 0; asset < assets.length(); asset++) {
                JSONObject candidate = assets.getJSONObject(asset);
                String assetName = candidate.optString("name");
                String assetUrl = candidate.optString("browser_download_url");
                // Assets not in the "uploaded" state, or whose download URL fails the same URL
                // check, are ignored for both the APK and update.json.
                if (!"uploaded".equals(candidate.optString("state")) ||
                        !trusted(assetUrl, "/releases/download/")) continue;

                if (assetName.toLowerCase(Locale.ROOT).endsWith(".apk") &&
                        candidate.optLong("size") > 0) {
                    apkCount++;
                    apk = candidate;
                }
                // update.json is accepted only at 1 to 16384 bytes; if several match, the last
                // wins, and metadata stays "" when none does.
                if ("update.json".equals(assetName) && candidate.optLong("size") > 0 &&
                        candidate.optLong("size") <= 16 * 1024L) {
                    metadata = assetUrl;
                }
            }
            if (apkCount != 1) continue;
            ReleaseUpdate update = new ReleaseUpdate(release, apk, metadata);
            // published_at values are compared as strings, which relies on GitHub's fixed-width
            // UTC timestamp format sorting in time order. The strict > keeps the earlier feed
            // entry on a tie. Prereleases are not filtered out.
            if (best == null || update.published.compareTo(best.published) > 0) {
                best = update;
            }
        }
        // null when no release passes every filter.
        return best;
    }

    /**
     * Throws "package" for a different package_name. Throws "asset" when version_code is not
     * positive, version_name is empty, apk_sha256 is not 64 hex digits after lowercasing, the
     * canonical APK names differ, or the sizes differ. It also throws "asset" when the asset
     * carries a digest other than "sha256:" plus that hash. Fields are assigned only after every
     * check passes, so a failure leaves the tag-based version and buildCode -1.
     */
    void applyMetadata(String body) throws Exception {
        JSONObject metadata = new JSONObject(body);
        if (!"org.fensaren.android".equals(metadata.optString("package_name"))) {
            throw new Exception("package");
        }
        long build = metadata.optLong("version_code", -1);
        String sha256 = metadata.optString("apk_sha256").toLowerCase(Locale.ROOT);
        String displayVersion = metadata.optString("version_name");
        if (build <= 0 || displayVersion.isEmpty() ||
                !sha256.matches("[a-f0-9]{64}") ||
                !canonicalName(apkName).equals(
                        canonicalName(metadata.optString("apk_name"))) ||
                apkSize != metadata.optLong("apk_size", -1) ||
                (!digest.isEmpty() && !("sha256:" + sha256).equals(digest))) {
            throw new Exception("asset");
        }
        this.buildCode = build;
        this.version = displayVersion;
    }

    /**
     * Drops runs of spaces, dots, underscores and hyphens, then lowercases, so "Port-1.2.apk" and
     * "port_12.APK" both become "port12apk".
     */
    private static String canonicalName(String value) {
        return value.replaceAll("[ ._-]+", "").toLowerCase(Locale.ROOT);
    }

    /**
     * With a metadata build code, the result comes from comparing build numbers directly.
     * Otherwise version strings are compared, and equal versions report "Build information
     * unavailable" just like unparsable ones, never "You're up to date".
     */
    String status(long installedBuild, String installedVersion) {
        if (buildCode > 0) {
            if (buildCode > installedBuild) return "Update available";
            if (buildCode == installedBuild) return "You're up to date";
            return "Your build is newer";
        }
        int comparison = compareVersions(version, installedVersion);
        if (comparison == Integer.MIN_VALUE || comparison == 0) {
            return "Build information unavailable";
        }
        return comparison > 0 ? "Update available" : "Your build is newer";
    }

    /**
     * Returns Integer.MIN_VALUE if either string fails to parse; Long.compare only yields -1, 0 or
     * 1, so that value cannot collide. Missing trailing parts count as 0, so "1.2" equals
     * "v1.2.0". Parts compare numerically, so "1.10" is newer than "1.9".
     */
    static int compareVersions(String remote, String installed) {
        String[] remoteParts = parts(remote);
        String[] installedParts = parts(installed);
        if (remoteParts == null || installedParts == null) return Integer.MIN_VALUE;
        for (int index = 0; index < Math.max(remoteParts.length, installedParts.length);
             index++) {
            // Each part has at most 8 digits, so parseLong cannot overflow here.
            long remoteValue = index < remoteParts.length
                    ? Long.parseLong(remoteParts[index]) : 0;
            long installedValue = index < installedParts.length
                    ? Long.parseLong(installedParts[index]) : 0;
            if (remoteValue != installedValue) {
                return Long.compare(remoteValue, installedValue);
            }
        }
        return 0;
    }

    /**
     * Allows an optional v or V, then one to four dot-separated groups of 1–8 digits, then an
     * optional ignored suffix starting with - or +. So "v2.3-beta" gives ["2","3"], while "2.3rc"
     * and "2.3.4.5.6" give null.
     */
    private static String[] parts(String value) {
        Matcher matcher = Pattern
                .compile("^[vV]?(\\d{1,8}(?:\\.\\d{1,8}){0,3})(?:[-+].*)?$")
                .matcher(value);
        return matcher.matches() ? matcher.group(1).split("\\.") : null;
    }
}
