/*
 * Robolectric tests of the album screen. setUp writes three WAV tracks of album "First" with a
 * cover image and one track of a second album, scans them into the library, reads the album's row
 * id and gets the playback service. open() starts the screen on that id and waits until it has
 * bound to the service. The first test checks the rows, title, artist and art, then taps a row and
 * each menu item and follows the effects on the service, on started intents and on a playlist
 * file. The second test rebuilds the screen and fires the library reload broadcast.
 */
package de.melmemex.flatnote.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Song;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongListActivityTest {
    /**
     * Holds the generated music tree; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private MediaPlaybackService service;
    /**
     * Row id of album "First" in the AlbumList table, passed to the screen as its "AlbumID" extra.
     */
    private long albumId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        File music = tmp.newFolder("Music");
        // Tracks are written in the order 2, 10, 1. As text "10" sorts before "2", so the expected
        // order One, Two, Ten shows that the list sorts track numbers as numbers.
        for (String[] t : new String[][]{{"Two", "2"}, {"Ten", "10"}, {"One", "1"}}) {
            File f = TestFiles.wav(new File(music, "First"), t[0] + ".wav", 2, t[0], "Alpha", "First", t[1]);
            // Makes each file known to the shadow media player with a 2000 ms duration and no
            // preparation delay, so the service can play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // A cover image in the album folder, which the art check waits for.
        Bitmap cover = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        cover.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(music, "First/cover.png")));
        // A track of a second album in its own folder, so the screen has to pick "First" out of
        // two albums.
        TestFiles.wav(new File(music, "Other"), "x.wav", 2, "Other", "Beta", "Second", "1");
        TestFiles.scan(context, music);
        Cursor c = new MusicLibrary(context).getAlbumDatabase().rawQuery("SELECT _id FROM AlbumList WHERE album_name = ?", new String[]{"First"});
        c.moveToFirst();
        albumId = c.getLong(0);
        c.close();
        service = TestFiles.playbackService();
    }

    /**
     * setup() runs the activity through create, start and resume. The wait for the service binding
     * comes next because taps and menu items act through the service.
     */
    private SongListActivity open() throws Exception {
        Intent intent = new Intent(context, SongListActivity.class).putExtra("AlbumID", albumId);
        SongListActivity activity = Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
        TestFiles.await(() -> activity.isServiceBound());
        return activity;
    }

    /**
     * Reads only the rows laid out as child views, not every adapter item; all three rows fit on
     * screen.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textView_songName)).getText().toString());
        return titles;
    }

    @Test
    public void showsTheAlbumInTrackOrderWithItsArtAndItsMenuWorks() throws Exception {
        SongListActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(Arrays.asList("One", "Two", "Ten"), rows(list));
        assertEquals("First", activity.getTitle().toString());
        assertEquals("Alpha", ((TextView) activity.findViewById(R.id.artistText)).getText().toString());
        ImageView art = activity.findViewById(R.id.albumArt);
        TestFiles.await(() -> art.getDrawable() instanceof BitmapDrawable);

        // Taps the second row, "Two"; the service then plays it with the whole album of three as
        // its playlist.
        list.getChildAt(1).findViewById(R.id.rippleFrame).performClick();
        TestFiles.await(() -> "Two".equals(service.getCurrentSong().title));
        assertEquals(3, service.getPlaylist().size());

        // Keeps the current list so the play item's effect shows as a new list object; afterwards
        // the first song of that list must be the current one.
        List<Song> tapped = service.getPlaylist();
        shadowOf(activity).clickMenuItem(R.id.menu_play);
        TestFiles.await(() -> service.getPlaylist() != tapped);
        assertEquals(SongListActivity.class, service.getLibraryActivity());
        assertEquals(service.getPlaylist().get(0).title, service.getCurrentSong().title);

        shadowOf(activity).clickMenuItem(R.id.menu_queue);
        // Queueing the album adds all three tracks.
        TestFiles.await(() -> service.getPlaylistManager().getQueue().size() == 3);

        shadowOf(activity).clickMenuItem(R.id.menu_artist);
        Intent artist = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtistDetailActivity.class.getName(), artist.getComponent().getClassName());
        // The default of -2 makes a missing extra fail the comparison.
        assertEquals(MusicLibrary.getAlbumArtistId(context, albumId), (Long) artist.getLongExtra("ArtistID", -2));

        // An empty playlist file, so the picker lists exactly one playlist, named from the file
        // without its extension.
        File road = new File(context.getFilesDir(), "playlists/Road.m3u");
        road.getParentFile().mkdirs();
        road.createNewFile();
        shadowOf(activity).clickMenuItem(R.id.menu_add_to_playlist);
        TestFiles.await(() -> activity.getSupportFragmentManager().findFragmentByTag("PickPlayListsFragment") != null);
        RecyclerView playlists = ShadowDialog.getLatestDialog().findViewById(R.id.recycler);
        TestFiles.await(() -> playlists.getChildCount() == 1);
        assertEquals("Road", ((TextView) playlists.getChildAt(0).findViewById(R.id.textView_listnameName)).getText().toString());
        // Picking it writes the album into the empty file, one line per track.
        playlists.getChildAt(0).findViewById(R.id.rippleFrame).performClick();
        assertEquals(3, Files.readAllLines(road.toPath()).size());
        TestFiles.await(() -> activity.getSupportFragmentManager().findFragmentByTag("pickPlayListsFragment") == null);
    }

    @Test
    public void aRecreatedScreenWithASongIdKeepsItsListAndReloadsIt() throws Exception {
        // The extra SongID 1 is given as well. recreate() destroys the activity and builds it
        // again; the list must survive that and the reload broadcast, which is handled only once
        // the main looper idles.
        Intent intent = new Intent(context, SongListActivity.class).putExtra("AlbumID", albumId).putExtra("SongID", 1L);
        ActivityController<SongListActivity> controller = Robolectric.buildActivity(SongListActivity.class, intent).setup();
        controller.recreate();
        context.sendBroadcast(MusicLibrary.reloadIntent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("One", "Two", "Ten"), rows(controller.get().findViewById(R.id.recycler)));
    }
}
