/*
 * Tests where AlbumArtLoader takes a song's picture from and how it sizes it. setUp builds three
 * folders. A holds a WAV with a red 1200-pixel picture embedded by jaudiotagger, plus a green
 * cover.png. B holds a WAV with several folder images of different names and sizes. C holds a WAV
 * with a blue and a cyan image named after artist and album, as downloads are. The
 * EmbeddedPictures shadow makes MediaMetadataRetriever return the embedded bytes, and the tests
 * read pixel colours to tell which source won.
 */
package de.melmemex.flatnote.art;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import de.melmemex.flatnote.Licence;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.activity.LibraryActivity;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.service.MediaLibraryService;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AlbumArtLoaderTest.EmbeddedPictures.class)
public class AlbumArtLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Settings2 settings = ((MyApplication) context).getSettings();
    private File embedded, folder, downloaded;

    /** The device's retriever hands out the file's embedded picture; the host's knows none, so it reads it as jaudiotagger does. */
    @Implements(MediaMetadataRetriever.class)
    public static class EmbeddedPictures {
        /**
         * Holds the path from the last setDataSource; getEmbeddedPicture reads this file, so it
         * must be called after setDataSource.
         */
        private String path;

        @Implementation
        protected void setDataSource(String path) {
            this.path = path;
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            // A read failure, a file without a tag (its null dereference lands in the catch) or a
            // tag without artwork all yield null, the same as a file with no picture.
            try {
                Artwork art = AudioFileIO.read(new File(path)).getTag().getFirstArtwork();
                return art == null ? null : art.getBinaryData();
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        File a = tmp.newFolder("A"), b = tmp.newFolder("B"), c = tmp.newFolder("C");
        embedded = TestFiles.wav(a, "one.wav", 1, "One", "Alpha", "First", "1");
        AudioFile af = AudioFileIO.read(embedded);
        // The embedded picture is 1200 square, larger than any folder image, so the returned width
        // shows how the loader scales it.
        af.getTag().setField(ArtworkFactory.createArtworkFromFile(png(tmp.getRoot(), "red.png", Color.RED, 1200, 1200)));
        af.commit();
        png(a, "cover.png", Color.GREEN, 400, 400);
        folder = TestFiles.wav(b, "two.wav", 1, "Two", "Beta", "Second", "1");
        // Folder.jpg holds PNG data under a jpg name, 400 by 200. The other two images in B are
        // black, so a green pixel shows Folder.jpg was chosen over "folder back.jpg" and
        // "front.png".
        png(b, "Folder.jpg", Color.GREEN, 400, 200);
        png(b, "folder back.jpg", Color.BLACK, 800, 800);
        png(b, "front.png", Color.BLACK, 90, 90);
        downloaded = TestFiles.wav(c, "three.wav", 1, "Three", "Gamma", "Third", "1");
        // C has no folder image names, only the two download names; the cyan -small file is taken
        // while it exists.
        png(c, "Gamma - Third.png", Color.BLUE, 600, 600);
        png(c, "Gamma - Third-small.png", Color.CYAN, 200, 200);
    }

    @After
    public void unpaid() throws Exception {
        Licence.setLicensed(false);
    }

    @Test
    public void listRowsAndThePlayerShowTheEmbeddedPictureElseTheFolderImageElseTheDownloadedFile() throws Exception {
        // An array cell, because the anonymous receiver cannot assign a local variable.
        final boolean[] scanned = {false};
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                scanned[0] = true;
            }
        }, MusicLibrary.reloadFilter);
        settings.setBoolean("IndiScan", true);
        settings.setBoolean("FirstLaunch", false);
        // ForceSquared is what the final equal-sides check on the player image depends on.
        settings.setBoolean("ForceSquared", true);
        // The scan root is the whole temporary folder, so A, B and C all enter the library.
        MediaUtils.saveMediaDirs(context, new ArrayList<>(Arrays.asList(tmp.getRoot().getPath())));
        Robolectric.buildService(MediaLibraryService.class, new Intent()).create().startCommand(0, 1);
        // Waits for the library's reload broadcast, which the receiver above turns into the flag.
        TestFiles.await(() -> scanned[0]);
        // Gives the media player a 1000 ms duration for the file in B, so it can be played when
        // its row is clicked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folder.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        TestFiles.playbackService();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();

        final RecyclerView list = (RecyclerView) library.findViewById(R.id.recycler);
        // Rows load art asynchronously, so this waits until all three rows exist and the last one
        // has its picture.
        TestFiles.await(() -> list.getChildCount() == 3 && art(list.getChildAt(2), R.id.albumartView) != null);
        // the tracks tab lists One, Three, Two
        assertEquals(Color.RED, art(list.getChildAt(0), R.id.albumartView).getPixel(5, 5));
        assertEquals(Color.BLUE, art(list.getChildAt(1), R.id.albumartView).getPixel(5, 5));
        assertEquals(Color.GREEN, art(list.getChildAt(2), R.id.albumartView).getPixel(5, 5));

        // Clicking the third row, Two from folder B, opens the player fragment.
        list.getChildAt(2).findViewById(R.id.rippleFrame).performClick();
        final View player = library.getSupportFragmentManager().findFragmentByTag("PlayerFragment").getView();
        TestFiles.await(() -> art(player, R.id.AlbumArtView) != null);
        Bitmap shown = art(player, R.id.AlbumArtView);
        // A green centre pixel and equal sides mean the 400 by 200 folder image was squared.
        assertEquals(Color.GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(shown.getWidth(), shown.getHeight());
    }

    @Test
    public void preferFoldersIsPlusOnlyAndTheQualitySettingAndSquaringSizeTheArt() throws Exception {
        Song one = song(embedded, "Alpha", "First");
        // PreferFolders alone still gives the embedded red, because it reads as off while
        // unlicensed. Once licensed, the green cover.png in A wins.
        settings.setBoolean("PreferFolders", true);
        assertEquals(Color.RED, AlbumArtLoader.loadAlbumArt(context, one, 512, 512).getPixel(0, 0));
        Licence.setLicensed(true);
        assertEquals(Color.GREEN, AlbumArtLoader.loadAlbumArt(context, one, 512, 512).getPixel(0, 0));
        settings.setBoolean("PreferFolders", false);

        // Without AlbumArtHQ the 1200-pixel picture comes back 300 wide for a 512 request; with
        // it, 600 wide.
        assertEquals(300, AlbumArtLoader.loadAlbumArt(context, one, 512, 512).getWidth());
        settings.setBoolean("AlbumArtHQ", true);
        assertEquals(600, AlbumArtLoader.loadAlbumArt(context, one, 512, 512).getWidth());
        // loadAlbumArt keeps the 400 by 200 shape of Folder.jpg, while loadAlbumArtScaled returns
        // a bitmap 512 high.
        Bitmap folderArt = AlbumArtLoader.loadAlbumArt(context, song(folder, "Beta", "Second"), 512, 512);
        assertEquals(400, folderArt.getWidth());
        assertEquals(200, folderArt.getHeight());
        Bitmap squared = AlbumArtLoader.loadAlbumArtScaled(context, song(folder, "Beta", "Second"), 512, 512);
        assertEquals(512, squared.getHeight());
    }

    @Test
    public void withoutTheFolderSearchOnlyTheDownloadedFileIsTakenAndWithoutDownloadsNothing() throws Exception {
        // With SearchFolders off the folder images are skipped. In C the -small file is taken
        // before the full download, and once it is deleted the blue full-size file is taken.
        settings.setBoolean("SearchFolders", false);
        assertEquals(Color.CYAN, AlbumArtLoader.loadAlbumArt(context, song(downloaded, "Gamma", "Third"), 512, 512).getPixel(0, 0));
        new File(downloaded.getParent(), "Gamma - Third-small.png").delete();
        assertEquals(Color.BLUE, AlbumArtLoader.loadAlbumArt(context, song(downloaded, "Gamma", "Third"), 512, 512).getPixel(0, 0));
        settings.setBoolean("DownloadMissing", false);
        // B has no download-named file and its folder images are off, so with DownloadMissing also
        // off the result is null.
        assertNull(AlbumArtLoader.loadAlbumArt(context, song(folder, "Beta", "Second"), 512, 512));
    }

    @Test
    public void aSongWhoseFolderWasEmptiedHasNoArt() throws Exception {
        File gone = new File(tmp.newFolder("D"), "four.wav");
        // Neither the file nor anything else exists in its folder: the result is null rather than
        // an exception.
        assertNull(AlbumArtLoader.loadAlbumArt(context, song(gone, "Delta", "Fourth"), 512, 512));
    }

    /**
     * Only path, artist and album are set; these tests need nothing else from a Song.
     */
    private static Song song(File file, String artist, String album) {
        Song s = new Song();
        s.path = file.getPath();
        s.artist = artist;
        s.album = album;
        return s;
    }

    /**
     * Returns the bitmap of a visible ImageView that holds a BitmapDrawable, else null, so the
     * await loops can poll until art appears.
     */
    private static Bitmap art(View parent, int id) {
        ImageView view = (ImageView) parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE && view.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /**
     * Writes a solid-colour PNG of any size, also under a .jpg name, and returns the file.
     */
    private static File png(File dir, String name, int color, int width, int height) throws Exception {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }
}
