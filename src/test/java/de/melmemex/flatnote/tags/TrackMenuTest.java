/*
 * Tests the per-track popup menu on the library, album, queue and playlist screens. setUp scans
 * two WAV tracks from Music/A into the library, counting reload broadcasts, and opens
 * LibraryActivity. The tests treat its rows 0 and 1 as tracks one and two. click opens a row's
 * menu and picks an item by id, and reports whether such an item exists, so tests can also assert
 * which entries a screen offers. Outcomes are read from started intents, the playback service and
 * its queue, the playlist file, the media store and the content resolver's recorded deletes.
 */
package de.melmemex.flatnote.tags;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.activity.ArtistDetailActivity;
import de.melmemex.flatnote.activity.LibraryActivity;
import de.melmemex.flatnote.activity.NowPlayingActivity;
import de.melmemex.flatnote.activity.PlaylistActivity;
import de.melmemex.flatnote.activity.QueueActivity;
import de.melmemex.flatnote.activity.SongListActivity;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.PlaybackQueue;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.service.MediaLibraryService;
import de.melmemex.flatnote.service.MediaPlaybackService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    /**
     * Counts reload broadcasts; setUp only waits for it to become positive.
     */
    private int reloads;
    private File one, two;
    private Activity library;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reloads++;
            }
        }, MusicLibrary.reloadFilter);
        File music = tmp.newFolder("Music");
        // Both tracks go into the subfolder A of the scanned Music folder.
        one = TestFiles.wav(new File(music, "A"), "one.wav", 2, "One", "Alpha", "First", "1");
        two = TestFiles.wav(new File(music, "A"), "two.wav", 2, "Two", "Alpha", "First", "2");
        for (File f : new File[]{one, two})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ((MyApplication) context).getSettings().setBoolean("IndiScan", true);
        ((MyApplication) context).getSettings().setBoolean("FirstLaunch", false);
        MediaUtils.saveMediaDirs(context, new ArrayList<>(Arrays.asList(music.getPath())));
        Robolectric.buildService(MediaLibraryService.class, new Intent()).create().startCommand(0, 1);
        // The scan's first reload broadcast marks the library as filled.
        TestFiles.await(() -> reloads > 0);
        TestFiles.playbackService();
        // LibraryActivity is created only after the scan, so its list shows both tracks.
        library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        idle();
    }

    @Test
    public void shareQueueAndPlayReachTheChooserQueueAndPlayer() throws Exception {
        click(library, 1, R.id.menu_share);
        // The menu starts a chooser; the actual ACTION_SEND intent is wrapped in its EXTRA_INTENT.
        Intent send = shadowOf(library).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is a file Uri built from the track's path.
        assertEquals(Uri.parse("file://" + two.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        click(library, 1, R.id.menu_queue);
        // LibraryActivity is a NowPlayingActivity, so it exposes the bound playback service.
        MediaPlaybackService service = ((NowPlayingActivity) library).getPlaybackService();
        assertEquals("Two", service.getPlaylistManager().getQueue().get(0).title);

        click(library, 1, R.id.menu_play);
        // Playing row 1 loads both library tracks as the playlist and makes Two current.
        assertEquals(2, service.getPlaylist().size());
        assertEquals("Two", service.getCurrentSong().title);
        assertEquals(1, service.getPlaybackState());
    }

    @Test
    public void albumAndArtistEntriesOpenTheirScreens() throws Exception {
        click(library, 0, R.id.menu_album);
        Intent album = shadowOf(library).getNextStartedActivity();
        assertEquals(SongListActivity.class.getName(), album.getComponent().getClassName());
        click(library, 0, R.id.menu_artist);
        Intent artist = shadowOf(library).getNextStartedActivity();
        assertEquals(ArtistDetailActivity.class.getName(), artist.getComponent().getClassName());

        // Opens the album screen from the intent the album entry started.
        library = Robolectric.buildActivity(SongListActivity.class, album).setup().get();
        idle();
        // click returns false only when the menu has no such item, so the album screen does not
        // offer an album entry while it keeps the artist entry.
        assertFalse(click(library, 0, R.id.menu_album));
        assertTrue(click(library, 0, R.id.menu_artist));
    }

    @Test
    public void queueEntriesQueueAgainRemoveAndOpenTheirAlbumAndArtist() throws Exception {
        click(library, 0, R.id.menu_queue);
        // Queue holds one, then two.
        click(library, 1, R.id.menu_queue);
        PlaybackQueue queue = ((NowPlayingActivity) library).getPlaybackService().getPlaylistManager();
        Activity screen = Robolectric.buildActivity(QueueActivity.class).setup().get();
        idle();
        // Queuing row 1 (two) again gives one, two, two; removing row 0 then leaves two, two.
        click(screen, 1, R.id.menu_queue);
        click(screen, 0, R.id.menu_queue_remove);
        assertEquals(Arrays.asList(two.getPath(), two.getPath()), paths(queue.getQueue()));
        // Row 0 of the queue screen is now two, and its album and artist entries still start their
        // screens.
        click(screen, 0, R.id.menu_album);
        assertEquals(SongListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(screen, 0, R.id.menu_artist);
        assertEquals(ArtistDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playlistEntriesPlayDuplicateAndRemoveThemselves() throws Exception {
        File m3u = new File(context.getFilesDir(), "playlists/Mix.m3u");
        m3u.getParentFile().mkdirs();
        // One path per line: one, then two.
        Files.write(m3u.toPath(), (one.getPath() + "\n" + two.getPath() + "\n").getBytes());
        Activity screen = Robolectric.buildActivity(PlaylistActivity.class,
                new Intent().putExtra("PlayListPath", m3u.getPath())).setup().get();
        idle();
        // Duplicating row 1 inserts the copy right after it, giving one, two, two.
        click(screen, 1, R.id.menu_duplicate_entry);
        assertEquals(Arrays.asList(one.getPath(), two.getPath(), two.getPath()), Files.readAllLines(m3u.toPath()));
        click(screen, 0, R.id.menu_playlist_remove);
        assertEquals(Arrays.asList(two.getPath(), two.getPath()), Files.readAllLines(m3u.toPath()));
        // Playing from the playlist screen loads the remaining two entries and records the m3u
        // path as the playlist name.
        click(screen, 1, R.id.menu_play);
        MediaPlaybackService service = ((NowPlayingActivity) screen).getPlaybackService();
        assertEquals(Arrays.asList(two.getPath(), two.getPath()), paths(service.getPlaylist()));
        assertEquals(m3u.getPath(), service.getPlaylistName());
        click(screen, 0, R.id.menu_album);
        assertEquals(SongListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ringtoneAndAlarmAreRegisteredInTheMediaStoreAndSetOrAskForTheWriteGrant() throws Exception {
        // Row 0 is track one.
        click(library, 0, R.id.menu_ringtone);
        Uri tone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        Cursor row = context.getContentResolver().query(tone, new String[]{"title", "_data"}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("One", row.getString(0));
        // The media store row's _data file has the same size as one.
        assertEquals(one.length(), new File(row.getString(1)).length());
        row.close();

        // Denies the write-settings operation for this app, so the alarm entry must ask for the
        // grant.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        click(library, 1, R.id.menu_alarmtone);
        Intent grant = shadowOf(library).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        assertEquals("package:de.melmemex.flatnote", grant.getDataString());
        // No alarm tone was set while the grant was missing.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void deleteRemovesTheFileAndItsMediaStoreRowAndRescansSilently() throws Exception {
        // Delete asks for confirmation first; the positive button carries it out.
        click(library, 0, R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(one.exists());
        // The host's media store deletes by item Uri only; the app's request by path is read here.
        ShadowContentResolver.DeleteStatement delete = shadowOf(context.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, delete.getUri());
        assertEquals(Arrays.asList(one.getPath()), Arrays.asList(delete.getSelectionArgs()));
        Intent scan;
        // Other services may have been started in between, so started services are skipped until
        // the library service's.
        do scan = shadowOf(library).getNextStartedService();
        while (!scan.getComponent().getClassName().equals(MediaLibraryService.class.getName()));
        // The rescan after deleting is asked to run silently.
        assertTrue(scan.getBooleanExtra("de.melmemex.flatnoteMediaLibraryService.SILENT_SCAN", false));
    }

    @Test
    public void addToPlaylistAppendsTheTrackToTheChosenList() throws Exception {
        File m3u = new File(context.getFilesDir(), "playlists/Mix.m3u");
        m3u.getParentFile().mkdirs();
        // An empty file, so the appended text can be compared exactly.
        m3u.createNewFile();
        click(library, 1, R.id.menu_add_to_playlist);
        // The chooser's list is found by a search of the dialog's views; Mix is its only entry, at
        // position 0.
        RecyclerView lists = findRecycler(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        lists.getChildAt(0).findViewById(R.id.rippleFrame).performClick();
        // The track's path is appended with a trailing newline.
        assertEquals(two.getPath() + "\n", new String(Files.readAllBytes(m3u.toPath())));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the row's menu and clicks the item, as the user does. */
    private static boolean click(Activity screen, int row, int itemId) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).findViewById(R.id.imageButton_menu).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int p = 0; p < menu.getAdapter().getCount(); p++)
            if (((MenuItem) menu.getAdapter().getItem(p)).getItemId() == itemId) {
                menu.performItemClick(null, p, 0);
                // Idles only after a click, so a false result leaves the looper untouched.
                idle();
                return true;
            }
        return false;
    }

    private static List<String> paths(List<Song> songs) {
        // Keeps order and duplicates, so repeated queue or playlist entries show up in
        // comparisons.
        List<String> paths = new ArrayList<>();
        for (Song s : songs)
            paths.add(s.path);
        return paths;
    }

    private static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static RecyclerView findRecycler(View v) {
        // Depth-first; the first RecyclerView that is visible itself is returned. A hidden one is
        // skipped, but its children are still searched, and ancestors' visibility is not checked.
        if (v instanceof RecyclerView && v.getVisibility() == View.VISIBLE) return (RecyclerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findRecycler(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }
}
