/*
 * Builds small Xbox disc images in memory, writes them to temporary files and runs them through
 * XisoExtractor.importIso and IsoImportActivity. table lays out directory tables and file sectors
 * from nested maps, iso adds the header that points at the root table, and extract feeds the file
 * to the importer with the test XBE's hash as the expected one. The tests check extraction with a
 * backup of the old game, the refusal messages, the activity's version check and that a cancel
 * leaves the games folder empty.
 */
package org.fensaren.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IsoImportTest {
    private static final byte[] XBE = "XBEH a small executable".getBytes(StandardCharsets.US_ASCII);
    /**
     * Written twice by iso: at the start of the header sector and 2028 bytes in, filling the last
     * 20 bytes of that sector.
     */
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
    /**
     * 80 sectors of 2048 bytes; JUnit makes a fresh instance per test, so image and next start
     * over for each test.
     */
    private final ByteBuffer image = ByteBuffer.allocate(80 * 2048).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * The header sits at 0x10000, sector 32, so tables and file data are allocated from sector 33
     * on.
     */
    private int next = 33;

    /** The root of a game image: the required files and folders, one file inside assets. */
    private static Map<String, Object> game() {
        Map<String, Object> root = new LinkedHashMap<>();
        for (String name : new String[] {"fighter.xml", "gamedata.xml", "gconfig.xml", "venue.xml"})
            root.put(name, name.getBytes(StandardCharsets.US_ASCII));
        Map<String, Object> assets = new LinkedHashMap<>();
        assets.put("logo.txt", "logo".getBytes(StandardCharsets.US_ASCII));
        root.put("assets", assets);
        for (String name : new String[] {"audio", "fonts", "motion", "movies", "screens"})
            root.put(name, new LinkedHashMap<String, Object>());
        root.put("default.xbe", XBE);
        return root;
    }

    /** Writes a directory table, each node linked to the next as its right child; returns sector and size. */
    private int[] table(Map<String, Object> entries) {
        // Each table takes one whole sector of its own, reserved before its files and sub-folders
        // take the following ones.
        int sector = next++, position = 0, index = 0;
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            byte[] name = entry.getKey().getBytes(StandardCharsets.ISO_8859_1);
            // Entries are padded to a 4-byte boundary: at position 0 a 9-byte name such as
            // venue.xml ends at (0 + 14 + 9 + 3) & ~3 = 24.
            int start = sector * 2048 + position, end = (position + 14 + name.length + 3) & ~3;
            // Empty folders keep sector 0 and size 0.
            int[] place = {0, 0};
            if (entry.getValue() instanceof byte[]) {
                byte[] data = (byte[]) entry.getValue();
                place = new int[] {next++, data.length};
                image.position(place[0] * 2048);
                image.put(data);
            } else if (!((Map<?, ?>) entry.getValue()).isEmpty()) {
                @SuppressWarnings("unchecked") Map<String, Object> folder = (Map<String, Object>) entry.getValue();
                place = table(folder);
            }
            // Entry layout: left child 0, right child as the next entry's offset in 4-byte units
            // (0 on the last entry), start sector, size, attribute 0x20 for files and 0x10 for
            // folders, name length, then the name at offset 14.
            image.putShort(start, (short) 0).putShort(start + 2, (short) (++index < entries.size() ? end / 4 : 0))
                    .putInt(start + 4, place[0]).putInt(start + 8, place[1])
                    .put(start + 12, (byte) (entry.getValue() instanceof byte[] ? 0x20 : 0x10)).put(start + 13, (byte) name.length);
            image.position(start + 14);
            image.put(name);
            position = end;
        }
        // The size is the padded byte length of all entries, so a table has to fit in its single
        // 2048-byte sector.
        return new int[] {sector, position};
    }

    private File iso(Map<String, Object> root) throws IOException {
        int[] top = table(root);
        image.position(0x10000);
        // The header gives the root table's sector at offset 20 and its size at 24.
        image.put(MAGIC).putInt(0x10000 + 20, top[0]).putInt(0x10000 + 24, top[1]);
        image.position(0x10000 + 2028);
        image.put(MAGIC);
        File file = File.createTempFile("game", ".iso");
        // The whole 160 KiB buffer is written, so the file length does not depend on how many
        // sectors were used.
        Files.write(file.toPath(), image.array());
        return file;
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static File extract(File iso, File games, AtomicBoolean canceled, XisoExtractor.Progress progress) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(iso, "r")) {
            // Passing the hash of XBE as the expected one lets these test images pass the version
            // check.
            return XisoExtractor.importIso(in.getChannel(), games, canceled, progress, sha256(XBE));
        }
    }

    private static String failure(File iso) {
        // Imports into a fresh folder with a progress callback that ignores updates, and returns
        // the exception message.
        try { extract(iso, Files.createTempDirectory("games").toFile(), new AtomicBoolean(), (p, d, t, f) -> { }); }
        catch (Exception e) { return e.getMessage(); }
        throw new AssertionError("accepted");
    }

    @Test public void importActivityChecksTheGameVersion() throws Exception {
        Harness.storage(true);
        IsoImportActivity activity = Robolectric.setupActivity(IsoImportActivity.class);
        Harness.click(activity, "Choose ISO");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(iso(game()))));
        // The result arrives asynchronously, so the test polls up to 500 times at 10 ms, idling
        // the looper each time so results posted back reach the screen.
        for (int i = 0; i < 500 && !Harness.screen(activity).contains("Import failed."); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String screen = Harness.screen(activity);
        assertTrue(screen, screen.contains("Import failed."));
        // The image holds the test XBE, and the activity turns it down as an unsupported game
        // version.
        assertTrue(screen.contains("Unsupported game version. Use your original USA Xbox Def Jam: Fight for NY disc dump."));
    }

    @Test public void imageIsExtractedAndTheOldGameKept() throws Exception {
        File games = Files.createTempDirectory("games").toFile();
        new File(games, "game").mkdirs();
        Files.write(new File(games, "game/old.sav").toPath(), new byte[] {1});
        StringBuilder phases = new StringBuilder();
        // The returned folder is the backup of the game folder that existed before, holding
        // old.sav.
        File backup = extract(iso(game()), games, new AtomicBoolean(), (phase, done, total, file) -> phases.append(phase).append(';'));
        assertArrayEquals(XBE, Files.readAllBytes(new File(games, "game/default.xbe").toPath()));
        assertArrayEquals("logo".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(new File(games, "game/assets/logo.txt").toPath()));
        assertTrue(new File(games, "game/screens").isDirectory());
        assertTrue(new File(backup, "old.sav").isFile());
        // The phases start with reading and extracting and end with the game check.
        assertTrue(phases.toString(), phases.toString().startsWith("Reading ISO;Extracting;") && phases.toString().endsWith("Checking game;"));
    }

    @Test public void badImagesAreRefused() throws Exception {
        File blank = File.createTempFile("blank", ".iso");
        // 0x10800 bytes reach past the header sector but hold no magic; 100 bytes cannot even hold
        // the header and get the shorter message.
        Files.write(blank.toPath(), new byte[0x10800]);
        assertEquals("Not an Xbox ISO/XISO. Select an uncompressed original Xbox image.", failure(blank));
        Files.write(blank.toPath(), new byte[100]);
        assertEquals("Not an Xbox ISO/XISO.", failure(blank));

        Map<String, Object> root = game();
        root.remove("movies");
        assertEquals("The ISO is missing required game files or folders.", failure(iso(root)));
        root = game();
        root.put("..", new byte[] {1});
        // next goes back to 33 so this image's sectors start where the first one's did instead of
        // further into the 80-sector buffer.
        next = 33;
        assertEquals("Unsafe ISO filename.", failure(iso(root)));
        next = 33;
        File truncated = iso(game());
        // Root table sector 5000 points at byte 10,240,000, far past the 163,840-byte file.
        image.putInt(0x10000 + 20, 5000);
        Files.write(truncated.toPath(), image.array());
        assertEquals("ISO is truncated or has invalid offsets.", failure(truncated));
    }

    @Test public void cancelLeavesNothingBehind() throws Exception {
        File games = Files.createTempDirectory("games").toFile();
        AtomicBoolean canceled = new AtomicBoolean();
        try {
            // The callback sets the flag as soon as the Extracting phase is reported, cancelling
            // the import part-way.
            extract(iso(game()), games, canceled, (phase, done, total, file) -> canceled.set(phase.equals("Extracting")));
            throw new AssertionError("not canceled");
        } catch (IOException e) {
            assertEquals("Import canceled.", e.getMessage());
        }
        // Nothing is left in the games folder, not even a partial game folder.
        assertEquals(0, games.list().length);
        assertFalse(new File(games, "game").exists());
    }
}
