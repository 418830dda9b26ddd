/*
 * Tests the artist detail screen over a library that the app's own scan builds. setUp writes three
 * tracks by Alpha on the albums First and Third and one Beta track on Second. It gives the Alpha
 * tracks durations in ShadowMediaPlayer, scans, and finds Alpha's id through album First before
 * creating the playback service. The first test checks the name, the tabs, the sorted rows, the
 * cached artist image and the menu actions against the service. The second test opens the screen
 * with a song id, recreates it, rescans, and expects the new track to show.
 */
package de.melmemex.flatnote.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.adapter.AlbumListAdapter;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.fragment.LibraryFragment;
import de.melmemex.flatnote.service.MediaPlaybackService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtistDetailActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private MediaPlaybackService service;
    private long artistId;
    private File music;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        music = tmp.newFolder("Music");
        // Each pair is a title and an album, and the album is also the folder name. Two tracks
        // share First, so the album list holds First and Third, and the track rows sort as "Alpha
        // One", "Echo", "Zulu".
        String[][] tracks = {{"Zulu", "First"}, {"Echo", "Third"}, {"Alpha One", "First"}};
        for (String[] t : tracks) {
            File f = TestFiles.wav(new File(music, t[1]), t[0] + ".wav", 2, t[0], "Alpha", t[1], "1");
            // ShadowMediaPlayer only knows the durations it has been given; 2000 ms matches the
            // 2-second files.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        TestFiles.wav(new File(music, "Other"), "x.wav", 2, "Other", "Beta", "Second", "1");
        TestFiles.scan(context, music);
        // The artist id is reached through album First, whose tracks all carry the artist Alpha.
        artistId = MusicLibrary.getAlbumArtistId(context, albumId("First"));
        // The service is created before any activity is built, so each activity's bindService
        // reaches it.
        service = TestFiles.playbackService();
    }

    private long albumId(String name) {
        return id(new MusicLibrary(context).getAlbumDatabase(), "SELECT _id FROM AlbumList WHERE album_name = ?", name);
    }

    private static long id(android.database.sqlite.SQLiteDatabase db, String sql, String name) {
        // Only the first matching row is read; the queries here use names that occur once.
        android.database.Cursor c = db.rawQuery(sql, new String[]{name});
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** The texts of one column of the rows in the library list of the given adapter type. */
    private static List<String> rows(ArtistDetailActivity activity, boolean albums, int textId) {
        List<String> texts = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The flag picks the lists: true keeps the fragments backed by an AlbumListAdapter,
            // and false keeps every other library list.
            if (!(f instanceof LibraryFragment) || (((LibraryFragment) f).getAdapter() instanceof AlbumListAdapter) != albums)
                continue;
            RecyclerView list = f.getView().findViewById(R.id.recycler);
            // Only rows the RecyclerView has laid out as children are read; the three rows here
            // all fit.
            for (int i = 0; i < list.getChildCount(); i++)
                texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void showsTracksAlbumsAndImageAndItsMenuWorks() throws Exception {
        File images = new File(context.getCacheDir(), "ArtistImages");
        images.mkdirs();
        File image = new File(images, "Alpha.png");
        // A real 200x200 PNG is written so that decoding it yields a BitmapDrawable. The small
        // variant is left empty and is only there to show that the delete removes it too.
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
        new File(images, "Alpha-small.png").createNewFile();

        Intent intent = new Intent(context, ArtistDetailActivity.class).putExtra("ArtistID", artistId);
        ActivityController<ArtistDetailActivity> controller = Robolectric.buildActivity(ArtistDetailActivity.class, intent).setup();
        ArtistDetailActivity activity = controller.get();
        // The menu actions act on the service, so the test waits until the screen has bound to it.
        TestFiles.await(() -> activity.isServiceBound());
        assertEquals("Alpha", ((TextView) activity.findViewById(R.id.textView_artistName)).getText().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Tracks", tabs.getTabAt(0).getText().toString());
        assertEquals("Albums", tabs.getTabAt(1).getText().toString());
        assertEquals(Arrays.asList("Alpha One", "Echo", "Zulu"), rows(activity, false, R.id.textView_songName));
        assertEquals(Arrays.asList("First", "Third"), rows(activity, true, R.id.textView_albumName));
        ImageView artistImage = activity.findViewById(R.id.imageView_toolbarArtistImage);
        // Each round moves Robolectric's clock 100 ms, so delayed posts from the image load get to
        // run.
        TestFiles.await(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return artistImage.getDrawable() instanceof BitmapDrawable;
        });

        shadowOf(activity).clickMenuItem(R.id.menu_play);
        // Play queues the artist's three tracks and leaves the Beta track out.
        TestFiles.await(() -> service.getPlaylist() != null && service.getPlaylist().size() == 3);
        assertEquals(ArtistDetailActivity.class, service.getLibraryActivity());
        assertEquals(service.getPlaylist().get(0).title, service.getCurrentSong().title);

        shadowOf(activity).clickMenuItem(R.id.menu_queue);
        TestFiles.await(() -> service.getPlaylistManager().getQueue().size() == 3);

        shadowOf(activity).clickMenuItem(R.id.menu_add_to_playlist);
        TestFiles.await(() -> activity.getSupportFragmentManager().findFragmentByTag("PickPlayListsFragment") != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestFiles.await(() -> activity.getSupportFragmentManager().findFragmentByTag("pickPlayListsFragment") == null);

        // The delete runs at once, since the files are checked straight after the click.
        shadowOf(activity).clickMenuItem(R.id.menu_delete_artist_image);
        assertFalse(image.exists());
        assertFalse(new File(images, "Alpha-small.png").exists());
        // The test then waits until the controller holds a new activity object, meaning the screen
        // was recreated after the delete.
        TestFiles.await(() -> controller.get() != activity);
    }

    @Test
    public void aSongIdOpensTheTracksTabAndTheRecreatedScreenReloadsTheListsItShows() throws Exception {
        long echo = id(new MusicLibrary(context).getSongDatabase(), "SELECT _id FROM SongList WHERE song_name = ?", "Echo");
        Intent intent = new Intent(context, ArtistDetailActivity.class).putExtra("ArtistID", artistId).putExtra("SongID", echo);
        ActivityController<ArtistDetailActivity> controller = Robolectric.buildActivity(ArtistDetailActivity.class, intent).setup();
        // Index 0 is the Tracks tab, which the song id selects.
        assertEquals(0, ((ViewPager) controller.get().findViewById(R.id.container)).getCurrentItem());

        // The recreate comes before the rescan, so the new instance has to react to the reload
        // itself.
        controller.recreate();
        TestFiles.wav(new File(music, "First"), "Bravo.wav", 2, "Bravo", "Alpha", "First", "2");
        TestFiles.scan(context, music);
        // Idling delivers the pending work of the reload, so the track list shows the new row.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(rows(controller.get(), false, R.id.textView_songName).contains("Bravo"));
    }
}
