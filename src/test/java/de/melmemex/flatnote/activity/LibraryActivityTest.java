/*
 * Tests the library screen against one playback service and the app's own scan. setUp marks the
 * first launch as done and rating as given, writes three WAV files with durations, and creates the
 * service. The tests open screens only through open or start, which wait for the binding. The
 * helpers read the tab titles, per-tab row counts, the current tab and view texts, and click
 * through the RippleFrame that owns the handler. tearDown resets the licence switch, which is
 * static and would otherwise carry into later tests.
 */
package de.melmemex.flatnote.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import de.melmemex.flatnote.Licence;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.fragment.LibraryFragment;
import de.melmemex.flatnote.service.MediaLibraryService;
import de.melmemex.flatnote.service.MediaPlaybackService;
import de.melmemex.flatnote.view.RippleFrame;

import org.junit.After;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library home: start, browse, play from the tracks tab, shuffle all, the drawer and the
 * intents of other apps, on a library that the app's own scan fills from WAV files.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private Settings2 settings;
    private MediaPlaybackService service;
    private File music;
    private boolean reloaded;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        settings = ((MyApplication) context).getSettings();
        // With these two set, a start shows neither the intro nor the rating prompt; only the
        // first test turns FirstLaunch back on.
        settings.setBoolean("FirstLaunch", false);
        settings.setBoolean("AlreadyRated", true);
        music = tmp.newFolder("Music");
        wav("A", "one.wav", 2, "One", "Alpha", "First", "1");
        wav("A", "two.wav", 3, "Two", "Alpha", "First", "2");
        // Folder A holds One and Two by Alpha on First; folder B holds Three by Beta on Second.
        wav("B", "three.wav", 2, "Three", "Beta", "Second", "1");
        service = TestFiles.playbackService();
    }

    @After
    public void tearDown() throws Exception {
        // The licence answer is a static field that outlives the test, so it is put back to not
        // licensed.
        Licence.setLicensed(false);
    }

    private void wav(String dir, String name, int seconds, String title, String artist, String album, String track) throws Exception {
        File f = TestFiles.wav(new File(music, dir), name, seconds, title, artist, album, track);
        // Durations are given in milliseconds to ShadowMediaPlayer, so seeking and the seek bar
        // have a length to work with.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    /** The app's own scan of the music folder, awaited by its reload broadcast. */
    private void scan() throws Exception {
        // These are the same steps as TestFiles.scan, but the flag lives in this test's field.
        settings.setBoolean("IndiScan", true);
        MediaUtils.saveMediaDirs(context, new ArrayList<>(Arrays.asList(music.getPath())));
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reloaded = true;
            }
        }, MusicLibrary.reloadFilter);
        Robolectric.buildService(MediaLibraryService.class, new Intent()).create().startCommand(0, 1);
        TestFiles.await(() -> reloaded);
    }

    private ActivityController<LibraryActivity> open(Intent intent) throws Exception {
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class, intent).setup();
        // The controller's activity waits until it has bound to the service.
        TestFiles.await(controller.get()::isServiceBound);
        return controller;
    }

    private LibraryActivity start(Intent intent) throws Exception {
        return open(intent).get();
    }

    private void playing() throws Exception {
        // This waits until the service reports playback state 1, which the tests reach after a
        // play action.
        TestFiles.await(() -> service.getPlaybackState() == 1);
    }

    private static List<String> tabTitles(LibraryActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    /** The number of rows in each tab. */
    private static List<Integer> counts(LibraryActivity activity) {
        // Each pager page is a LibraryFragment, and its adapter's item count is the row count of
        // that tab.
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter();
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < pages.getCount(); i++)
            counts.add(((LibraryFragment) pages.getItem(i)).getAdapter().getItemCount());
        return counts;
    }

    private static int tab(LibraryActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem();
    }

    private static String text(LibraryActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song s : songs)
            titles.add(s.title);
        return titles;
    }

    /** Clicks the ripple frame around a view: the layouts put the click handlers there. */
    private static void click(LibraryActivity activity, int id) {
        View view = activity.findViewById(id);
        // The given id may belong to an icon or a text inside the frame, so the walk climbs the
        // parents until it reaches the frame.
        while (!(view instanceof RippleFrame))
            view = (View) view.getParent();
        view.performClick();
        // Idling runs the work the click posted, so the assertions see its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nextStarted(LibraryActivity activity) {
        // Each call takes the next started intent off Robolectric's queue, so consecutive calls
        // see consecutive starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startShowsToolbarTabsDrawerAndBarOpensTheIntroAndAsksForFolders() throws Exception {
        settings.setBoolean("FirstLaunch", true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LibraryActivity.class.getName(), launch.getComponent().getClassName());
        LibraryActivity activity = start(launch);

        assertEquals("My music", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("Tracks", "Albums", "Artists"), tabTitles(activity));
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentNavigationDrawer));
        assertTrue(activity.findViewById(R.id.textViewSongName).isShown());
        // On a first launch the intro is the first activity that gets started.
        assertEquals(MainIntroActivity.class.getName(), nextStarted(activity));
        // Created only: the swipe slide's endless fade would keep Robolectric's frame loop busy.
        Robolectric.buildActivity(MainIntroActivity.class).create();
        // By this point the flag has been cleared, so later starts do not open the intro again.
        assertFalse(settings.getBoolean("FirstLaunch"));

        // With nothing in the library, the screen asks for folders, and its positive button opens
        // the folder chooser.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.MediaLibEmptyLib), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LibraryDirChooserActivity.class.getName(), nextStarted(activity));

        // Folders are a plus feature: the setting alone shows no tab for them.
        settings.setBoolean("ShowDirectories", true);
        // Each start builds a fresh activity that reads the settings again.
        assertEquals(Arrays.asList("Tracks", "Albums", "Artists"), tabTitles(start(launch)));
        Licence.setLicensed(true);
        assertEquals(Arrays.asList("Tracks", "Albums", "Artists", "Folders"), tabTitles(start(launch)));
        // The drawer's background follows the dark skin.
        settings.setBoolean("DarkSkinEnabled", true);
        activity = start(launch);
        TypedValue dark = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, dark, true);
        View drawer = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentNavigationDrawer).getView();
        // The drawer's color must equal the theme's colorBackground under the dark skin.
        assertEquals(dark.data, ((ColorDrawable) drawer.getBackground()).getColor());
    }

    @Test
    public void aScanFillsTheTabsInTheSetOrderAndTheSearchNarrowsEveryTab() throws Exception {
        // LibTabN gives the kind shown at position N; the assert below shows 2 as Artists, 0 as
        // Tracks and 1 as Albums.
        settings.setInteger("LibTab0", 2);
        settings.setInteger("LibTab1", 0);
        settings.setInteger("LibTab2", 1);
        LibraryActivity activity = start(new Intent(context, LibraryActivity.class));
        assertEquals(Arrays.asList("Artists", "Tracks", "Albums"), tabTitles(activity));
        scan();
        // In tab order this is 2 artists, 3 tracks and 2 albums.
        assertEquals(Arrays.asList(2, 3, 2), counts(activity));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // The lower-case "beta" matches Beta in every tab: one artist, one track and one album.
        search.setQuery("beta", false);
        assertEquals(Arrays.asList(1, 1, 1), counts(activity));
        // An empty query brings every tab back to its full count.
        search.setQuery("", false);
        assertEquals(Arrays.asList(2, 3, 2), counts(activity));
    }

    @Test
    public void tappingATrackPlaysTheListFromItAndTheBarAndPanelFollow() throws Exception {
        scan();
        LibraryActivity activity = start(new Intent(context, LibraryActivity.class));
        // The first recycler in the pager is the Tracks tab. Its rows sort by title as One, Three,
        // Two, so child 1 is Three.
        RecyclerView list = activity.findViewById(R.id.viewPager).findViewById(R.id.recycler);
        list.getChildAt(1).findViewById(R.id.rippleFrame).performClick();
        playing();
        // The whole list plays in its shown order, starting from the tapped row.
        assertEquals(Arrays.asList("One", "Three", "Two"), titles(service.getPlaylist()));
        assertEquals("Three", service.getCurrentSong().title);
        assertEquals("Three", text(activity, R.id.textViewSongName));
        // The bar shows artist and album as "artist - album".
        assertEquals("Beta - Second", text(activity, R.id.textViewArtistAlbum));
        // textViewSongName is in the bar and textView_SongName is in the panel; both follow the
        // current song.
        assertEquals("Three", text(activity, R.id.textView_SongName));

        click(activity, R.id.imagePlayS);
        // The small button changes the service's state from 1 to 2.
        assertEquals(2, service.getPlaybackState());
        // The repeat mode reaches the bar apart from the playback state.
        click(activity, R.id.imageButtonRepeat);
        // Changing the repeat mode must leave the bar's play button as it was.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imagePlayS).getVisibility());
        click(activity, R.id.imagePlay);
        playing();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imagePauseS).getVisibility());
        click(activity, R.id.imageNext);
        // From Three the next song is Two, and previous leads back to Three.
        TestFiles.await(() -> "Two".equals(text(activity, R.id.textView_SongName)));
        click(activity, R.id.imagePrev);
        TestFiles.await(() -> "Three".equals(text(activity, R.id.textViewSongName)));

        SeekBar seek = activity.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        // The listener is called directly around setProgress, as a user drag would do, to seek to
        // 1500 ms.
        drag.onStartTrackingTouch(seek);
        seek.setProgress(1500);
        drag.onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms of clock the position is at least 1500 and the bar follows it.
        assertTrue(service.getCurrentPosition() >= 1500);
        assertEquals(service.getCurrentPosition(), seek.getProgress());
    }

    @Test
    public void shuffleAllFromTheFabAndTheMenuAndTheDrawerEntries() throws Exception {
        scan();
        // The tabs are in the order Artists, Tracks, Albums, so the drawer entries can be checked
        // by the index they select.
        settings.setInteger("LibTab0", 2);
        settings.setInteger("LibTab1", 0);
        settings.setInteger("LibTab2", 1);
        LibraryActivity activity = start(new Intent(context, LibraryActivity.class));
        activity.findViewById(R.id.fab).performClick();
        playing();
        assertTrue(service.isShuffle());
        assertEquals(3, service.getPlaylist().size());
        // Shuffle is turned off and playback stopped, so the menu action has to turn shuffle on
        // again.
        service.setShuffle(false);
        service.stop();
        shadowOf(activity).clickMenuItem(R.id.menu_shuffle_all);
        playing();
        assertTrue(service.isShuffle());

        // Each of these drawer entries selects a tab by its kind, wherever the order puts it: here
        // index 2, then index 1.
        click(activity, R.id.textView10);
        assertEquals(2, tab(activity));
        click(activity, R.id.textView9);
        assertEquals(1, tab(activity));
        // Picking a tab collapses the player, and the next entry expands it.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.getSheetBehavior().getState());
        click(activity, R.id.textView14);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, activity.getSheetBehavior().getState());
        click(activity, R.id.textView12);
        assertEquals(PlaylistActivity.class.getName(), nextStarted(activity));
        click(activity, R.id.textView13);
        assertEquals(QueueActivity.class.getName(), nextStarted(activity));
        click(activity, R.id.textView8);
        assertEquals(SettingsActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void extrasFromOtherScreensSelectTheTabOfTheirKindAndCollapseThePlayer() throws Exception {
        // In this order Albums is at 0, Artists at 1 and Tracks at 2, which the extras below are
        // checked against.
        settings.setInteger("LibTab0", 1);
        settings.setInteger("LibTab1", 2);
        settings.setInteger("LibTab2", 0);
        ActivityController<LibraryActivity> controller = open(new Intent(context, LibraryActivity.class).putExtra("goToArtists", true));
        assertEquals(1, tab(controller.get()));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, controller.get().getSheetBehavior().getState());
        controller.newIntent(new Intent(context, LibraryActivity.class).putExtra("goToAlbums", true));
        assertEquals(0, tab(controller.get()));
        // A song id selects the Tracks tab even when no song has id 0.
        controller.newIntent(new Intent(context, LibraryActivity.class).putExtra("SongID", 0L));
        assertEquals(2, tab(controller.get()));

        // Back expands the collapsed player, then leaves.
        controller.get().getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
        // The first back press expands the collapsed player, and idling lets the state settle.
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, controller.get().getSheetBehavior().getState());
        controller.get().onBackPressed();
        // With the player expanded, the second back press finishes the activity.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void viewIntentPlaysTheFolderOfTheFileFromIt() throws Exception {
        // No scan runs before this, so the playlist comes from the files in folder A alone.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + new File(music, "A/two.wav").getPath()));
        start(view);
        playing();
        assertEquals(Arrays.asList("One", "Two"), titles(service.getPlaylist()));
        assertEquals("Two", service.getCurrentSong().title);
        assertTrue(service.isLibraryFlag());
    }

    @Test
    public void playFromSearchByArtistAlbumAndTitleAndTheSearchIntent() throws Exception {
        scan();
        // The artist is given in lower case, so matching Alpha plays One and Two.
        Intent voice = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra("android.intent.extra.focus", "vnd.android.cursor.item/artist")
                .putExtra("android.intent.extra.artist", "alpha");
        ActivityController<LibraryActivity> controller = open(voice);
        playing();
        assertEquals(Arrays.asList("One", "Two"), titles(service.getPlaylist()));
        // Without the optional focus the search asks for any music: the whole library plays.
        controller.newIntent(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH));
        TestFiles.await(() -> service.getPlaylist().size() == 3);
        // Album focus on Second plays only Three.
        controller.newIntent(new Intent(voice).putExtra("android.intent.extra.focus", "vnd.android.cursor.item/album")
                .putExtra("android.intent.extra.album", "Second"));
        TestFiles.await(() -> "Three".equals(service.getCurrentSong().title));
        assertEquals(1, service.getPlaylist().size());
        // Audio focus with the title "two" plays the whole library of three songs, starting at
        // Two.
        controller.newIntent(new Intent(voice).putExtra("android.intent.extra.focus", "vnd.android.cursor.item/audio")
                .putExtra("android.intent.extra.title", "two"));
        TestFiles.await(() -> "Two".equals(service.getCurrentSong().title));
        assertEquals(3, service.getPlaylist().size());

        // A search intent fills the search at start; in the default order there are 2 tracks, 1
        // album and 1 artist.
        LibraryActivity activity = start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "alpha"));
        assertEquals(Arrays.asList(2, 1, 1), counts(activity));
    }
}
