/*
 * Tests how missing album art gets downloaded next to a song. setUp puts a 640-pixel PNG and a
 * title list into a web folder and builds a MusicWebService over it. It points the token and
 * search URLs in the shared settings at that service, zeroes AlbumArtDownloader's static token
 * expiry and reports a Wi-Fi network. Each test builds Songs over empty .mp3 files under a
 * temporary Music folder, calls AlbumArtLoader, then checks which image file appeared in the
 * song's folder and how wide it is. A lookup that starts a download still returns null, so the art
 * shows only on the next call.
 */
package de.melmemex.flatnote.art;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.DocumentsContract;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.stubs.MusicWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The settings object is the one the application hands out, so values set here are read
     * through the same context that AlbumArtLoader and AlbumArtDownloader receive.
     */
    private final Settings2 settings = ((MyApplication) context).getSettings();
    private MusicWebService service;
    private File music;

    @Before
    public void setUp() throws Exception {
        File web = tmp.newFolder("web");
        image(new File(web, "Alpha - First.png"), 640);
        // A title list under the album's base name lets a search by track find this album. The
        // last test relies on it for the title Two.
        Files.write(new File(web, "Alpha - First.txt").toPath(), "One\nTwo\n".getBytes());
        service = new MusicWebService(web, 0);
        settings.setString("AlbumArtTokenUrl", service.tokenUrl());
        settings.setString("ArtSearchUrl", service.searchUrl());
        // a fresh start of the app: no token from another test's stand-in
        ReflectionHelpers.setStaticField(AlbumArtDownloader.class, "tokenExpiry", 0L);
        // Wi-Fi is the default because downloads can be limited to Wi-Fi; the first test switches
        // to mobile to show that limit.
        network(ConnectivityManager.TYPE_WIFI);
        music = tmp.newFolder("Music");
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Writes a solid blue square PNG of the given side at quality 100; ArtistImageTest reuses it
     * as well.
     */
    static void image(File file, int width) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Decodes only the header, so no pixels are loaded; for a missing or unreadable file outWidth
     * is -1, which makes the width asserts fail.
     */
    static int width(File file) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        return o.outWidth;
    }

    /**
     * Replaces the active network in Robolectric's ConnectivityManager shadow with a connected one
     * of the given type, such as TYPE_MOBILE or TYPE_WIFI. It is static so ArtistImageTest can
     * share it.
     */
    static void network(int type) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Creates an empty folder/title.mp3 under music, so before any download the song's folder
     * lists exactly that one file.
     */
    private Song song(String folder, String title, String artist, String album) throws Exception {
        File dir = new File(music, folder);
        dir.mkdirs();
        Song song = new Song();
        song.path = new File(dir, title + ".mp3").getPath();
        new File(song.path).createNewFile();
        song.title = title;
        song.artist = artist;
        song.album = album;
        return song;
    }

    @Test
    public void missingArtIsDownloadedIntoTheSongsFolderOnlyOnWifiAndShownNextTime() throws Exception {
        Song song = song("A", "One", "Alpha", "First");
        File art = new File(music, "A/Alpha - First.png");
        // On mobile data nothing is fetched: the folder still holds only One.mp3.
        network(ConnectivityManager.TYPE_MOBILE);
        assertNull(AlbumArtLoader.loadAlbumArt(context, song, 512, 512));
        assertArrayEquals(new String[]{"One.mp3"}, art.getParentFile().list());

        network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the call still returns null, yet the 640-pixel art is saved as "artist -
        // album.png" beside the song and recorded in the download list.
        assertNull(AlbumArtLoader.loadAlbumArt(context, song, 512, 512));
        assertEquals(640, width(art));
        assertEquals(Arrays.asList(art.getPath()), AlbumArtDownloader.loadDownloadedArts(context));
        // The next lookup finds the saved file.
        assertNotNull(AlbumArtLoader.loadAlbumArt(context, song, 512, 512));
    }

    @Test
    public void aSlashInTheArtistNameStaysOutOfTheArtFileName() throws Exception {
        // The service file uses a space where the artist has a slash, and the same name is
        // expected in the song's folder.
        image(new File(tmp.getRoot(), "web/AC DC - Power Up.png"), 640);
        Song song = song("F", "Shot", "AC/DC", "Power Up");
        assertNull(AlbumArtLoader.loadAlbumArt(context, song, 512, 512));
        assertEquals(640, width(new File(music, "F/AC DC - Power Up.png")));
        assertNotNull(AlbumArtLoader.loadAlbumArt(context, song, 512, 512));
    }

    @Test
    public void throughAGrantedFolderTheArtGoesIntoTheSongsFolderOneLevelBelow() throws Exception {
        // Serves the vol folder through the test documents provider under the authority docs and
        // takes persisted read and write on its tree. The art must then be written through that
        // granted tree into Album.
        TestFiles.Documents.root = tmp.newFolder("vol");
        Robolectric.setupContentProvider(TestFiles.Documents.class, "docs");
        context.getContentResolver().takePersistableUriPermission(DocumentsContract.buildTreeDocumentUri("docs", "vol:"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Song song = song("A", "One", "Alpha", "First");
        song.path = new File(TestFiles.Documents.root, "Album/One.mp3").getPath();
        new File(song.path).getParentFile().mkdirs();
        new File(song.path).createNewFile();

        AlbumArtLoader.loadAlbumArt(context, song, 512, 512);
        assertEquals(640, width(new File(TestFiles.Documents.root, "Album/Alpha - First.png")));
    }

    @Test
    public void trackSearchWhenNoAlbumMatchesSmallImageUnlessHighresNothingWithoutMatchOrSetting() throws Exception {
        // With DownloadHighres off and no album named Live, the title Two is found in the title
        // list. The small image, 300 wide, is saved with the -small suffix.
        settings.setBoolean("DownloadHighres", false);
        AlbumArtLoader.loadAlbumArtScaled(context, song("B", "Two", "Alpha", "Live"), 256, 256);
        File small = new File(music, "B/Alpha - Live-small.png");
        assertEquals(300, width(small));

        // Beta has no files on the service, so nothing is written.
        AlbumArtLoader.loadAlbumArtScaled(context, song("C", "Nine", "Beta", "Other"), 256, 256);
        assertArrayEquals(new String[]{"Nine.mp3"}, new File(music, "C").list());

        // With DownloadMissing off even a matching album is not fetched, and the download list
        // still holds only the earlier small file.
        settings.setBoolean("DownloadMissing", false);
        AlbumArtLoader.loadAlbumArtScaled(context, song("D", "One", "Alpha", "First"), 256, 256);
        assertArrayEquals(new String[]{"One.mp3"}, new File(music, "D").list());
        assertEquals(Collections.singletonList(small.getPath()), AlbumArtDownloader.loadDownloadedArts(context));

        settings.setBoolean("DownloadMissing", true);
        // With DownloadWifiOnly off a mobile network is enough. The file is again the small one,
        // because DownloadHighres stays off.
        settings.setBoolean("DownloadWifiOnly", false);
        network(ConnectivityManager.TYPE_MOBILE);
        AlbumArtLoader.loadAlbumArtScaled(context, song("E", "One", "Alpha", "First"), 256, 256);
        assertEquals(300, width(new File(music, "E/Alpha - First-small.png")));
    }
}
