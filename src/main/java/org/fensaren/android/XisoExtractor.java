/*
 * Checks an XDVDFS disc image and installs its file tree into a games folder. importIso builds a
 * parser, and scan finds the volume descriptor at one of three partition starts. It then walks
 * each directory table's binary tree into the entries list and checks the required items. The
 * executable's SHA-256 is compared against the expected value before and after extract copies the
 * data into a randomly named staging folder. That folder is renamed to "game", with any existing
 * folder moved aside first and returned. Every read checks the shared cancel flag and thread
 * interruption.
 */
package org.fensaren.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** Streams an XDVDFS image from a FileChannel into the game directory. */
public final class XisoExtractor {
    /**
     * Receives a phase label, bytes done, the total bytes, and the current path; extract calls it
     * at most about every 100 ms.
     */
    public interface Progress {
        void update(String phase, long done, long total, String current);
    }

    private static final int SECTOR = 2048;
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
    /**
     * These limits cap the entry count, total file bytes (8 GiB), one directory table (32 MiB) and
     * all directory tables together (64 MiB), so a malformed tree fails with an IOException
     * instead of exhausting memory.
     */
    private static final int MAX_ENTRIES = 100000;
    private static final long MAX_FILES_BYTES = 8L * 1024 * 1024 * 1024;
    private static final long MAX_TABLE = 32L * 1024 * 1024;
    private static final long MAX_DIRECTORY_BYTES = 64L * 1024 * 1024;
    /**
     * Compared case-insensitively with the hex digest of default.xbe, both inside the image and
     * after extraction.
     */
    public static final String SUPPORTED_XBE_SHA256 =
            "31cc0d11f7c656b1a6f337fdf7d9bbaac9df11c324a2fb881f7eb639d4be00c2";

    /**
     * offset is an absolute byte position in the image (partition plus sector × 2048), and path is
     * relative to the game root with '/' separators.
     */
    private static final class Entry {
        String path;
        long offset;
        long size;
        boolean directory;

        Entry(String path, long offset, long size, boolean directory) {
            this.path = path;
            this.offset = offset;
            this.size = size;
            this.directory = directory;
        }
    }

    /**
     * A directory table waiting to be read: sector is relative to the partition, size is the table
     * length in bytes, and depth is 0 for the root.
     */
    private static final class Directory {
        String path;
        long sector;
        long size;
        int depth;

        Directory(String path, long sector, long size, int depth) {
            this.path = path;
            this.sector = sector;
            this.size = size;
            this.depth = depth;
        }
    }

    private final FileChannel source;
    private final long imageSize;
    private final AtomicBoolean canceled;
    private final Progress progress;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Holds lowercased paths so names differing only in case are rejected; directorySectors
     * rejects a table reached twice, which breaks cycles.
     */
    private final Set<String> paths = new HashSet<>();
    private final Set<Long> directorySectors = new HashSet<>();
    private long totalBytes, directoryBytes, partition;

    private XisoExtractor() {
        throw new AssertionError();
    }

    private XisoExtractor(FileChannel source, AtomicBoolean canceled, Progress progress)
            throws IOException {
        this.source = source;
        imageSize = source.size();
        this.canceled = canceled;
        this.progress = progress;
        // 0x10800 is 0x10000 plus one 2048-byte sector, the least room needed for the descriptor
        // of a partition that starts at 0.
        if (imageSize < 0x10800)
            throw new IOException("Not an Xbox ISO/XISO.");
    }

    private void checkCanceled() throws IOException {
        if (canceled.get() || Thread.currentThread().isInterrupted())
            throw new IOException("Import canceled.");
    }

    private ByteBuffer read(long offset, int length) throws IOException {
        checkCanceled();
        // Written as offset > imageSize − length so that offset + length cannot overflow; offset
        // 0x10000 with length 2048 in a 0x10800-byte image passes.
        if (offset < 0 || length < 0 || offset > imageSize - length)
            throw new IOException("ISO is truncated or has invalid offsets.");
        final ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            checkCanceled();
            // A positional read leaves the channel position alone; the loop repeats because one
            // read may fill only part of the buffer.
            final int n = source.read(b, offset + b.position());
            if (n <= 0)
                throw new IOException("Could not read ISO data.");
        }
        // Flip so callers read from index 0; the buffer is little-endian to match the on-disc
        // fields.
        b.flip();
        return b;
    }

    private long sectorOffset(long sector, long size) throws IOException {
        // Converts a partition-relative sector to an image offset, e.g. sector 10 with partition 0
        // gives 20480, and rejects regions running past the image end.
        final long offset = partition + sector * SECTOR;
        if (offset < partition || size < 0 || offset > imageSize - size)
            throw new IOException("ISO is truncated or has invalid offsets.");
        return offset;
    }

    private void scan() throws IOException {
        // Starts are tried in order; the first one whose sector at start + 0x10000 carries the
        // magic at both its head and its tail wins.
        final long[] starts = {0, 405798912L, 265879552L};
        ByteBuffer root = null;
        for (final long start : starts) {
            if (start + 0x10800 > imageSize)
                continue;
            final ByteBuffer sector = read(start + 0x10000, SECTOR);
            final byte[] head = new byte[MAGIC.length], tail = new byte[MAGIC.length];
            sector.get(head);
            sector.position(SECTOR - MAGIC.length);
            sector.get(tail);
            if (Arrays.equals(head, MAGIC) && Arrays.equals(tail, MAGIC)) {
                partition = start;
                root = sector;
                break;
            }
        }
        if (root == null)
            throw new IOException("Not an Xbox ISO/XISO. Select an uncompressed original Xbox image.");
        // Root table sector and size are unsigned 32-bit little-endian values at bytes 20 and 24
        // of the descriptor.
        final long rootSector = Integer.toUnsignedLong(root.getInt(20));
        final long rootSize = Integer.toUnsignedLong(root.getInt(24));
        if (rootSize == 0)
            throw new IOException("The ISO contains no game files.");
        // Directories are processed breadth-first through this queue, and the nodes within one
        // table depth-first through a stack.
        final ArrayDeque<Directory> pending = new ArrayDeque<>();
        pending.add(new Directory("", rootSector, rootSize, 0));
        while (!pending.isEmpty()) {
            checkCanceled();
            final Directory dir = pending.removeFirst();
            // The += runs only when the earlier checks pass, so directoryBytes sums only tables
            // that will actually be read.
            if (dir.depth > 64 || dir.size > MAX_TABLE || dir.size < 14
                    || (directoryBytes += dir.size) > MAX_DIRECTORY_BYTES
                    || !directorySectors.add(dir.sector))
                throw new IOException("Invalid ISO directory tree.");
            // The int cast cannot truncate because dir.size was just capped at MAX_TABLE.
            final ByteBuffer table = read(sectorOffset(dir.sector, dir.size), (int) dir.size);
            final ArrayDeque<Integer> nodes = new ArrayDeque<>();
            final Set<Integer> visitedNodes = new HashSet<>();
            nodes.push(0);
            while (!nodes.isEmpty()) {
                checkCanceled();
                final int node = nodes.pop();
                // A node needs room for its 14-byte header; visitedNodes stops child links from
                // looping.
                if (node < 0 || node > table.limit() - 14 || !visitedNodes.add(node))
                    throw new IOException("Invalid ISO directory tree.");
                // Node layout: left and right child offsets in 4-byte units at 0 and 2, sector at
                // 4, size at 8, attributes at 12, name length at 13, and the name from 14.
                final int left = Short.toUnsignedInt(table.getShort(node));
                final int right = Short.toUnsignedInt(table.getShort(node + 2));
                // A table whose first node has both child fields set to 0xffff is treated as
                // empty.
                if (left == 0xffff && right == 0xffff && node == 0)
                    break; // empty directory
                final long sector = Integer.toUnsignedLong(table.getInt(node + 4));
                final long size = Integer.toUnsignedLong(table.getInt(node + 8));
                final int attrs = Byte.toUnsignedInt(table.get(node + 12));
                final int nameLen = Byte.toUnsignedInt(table.get(node + 13));
                if (nameLen == 0 || node + 14 + nameLen > table.limit())
                    throw new IOException("Invalid ISO filename.");
                final byte[] bytes = new byte[nameLen];
                table.position(node + 14);
                table.get(bytes);
                // ISO-8859-1 maps each byte to exactly one char, so the name length equals
                // nameLen.
                String name = new String(bytes, StandardCharsets.ISO_8859_1);
                // Names that are "." or "..", contain a separator or colon, or contain control
                // characters are rejected before they become file paths.
                if (name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
                        || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0)
                    throw new IOException("Unsafe ISO filename.");
                for (int i = 0; i < name.length(); i++)
                    if (name.charAt(i) < 0x20 || name.charAt(i) == 0x7f)
                        throw new IOException("Unsafe ISO filename.");
                // Any casing of the root executable is stored as "default.xbe", so later
                // exact-match lookups find it.
                if (dir.path.isEmpty() && name.equalsIgnoreCase("default.xbe"))
                    name = "default.xbe";
                final String path = dir.path.isEmpty() ? name : dir.path + "/" + name;
                // Lowercased paths make "A.XML" and "a.xml" in the same folder a duplicate.
                if (path.length() > 2048 || !paths.add(path.toLowerCase(Locale.ROOT))
                        || entries.size() >= MAX_ENTRIES)
                    throw new IOException("Duplicate or excessive ISO paths.");
                // Attribute bit 0x10 marks a directory.
                final boolean directory = (attrs & 0x10) != 0;
                // sectorOffset also checks that the entry's data lies inside the image, for
                // directories as well as files.
                entries.add(new Entry(path, sectorOffset(sector, size), size, directory));
                if (directory) {
                    // An empty directory still gets an entry, so its folder is created, but it has
                    // no table to read.
                    if (size > 0)
                        pending.add(new Directory(path, sector, size, dir.depth + 1));
                } else if ((totalBytes += size) > MAX_FILES_BYTES) {
                    throw new IOException("ISO contents exceed the supported size.");
                }
                // A child value of 0 means no child, since offset 0 is the first node; otherwise
                // it is scaled to bytes, e.g. 3 becomes offset 12.
                if (left != 0)
                    nodes.push(left * 4);
                if (right != 0)
                    nodes.push(right * 4);
            }
        }
        // Files and folders that must be present for the image to be accepted.
        final String[] required = {"fighter.xml", "gamedata.xml", "gconfig.xml",
                "venue.xml", "assets/", "audio/", "fonts/", "motion/", "movies/", "screens/"};
        // A trailing slash means the item must be a directory; names match case-insensitively.
        for (final String item : required) {
            final String path = item.endsWith("/") ? item.substring(0, item.length() - 1) : item;
            final boolean directory = item.endsWith("/");
            boolean found = false;
            for (final Entry entry : entries)
                found |= entry.path.equalsIgnoreCase(path) && entry.directory == directory;
            if (!found)
                throw new IOException("The ISO is missing required game files or folders.");
        }
        // Only a root entry can equal "default.xbe" exactly, because nested paths contain '/'.
        Entry executable = null;
        for (final Entry entry : entries)
            if (entry.path.equals("default.xbe") && !entry.directory)
                executable = entry;
        if (executable == null || executable.size < 4)
            throw new IOException("default.xbe is missing from the ISO root.");
        if (read(executable.offset, 4).getInt() != 0x48454258) // XBEH
            throw new IOException("Invalid Xbox executable.");
    }

    private void extract(File out) throws IOException {
        // Requires room for all file bytes plus a 64 MiB margin on the volume that holds the
        // staging folder.
        if (out.getParentFile().getUsableSpace() < totalBytes + 64L * 1024 * 1024)
            throw new IOException("Not enough free space to extract the ISO.");
        long done = 0, lastUi = 0;
        final byte[] buffer = new byte[1024 * 1024];
        final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        // The trailing separator stops a sibling such as "stage2" from passing a prefix check
        // against "stage".
        final String root = out.getCanonicalPath() + File.separator;
        for (final Entry entry : entries) {
            checkCanceled();
            final File target = new File(out, entry.path);
            if (!target.getCanonicalPath().startsWith(root))
                throw new IOException("Unsafe ISO filename.");
            // mkdirs creates any missing ancestors, so each file's folder exists whatever order
            // the entries come in.
            final File parent = entry.directory ? target : target.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs())
                throw new IOException("Could not create game folder.");
            if (entry.directory)
                continue;
            try (FileOutputStream stream = new FileOutputStream(target)) {
                long offset = 0;
                while (offset < entry.size) {
                    checkCanceled();
                    byteBuffer.clear();
                    // Each read is limited to the bytes left in this file, at most 1 MiB, so no
                    // neighbouring data is copied.
                    byteBuffer.limit((int) Math.min(buffer.length, entry.size - offset));
                    final int n = source.read(byteBuffer, entry.offset + offset);
                    if (n <= 0)
                        throw new IOException("Could not read ISO data.");
                    stream.write(buffer, 0, n);
                    offset += n;
                    done += n;
                    final long now = System.nanoTime();
                    // Progress is throttled to roughly once every 100 ms of System.nanoTime.
                    if (now - lastUi > 100_000_000L) {
                        lastUi = now;
                        progress.update("Extracting", done, totalBytes, entry.path);
                    }
                }
            }
        }
        // Reports the phase that follows in importIso, where the extracted executable is hashed.
        progress.update("Checking game", done, totalBytes, "default.xbe");
    }

    /**
     * Hashes the executable directly from the image in 64 KiB chunks through read, which checks
     * bounds and cancellation, and returns lowercase hex.
     */
    private String imageDigest(Entry executable) throws IOException {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (long offset = 0; offset < executable.size; ) {
                final int size = (int) Math.min(65536, executable.size - offset);
                digest.update(read(executable.offset + offset, size));
                offset += size;
            }
            final StringBuilder hex = new StringBuilder();
            for (final byte b : digest.digest())
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    /**
     * Computes the same hex digest over a file on disk, so the extracted copy can be compared with
     * the expected value.
     */
    private static String sha256(File file) throws IOException {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] buffer = new byte[65536];
            try (FileInputStream stream = new FileInputStream(file)) {
                for (int n; (n = stream.read(buffer)) != -1; )
                    digest.update(buffer, 0, n);
            }
            final StringBuilder hex = new StringBuilder();
            for (final byte b : digest.digest())
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    /**
     * Deletes children before their parent; anything that fails to delete is scheduled for
     * deletion at JVM exit.
     */
    private static void removeStage(File file) {
        final File[] children = file.listFiles();
        if (children != null)
            for (final File child : children)
                removeStage(child);
        if (file.exists() && !file.delete())
            file.deleteOnExit();
    }

    /**
     * The public entry uses the built-in digest; the package-private overload accepts a different
     * expected value.
     */
    public static File importIso(FileChannel source, File gamesDir, AtomicBoolean canceled,
            Progress progress) throws IOException {
        return importIso(source, gamesDir, canceled, progress, SUPPORTED_XBE_SHA256);
    }

    static File importIso(FileChannel source, File gamesDir, AtomicBoolean canceled,
            Progress progress, String expectedExecutableSha256) throws IOException {
        if (!gamesDir.isDirectory() && !gamesDir.mkdirs())
            throw new IOException("Could not create game folder.");
        final XisoExtractor parser = new XisoExtractor(source, canceled, progress);
        progress.update("Reading ISO", 0, 0, "");
        parser.scan();
        Entry executable = null;
        for (final Entry entry : parser.entries)
            if (entry.path.equals("default.xbe"))
                executable = entry;
        // The executable is capped at 16 MiB before it is hashed.
        if (executable == null || executable.size > 16L * 1024 * 1024
                || !parser.imageDigest(executable).equalsIgnoreCase(expectedExecutableSha256))
            throw new IOException("Unsupported game version. Use your original USA Xbox Def Jam: Fight for NY disc dump.");
        // A random suffix keeps a staging folder from colliding with another import or a leftover
        // one.
        final File stage = new File(gamesDir, ".iso-import-" + UUID.randomUUID());
        if (!stage.mkdir())
            throw new IOException("Could not create game folder.");
        final File live = new File(gamesDir, "game");
        File previous = null;
        try {
            parser.extract(stage);
            // The extracted copy is hashed again, so a write or read error during extraction is
            // rejected before install.
            if (!sha256(new File(stage, "default.xbe")).equalsIgnoreCase(expectedExecutableSha256))
                throw new IOException("Unsupported game version. Use your original USA Xbox Def Jam: Fight for NY disc dump.");
            // This is the last cancel check; after it, the live folder is replaced.
            parser.checkCanceled();
            // An existing game folder is renamed to a unique backup, which is returned to the
            // caller; the result is null when none existed.
            if (live.exists()) {
                previous = new File(gamesDir, "game-before-import-" + System.currentTimeMillis()
                        + "-" + UUID.randomUUID());
                if (!live.renameTo(previous))
                    throw new IOException("Could not back up the previous game folder.");
            }
            if (!stage.renameTo(live)) {
                // If installing fails, the backup is moved back; if that also fails, the message
                // names where it remains.
                if (previous != null && !previous.renameTo(live))
                    throw new IOException("Import failed. Previous game remains in: " + previous);
                throw new IOException("Could not install extracted files.");
            }
        } finally {
            // This runs on every exit; after a successful rename the stage no longer exists, so
            // nothing is deleted.
            if (stage.exists())
                removeStage(stage);
        }
        return previous;
    }
}
