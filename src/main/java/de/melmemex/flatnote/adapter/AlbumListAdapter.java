/*
 * Lists albums from the AlbumList table in a RecyclerView, either all albums or those of one
 * artist, optionally narrowed by a text filter. One cursor is shared by binding, the fast-scroller
 * letter and each holder's album-id lookup, so every read first moves it to a position. Binding
 * runs a second query on SongList per album to count tracks, choose the artist line and start an
 * asynchronous art load. Holders attached to the window are tracked so accent-color changes reach
 * visible rows. release() closes the cursor and database and drops the context, so it must be the
 * last call made on the adapter.
 */
package de.melmemex.flatnote.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lb.recyclerview_fast_scroller.RecyclerViewFastScroller;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.ArtistDetailActivity;
import de.melmemex.flatnote.activity.NowPlayingActivity;
import de.melmemex.flatnote.activity.SongListActivity;
import de.melmemex.flatnote.art.AlbumArtLoader;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.tags.PlaylistPickerDialogFragment;
import de.melmemex.flatnote.view.RippleFrame;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class AlbumListAdapter extends RecyclerView.Adapter implements RecyclerViewFastScroller.a, ColorListener, Releasable, Filterable {

    private Context context;
    private LayoutInflater inflater;
    private MusicLibrary dbHelper;
    private SQLiteDatabase database;
    /**
     * Rows of AlbumList for the current artist and filter, ordered by album name without regard to
     * case; replaced by each successful loadCursor.
     */
    private Cursor cursor;
    /**
     * Holders currently attached to the window; they are added and removed by the attach and
     * detach callbacks.
     */
    private ArrayList<AlbumHolder> boundHolders;
    /**
     * These persist between reloads: setFilter and clearFilter set them, and loadCursor fills them
     * for an artist when both are null.
     */
    private String selection = null;
    private String[] selectionArgs = null;
    /**
     * -1 means every album; any other value restricts queries to that artist.
     */
    long artistId = -1;
    /**
     * Ripple color applied to each holder on bind and pushed to attached holders by
     * onColorChanged.
     */
    private int accentColor;
    private Settings2 settings;

    private static final String[] ALBUM_COLUMNS = {
            "_id",
            "album_name",
            "artist_id"
    };

    /**
     * Only the columns bindAlbumHolder reads to build the art Song and the artist line.
     */
    private static final String[] SONG_COLUMNS = {
            "_id",
            "path",
            "song_name",
            "artist_name",
            "album_name"
    };

    /**
     * Loads every album (artistId -1). The context must be a NowPlayingActivity, because
     * loadCursor takes the database helper from it.
     */
    public AlbumListAdapter(Context context) {
        boundHolders = new ArrayList<>();
        this.context = context;
        inflater = LayoutInflater.from(context);
        accentColor = ContextCompat.getColor(context, R.color.neutralColor);
        settings = ((MyApplication) context.getApplicationContext()).getSettings();
        loadCursor(-1);
    }

    /**
     * Same as the other constructor, but restricted to the given artist.
     */
    public AlbumListAdapter(Context context, long artistId) {
        boundHolders = new ArrayList<>();
        this.context = context;
        inflater = LayoutInflater.from(context);
        accentColor = ContextCompat.getColor(context, R.color.neutralColor);
        settings = ((MyApplication) context.getApplicationContext()).getSettings();
        loadCursor(artistId);
    }

    /**
     * If there is no database or the query throws, the cursor keeps its previous value, or stays
     * null. A replaced cursor is closed.
     */
    private void loadCursor(long artistId) {
        // save the ID in case we need to reload the cursor
        this.artistId = artistId;

        // get database
        dbHelper = ((NowPlayingActivity) context).getDbHelper();
        database = dbHelper.getAlbumDatabase();
        if (database == null) {
            return;
        }
        // The old cursor is kept aside and closed only after a new query succeeds. A failing query
        // therefore leaves the adapter with the cursor it already had.
        Cursor oldCursor = cursor;

        // load all albums if no artist ID is specified
        if (artistId == -1) {
            try {
                cursor = database.query(
                        "AlbumList",
                        ALBUM_COLUMNS,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        "album_name COLLATE NOCASE ASC");
            } catch (SQLiteException e) {
                return;
            }
        } else {
            // artist ID is available - create selection if it's not already created, then load query
            if (selection == null || selectionArgs == null) {
                selection = "artist_id = ?";
                selectionArgs = new String[]{"" + artistId};
            }

            try {
                cursor = database.query(
                        "AlbumList",
                        ALBUM_COLUMNS,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        "album_name COLLATE NOCASE ASC"
                );
            } catch (SQLiteException e) {
                return;
            }
        }
        if (oldCursor != null)
            oldCursor.close();
    }

    /**
     * The copy queries again with the same artist and keeps the accent color. It starts with no
     * filter, because selection and selectionArgs are not carried over.
     */
    public AlbumListAdapter copy() {
        AlbumListAdapter a = new AlbumListAdapter(context, artistId);
        a.accentColor = accentColor;
        return a;
    }

    /**
     * The list layout is used when the setting for the current orientation equals 1. Any other
     * value, or an orientation that is neither portrait nor landscape, gives the card layout. Both
     * layouts are bound through the same AlbumHolder, so both must contain all the view IDs it
     * looks up.
     */
    public AlbumHolder createHolder(ViewGroup parent, int viewType) {
        int orientation = context.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT && ((MyApplication) context.getApplicationContext()).getSettings().getInteger("AlbumCardsPortrait") == 1) {
            View view = inflater.inflate(R.layout.viewholder_album_list, parent, false);
            return new AlbumHolder(view);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE && ((MyApplication) context.getApplicationContext()).getSettings().getInteger("AlbumCardsLandscape") == 1) {
            View view = inflater.inflate(R.layout.viewholder_album_list, parent, false);
            return new AlbumHolder(view);
        } else {
            View view = inflater.inflate(R.layout.viewholder_album_card, parent, false);
            return new AlbumHolder(view);
        }

    }

    // first letter of the album name, shown in the fast scroller bubble
    @Override
    public String a(int position) {
        if (cursor == null) {
            return " ";
        }

        cursor.moveToPosition(position);
        String name = cursor.getString(cursor.getColumnIndex("album_name"));
        if (name == null || name.length() < 1) {
            return " ";
        } else {
            // The whole name is uppercased before its first character is taken, so "abbey road"
            // yields "A".
            name = name.toUpperCase();
            name = name.charAt(0) + "";
            return name;
        }
    }

    @Override
    public int getItemCount() {
        if (cursor == null) {
            return 0;
        } else {
            // An IllegalStateException from the cursor triggers a reload and a fresh count; a
            // reload that cannot replace the cursor counts as zero items, as does an
            // SQLiteException.
            try {
                return cursor.getCount();
            } catch (SQLiteException e) {

            } catch (IllegalStateException e) {
                Cursor failed = cursor;
                loadCursor(artistId);
                // loadCursor leaves the field unchanged when it fails, so finding the same
                // reference means there is no new cursor. Returning 0 there stops the recursion
                // from repeating forever.
                return cursor == failed ? 0 : getItemCount();
            }
        }
        return 0;
    }

    /**
     * After this the cursor and album database are closed and context is null. Art tasks still
     * running check context before animating.
     */
    @Override
    public void release() {
        if (cursor != null) {
            cursor.close();
        }
        if (database != null) {
            database.close();
        }
        boundHolders.clear();
        context = null;
    }

    /**
     * Only attached holders are updated here; the others pick up accentColor at their next bind.
     */
    @Override
    public void onColorChanged(int color, int secondary, boolean animate) {
        accentColor = color;
        for (int i = 0; i < boundHolders.size(); i++) {
            boundHolders.get(i).rippleFrame.setRippleColor(accentColor);
        }
    }

    /**
     * Called from onViewAttachedToWindow; it runs the base attach callback and then starts
     * tracking the holder for color updates.
     */
    public void trackHolder(AlbumHolder holder) {
        super.onViewAttachedToWindow(holder);
        boundHolders.add(holder);
    }

    public void untrackHolder(AlbumHolder holder) {
        super.onViewDetachedFromWindow(holder);
        boundHolders.remove(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    class AlbumHolder extends RecyclerView.ViewHolder {

        ImageView albumArtView, albumArtBackgroundView;
        TextView albumNameView;
        TextView artistNameView;
        TextView trackCountView;
        RippleFrame rippleFrame;
        AppCompatImageButton menuButton;
        /**
         * The art load in flight for this holder. It is cancelled when the holder is bound again,
         * so a late bitmap from an earlier album cannot overwrite the new one.
         */
        private AsyncTask<AlbumHolder, Void, Bitmap> currentTask;

        public AlbumHolder(View itemView) {
            super(itemView);
            rippleFrame = (RippleFrame) itemView.findViewById(R.id.rippleFrame);
            albumNameView = (TextView) itemView.findViewById(R.id.textView_albumName);
            artistNameView = (TextView) itemView.findViewById(R.id.textView_artistName);
            trackCountView = (TextView) itemView.findViewById(R.id.textView_trackCount);
            menuButton = (AppCompatImageButton) itemView.findViewById(R.id.imageButton_menu);
            albumArtView = (ImageView) itemView.findViewById(R.id.albumartView);
            albumArtBackgroundView = (ImageView) itemView.findViewById(R.id.albumartViewBG);

            rippleFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From Lollipop on, the art view is shared with SongListActivity under the
                    // transition name "albumart". Both branches read the album ID from the cursor
                    // at click time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((NowPlayingActivity) context, Pair.create((View) AlbumHolder.this.albumArtView, "albumart"));
                        Intent intent = new Intent(v.getContext(), SongListActivity.class);
                        intent.putExtra("AlbumID", getAlbumId());
                        v.getContext().startActivity(intent, options.toBundle());
                    } else {
                        Intent intent = new Intent(v.getContext(), SongListActivity.class);
                        intent.putExtra("AlbumID", getAlbumId());
                        v.getContext().startActivity(intent);
                    }
                }
            });

            rippleFrame.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showMenu(v);
                    // Returning true consumes the long press, so the click listener does not also
                    // open the song list.
                    return true;
                }
            });

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(v);
                }
            });
        }

        /**
         * Runs on a background thread in all three callers. It reads from the first row until
         * moveToNext returns false. If a CursorIndexOutOfBoundsException is thrown, the songs
         * gathered so far are returned, possibly none.
         */
        private ArrayList<Song> collectSongs(Cursor cursor) {
            ArrayList<Song> songs = new ArrayList<>();
            cursor.moveToFirst();
            try {
                do {
                    songs.add(MediaUtils.songFromCursor(cursor));
                } while (cursor.moveToNext());
            } catch (CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return songs;
        }

        /**
         * The query runs on the calling thread; only reading the rows is done in the background.
         * The cursor and song database stay open until onPostExecute has queued the songs, and are
         * closed there. No sort order is given, so songs are queued in the order the database
         * returns.
         */
        private void enqueueAlbum() {
            final SQLiteDatabase database = dbHelper.getSongDatabase();
            final Cursor cursor = database.query(
                    "SongList",
                    MusicLibrary.songColumns,
                    "album_id = ?",
                    new String[]{"" + getAlbumId()},
                    null,
                    null,
                    null);

            new AsyncTask<Void, Void, ArrayList<Song>>() {
                @Override
                protected ArrayList<Song> doInBackground(Void... params) {
                    return collectSongs(cursor);
                }

                @Override
                protected void onPostExecute(ArrayList<Song> songs) {
                    super.onPostExecute(songs);
                    ((NowPlayingActivity) context).getPlaybackService().getPlaylistManager().addSongs(songs);
                    cursor.close();
                    database.close();
                }
            }.execute();
        }

        /**
         * Unlike enqueueAlbum, songs are ordered by track number. The current playlist is cleared
         * and replaced with them, starting at index 0. The bottom sheet is then expanded and
         * SongListActivity is set as the library activity.
         */
        private void playAlbumNow() {
            final SQLiteDatabase database = dbHelper.getSongDatabase();
            final Cursor cursor = database.query(
                    "SongList",
                    MusicLibrary.songColumns,
                    "album_id = ?",
                    new String[]{"" + getAlbumId()},
                    null,
                    null,
                    "tracknum  ASC");

            new AsyncTask<Void, Void, ArrayList<Song>>() {
                @Override
                protected ArrayList<Song> doInBackground(Void... params) {
                    return collectSongs(cursor);
                }

                @Override
                protected void onPostExecute(ArrayList<Song> songs) {
                    super.onPostExecute(songs);
                    cursor.close();
                    database.close();
                    ((NowPlayingActivity) itemView.getContext()).getPlaybackService().getPlaylistManager().clear();
                    ((NowPlayingActivity) itemView.getContext()).getPlaybackService().setPlaylist(songs, 0);
                    ((NowPlayingActivity) itemView.getContext()).getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                    ((NowPlayingActivity) itemView.getContext()).getPlaybackService().setLibraryActivity(SongListActivity.class);
                }
            }.execute();
        }

        /**
         * Moves the shared cursor to the holder's current adapter position and reads the _id
         * there. After a filter reload, this refers to the row at that position in the new cursor.
         */
        private long getAlbumId() {
            cursor.moveToPosition(getAdapterPosition());
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }

        /**
         * Returns true for the four handled items and false for any other, leaving those to other
         * handlers.
         */
        private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.menu_play:
                        playAlbumNow();
                        return true;

                    case R.id.menu_queue:
                        enqueueAlbum();
                        return true;

                    case R.id.menu_artist:
                        Intent intent = new Intent(context, ArtistDetailActivity.class);
                        intent.putExtra("ArtistID", MusicLibrary.getAlbumArtistId(context, getAlbumId()));
                        context.startActivity(intent);
                        return true;

                    // Collects the album's songs the same way as enqueueAlbum, then passes them to
                    // the playlist picker instead of the queue; the cursor and database are closed
                    // afterwards.
                    case R.id.menu_add_to_playlist:
                        final SQLiteDatabase database = dbHelper.getSongDatabase();
                        final Cursor cursor = database.query(
                                "SongList",
                                MusicLibrary.songColumns,
                                "album_id = ?",
                                new String[]{"" + getAlbumId()},
                                null, null, null);

                        new AsyncTask<Void, Void, ArrayList<Song>>() {
                            @Override
                            protected ArrayList<Song> doInBackground(Void... params) {
                                return collectSongs(cursor);
                            }

                            @Override
                            protected void onPostExecute(ArrayList<Song> songs) {
                                super.onPostExecute(songs);
                                PlaylistPickerDialogFragment.newInstance(songs).show(((NowPlayingActivity) context).getSupportFragmentManager(), "PickPlayListsFragment");
                                cursor.close();
                                database.close();
                            }
                        }.execute();
                        return true;
                }
                return false;
            }
        };


        public void showMenu(View v) {
            PopupMenu popup = new PopupMenu(context, v);
            popup.getMenuInflater().inflate(R.menu.menu_album_item, popup.getMenu());

            // The artist entry is removed when the list is already inside an artist detail screen,
            // or when bindAlbumHolder has set the various-artists label, since then there is no
            // single artist to open.
            if (itemView.getContext() instanceof ArtistDetailActivity || artistNameView.getText().equals(context.getString(R.string.variousArtists))) {
                popup.getMenu().removeItem(R.id.menu_artist);
            }

            popup.setOnMenuItemClickListener(menuItemClickListener);
            popup.show();
        }

        /**
         * The art view is hidden at once, so a recycled row does not show the previous album's art
         * while loading. The holder itself is passed as the task parameter.
         */
        public void showAlbumArt(final Song song, final int size) {
            albumArtView.setVisibility(View.GONE);

            // cancel current async task if there is one
            if (currentTask != null) {
                currentTask.cancel(true);
            }

            try {
                currentTask = new AsyncTask<AlbumHolder, Void, Bitmap>() {

                    private AlbumHolder holder;

                    @Override
                    protected Bitmap doInBackground(AlbumHolder... albumHolders) {
                        holder = albumHolders[0];
                        return AlbumArtLoader.loadAlbumArtScaled(context, song, size, size);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);

                        // A null bitmap or a cancelled task leaves the view hidden. Clearing
                        // currentTask afterwards means the next bind has nothing to cancel.
                        if (bitmap != null && !isCancelled()) {
                            holder.albumArtView.setImageBitmap(bitmap);
                            holder.albumArtView.setVisibility(View.VISIBLE);

                            if (context != null) {

                                holder.albumArtView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.albumart_fade_in));
                            }

                        } else {
                            holder.albumArtView.setVisibility(View.GONE);
                        }

                        currentTask = null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    public void bindAlbumHolder(final AlbumHolder holder, int position) {
        // Without a cursor the holder keeps whatever it showed before.
        if (cursor == null) {
            return;
        }

        cursor.moveToPosition(position);
        long albumId = cursor.getLong(cursor.getColumnIndex("_id"));
        holder.albumNameView.setText(cursor.getString(cursor.getColumnIndex("album_name")));

        // calculate track count and determine if there are disparate artist names
        int trackCount = 0;
        String artist = "";
        // This queries SongList through the same database handle as the album cursor, matching on
        // the album's _id.
        Cursor songs = database.query("SongList", SONG_COLUMNS, "album_id = ?", new String[]{"" + albumId}, null, null, null);
        if (songs != null) {

            try {
                // For an album with no songs, getString on the empty cursor throws
                // CursorIndexOutOfBoundsException. The catch below then leaves trackCount at 0 and
                // the artist empty, and no art is loaded.
                songs.moveToFirst();
                artist = songs.getString(songs.getColumnIndex("artist_name"));
                // Anything from " feat" onward is cut off, matched without regard to case, so "Foo
                // Feat. Bar" becomes "Foo".
                if (artist != null && artist.toLowerCase().contains(" feat")) {
                    artist = artist.substring(0, artist.toLowerCase().indexOf(" feat"));
                }
                Song song = new Song();
                song.path = songs.getString(songs.getColumnIndex("path"));
                song.id = songs.getLong(songs.getColumnIndex("_id"));
                song.title = songs.getString(songs.getColumnIndex("song_name"));
                song.album = songs.getString(songs.getColumnIndex("album_name"));

                // Before layout the background view has width 0, so 192 px is requested instead.
                int size = holder.albumArtBackgroundView.getWidth();
                size = size == 0 ? 192 : size;
                holder.showAlbumArt(song, size);

                // Rows whose trimmed artist differs from the first row's are counted, not distinct
                // names. For artists A, B, B, C the three later rows all differ, so the count
                // reaches 3 and the label becomes the various-artists string.
                int differentArtists = 0;
                do {
                    trackCount++;
                    if (differentArtists < 3) {
                        String otherArtist = songs.getString(songs.getColumnIndex("artist_name"));
                        if (otherArtist != null && otherArtist.toLowerCase().contains(" feat")) {
                            otherArtist = otherArtist.substring(0, otherArtist.toLowerCase().indexOf(" feat"));
                        }

                        // A null first artist counts as different from any non-null name; two
                        // nulls count as equal.
                        if (artist == null ? otherArtist != null : !artist.equalsIgnoreCase(otherArtist)) {
                            differentArtists++;
                            if (differentArtists == 3) {
                                artist = context.getString(R.string.variousArtists);
                                break;
                            }
                        }
                    }
                } while (songs.moveToNext());
            } catch (CursorIndexOutOfBoundsException e) {

            } catch (SQLiteDatabaseLockedException e) {
                e.printStackTrace();
            }
            songs.close();
        }
        holder.trackCountView.setText(context.getString(R.string.Tracks) + ": " + trackCount);
        holder.artistNameView.setText(artist);
        holder.rippleFrame.setRippleColor(accentColor);

        // The menu button can be hidden by a setting; long-pressing the row still opens the same
        // menu.
        if (settings.getBoolean("HideContextMenuButton")) {
            holder.menuButton.setVisibility(View.GONE);
        } else {
            holder.menuButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAlbumHolder((AlbumHolder) holder, position);
    }

    /**
     * Attach and detach go through trackHolder and untrackHolder, so boundHolders holds exactly
     * the rows onColorChanged can reach.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        trackHolder((AlbumHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        untrackHolder((AlbumHolder) holder);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public long getArtistId() {
        return artistId;
    }

    /**
     * Both sides are uppercased, so LIKE matches regardless of case, and the filter may appear
     * anywhere in the name: "beat" becomes "%BEAT%". Any % or _ in the filter acts as a LIKE
     * wildcard. The artist version wraps the OR in parentheses so the artist_id condition applies
     * to both alternatives.
     */
    @Override
    public void setFilter(String filter) {
        if (artistId == -1) {
            selection = "UPPER(album_name) LIKE ? OR UPPER(artist_name) LIKE ?";
            selectionArgs = new String[]{"%" + filter.toUpperCase() + "%", "%" + filter.toUpperCase() + "%"};
        } else {
            selection = "artist_id = ? AND ( UPPER(album_name) LIKE ? OR UPPER(artist_name) LIKE ? )";
            selectionArgs = new String[]{"" + artistId, "%" + filter.toUpperCase() + "%", "%" + filter.toUpperCase() + "%"};
        }
        loadCursor(artistId);
        notifyDataSetChanged();
    }

    /**
     * With the selection cleared, loadCursor rebuilds the artist-only selection for an artist
     * adapter, or lists every album when artistId is -1.
     */
    @Override
    public void clearFilter() {
        selection = null;
        selectionArgs = null;
        loadCursor(artistId);
        notifyDataSetChanged();
    }


}
