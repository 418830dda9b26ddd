/*
 * Robolectric tests of the library screen's row taps and popup menus for albums, artists and the
 * directories tab, plus the rating prompt. setUp writes seven wav tracks into two album folders
 * under Music and registers their media info with the shadow player. It turns off first launch,
 * downloads and the network, saves Music as the media folder, runs the library service once and
 * waits for a reload broadcast. It then gets the playback service. Each test opens
 * LibraryActivity, moves the pager to a tab and finds rows by their text. It taps a row or clicks
 * a popup entry, then reads the effect from started intents, the service's playlist and queue,
 * fragment tags or files.
 */
package de.melmemex.flatnote.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.melmemex.flatnote.Licence;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.service.MediaLibraryService;
import de.melmemex.flatnote.service.MediaPlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The row helpers search only laid-out children, and the tall screen leaves room for these short
 * lists to be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class LibraryMenusTest {
    private Context context;
    private Settings2 settings;
    private MediaPlaybackService service;
    private File music;
    /**
     * Counts reload broadcasts received since setUp; a test snapshots it to wait for a later
     * reload.
     */
    private int reloads;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        settings = ((MyApplication) context).getSettings();
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        // Each entry is album (also its folder), title, track number and artist. First has one
        // artist, with track numbers out of name order; Mix has four artists.
        String[][] tracks = {{"First", "Two", "2", "Alpha"}, {"First", "Ten", "10", "Alpha"}, {"First", "One", "1", "Alpha"},
                {"Mix", "M1", "1", "Alpha"}, {"Mix", "M2", "2", "Beta"}, {"Mix", "M3", "3", "Gamma"}, {"Mix", "M4", "4", "Delta"}};
        for (String[] t : tracks) {
            File f = TestFiles.wav(new File(music, t[0]), t[1] + ".wav", 2, t[1], t[3], t[0], t[2]);
            // MediaInfo gives each file a 2000 ms duration and no preparation delay, so the shadow
            // player can open the tracks the tests play.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // A non-audio file in First; the directories tab later lists First without it.
        new File(music, "First/notes.txt").createNewFile();
        settings.setBoolean("IndiScan", true);
        settings.setBoolean("FirstLaunch", false);
        settings.setBoolean("DownloadMissing", false);
        // No active network, so nothing in these tests goes online.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MediaUtils.saveMediaDirs(context, new ArrayList<>(Arrays.asList(music.getPath())));
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                reloads++;
            }
        }, MusicLibrary.reloadFilter);
        // Runs one library scan (start id 1) and waits for it to broadcast a reload, so every test
        // starts with a filled library.
        Robolectric.buildService(MediaLibraryService.class, new Intent()).create().startCommand(0, 1);
        TestFiles.await(() -> reloads > 0);
        service = TestFiles.playbackService();
    }

    @After
    public void tearDown() throws Exception {
        // The directories test turns the licence on; resetting it keeps the other tests
        // unlicensed.
        Licence.setLicensed(false);
    }

    private LibraryActivity open() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Waits until the activity is bound to the playback service, which the menu actions act
        // through.
        TestFiles.await(() -> activity.isServiceBound());
        return activity;
    }

    /** The list of the library tab at the pager position, once its rows are laid out. */
    private static RecyclerView tab(LibraryActivity activity, int position) throws Exception {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(position, false);
        TestFiles.await(() -> true);
        Fragment page = (Fragment) ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter()
                .instantiateItem((ViewGroup) activity.findViewById(R.id.viewPager), position);
        RecyclerView list = page.getView().findViewById(R.id.recycler);
        TestFiles.await(() -> list.getChildCount() > 0);
        return list;
    }

    /** The row showing the text, once the list shows it. */
    private static View row(RecyclerView list, int textId, String text) throws Exception {
        // Same search as the chooser test: the looper is idled 20 ms per check, the array carries
        // the row out, and the last match wins.
        View[] row = {null};
        TestFiles.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (int i = 0; i < list.getChildCount(); i++)
                if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString()))
                    row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        return row[0];
    }

    /** Clicks the entry of the popup menu that is open now, as the user would. */
    private static List<String> popup(String title) throws Exception {
        // Idles first so the popup is shown. The entry whose title matches is clicked, and all
        // titles are returned in order; passing "" matches none, so the call only reads the menu.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = TestFiles.topListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
            if (titles.get(i).equals(title))
                list.performItemClick(null, i, 0);
        }
        return titles;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song s : songs)
            titles.add(s.title);
        return titles;
    }

    @Test
    public void albumRowsOpenTheAlbumAndTheirMenuPlaysQueuesAndOpensTheArtist() throws Exception {
        LibraryActivity activity = open();
        RecyclerView albums = tab(activity, 1);
        View first = row(albums, R.id.textView_albumName, "First");
        // First has one artist, so its row shows that artist's name.
        assertEquals("Alpha", ((TextView) first.findViewById(R.id.textView_artistName)).getText().toString());
        View mix = row(albums, R.id.textView_albumName, "Mix");
        // Mix spans four artists and shows "Various artists"; its menu has no "Go to artist"
        // entry, unlike First's.
        assertEquals("Various artists", ((TextView) mix.findViewById(R.id.textView_artistName)).getText().toString());
        mix.findViewById(R.id.imageButton_menu).performClick();
        assertEquals(Arrays.asList("Play", "Add to queue", "Add to playlist"), popup(""));

        first.findViewById(R.id.rippleFrame).performClick();
        // A row tap starts SongListActivity with the album's id in AlbumID; -1 marks a missing
        // extra.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongListActivity.class.getName(), open.getComponent().getClassName());
        long albumId = open.getLongExtra("AlbumID", -1);

        first.findViewById(R.id.imageButton_menu).performClick();
        popup("Play");
        TestFiles.await(() -> service.getPlaylist() != null && service.getPlaylist().size() == 3);
        // The playlist follows track numbers 1, 2, 10 rather than title order.
        assertEquals(Arrays.asList("One", "Two", "Ten"), titles(service.getPlaylist()));
        assertEquals(SongListActivity.class, service.getLibraryActivity());

        first.findViewById(R.id.imageButton_menu).performClick();
        popup("Add to queue");
        TestFiles.await(() -> service.getPlaylistManager().getQueue().size() == 3);

        first.findViewById(R.id.imageButton_menu).performClick();
        popup("Go to artist");
        Intent artist = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtistDetailActivity.class.getName(), artist.getComponent().getClassName());
        // The cast to Long makes both sides objects for the equals check; -2 keeps a missing extra
        // apart from the -1 default above.
        assertEquals(MusicLibrary.getAlbumArtistId(context, albumId), (Long) artist.getLongExtra("ArtistID", -2));

        first.findViewById(R.id.imageButton_menu).performClick();
        popup("Add to playlist");
        TestFiles.await(() -> activity.getSupportFragmentManager().findFragmentByTag("PickPlayListsFragment") != null);
    }

    @Test
    public void artistRowsOpenTheArtistAndTheirMenuPlaysQueuesAndDeletesTheImage() throws Exception {
        // Both the full and the small cached picture of Alpha exist, so the delete entry has both
        // files to remove.
        File images = new File(context.getCacheDir(), "ArtistImages");
        images.mkdirs();
        new File(images, "Alpha.png").createNewFile();
        new File(images, "Alpha-small.png").createNewFile();
        LibraryActivity activity = open();
        View alpha = row(tab(activity, 2), R.id.textView_artistName, "Alpha");

        alpha.findViewById(R.id.rippleFrame).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtistDetailActivity.class.getName(), open.getComponent().getClassName());
        long artistId = open.getLongExtra("ArtistID", -1);
        assertEquals("Alpha", MusicLibrary.getArtistName(context, artistId));

        alpha.findViewById(R.id.imageButton_menu).performClick();
        popup("Play");
        // Alpha has four tracks: the three on First plus M1 on Mix.
        TestFiles.await(() -> service.getPlaylist() != null && service.getPlaylist().size() == 4);
        assertEquals(ArtistDetailActivity.class, service.getLibraryActivity());

        alpha.findViewById(R.id.imageButton_menu).performClick();
        popup("Add to queue");
        TestFiles.await(() -> service.getPlaylistManager().getQueue().size() == 4);

        alpha.findViewById(R.id.imageButton_menu).performClick();
        popup("Add to playlist");
        TestFiles.await(() -> activity.getSupportFragmentManager().findFragmentByTag("PickPlayListsFragment") != null);

        // Snapshot of the reload count, because deleting the image is expected to trigger one more
        // reload.
        int before = reloads;
        alpha.findViewById(R.id.imageButton_menu).performClick();
        popup("Delete artist image");
        assertFalse(new File(images, "Alpha.png").exists());
        assertFalse(new File(images, "Alpha-small.png").exists());
        TestFiles.await(() -> reloads > before);
    }

    @Test
    public void directoriesTabBrowsesFromTheStorageRootsAndPlaysTheTappedFilesFolder() throws Exception {
        Licence.setLicensed(true);
        // The directories tab needs both the licence and this setting.
        settings.setBoolean("ShowDirectories", true);
        LibraryActivity activity = open();
        RecyclerView dirs = tab(activity, 3);
        // Browsing starts at the storage roots and goes Internal storage, Music, First.
        row(dirs, R.id.textView_fileName, "Internal storage").findViewById(R.id.rippleFrame).performClick();
        row(dirs, R.id.textView_fileName, "Music").findViewById(R.id.rippleFrame).performClick();
        TestFiles.await(() -> true);
        // Sub is made only after Music is listed, so it shows only if First is read when it is
        // opened.
        new File(music, "First/Sub").mkdirs();
        row(dirs, R.id.textView_fileName, "First").findViewById(R.id.rippleFrame).performClick();
        row(dirs, R.id.textView_fileName, "Sub");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < dirs.getChildCount(); i++)
            names.add(((TextView) dirs.getChildAt(i).findViewById(R.id.textView_fileName)).getText().toString());
        // Folders come before files, and files are sorted by name (One, Ten, Two); notes.txt is
        // not listed.
        assertEquals(Arrays.asList("Sub", "One", "Ten", "Two"), names);

        // Tapping Ten plays the files of its folder in listing order, starting at Ten, and sets
        // the service's library flag.
        row(dirs, R.id.textView_fileName, "Ten").findViewById(R.id.rippleFrame).performClick();
        TestFiles.await(() -> "Ten".equals(service.getCurrentSong().title));
        assertEquals(Arrays.asList("One", "Ten", "Two"), titles(service.getPlaylist()));
        assertTrue(service.isLibraryFlag());
    }

    @Test
    public void aDayAfterTheFirstLaunchTheRatingPromptOpensTheStoreAndOffersPlus() throws Exception {
        // FirstLaunchDate is a millisecond count stored as text; it is moved back 86,400,000 ms
        // (one day) plus 1 ms, so more than a day has passed.
        long first = Long.parseLong(settings.getString("FirstLaunchDate"));
        settings.setString("FirstLaunchDate", "" + (first - 24 * 60 * 60 * 1000 - 1));
        LibraryActivity activity = open();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.considerRating), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Agreeing opens the store page in a view intent and marks AlreadyRated. A second prompt
        // for the plus edition then follows.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.player", store.getDataString());
        assertTrue(settings.getBoolean("AlreadyRated"));

        AlertDialog plus = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.considerRatingPlus), ((TextView) plus.findViewById(android.R.id.message)).getText().toString());
        plus.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.player.plus",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
