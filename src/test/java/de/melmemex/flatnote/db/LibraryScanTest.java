/*
 * Checks the media library scan by starting MediaLibraryService and reading back the song, album
 * and artist tables of MusicLibrary's database. Input comes either from WAV and FLAC files written
 * into a temporary folder with the IndiScan setting on, or from rows in MediaStoreProvider, an
 * in-memory SQLite content provider registered under the media authority. setUp registers a
 * receiver on MusicLibrary.reloadFilter that counts reloads, and scan() starts the service and
 * waits until that count grows, so each assertion after a scan reads a finished library. A further
 * test checks that the worker thread named MediaLibraryService ends when the service is destroyed.
 */
package de.melmemex.flatnote.db;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.service.MediaLibraryService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LibraryScanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    /**
     * Reload broadcasts seen so far; it only grows, and scan() compares against its value from
     * before the start.
     */
    private int reloads;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registered before any scan so that no reload broadcast can be missed; each one on
        // reloadFilter adds one to reloads.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reloads++;
            }
        }, MusicLibrary.reloadFilter);
    }

    /** Starts the library service as the app does and waits for its reload broadcast. */
    private void scan() throws Exception {
        final int before = reloads;
        // Flags 0 and a start id one above the reload count, so successive scans in one test use
        // different start ids.
        Robolectric.buildService(MediaLibraryService.class, new Intent()).create().startCommand(0, before + 1);
        // Comparing against the captured count means a reload from an earlier scan cannot satisfy
        // this wait.
        TestFiles.await(() -> reloads > before);
    }

    private List<String> column(String table, String column) {
        SQLiteDatabase db = new MusicLibrary(context).getSongDatabase();
        // Ordered by the column itself, so the expected lists below are alphabetical, not in scan
        // order.
        Cursor c = db.query(table, new String[]{column}, null, null, null, null, column);
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) values.add(c.getString(0));
        c.close();
        return values;
    }

    @Test
    public void folderWalkFillsTheLibraryHonoursNomediaAndDropsVanishedFiles() throws Exception {
        File music = tmp.newFolder("Music");
        // The third argument shows up as the song's duration: the 3 given for two.wav is read back
        // below as 0:03.
        TestFiles.wav(new File(music, "A"), "one.wav", 2, "One", "Alpha", "First", "1");
        File two = TestFiles.wav(new File(music, "A"), "two.wav", 3, "Two", "Alpha", "First", "2");
        TestFiles.wav(new File(music, "B"), "three.wav", 2, "Three", "Beta", "Second", "1");
        File hidden = new File(music, "Hidden");
        TestFiles.wav(hidden, "four.wav", 2, "Four", "Gamma", "Third", "1");
        // The .nomedia file makes the walk skip Hidden, so Four, Gamma and Third appear in none of
        // the tables.
        new File(hidden, ".nomedia").createNewFile();
        ((MyApplication) context).getSettings().setBoolean("IndiScan", true);
        // The folder walk covers only the directories saved here.
        MediaUtils.saveMediaDirs(context, new ArrayList<>(Arrays.asList(music.getPath())));

        scan();
        assertEquals(Arrays.asList("One", "Three", "Two"), column("SongList", "song_name"));
        assertEquals(Arrays.asList("First", "Second"), column("AlbumList", "album_name"));
        assertEquals(Arrays.asList("Alpha", "Beta"), column("ArtistList", "artist_name"));
        // The 3 s file is stored with duration text 0:03 and its track tag 2 as tracknum 2.
        assertEquals(Arrays.asList("0:03"), columnWhere("Two", "duration_text"));
        assertEquals(Arrays.asList("2"), columnWhere("Two", "tracknum"));

        // After the file is gone, the second scan must drop its row and keep the other two.
        two.delete();
        scan();
        assertEquals(Arrays.asList("One", "Three"), column("SongList", "song_name"));
    }

    @Test
    public void aTrackTagThatIsNoNumberCountsAsZero() throws Exception {
        File music = tmp.newFolder("Music");
        // A1 is not a number, so the stored tracknum is 0.
        flac(new File(music, "one.flac"), "One", "A1");
        TestFiles.scan(context, music);
        assertEquals(Arrays.asList("0"), columnWhere("One", "tracknum"));
    }

    /** A FLAC file (2 s header, no frames) whose title and track tags are kept as given. */
    private static void flac(File f, String title, String track) throws Exception {
        byte[][] tags = {("TITLE=" + title).getBytes(), ("TRACKNUMBER=" + track).getBytes()};
        // Vorbis comment body, little-endian as FLAC requires: vendor string length 0, tag count
        // 2, then each tag as its length followed by its bytes.
        ByteBuffer c = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(tags.length);
        for (byte[] t : tags) c.putInt(t.length).put(t);
        // Big-endian: STREAMINFO header (type 0, length 34), minimum and maximum block size 4096,
        // zero frame sizes, then packed bits for 8000 Hz, channel field 0 (mono), bits field 7 (8
        // bits per sample) and 16000 samples, which is 2 s at 8000 Hz, then a zero MD5. Header
        // 0x84 sets the last-block flag with type 4 (Vorbis comment) and puts the comment length
        // in the low 24 bits.
        ByteBuffer b = ByteBuffer.allocate(512).put("fLaC".getBytes()).putInt(34).putInt(4096 << 16 | 4096)
                .put(new byte[6]).putLong(8000L << 44 | 7L << 36 | 16000).put(new byte[16])
                .putInt(0x84 << 24 | c.position()).put(c.array(), 0, c.position()).put(new byte[64]);
        // Only the bytes written so far go to the file, not the whole 512-byte buffer.
        Files.write(f.toPath(), Arrays.copyOf(b.array(), b.position()));
    }

    private List<String> columnWhere(String title, String column) {
        SQLiteDatabase db = new MusicLibrary(context).getSongDatabase();
        // Matches the title exactly; a title held by several rows yields one value per row.
        Cursor c = db.query("SongList", new String[]{column}, "song_name = ?", new String[]{title}, null, null, null);
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) values.add(c.getString(0));
        c.close();
        return values;
    }

    @Test
    public void mediaStoreScanTakesTheRowsInsideTheLibraryFolders() throws Exception {
        // Registered under the media authority so the scan's media store queries reach this
        // provider; this must precede add(), which needs the database onCreate makes.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreProvider.add("/storage/emulated/0/Music/a.mp3", "Song A", "Alpha", "First", 185000);
        // Unknown tags are expected back as the title /b and the artist Unknown artist.
        MediaStoreProvider.add("/storage/emulated/0/Music/b.mp3", "<unknown>", "<unknown>", "<unknown>", 60000);
        // Only 500 ms long; it is absent from SongList below, so the scan drops it.
        MediaStoreProvider.add("/storage/emulated/0/Music/short.mp3", "Short", "Alpha", "First", 500);
        // Outside the library folder, so Song C and Gamma must not appear.
        MediaStoreProvider.add("/storage/emulated/0/Podcasts/c.mp3", "Song C", "Gamma", "Third", 60000);
        // Lowercase music while the rows say Music: both Music rows are expected below, so the
        // folder match ignores case.
        MediaUtils.saveMediaDirs(context, new ArrayList<>(Arrays.asList("/storage/emulated/0/music")));

        scan();
        assertEquals(Arrays.asList("/b", "Song A"), column("SongList", "song_name"));
        assertEquals(Arrays.asList("Alpha", "Unknown artist"), column("ArtistList", "artist_name"));
        // 185000 ms is 185 s, shown as 3:05.
        assertEquals(Arrays.asList("3:05"), columnWhere("Song A", "duration_text"));
    }

    @Test
    public void artistNamesLoseTheirAccentsButKeepOtherScripts() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Each name serves as path, title, artist and album at once.
        for (String name : new String[]{"Beyoncé", "Кино", "東京事変"})
            MediaStoreProvider.add("/storage/emulated/0/Music/" + name + ".mp3", name, name, name, 60000);
        MediaUtils.saveMediaDirs(context, new ArrayList<>(Arrays.asList("/storage/emulated/0/Music")));
        scan();
        // The accent is removed from the Latin name, while the Cyrillic and Japanese names are
        // kept unchanged.
        assertEquals(Arrays.asList("Beyonce", "Кино", "東京事変"), column("ArtistList", "artist_name"));
    }

    @Test
    public void theScanThreadEndsWithTheService() throws Exception {
        // Taken before the service exists, so threads of that name left by earlier tests are
        // removed below.
        List<Thread> before = scanThreads();
        ServiceController<MediaLibraryService> service = Robolectric.buildService(MediaLibraryService.class).create();
        List<Thread> started = scanThreads();
        started.removeAll(before);
        service.destroy();
        // started.get(0) expects create() to have started at least one such thread; join waits up
        // to 5 s for it to end.
        started.get(0).join(5000);
        assertFalse(started.get(0).isAlive());
    }

    private static List<Thread> scanThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("MediaLibraryService")) threads.add(t);
        return threads;
    }

    /** A media store with the columns the scan reads, answering real SQL over its rows. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so that add(), called from the test, writes into the database that the provider
         * instance created; it stays null until onCreate runs.
         */
        private static SQLiteDatabase db;

        static void add(String path, String title, String artist, String album, long duration) {
            ContentValues v = new ContentValues();
            v.put("_data", path);
            v.put("title", title);
            v.put("artist", artist);
            v.put("album", album);
            v.put("duration", duration);
            // Each row gets track 1 and is_music 1.
            v.put("track", 1);
            v.put("is_music", 1);
            db.insert("audio", null, v);
        }

        @Override
        public boolean onCreate() {
            // A null path makes a new in-memory database, so every setupContentProvider call
            // starts with an empty table.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
                    + " album TEXT, duration INTEGER, track INTEGER, is_music INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The URI is ignored and the scan's projection, selection and sort run as real SQL on
            // the single audio table.
            return db.query("audio", projection, selection, args, null, null, sort);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes from the audio table whatever the URI.
            return db.delete("audio", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
