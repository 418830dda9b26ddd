/*
 * Lists the songs of one album, chosen by the "AlbumID" intent extra, and shows the album art in a
 * collapsing app bar, with menu actions to play the album, queue it, add it to a playlist or open
 * its artist. showAlbum, called from onCreate and from refresh, puts the list fragment in place,
 * sets the titles, scrolls to a requested song and loads the art on a background task. Each menu
 * action queries the "SongList" table for the album, turns the rows into Song objects on an
 * AsyncTask and then acts on them on the UI thread, where the cursor is closed. Without an AlbumID
 * the id stays -1: no titles are set, the art is hidden and no menu is shown.
 */
package de.melmemex.flatnote.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.adapter.SongListAdapter2;
import de.melmemex.flatnote.art.AlbumArtLoader;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.databinding.SongListBinding;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.fragment.LibraryFragment;
import de.melmemex.flatnote.tags.PlaylistPickerDialogFragment;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class SongListActivity extends NowPlayingActivity
{
    /**
     * -1 when the intent has no "AlbumID" extra; refreshed from the intent on each showAlbum call.
     */
    long albumId;
    LibraryFragment songsFragment;
    SongListBinding songListBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        songListBinding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.activity_song_list, getBinding().baseContainer, true);
        songListBinding.setSongListActivity(this);
        setSupportActionBar(songListBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            songListBinding.albumArt.setTransitionName("albumart");

        showAlbum();
    }

    /**
     * Reads rows from the first one on, building a Song from each until moveToNext fails. If a
     * CursorIndexOutOfBoundsException is thrown, the songs read so far are returned. The cursor is
     * left open, so callers close it.
     */
    private ArrayList<Song> cursorToSongs(Cursor cursor)
    {
        ArrayList<Song> songs = new ArrayList<>();
        cursor.moveToFirst();
        try
        {
            do
            {
                songs.add(MediaUtils.songFromCursor(cursor));
            }
            while (cursor.moveToNext());
        } catch (CursorIndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
        return songs;
    }

    @Override
    protected void refresh()
    {
        // The existing fragment gets a new adapter. showAlbum then finds the fragment by its tag
        // and does not add a second one.
        songsFragment.replaceAdapter(new SongListAdapter2(this, albumId, 1));
        showAlbum();
    }

    private void showAlbum()
    {
        albumId = getIntent().getLongExtra("AlbumID", -1);
        // Check if the fragment is already attached, otherwise start a new fragment
        songsFragment = (LibraryFragment) getSupportFragmentManager().findFragmentByTag("SongsFragmentTAG");
        if (songsFragment == null)
        {
            // Only reached when no fragment with the tag exists, so the fragment is added once and
            // a restored one is reused.
            songsFragment = LibraryFragment.newInstance(new SongListAdapter2(this, albumId, 1));
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, songsFragment, "SongsFragmentTAG")
                    .commit();
        }

        if (albumId > -1)
        {
            // Album name and artist come from library queries keyed by the album id.
            setTitle(MusicLibrary.getAlbumName(this, albumId));
            songListBinding.toolbar.setSubtitle(MusicLibrary.getAlbumArtistName(this, albumId));
            songListBinding.artistText.setText(MusicLibrary.getAlbumArtistName(this, albumId));
        }

        // Scrolls to the song given in the "SongID" extra. A fragment restored after recreation
        // gets its adapter, and its list the scroll position, back only when its view is built.
        if (getIntent().hasExtra("SongID") && songsFragment.getAdapter() != null)
        {
            long songId = getIntent().getLongExtra("SongID", -1);
            // findPosition maps the song id to its row in this album's list, and the list scrolls
            // there.
            songsFragment.scrollToPosition(((SongListAdapter2) songsFragment.getAdapter()).findPosition(songId));
        }

        // Smoothly hide/show album art as it is collapsed/expanded by AppBar
        songListBinding.appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                // verticalOffset runs from 0 when expanded to -totalScrollRange when collapsed, so
                // percentage runs from 1 down to 0. Art stays opaque until half collapsed, then
                // fades linearly. Example: range 400, verticalOffset = -300 gives percentage 0.25
                // and alpha 0.5.
                float percentage = 1.0f - (verticalOffset * -1.0f / songListBinding.appBar.getTotalScrollRange());
                float alpha = percentage > 0.5 ? 1.0f : percentage * 2;
                songListBinding.albumArt.setAlpha(alpha);
            }

        });

        // With no album there is no art to load, so the method returns before the database is
        // queried.
        if (albumId == -1)
        {
            songListBinding.albumArt.setVisibility(View.GONE);
            return;
        } else songListBinding.albumArt.setVisibility(View.VISIBLE);

        // Set maximum imageview size in landscape to avoid causing half of screen to have no content
        if (getResources().getDisplayMetrics().widthPixels >= getResources().getDisplayMetrics().heightPixels)
        {
            // In landscape (width at least height) the art is capped at half the screen height on
            // both sides; for example, a height of 1080 px gives at most 540 x 540.
            songListBinding.albumArt.setMaxWidth((int) (getResources().getDisplayMetrics().heightPixels / 2.0f));
            songListBinding.albumArt.setMaxHeight((int) (getResources().getDisplayMetrics().heightPixels / 2.0f));
            songListBinding.albumArt.setAdjustViewBounds(false);
            songListBinding.albumArt.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // The database and cursor are opened here on the UI thread, read on the background thread
        // and closed in showArt, back on the UI thread.
        final SQLiteDatabase database = getDbHelper().getSongDatabase();
        final Cursor cursor = database.query("SongList", MusicLibrary.songColumns, "album_id = ?", new String[]{"" + albumId}, null, null, null);

        try
        {
            final AsyncTask asyncTask = new AsyncTask()
            {
                @Override
                protected Bitmap doInBackground(Object[] objects)
                {
                    // The raw AsyncTask passes Object arrays, so the arguments are cast here and
                    // the result is cast back in onPostExecute.
                    return decodeArt((Void[]) objects);
                }

                @Override
                protected void onPostExecute(Object o)
                {
                    showArt((Bitmap) o);
                }

                protected Bitmap decodeArt(Void[] params)
                {
                    if (cursor != null)
                    {
                        try
                        {
                            // The art of the whole album is taken from its first song, requested
                            // at 512 x 512.
                            cursor.moveToFirst();
                            Song song = MediaUtils.songFromCursor(cursor);
                            return AlbumArtLoader.loadAlbumArt(SongListActivity.this, song, 512, 512);
                        } catch (CursorIndexOutOfBoundsException e)
                        {
                            // Returning null leaves the image view as it is; showArt still closes
                            // the cursor and database.
                            return null;
                        } catch (SQLiteDatabaseLockedException e)
                        {
                            e.printStackTrace();
                            return null;
                        }
                    } else return null;
                }

                protected void showArt(final Bitmap bitmap)
                {
                    // A null bitmap leaves the current image as it is, but the cleanup below still
                    // runs.
                    if (bitmap != null)
                    {
                        // Show the art after a short delay
                        new Handler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                songListBinding.albumArt.setImageBitmap(bitmap);
                            }

                        }, 75);
                    }

                    // Closing here rather than in decodeArt keeps the cursor open until the
                    // background read has finished.
                    cursor.close();
                    database.close();
                }

            };

            // THREAD_POOL_EXECUTOR lets the art load run alongside other tasks instead of waiting
            // on the serial default executor.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (RejectedExecutionException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void setColors(int primaryColor, int statusColor, boolean animated)
    {
        super.setColors(primaryColor, statusColor, animated);
        int colorFrom = getPrimaryColor();
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, primaryColor);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animator)
            {
                if (!((MyApplication) getApplication()).getSettings().getBoolean("TranslucentSkinEnabled"))
                    songListBinding.appBar.setBackgroundColor((int) animator.getAnimatedValue());
                else
                {
                    if (((MyApplication) getApplication()).getSettings().getBoolean("DarkSkinEnabled"))
                        songListBinding.appBar.setBackgroundColor(Color.TRANSPARENT);
                    else
                    {
                        songListBinding.appBar.setBackgroundColor(Color.BLACK);
                        songListBinding.appBar.getBackground().setAlpha(64);
                    }
                    // Suppress shadow if background is translucent
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        songListBinding.appBar.setElevation(0.0f);
                }
            }

        });
        colorAnimation.setDuration(animated ? 400 : 0);
        colorAnimation.start();

        // songsFragment is null until showAlbum has run, and the forward is skipped until then.
        if (songsFragment != null)
            songsFragment.onColorChanged(primaryColor, statusColor, animated);
    }

    @Override
    public void onSongId(long id)
    {
        super.onSongId(id);
        // When the parent reports a song id, the list scrolls to that song's row as found by the
        // adapter.
        songsFragment.scrollToPosition(((SongListAdapter2) songsFragment.getAdapter()).findPosition(id));
    }

    @Override
    public void onBackPressed()
    {
        if (getSheetBehavior().getState() == BottomSheetBehavior.STATE_EXPANDED)
            getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Show the album menu only when an album is shown
        if (albumId > -1)
        {
            // Returning false in the other branch means no menu is shown when no album is set.
            getMenuInflater().inflate(R.menu.menu_album_item, menu);
            return true;
        } else return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_add_to_playlist:
                // The cursor is opened here on the UI thread, read on the background thread by
                // cursorToSongs and closed in onSongsLoaded.
                SQLiteDatabase database = getDbHelper().getSongDatabase();
                final Cursor cursor = database.query("SongList", MusicLibrary.songColumns, "album_id = ?", new String[]{"" + albumId}, null, null, null);
                new AsyncTask()
                {
                    @Override
                    protected Object doInBackground(Object[] params)
                    {
                        return loadSongs((Void[]) params);
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    protected void onPostExecute(Object object)
                    {
                        onSongsLoaded((ArrayList<Song>) object);
                    }

                    protected ArrayList<Song> loadSongs(Void[] params)
                    {
                        return cursorToSongs(cursor);
                    }

                    protected void onSongsLoaded(ArrayList<Song> songs)
                    {
                        super.onPostExecute(songs);
                        // The picker dialog is shown from onPostExecute, on the UI thread, with
                        // every song of the album.
                        PlaylistPickerDialogFragment.newInstance(songs).show(getSupportFragmentManager(), "PickPlayListsFragment");
                        cursor.close();
                    }

                }.execute(new Void[0]);
                return true;
            case R.id.menu_queue:
                final SQLiteDatabase queueDatabase = getDbHelper().getSongDatabase();
                final Cursor queueCursor = queueDatabase.query("SongList", MusicLibrary.songColumns, "album_id = ?", new String[]{"" + albumId}, null, null, null);
                new AsyncTask()
                {
                    @Override
                    protected Object doInBackground(Object[] params)
                    {
                        return loadSongs((Void[]) params);
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    protected void onPostExecute(Object object)
                    {
                        onSongsLoaded((ArrayList<Song>) object);
                    }

                    protected ArrayList<Song> loadSongs(Void[] params)
                    {
                        return cursorToSongs(queueCursor);
                    }

                    protected void onSongsLoaded(ArrayList<Song> songs)
                    {
                        super.onPostExecute(songs);
                        // The album's songs are appended to the playback service's current
                        // playlist.
                        getPlaybackService().getPlaylistManager().addSongs(songs);
                        queueCursor.close();
                        queueDatabase.close();
                    }

                }.execute(new Void[0]);
                return true;
            case R.id.menu_play:
                final SQLiteDatabase playDatabase = getDbHelper().getSongDatabase();
                final Cursor playCursor = playDatabase.query("SongList", MusicLibrary.songColumns, "album_id = ?", new String[]{"" + albumId}, null, null, null);
                new AsyncTask()
                {
                    @Override
                    protected Object doInBackground(Object[] params)
                    {
                        return loadSongs((Void[]) params);
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    protected void onPostExecute(Object object)
                    {
                        onSongsLoaded((ArrayList<Song>) object);
                    }

                    protected ArrayList<Song> loadSongs(Void[] params)
                    {
                        return cursorToSongs(playCursor);
                    }

                    protected void onSongsLoaded(ArrayList<Song> songs)
                    {
                        super.onPostExecute(songs);
                        playCursor.close();
                        playDatabase.close();
                        // The current list is cleared first, then the album is set as the new
                        // playlist starting at index 0, its first song, and this activity class is
                        // registered with the service.
                        getPlaybackService().getPlaylistManager().clear();
                        getPlaybackService().setPlaylist(songs, 0);
                        getPlaybackService().setLibraryActivity(SongListActivity.class);
                    }

                }.execute(new Void[0]);
                return true;
            case R.id.menu_artist:
                Intent artistIntent = new Intent(this, ArtistDetailActivity.class);
                // The artist screen is opened for the album's artist, looked up from the album id.
                artistIntent.putExtra("ArtistID", MusicLibrary.getAlbumArtistId(this, albumId));
                startActivity(artistIntent);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        // Items not handled here go to the parent activity.
        return super.onOptionsItemSelected(item);
    }

}
