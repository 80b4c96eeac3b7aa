/*
 * Fetches the release feed, parses it into a ReleaseUpdate and, when that update names a metadata
 * address, downloads and applies that JSON too. Both downloads go through read, which opens its
 * own connections, follows redirects by hand, maps GitHub error codes to LookupException and caps
 * the body size. Any failure on the feed reaches the caller.
 */
package org.fensaren.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Looks up the newest release of the port on GitHub. */
final class GitHubUpdates {
    /**
     * IOException for the rate-limit and not-found replies; label repeats the message text so
     * callers can read it directly.
     */
    static final class LookupException extends IOException {
        final String label;

        LookupException(String label) {
            super(label);
            this.label = label;
        }
    }

    static ReleaseUpdate check() throws Exception {
        // The feed may be up to 2 MiB (1 << 21 = 2,097,152 bytes) and is fetched with redirects
        // refused. A null result skips the metadata step and is returned as is.
        ReleaseUpdate update = ReleaseUpdate.fromFeed(read(ReleaseUpdate.API, 1 << 21, false));
        if (update != null && !update.metadata.isEmpty()) {
            try {
                // Metadata is capped at 16 KiB (1 << 14 = 16,384 bytes) and is the only request
                // that may follow redirects.
                update.applyMetadata(read(update.metadata, 1 << 14, true));
            } catch (Exception ignored) {
                // Metadata is optional.
            }
        }
        return update;
    }

    private static String read(String address, int limit, boolean json) throws IOException {
        URL url = new URL(address);
        // At most five connections: the original request plus four redirects. A fifth redirect
        // falls out of the loop into the redirect limit error.
        for (int redirect = 0; redirect < 5; redirect++) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("canceled");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "DefJam-Android-Update-Check");
            c.setRequestProperty("Accept", json ? "application/json" : "application/vnd.github+json");
            try {
                int code = c.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                    URL next = new URL(url, c.getHeaderField("Location"));
                    String host = next.getHost();
                    // Redirects are only followed for metadata downloads, and only to GitHub hosts.
                    boolean trusted = json && "https".equals(next.getProtocol()) && next.getUserInfo() == null && next.getPort() == -1
                            && (host.equals("github.com") || host.equals("release-assets.githubusercontent.com")
                            || host.equals("objects.githubusercontent.com"));
                    // For the feed (json false), every redirect ends here, because the condition
                    // starts with json.
                    if (!trusted) throw new IOException("redirect");
                    url = next;
                    continue;
                }
                if (code == HttpURLConnection.HTTP_FORBIDDEN || code == 429) throw new LookupException("GitHub is busy. Try again later.");
                if (code == HttpURLConnection.HTTP_NOT_FOUND) throw new LookupException("Releases are unavailable or private.");
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
                // An unknown length is reported as -1 and passes. The streaming check below still
                // enforces the cap.
                if (c.getContentLengthLong() > limit) throw new IOException("response too large");
                try (InputStream in = c.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] data = new byte[4096];
                    for (int n; (n = in.read(data)) != -1;) {
                        // Example: with limit 16384, 14000 bytes buffered and a 4096-byte chunk,
                        // 18096 exceeds the cap and the read aborts before writing.
                        if (out.size() + n > limit || Thread.currentThread().isInterrupted()) throw new IOException("response too large/canceled");
                        out.write(data, 0, n);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally { c.disconnect(); }
        }
        throw new IOException("redirect limit");
    }

    private GitHubUpdates() { }
}
