/*
 * Runs the music library screen on top of NowPlayingActivity's player sheet. The screen is a
 * tabbed pager of four LibraryFragment lists (tracks, albums, artists, directories), ordered by
 * the LibTab settings, with search, a menu, a navigation drawer and launch-intent routing added.
 * onCreate restores or builds the fragments and the pager adapter, then calls processLaunchIntent;
 * onNewIntent calls it again for later intents. The WasLoaded flags, set when the pager hands out
 * a fragment, decide which fragments onSaveInstanceState stores and onCreate restores. A settings
 * listener marks tab-layout changes, and onResume then removes the fragments and recreates the
 * activity.
 */
package de.melmemex.flatnote.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.adapter.AlbumListAdapter;
import de.melmemex.flatnote.adapter.ArtistListAdapter;
import de.melmemex.flatnote.adapter.DirectoryAdapter;
import de.melmemex.flatnote.adapter.SongListAdapter2;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.databinding.LibraryActivityBinding;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.fragment.LibraryFragment;
import de.melmemex.flatnote.fragment.NavigationDrawerFragment;
import de.melmemex.flatnote.service.MediaLibraryService;
import de.melmemex.flatnote.tags.SleepTimerDialogFragment;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * The activity owns the four tab fragments as fields, so search, colour changes, song jumps and
 * directory jumps can reach each tab directly, whether or not the pager has shown it yet.
 */
public class LibraryActivity extends NowPlayingActivity {

    /**
     * Binding of activity_library, which onCreate inflates into the base container of the parent
     * activity's own binding.
     */
    private LibraryActivityBinding binding;

    /**
     * Each fragment is either restored from the saved state or built fresh in onCreate, so all
     * four are non-null after onCreate. onResume sets them to null only just before it calls
     * recreate.
     */
    private LibraryFragment songsFragment;
    private LibraryFragment albumsFragment;
    private LibraryFragment artistsFragment;
    private LibraryFragment directoriesFragment;

    private LibraryPagerAdapter pagerAdapter;
    private NavigationDrawerFragment navigationDrawer;

    /**
     * Set by onCreateOptionsMenu, or found again by onSearchRequested. It stays null until the
     * options menu exists, so every use checks for null first.
     */
    SearchView searchView;
    /**
     * Kept only so onSearchRequested can find the search item when searchView has not been set
     * yet.
     */
    private Menu menu = null;

    /**
     * Each flag turns true when the pager's getItem returns that fragment. The flags are saved
     * with the state, so only fragments that were really added to the FragmentManager are put into
     * or read back from the Bundle.
     */
    private boolean songsFragmentWasLoaded = false;
    private boolean albumsFragmentWasLoaded = false;
    private boolean artistsFragmentWasLoaded = false;
    private boolean directoryFragmentWasLoaded = false;

    /**
     * Set by settingsListener and read in onResume. It is reset in onCreate, so a recreated
     * activity does not start another rebuild.
     */
    private boolean needsRefresh = false;

    /**
     * Registered on the shared settings in onCreate and removed in onDestroy, so a destroyed
     * activity is not kept alive by the listener.
     */
    private Settings2.SettingsListener settingsListener = new Settings2.SettingsListener() {
        @Override
        public void onSettingChanged(String key) {
            // Only these keys change the number or order of tabs, because LibraryPagerAdapter
            // reads them once when it is built. Any other setting leaves the current pager as it
            // is.
            if(key.equals("ShowDirectories") || key.equals("LibTab0") || key.equals("LibTab1") || key.equals("LibTab2") || key.equals("LibTab3")) {
                needsRefresh = true;
            }
        }
    };

    /**
     * Sets up the screen in a fixed order. It restores or creates the fragments before the pager
     * adapter is built, because getItem returns those fields. It builds the pager before
     * processLaunchIntent, because that method switches pages. Finally it asks for library folders
     * if none are set.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing true attaches the inflated layout to the base container at once. This keeps the
        // library UI inside the parent's frame, next to the player sheet.
        binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.activity_library, getBinding().baseContainer, true);
        binding.setLibraryActivity(this);

        // Clears any flag left from before; this matters when onResume's recreate leads back here.
        needsRefresh = false;

        // The Bundle keys must match the ones onSaveInstanceState writes. A fragment is looked up
        // only when its flag says it was saved, so getFragment is never asked for a key that is
        // missing.
        if (savedInstanceState != null) {
            songsFragmentWasLoaded = savedInstanceState.getBoolean("songsFragmentWasLoaded");
            albumsFragmentWasLoaded = savedInstanceState.getBoolean("albumsFragmentWasLoaded");
            artistsFragmentWasLoaded = savedInstanceState.getBoolean("artistsFragmentWasLoaded");
            directoryFragmentWasLoaded = savedInstanceState.getBoolean("directoryFragmentWasLoaded");
            if (songsFragmentWasLoaded) {
                songsFragment = (LibraryFragment) getSupportFragmentManager().getFragment(savedInstanceState, "SongsFragment");
            }
            if (albumsFragmentWasLoaded) {
                albumsFragment = (LibraryFragment) getSupportFragmentManager().getFragment(savedInstanceState, "AlbumsFragment");
            }
            if (artistsFragmentWasLoaded) {
                artistsFragment = (LibraryFragment) getSupportFragmentManager().getFragment(savedInstanceState, "ArtistsFragment");
            }
            if (directoryFragmentWasLoaded) {
                directoriesFragment = (LibraryFragment) getSupportFragmentManager().getFragment(savedInstanceState, "DirectoryFragment");
            }
        }


        //Only create the fragments that were not restored
        if (songsFragment == null) {
            // Fragments that were not restored get a fresh adapter. Restored fragments keep the
            // state the FragmentManager gave back.
            songsFragment = LibraryFragment.newInstance(new SongListAdapter2(LibraryActivity.this));
        }
        if (albumsFragment == null) {
            albumsFragment = LibraryFragment.newInstance(new AlbumListAdapter(LibraryActivity.this));
        }
        if (artistsFragment == null) {
            artistsFragment = LibraryFragment.newInstance(new ArtistListAdapter(LibraryActivity.this));
        }
        if (directoriesFragment == null) {
            // The directory tab starts browsing at the fixed /storage/ root.
            directoriesFragment = LibraryFragment.newInstance(new DirectoryAdapter(this, "/storage/"));
        }

        setSupportActionBar(binding.toolbar);
        setTitle(R.string.MyMusic);

        // Create the adapter that will return a fragment for each library tab.
        pagerAdapter = new LibraryPagerAdapter(getSupportFragmentManager());

        // The floating button shows only on pager position 0, whichever tab kind the LibTab
        // settings place there. It is hidden on every other page, and hide is called only if the
        // button is currently shown.
        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    binding.fab.show();
                } else {
                    if (binding.fab.isShown()) {
                        binding.fab.hide();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // setupWithViewPager builds the tabs from the adapter's getCount and getPageTitle. Because
        // of this, the adapter must be set on the pager first.
        binding.viewPager.setAdapter(pagerAdapter);
        binding.tabs.setupWithViewPager(binding.viewPager);
        binding.tabs.setSelectedTabIndicatorColor(Color.WHITE);

        // The drawer fragment is declared in the layout, so findFragmentById finds it after
        // inflation. The later calls to navigationDrawer assume it is not null.
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentNavigationDrawer);
        navigationDrawer.setupDrawer(binding.drawerLayout, binding.toolbar);

        ((MyApplication) getApplication()).getSettings().addListener(settingsListener);

        // Runs after the pager exists, because the launch branches call setCurrentItem and scroll
        // the song list.
        processLaunchIntent();

        // The sheet starts expanded. Launch branches that return earlier may already have
        // collapsed it, so this line expands it again after them.
        getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        getBinding().baseContainer.setVisibility(View.VISIBLE);
        getBinding().baseContainer.setAlpha(1.0f);

        // With no library folders configured, a dialog offers three choices. Yes opens the folder
        // chooser, No does nothing, and the neutral button picks every storage root automatically.
        if (MediaUtils.getLibraryDirs(this).isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LibraryActivity.this);
            builder.setMessage(getString(R.string.MediaLibEmptyLib));
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intentOpenLibraryDirChooser = new Intent(LibraryActivity.this, LibraryDirChooserActivity.class);
                    startActivity(intentOpenLibraryDirChooser);
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setNeutralButton(getString(R.string.selectEverything), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list always holds the primary external storage path first, followed by
                    // the other entries of /storage.
                    ArrayList<String> mediaLibDirs = new ArrayList<String>();
                    mediaLibDirs.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                    File storageDir = new File("/storage/");
                    if (storageDir.exists() && storageDir.isDirectory()) {
                        File[] storageDirs = storageDir.listFiles();
                        if (storageDirs != null) {
                            for (int i = 0; i < storageDirs.length; i++) {
                                // Skips entries whose names contain "emulated" or "self", and the
                                // primary storage path itself, so the primary storage is not
                                // listed twice. For example, "/storage/ABCD-1234" is kept.
                                if (!storageDirs[i].getName().contains("emulated") && !storageDirs[i].getName().contains("self") && !storageDirs[i].getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                                    mediaLibDirs.add(storageDirs[i].getAbsolutePath());
                                }
                            }
                        }
                    }
                    // Saves the folders before asking for access and starting the scan. The
                    // service is started right after the access dialog is shown, not after the
                    // user answers it.
                    MediaUtils.setLibraryDirs(LibraryActivity.this, mediaLibDirs);
                    ArrayList<File> tempFiles = new ArrayList<>();
                    for (int i = 0; i < mediaLibDirs.size(); i++) {
                        tempFiles.add(new File(mediaLibDirs.get(i)));
                    }
                    // Converts the paths to File objects, because requestStorageAccess compares
                    // absolute paths with the primary storage path.
                    requestStorageAccess(tempFiles);
                    Intent intent = new Intent(LibraryActivity.this, MediaLibraryService.class);
                    startService(intent);
                }
            });
            builder.create().show();
        }
    }

    /**
     * On API 21 and later, shows at most one dialog: for the first folder outside the primary
     * storage, and only when no persisted grant with both read and write access exists. Accepting
     * it opens the system folder picker with request code 3519, and onActivityResult persists what
     * the picker returns.
     */
    private void requestStorageAccess(ArrayList<File> mediaLibDirs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Any persisted grant that has both read and write access counts, whatever its tree.
            // One such grant therefore suppresses the dialog for all folders.
            List<UriPermission> perms = getContentResolver().getPersistedUriPermissions();
            boolean hasReadWriteGrant = false;
            for (int i = 0; i < perms.size(); i++) {
                UriPermission perm = perms.get(i);
                if (perm.isReadPermission() && perm.isWritePermission()) {
                    hasReadWriteGrant = true;
                }
            }
            for (int i = 0; i < mediaLibDirs.size(); i++) {
                // An index other than 0 means the path does not start with the primary storage
                // path. For example, "/storage/ABCD-1234/Music" fails the prefix test, while a
                // path under the primary storage passes.
                if (mediaLibDirs.get(i).getAbsolutePath().indexOf(Environment.getExternalStorageDirectory().getAbsolutePath()) != 0 && !hasReadWriteGrant) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LibraryActivity.this);
                    builder.setMessage(getString(R.string.MediaLibSecondaryStorageWarning));
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            // This flag asks for a grant that can be persisted. onActivityResult
                            // must still call takePersistableUriPermission for the grant to last.
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            // This request code must match the case in onActivityResult, or the
                            // grant is never persisted.
                            startActivityForResult(intent, 3519);
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    // Stops after the first folder that needs access. Several folders on secondary
                    // storage still show only one dialog.
                    break;
                }
            }
        }
    }

    /**
     * Handles voice "play from search" intents. The focus extra chooses between playing
     * everything, a title, an album or an artist; without the optional focus everything plays.
     */
    private void handleSearchIntent(Intent intent) {
        String focus = intent.getStringExtra("android.intent.extra.focus");
        // A missing focus extra is treated like the wildcard focus. Both play from position -2 and
        // return at once, ignoring any title, album or artist extras.
        if (focus == null || focus.equals("vnd.android.cursor.item/*")) {
            //every media type
            playFromPosition(-2);
            return;
        } else if (focus.equals("vnd.android.cursor.item/audio")) {
            // With an audio focus, only the title extra is used.
            playAllSongsFrom(intent.getStringExtra("android.intent.extra.title"));
        } else if (focus.equals("vnd.android.cursor.item/album")) {
            // The album and artist extras are passed together, so playAlbum can match an album
            // name under a given artist.
            playAlbum(intent.getStringExtra("android.intent.extra.album"), intent.getStringExtra("android.intent.extra.artist"));
        } else if (focus.equals("vnd.android.cursor.item/artist")) {
            playArtist(intent.getStringExtra("android.intent.extra.artist"));
        }
    }

    /**
     * Both typing and submitting filter at once, so results update on each keystroke. Returning
     * true tells the SearchView the event was handled.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            filterLibrary(newText);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            filterLibrary(query);
            return true;
        }
    };

    /**
     * Sends the same query to all four tabs, including ones the pager has not shown yet. This
     * works because onCreate guarantees each fragment field is set.
     */
    private void filterLibrary(String query) {
        songsFragment.search(query);
        albumsFragment.search(query);
        artistsFragment.search(query);
        directoriesFragment.search(query);
    }

    private void handleFileIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri.toString().contains("file://")) {
            String fileName = uri.toString().replace("file://", "");
            final String path;
            try {
                path = URLDecoder.decode(fileName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }
            // The parent folder is everything before the last '/'. For example,
            // "/sdcard/Music/a.mp3" gives "/sdcard/Music".
            File dir = new File(path.substring(0, path.lastIndexOf("/")));
            File[] songFiles = dir.listFiles();
            // listFiles returns null if the folder cannot be read. That case becomes an empty
            // array, which gives an empty playlist instead of an exception.
            songFiles = songFiles == null ? new File[]{} : songFiles;
            ArrayList<File> audioFiles = new ArrayList<>();
            for (int i = 0; i < songFiles.length; i++) {
                if (!songFiles[i].isDirectory()) {
                    String currentPath = songFiles[i].getName().toLowerCase();
                    // Only files whose lowercase names end with one of these extensions are kept,
                    // so "Song.MP3" counts. Subfolders were already skipped.
                    if (currentPath.endsWith(".mp3") || currentPath.endsWith(".flac") || currentPath.endsWith(".aac") || currentPath.endsWith(".m4a") || currentPath.endsWith(".mp4") || currentPath.endsWith(".ogg") || currentPath.endsWith(".mkv") || currentPath.endsWith(".wav") || currentPath.endsWith(".ts") || currentPath.endsWith(".3gp")) {
                        audioFiles.add(songFiles[i]);
                    }
                }
            }
            File[] tempSongFiles = new File[0];
            if (audioFiles.size() > 0) {
                // Case-insensitive sorting by name decides the playlist order. For example,
                // "b.mp3", "A.mp3" and "c.flac" become A, b, c.
                Collections.sort(audioFiles, new Comparator<File>() {
                    public int compare(File o1, File o2) {
                        return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
                    }
                });
                tempSongFiles = audioFiles.toArray(new File[audioFiles.size()]);
            }
            // An effectively final copy, because the anonymous AsyncTask below can only capture
            // final locals.
            final File[] sortedSongFiles = tempSongFiles;
            // Runs on the thread pool executor rather than the default serial one. This keeps file
            // and database work off the main thread and stops other AsyncTasks from queuing behind
            // it.
            new AsyncTask<Void, Void, ArrayList<Song>>() {

                // Position of the opened file inside the list being built. It is written in the
                // background and read in onPostExecute.
                int selectedIndex = 0;

                @Override
                protected ArrayList<Song> doInBackground(Void... params) {
                    ArrayList<Song> songList = new ArrayList<Song>();
                    // The database is opened once for the whole loop and closed after it.
                    SQLiteDatabase db = getDbHelper().getSongDatabase();
                    for (int i = 0; i < sortedSongFiles.length; i++) {
                        if (!sortedSongFiles[i].isDirectory()) {
                            Song song = new Song();
                            song.path = sortedSongFiles[i].getAbsolutePath();
                            Cursor songQuery = null;
                            // Records the index before the song is added, so selectedIndex equals
                            // the index the song will get. For example, if one earlier file was
                            // added, the opened file gets index 1. Files that fail to load are
                            // never added, so later indexes move down.
                            if (song.path.equals(path)) {
                                this.selectedIndex = songList.size();
                            }
                            // A library row found by exact path is preferred over reading tags
                            // from the file. Tags are read only when the path is not in the
                            // SongList table.
                            songQuery = db.query("SongList", MusicLibrary.songColumns, "path = ?", new String[]{"" + sortedSongFiles[i].getAbsolutePath()}, null, null, null);

                            if (songQuery != null && songQuery.moveToFirst()) {
                                try {
                                    // A CursorIndexOutOfBoundsException from a missing column
                                    // skips the song. Columns read before the failure stay on the
                                    // Song object, but the song is not added to the list.
                                    song.id = songQuery.getLong(songQuery.getColumnIndex("_id"));
                                    song.artistId = songQuery.getLong(songQuery.getColumnIndex("artist_id"));
                                    song.albumId = songQuery.getLong(songQuery.getColumnIndex("album_id"));
                                    song.trackNumber = songQuery.getInt(songQuery.getColumnIndex("tracknum"));
                                    song.title = songQuery.getString(songQuery.getColumnIndex("song_name"));
                                    song.album = songQuery.getString(songQuery.getColumnIndex("album_name"));
                                    song.artist = songQuery.getString(songQuery.getColumnIndex("artist_name"));
                                    song.durationText = songQuery.getString(songQuery.getColumnIndex("duration_text"));
                                    song.duration = songQuery.getLong(songQuery.getColumnIndex("duration_long"));
                                    // Library songs keep their real ids, so the player can link
                                    // them to album and artist entries.
                                    songList.add(song);
                                } catch (CursorIndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                                // The cursor is closed in both branches, whether the row was found
                                // or not.
                                songQuery.close();
                            } else {
                                if (songQuery != null) {
                                    songQuery.close();
                                }
                                try {
                                    // This runs only for files that are not in the library. Each
                                    // read error is caught below, and that file is left out of the
                                    // playlist.
                                    AudioFile audioFile = AudioFileIO.read(new File(song.path));
                                    if (audioFile != null) {
                                        // When the file has no tag, the song is still added but
                                        // only its path is set. The tag-derived fields keep the
                                        // defaults of the Song class.
                                        Tag tag = audioFile.getTag();
                                        if (tag != null) {
                                            song.title = tag.getFirst(FieldKey.TITLE);
                                            // An empty title falls back to the file name, for
                                            // example "a.mp3".
                                            if (song.title == null || song.title.equals("")) {
                                                song.title = new File(song.path).getName();
                                            }
                                            // Id -1 marks a song that has no library row, together
                                            // with its artist and album ids.
                                            song.id = -1;
                                            song.artistId = -1;
                                            song.albumId = -1;
                                            song.album = tag.getFirst(FieldKey.ALBUM);
                                            if (song.album == null || song.album.equals("")) {
                                                song.album = getString(R.string.unknownAlbum);
                                            }
                                            song.artist = tag.getFirst(FieldKey.ARTIST);
                                            if (song.artist == null || song.artist.equals("")) {
                                                song.artist = getString(R.string.unknownArtist);
                                            }
                                            // Track values such as "3/12" keep only the part
                                            // before the slash, so this gives 3. A value that is
                                            // not a number throws NumberFormatException, which the
                                            // IllegalArgumentException catch handles, so the file
                                            // is skipped.
                                            String trackString = tag.getFirst(FieldKey.TRACK);
                                            if (trackString != null && !trackString.isEmpty()) {
                                                trackString = trackString.contains("/") ? trackString.substring(0, trackString.indexOf("/")) : trackString;
                                                song.trackNumber = Integer.parseInt(trackString);
                                            } else {
                                                song.trackNumber = 0;
                                            }
                                            // The header gives the track length in seconds.
                                            // Multiplying by 1000L gives milliseconds as a long;
                                            // for example, 215 becomes 215000.
                                            song.duration = audioFile.getAudioHeader().getTrackLength() * 1000L;
                                            song.durationText = MediaUtils.formatDuration(song.duration);
                                        }
                                        songList.add(song);
                                    }
                                } catch (IllegalArgumentException | IOException | CannotReadException | ReadOnlyFileException | TagException |
                                        InvalidAudioFrameException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Closed before waiting, so the database is not held open while the service
                    // binds.
                    db.close();
                    // Polls every 100 ms on the background thread until the playback service is
                    // bound. onPostExecute calls getPlaybackService without checking it, so this
                    // wait must finish first.
                    while (!isServiceBound()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return songList;
                }

                // Runs on the main thread once the list is ready. It stops the current playback
                // before the new playlist replaces it, starting at selectedIndex.
                @Override
                protected void onPostExecute(ArrayList<Song> songList) {
                    //done loading playing intent file
                    getPlaybackService().stop();
                    getPlaybackService().setPlaylist(songList, selectedIndex);
                    getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                    // The second argument is later read back as isLibraryFlag in
                    // syncPlayerService. There it lets the directory tab follow the current song's
                    // folder.
                    getPlaybackService().setLibraryActivity(LibraryActivity.class, true);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * examines the Intent and tells the player to start the needed action to start playing
     */
    private void processLaunchIntent() {
        // A VIEW intent plays a file and a voice "play from search" intent plays media. Both
        // return early, so none of the navigation extras below are checked for them.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            handleFileIntent(getIntent());
            return;
        } else if (getIntent().getAction() != null && getIntent().getAction().equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {
            handleSearchIntent(getIntent());
            return;
        }
        // Jumps to the folder of a given song path and collapses the sheet, so the list can be
        // seen. setRestoring(true) is set before any navigation branch changes the view.
        if (getIntent().hasExtra("SongPath")) {
            setRestoring(true);
            showDirectory(getIntent().getStringExtra("SongPath"));
            getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        } else if (getIntent().hasExtra("goToDirectories")) {
            setRestoring(true);
            int position = 0;
            // These checks use the raw settings, while selectTab uses the adapter's tabOrder
            // instead.
            if (((MyApplication) getApplication()).getSettings().getInteger("LibTab0") == 3) {
                position = 0;
            } else if (((MyApplication) getApplication()).getSettings().getInteger("LibTab1") == 3) {
                position = 1;
            } else if (((MyApplication) getApplication()).getSettings().getInteger("LibTab2") == 3) {
                position = 2;
            } else {
                position = 3;
            }
            binding.viewPager.setCurrentItem(position);
            getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        } else if (getIntent().hasExtra("goToAlbums")) {
            setRestoring(true);
            int position = 0;
            if (((MyApplication) getApplication()).getSettings().getInteger("LibTab0") == 1) {
                position = 0;
            } else if (((MyApplication) getApplication()).getSettings().getInteger("LibTab1") == 1) {
                position = 1;
            } else if (((MyApplication) getApplication()).getSettings().getInteger("LibTab2") == 1) {
                position = 2;
            } else {
                position = 3;
            }
            binding.viewPager.setCurrentItem(position);
            getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        } else if (getIntent().hasExtra("goToArtists")) {
            setRestoring(true);
            int position = 0;
            if (((MyApplication) getApplication()).getSettings().getInteger("LibTab0") == 2) {
                position = 0;
            } else if (((MyApplication) getApplication()).getSettings().getInteger("LibTab1") == 2) {
                position = 1;
            } else if (((MyApplication) getApplication()).getSettings().getInteger("LibTab2") == 2) {
                position = 2;
            } else {
                position = 3;
            }
            binding.viewPager.setCurrentItem(position);
            getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        } else if (getIntent().hasExtra("SongID") || getIntent().hasExtra("sheetDown")) {
            setRestoring(true);
            // If both extras are present, sheetDown wins and the song jump is skipped.
            if (!getIntent().hasExtra("sheetDown")) {
                // -1 is the default when the extra is missing, so it is passed to findPosition.
                long songID = getIntent().getLongExtra("SongID", -1);
                int tab = 0;
                if (((MyApplication) getApplication()).getSettings().getInteger("LibTab0") == 0) {
                    tab = 0;
                } else if (((MyApplication) getApplication()).getSettings().getInteger("LibTab1") == 0) {
                    tab = 1;
                } else if (((MyApplication) getApplication()).getSettings().getInteger("LibTab2") == 0) {
                    tab = 2;
                } else {
                    tab = 3;
                }
                binding.viewPager.setCurrentItem(tab);

                // The adapter may not exist yet on a fresh launch, so the scroll is skipped rather
                // than failing.
                if (songsFragment != null && songsFragment.getAdapter() != null) {
                    int position = ((SongListAdapter2) songsFragment.getAdapter()).findPosition(songID);
                    songsFragment.scrollToPosition(position);
                }
            }
            getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // Reached only when no branch above returned. The SongID and sheetDown branches fall
        // through to here. Before the menu exists, onCreateOptionsMenu applies the query.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction()) && searchView != null) {
            // Passing true submits the query, which runs filterLibrary on every tab. clearFocus
            // keeps the keyboard closed.
            String query = getIntent().getStringExtra(SearchManager.QUERY);
            searchView.setQuery(query, true);
            searchView.clearFocus();
        }
    }

    /**
     * Reloads the adapters of the songs, albums and artists tabs
     */
    @Override
    protected void refresh() {
        // Only the three database-backed tabs get new adapters. The directory tab reads the file
        // system and keeps its current adapter and path.
        songsFragment.replaceAdapter(new SongListAdapter2(LibraryActivity.this));
        albumsFragment.replaceAdapter(new AlbumListAdapter(LibraryActivity.this));
        artistsFragment.replaceAdapter(new ArtistListAdapter(LibraryActivity.this));
    }

    /**
     * Moves the tab strip up and fades it as the player sheet slides. At offset 0 the tabs sit 56
     * dp down. At offset 1 they reach 0 dp, so they slide along with the sheet.
     */
    @Override
    public void onSheetOffset(float slideOffset) {
        super.onSheetOffset(slideOffset);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both terms convert 56 dp to pixels. The result is 56 dp × (1 − offset); for example,
            // offset 0.5 gives 28 dp.
            binding.tabs.setY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics()) + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics()) * (-slideOffset));
        }
        // Alpha drops twice as fast as the offset grows, so the tabs are fully transparent by
        // offset 0.5. For example, offset 0.25 gives alpha 0.5.
        binding.tabs.setAlpha(1.0f - 2 * slideOffset);
        // Any sheet movement closes the drawer, so the two never overlap.
        navigationDrawer.closeDrawers();
    }

    /**
     * Animates the floating button and app bar from the current primary colour to primaryTo. It
     * then passes the new colours to each tab fragment and to the drawer.
     */
    @Override
    public void setColors(final int primaryTo, final int statusTo, boolean animate) {
        super.setColors(primaryTo, statusTo, animate);
        // Read after super.setColors, so the start colour is whatever getPrimaryColor returns at
        // that point.
        int primaryFrom = getPrimaryColor();
        // ArgbEvaluator blends each channel separately, so colours in between are real colours and
        // not a plain blend of integers.
        ValueAnimator primaryAnim = ValueAnimator.ofObject(new ArgbEvaluator(), primaryFrom, primaryTo);
        primaryAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // The floating button always follows the animated colour, whatever skin is chosen.
                binding.fab.setBackgroundTintList(ColorStateList.valueOf((Integer) animator.getAnimatedValue()));

                //If we are not using the translucent skin, color it according to selected color
                if (!((MyApplication) getApplication()).getSettings().getBoolean("TranslucentSkinEnabled")) {
                    binding.appBar.setBackgroundColor((Integer) animator.getAnimatedValue());
                } else {
                    // With the translucent skin, the app bar does not take the theme colour. It is
                    // clear on the dark skin, or black at alpha 64 out of 255 (about 25 %)
                    // otherwise. Elevation 0 on API 21 and later removes its shadow.
                    if (((MyApplication) getApplication()).getSettings().getBoolean("DarkSkinEnabled")) {
                        binding.appBar.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        binding.appBar.setBackgroundColor(Color.BLACK);
                        // The alpha must be set after setBackgroundColor, because that call
                        // replaces the background drawable.
                        binding.appBar.getBackground().setAlpha(64);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        binding.appBar.setElevation(0);
                    }
                }
            }
        });
        // A duration of 0 applies the end colour through one update, so the same listener handles
        // both animated and instant changes.
        primaryAnim.setDuration(animate ? 400 : 0);
        primaryAnim.start();

        // Each fragment gets the target colours and the animate flag and animates itself in step
        // with the bar.
        if (songsFragment != null) {
            songsFragment.onColorChanged(primaryTo, statusTo, animate);
        }
        if (albumsFragment != null) {
            albumsFragment.onColorChanged(primaryTo, statusTo, animate);
        }
        if (artistsFragment != null) {
            artistsFragment.onColorChanged(primaryTo, statusTo, animate);
        }
        if (albumsFragment != null) {
            directoriesFragment.onColorChanged(primaryTo, statusTo, animate);
        }
        // The drawer is updated unconditionally, since onCreate sets it up before any colour
        // change.
        navigationDrawer.onColorChanged(primaryTo, statusTo, animate);
    }

    /**
     * When the playing song changes, switches to the tracks tab found by the same first-match
     * search over LibTab0 to LibTab2. It then scrolls that list to the song's row.
     */
    @Override
    public void onSongId(long id) {
        super.onSongId(id);
        int tab = 0;
        if (((MyApplication) getApplication()).getSettings().getInteger("LibTab0") == 0) {
            tab = 0;
        } else if (((MyApplication) getApplication()).getSettings().getInteger("LibTab1") == 0) {
            tab = 1;
        } else if (((MyApplication) getApplication()).getSettings().getInteger("LibTab2") == 0) {
            tab = 2;
        } else {
            tab = 3;
        }
        binding.viewPager.setCurrentItem(tab);
        // The cast assumes the tracks fragment still holds a SongListAdapter2, as onCreate and
        // refresh give it.
        songsFragment.scrollToPosition(((SongListAdapter2) songsFragment.getAdapter()).findPosition(id));
    }

    /**
     * Handles only the folder picker started by requestStorageAccess. Results that were cancelled
     * or failed return early, before resultData is read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case 3519:
                // Keeps only the read and write bits the picker actually granted.
                // takePersistableUriPermission accepts no other flags. For example, a result with
                // both bits plus other flags keeps just the two bits.
                final int takeFlags = resultData.getFlags() &
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Uri uri = resultData.getData();
                // Persisting the grant makes the tree readable after a restart. A later
                // requestStorageAccess then finds the read-write grant and shows no dialog.
                getContentResolver().takePersistableUriPermission(uri, takeFlags);
                break;
        }
    }

    /**
     * Shows the tab of a kind (0 tracks, 1 albums, 2 artists, 3 directories) wherever the
     * LibTab settings put it.
     */
    public void selectTab(int id) {
        // indexOf maps a kind id to its pager position. For example, with tabOrder [2, 0, 1, 3],
        // selectTab(0) moves to page 1.
        binding.viewPager.setCurrentItem(pagerAdapter.tabOrder.indexOf(id));
    }

    public FloatingActionButton getFab() {
        return binding.fab;
    }

    /**
     * Maps pager positions to tab fragments using the LibTab order read once when it is built. The
     * order changes only when the activity is recreated.
     */
    public class LibraryPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the kind id for each position: 0 tracks, 1 albums, 2 artists, 3 directories.
         */
        private ArrayList<Integer> tabOrder = new ArrayList<>();

        public LibraryPagerAdapter(FragmentManager fm) {
            super(fm);
            // The four settings are expected to hold each kind exactly once, because getItem and
            // getPageTitle return one fragment per id.
            tabOrder.add(((MyApplication) getApplication()).getSettings().getInteger("LibTab0"));
            tabOrder.add(((MyApplication) getApplication()).getSettings().getInteger("LibTab1"));
            tabOrder.add(((MyApplication) getApplication()).getSettings().getInteger("LibTab2"));
            tabOrder.add(((MyApplication) getApplication()).getSettings().getInteger("LibTab3"));

            // When directories are hidden, id 3 moves to the end, and getCount returning 3 drops
            // that last page. For example, [3, 0, 1, 2] becomes [0, 1, 2, 3], so pages 0 to 2 show
            // tracks, albums and artists.
            if (!((MyApplication) getApplication()).getSettings().getBoolean("ShowDirectories")) {
                for (int i = 0; i < 4; i++) {
                    if (tabOrder.get(i) == 3) {
                        // A 3 that is already last is left in place, and the loop does not move it
                        // again once it has reached the end.
                        if (i != tabOrder.size() - 1) {
                            tabOrder.remove(i);
                            tabOrder.add(3);
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // Reads the setting on every call, so it relies on recreation after a change to stay
            // in step with the tabOrder built in the constructor.
            return ((MyApplication) getApplication()).getSettings().getBoolean("ShowDirectories") ? 4 : 3;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only for pages not yet in the FragmentManager.
            // Setting the flag here marks exactly the fragments that were added.
            if (tabOrder.get(position) == 0) {
                songsFragmentWasLoaded = true;
                return songsFragment;
            }
            if (tabOrder.get(position) == 1) {
                albumsFragmentWasLoaded = true;
                return albumsFragment;
            }
            if (tabOrder.get(position) == 2) {
                artistsFragmentWasLoaded = true;
                return artistsFragment;
            }
            // Any id other than 0, 1 or 2 falls through to the directory fragment.
            directoryFragmentWasLoaded = true;
            return directoriesFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles use the same id mapping as getItem, so each tab's label matches its content.
            if (tabOrder.get(position) == 0) {
                return LibraryActivity.this.getString(R.string.Tracks);
            }
            if (tabOrder.get(position) == 1) {
                return LibraryActivity.this.getString(R.string.Albums);
            }
            if (tabOrder.get(position) == 2) {
                return LibraryActivity.this.getString(R.string.Artists);
            }
            return LibraryActivity.this.getString(R.string.Directories);
        }
    }

    /**
     * Does nothing while directories are hidden. Otherwise it selects the directory page using the
     * first LibTab setting equal to 3 (position 3 if none is), and then sets the folder.
     */
    public void showDirectory(String path) {
        if (((MyApplication) getApplication()).getSettings().getBoolean("ShowDirectories")) {
            int tab = 0;
            if (((MyApplication) getApplication()).getSettings().getInteger("LibTab0") == 3) {
                tab = 0;
            } else if (((MyApplication) getApplication()).getSettings().getInteger("LibTab1") == 3) {
                tab = 1;
            } else if (((MyApplication) getApplication()).getSettings().getInteger("LibTab2") == 3) {
                tab = 2;
            } else {
                tab = 3;
            }
            binding.viewPager.setCurrentItem(tab);
            // The path is set on the fragment even if the pager has not created its view yet.
            directoriesFragment.changePath(path);
        }
    }

    /**
     * Back first closes the drawer, then expands a collapsed sheet. Only when neither applies does
     * the activity handle back normally.
     */
    @Override
    public void onBackPressed() {
        if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawers();
        } else if (getSheetBehavior().getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * After the parent syncs with the service, makes the directory tab follow the folder of the
     * playing song. This happens only when the service was set by this activity's file playback
     * and the directory fragment has been loaded.
     */
    @Override
    public void syncPlayerService() {
        super.syncPlayerService();
        if (getPlaybackService().getLibraryActivity() == LibraryActivity.class) {
            // The directoryFragmentWasLoaded check avoids changing the path of a fragment the
            // pager never added.
            if (getPlaybackService().isLibraryFlag() && directoryFragmentWasLoaded) {
                String path = getPlaybackService().getCurrentSong().path;
                if (path != null) {
                    // An empty path would make lastIndexOf return -1 and substring throw, so it
                    // returns early.
                    if (path.equals("")) {
                        return;
                    }
                    // Drops the file name. For example, "/storage/music/a.mp3" gives
                    // "/storage/music".
                    String currentPath = path.substring(0, path.lastIndexOf("/"));
                    directoriesFragment.changePath(currentPath);
                }
            }
        }
    }

    /**
     * Puts only the fragments the pager added, since putFragment needs a fragment that the
     * FragmentManager holds. The flags are saved so onCreate knows which keys to read back.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (songsFragmentWasLoaded) {
            getSupportFragmentManager().putFragment(savedInstanceState, "SongsFragment", songsFragment);
        }
        if (albumsFragmentWasLoaded) {
            getSupportFragmentManager().putFragment(savedInstanceState, "AlbumsFragment", albumsFragment);
        }
        if (artistsFragmentWasLoaded) {
            getSupportFragmentManager().putFragment(savedInstanceState, "ArtistsFragment", artistsFragment);
        }
        if (directoryFragmentWasLoaded) {
            getSupportFragmentManager().putFragment(savedInstanceState, "DirectoryFragment", directoriesFragment);
        }
        savedInstanceState.putBoolean("songsFragmentWasLoaded", songsFragmentWasLoaded);
        savedInstanceState.putBoolean("albumsFragmentWasLoaded", albumsFragmentWasLoaded);
        savedInstanceState.putBoolean("artistsFragmentWasLoaded", artistsFragmentWasLoaded);
        savedInstanceState.putBoolean("directoryFragmentWasLoaded", directoryFragmentWasLoaded);

        // super is called last, after the fragment entries and flags are in the Bundle it saves.
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Builds the search menu and connects the SearchView to the system search config and
     * queryListener. When the activity was launched by a search intent, the query is applied here,
     * because processLaunchIntent ran before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_library, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Stored in the field so processLaunchIntent and onSearchRequested can use it later.
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(queryListener);
        // Passing true submits the query, which filters all tabs through queryListener.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            searchView.setQuery(getIntent().getStringExtra(SearchManager.QUERY), true);
            searchView.clearFocus();
        }
        // Kept for onSearchRequested, which rebuilds searchView from it if needed.
        this.menu = menu;
        return true;
    }

    /**
     * Returns false for items this activity does not handle, so other handlers can process them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_help:
                startActivity(new Intent(LibraryActivity.this, MainIntroActivity.class));
                break;
            // Starts playback from position -2 and then turns shuffle on. The call order means
            // shuffle is set after playback starts.
            case R.id.menu_shuffle_all:
                playFromPosition(-2);
                getPlaybackService().setShuffle(true);
                break;
            case R.id.menu_equalizer:
                startActivity(new Intent(LibraryActivity.this, EqualizerActivity.class));
                break;
            case R.id.menu_settings:
                startActivity(new Intent(LibraryActivity.this, SettingsActivity.class));
                break;
            case R.id.menu_sleeptimer:
                // The dialog gets the service directly, so the timer acts on playback even after
                // the dialog closes.
                SleepTimerDialogFragment f = SleepTimerDialogFragment.newInstance(getPlaybackService());
                f.show(getSupportFragmentManager(), "sleepTimePicker");
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Removes the settings listener added in onCreate before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        ((MyApplication) getApplication()).getSettings().removeListener(settingsListener);
        super.onDestroy();
    }

    /**
     * Handles the search key by collapsing the sheet, clearing the filter, and opening the search
     * field. It returns true on every path, so the system search UI never appears in its place.
     */
    @Override
	public boolean onSearchRequested() {
		getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
        // An empty query clears the filter on every tab before the user types.
        queryListener.onQueryTextChange("");
        // If the menu has not set searchView yet, it tries to get it from the stored menu. At any
        // missing step it stops quietly.
        if(searchView == null) {
            if(menu == null) {
                return true;
            }
            if(menu.findItem(R.id.search) == null) {
                return true;
            }
            searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            if(searchView == null) {
                return true;
            }
        }
        // Calling setIconified(false) expands the field and gives it focus.
        searchView.setIconified(false);
		return true;
	}

    /**
     * Each time the activity resumes, it may open the intro, apply a pending tab-layout rebuild,
     * set the shuffle button, and offer the rating dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (((MyApplication) getApplication()).getSettings().getBoolean("FirstLaunch")) {
            startActivity(new Intent(LibraryActivity.this, MainIntroActivity.class));
        }

        // The rebuild is posted through a Handler with delay 0, so it runs after onResume returns
        // instead of changing fragments during the resume.
        if (needsRefresh) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fm = getSupportFragmentManager();
                    // Removes every LibraryFragment so that none is re-attached in the old order.
                    // commitAllowingStateLoss lets the commit happen even when state may already
                    // be saved.
                    List<Fragment> tops = fm.getFragments();
                    if (tops != null) {
                        FragmentTransaction transaction = fm.beginTransaction();
                        for (Fragment frag : tops) {
                            if (frag instanceof LibraryFragment) {
                                transaction.remove(frag);
                            }
                        }
                        transaction.commitAllowingStateLoss();

                    }
                    // Clearing the flags keeps onSaveInstanceState from putting the removed
                    // fragments into the Bundle. Clearing the fields makes onCreate build new
                    // fragments in the new order.
                    songsFragmentWasLoaded = false;
                    songsFragment = null;
                    albumsFragmentWasLoaded = false;
                    albumsFragment = null;
                    artistsFragmentWasLoaded = false;
                    artistsFragment = null;
                    directoryFragmentWasLoaded = false;
                    directoriesFragment = null;
                    // recreate runs onCreate again, which reads the changed LibTab and
                    // ShowDirectories settings into a new pager adapter.
                    recreate();
                }
            }, 0);
        }

        // Set on every resume and replaces the previous listener. A tap plays from -2 with shuffle
        // and expands the sheet.
        binding.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                playFromPosition(-2);
                getPlaybackService().setShuffle(true);
                getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // The rating prompt appears once more than 86,400,000 ms (one day) have passed since
        // FirstLaunchDate, and only while AlreadyRated is false. Long.parseLong needs
        // FirstLaunchDate to hold digits.
        if (!((MyApplication) getApplication()).getSettings().getBoolean("AlreadyRated")) {
            if (System.currentTimeMillis() > Long.parseLong(((MyApplication) getApplication()).getSettings().getString("FirstLaunchDate")) + (1000 * 60 * 60 * 24)) {
                new AlertDialog.Builder(LibraryActivity.this)
                        .setMessage(getString(R.string.considerRating))
                        .setPositiveButton(getString(R.string.rate), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The flags open the page as its own task without keeping it in
                                // history. On API 21 and later, FLAG_ACTIVITY_NEW_DOCUMENT is used
                                // in place of CLEAR_WHEN_TASK_RESET.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET) | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.player"));
                                startActivity(intent);
                                ((MyApplication) getApplication()).getSettings().setBoolean("AlreadyRated", true);
                                // The second prompt for another page appears only when
                                // MediaUtils.isFreeVersion is true. AlreadyRated has already been
                                // saved at this point.
                                if (MediaUtils.isFreeVersion(LibraryActivity.this)) {
                                    new AlertDialog.Builder(LibraryActivity.this)
                                            .setMessage(getString(R.string.considerRatingPlus))
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET) | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.player.plus"));
                                                    startActivity(intent);
                                                }
                                            })
                                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.neverAgain), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Never again sets AlreadyRated, so the check above skips the
                                // prompt from then on.
                                dialog.dismiss();
                                ((MyApplication) getApplication()).getSettings().setBoolean("AlreadyRated", true);
                            }
                        })
                        .setNeutralButton(getString(R.string.remindMe), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Remind me resets FirstLaunchDate to now. The one-day wait starts
                                // again, so the prompt can return a day later.
                                dialog.dismiss();
                                ((MyApplication) getApplication()).getSettings().setString("FirstLaunchDate", System.currentTimeMillis() + "");
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Handles intents delivered to the running activity through the same routing as a launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because processLaunchIntent and onCreateOptionsMenu read
        // getIntent() and would otherwise see the old intent.
        setIntent(intent);
        processLaunchIntent();
    }

	/**
	 * Only expands the player sheet and does nothing with any art.
	 */
	public void crossfadeArt() {
		getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
	}
}
