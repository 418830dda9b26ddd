/*
 * Robolectric tests of the library's tabbed lists and of an artist's track list. setUp sets the
 * FirstLaunch and AlreadyRated settings and gets the playback service. Each test either scans a
 * few generated WAV files or inserts rows straight into the song table, then opens the library and
 * uses tab() to turn the pager and idle the main looper until that tab's list has laid out rows.
 * The tests cover search narrowing, an album track count, an artist cursor whose table disappears,
 * a tapped file outside the library, and a tapped track that must play a 4000-row list while the
 * list scrolls.
 */
package de.melmemex.flatnote.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.melmemex.flatnote.Licence;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.activity.ArtistDetailActivity;
import de.melmemex.flatnote.activity.LibraryActivity;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.fragment.LibraryFragment;
import de.melmemex.flatnote.service.MediaPlaybackService;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's lists of tracks, albums, artists and folders, and an artist's tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class LibraryListsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private MediaPlaybackService service;

    @Before
    public void setUp() throws Exception {
        ((MyApplication) context).getSettings().setBoolean("FirstLaunch", false);
        ((MyApplication) context).getSettings().setBoolean("AlreadyRated", true);
        service = TestFiles.playbackService();
    }

    @After
    public void tearDown() throws Exception {
        // The licence flag is static and one test turns it on, so it is reset after every test.
        Licence.setLicensed(false);
    }

    /**
     * All titles share artist Alpha, album First and track 1 in one folder. newFolder throws if
     * the folder already exists, so a test can scan only once.
     */
    private void scan(String... titles) throws Exception {
        File music = tmp.newFolder("Music");
        for (String t : titles)
            TestFiles.wav(music, t + ".wav", 1, t, "Alpha", "First", "1");
        TestFiles.scan(context, music);
    }

    private static LibraryActivity library() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        TestFiles.await(activity::isServiceBound);
        return activity;
    }

    /** The library tab at the position, shown, once its list has laid out rows. */
    private static LibraryFragment tab(LibraryActivity activity, int position) throws Exception {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Passing false skips the page animation.
        pager.setCurrentItem(position, false);
        LibraryFragment tab = (LibraryFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        TestFiles.await(() -> {
            // Each poll advances main-looper time by 20 ms so posted loads and layout passes run.
            // The tab is ready when its view exists, its list has rows and no layout is pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return tab.getView() != null && list(tab).getChildCount() > 0 && !list(tab).isLayoutRequested();
        });
        return tab;
    }

    private static RecyclerView list(LibraryFragment tab) {
        return tab.getView().findViewById(R.id.recycler);
    }

    private List<String> playing() {
        return service.getPlaylist().stream().map(s -> s.title).collect(Collectors.toList());
    }

    @Test
    public void theSearchNarrowsAnArtistsTracks() throws Exception {
        scan("Zulu", "Echo", "Alpha One");
        // Every scanned song has artist Alpha, so the first row's artist_id belongs to all three.
        Cursor artist = new MusicLibrary(context).getSongDatabase().rawQuery("SELECT artist_id FROM SongList", null);
        artist.moveToFirst();
        Intent intent = new Intent(context, ArtistDetailActivity.class).putExtra("ArtistID", artist.getLong(0));
        artist.close();
        ArtistDetailActivity activity = Robolectric.buildActivity(ArtistDetailActivity.class, intent).setup().get();
        TestFiles.await(activity::isServiceBound);
        // Only the fragment whose adapter is SongListAdapter2 is checked. "ech" matches only
        // "Echo" out of Zulu, Echo and Alpha One, so 3 rows narrow to 1.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LibraryFragment && ((LibraryFragment) f).getAdapter() instanceof SongListAdapter2) {
                assertEquals(3, ((LibraryFragment) f).getAdapter().getItemCount());
                ((LibraryFragment) f).search("ech");
                assertEquals(1, ((LibraryFragment) f).getAdapter().getItemCount());
            }
        }
    }

    @Test
    public void anAlbumWithATrackWithoutArtistIsListed() throws Exception {
        scan("One", "Two");
        // Clears the artist of "Two" in the database; the album row in tab 1 must still count both
        // tracks.
        new MusicLibrary(context).getSongDatabase().execSQL("UPDATE SongList SET artist_name = NULL WHERE song_name = 'Two'");
        View row = list(tab(library(), 1)).getChildAt(0);
        assertEquals("Tracks: 2", ((TextView) row.findViewById(R.id.textView_trackCount)).getText().toString());
    }

    @Test
    public void anArtistListWhoseCursorCannotBeReplacedCountsNoRows() throws Exception {
        scan("One");
        LibraryActivity activity = library();
        ArtistListAdapter artists = (ArtistListAdapter) tab(activity, 2).getAdapter();
        // A new cursor, not yet counted, whose database another list then closes while the
        // artist table is being rebuilt.
        artists.setFilter("a");
        activity.getDbHelper().getArtistDatabase().close();
        new MusicLibrary(context).getArtistDatabase().execSQL("DROP TABLE ArtistList");
        // The count must come out as 0 instead of failing when the cursor's database is closed and
        // its table is gone.
        assertEquals(0, artists.getItemCount());
    }

    @Test
    public void aTappedFileOutsideTheLibraryWithoutTrackNumberIsPlayed() throws Exception {
        scan("One");
        // A file under external storage, outside the scanned Music folder. It is written with no
        // tags, then given only a title, so it has no track number.
        File loose = TestFiles.wav(new File(Environment.getExternalStorageDirectory(), "Loose"), "x.wav", 1, null, null, null, null);
        AudioFile audio = AudioFileIO.read(loose);
        audio.getTagOrCreateAndSetDefault().setField(FieldKey.TITLE, "Loose");
        audio.commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(loose.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Both are set before the library opens because the test uses the folder tab at position
        // 3.
        Licence.setLicensed(true);
        ((MyApplication) context).getSettings().setBoolean("ShowDirectories", true);
        LibraryActivity activity = library();
        LibraryFragment folders = tab(activity, 3);
        // Points the folder tab at the loose file's folder and waits until that folder's single
        // file is listed.
        folders.changePath(loose.getParent());
        TestFiles.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list(folders).getChildCount() == 1;
        });
        list(folders).getChildAt(0).findViewById(R.id.rippleFrame).performClick();
        TestFiles.await(() -> service.getPlaylist() != null && !service.getPlaylist().isEmpty());
        assertEquals(Arrays.asList("Loose"), playing());
    }

    @Test
    public void aTappedTrackPlaysTheWholeListWhileTheListScrolls() throws Exception {
        // A recursive query inserts 4000 songs with paths /m/1 to /m/4000 and track numbers 1 to
        // 4000. printf('S%04d', 7) gives S0007, so the titles sort as text in the same order as
        // their numbers.
        new MusicLibrary(context).getSongDatabase().execSQL("INSERT INTO SongList(path, song_name, artist_name, album_name,"
                + " tracknum, duration_long, duration_text, artist_id, album_id) WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL"
                + " SELECT i + 1 FROM n WHERE i < 4000) SELECT '/m/' || i, printf('S%04d', i), 'A', 'B', i, 1000, '0:01', 1, 1 FROM n");
        RecyclerView tracks = list(tab(library(), 0));
        tracks.getChildAt(0).findViewById(R.id.rippleFrame).performClick();
        // 40 alternating scrolls of +5000 and -3000 px, a net 20000 px down over 20 pairs. They
        // rebind rows while the tap's playlist is still being built.
        for (int i = 0; i < 40; i++)
            tracks.scrollBy(0, i % 2 == 0 ? 5000 : -3000);
        TestFiles.await(() -> service.getPlaylist() != null && service.getPlaylist().size() > 1);
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 4000; i++)
            expected.add(String.format("S%04d", i));
        // The service must play all 4000 songs in list order, starting from S0001.
        assertTrue("the list as it plays", expected.equals(playing()));
        // Each visible row must show the title for its own adapter position; position 0 is S0001.
        for (int i = 0; i < tracks.getChildCount(); i++)
            assertEquals(expected.get(tracks.getChildAdapterPosition(tracks.getChildAt(i))),
                    ((TextView) tracks.getChildAt(i).findViewById(R.id.textView_songName)).getText().toString());
    }
}
