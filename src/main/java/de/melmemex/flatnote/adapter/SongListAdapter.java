/*
 * Lists every row of the music library's SongList table in a RecyclerView, sorted by song name
 * without regard to case and optionally narrowed by a text filter. Tapping a row adds the song to
 * the given playlist or removes it, and tints the row to show that it is in. For the favourites
 * playlist the song's fave column in the database is updated as well. These changes stay in memory
 * until savePlaylist writes the playlist. The constructor, setFilter and clearFilter rerun the
 * query through loadCursor, and bindSong copies the cursor's row into the holder's Song. A
 * settings listener, added when the adapter is attached to the RecyclerView and removed when it is
 * detached, forces a full rebind when the menu-button or album-art setting changes.
 */
package de.melmemex.flatnote.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lb.recyclerview_fast_scroller.RecyclerViewFastScroller;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.NowPlayingActivity;
import de.melmemex.flatnote.art.AlbumArtLoader;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.art.SmartPlaylists;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Playlist;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.view.RippleFrame;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class SongListAdapter extends RecyclerView.Adapter implements RecyclerViewFastScroller.a, ColorListener, Releasable, Filterable {
    /**
     * Taken from NowPlayingActivity every time loadCursor runs, so the context must be that
     * activity.
     */
    private MusicLibrary databaseHelper;
    /**
     * One cursor is shared by all holders and moved to each position before it is read. It is null
     * after release or when the first query fails.
     */
    private Cursor cursor;
    private Context context;
    private LayoutInflater inflater;
    private int neutralColor;
    /**
     * Holds only the holders that are attached to the window right now, so onColorChanged can
     * refresh their ripple and tint.
     */
    private ArrayList<SongViewHolder> viewHolders = new ArrayList<>();
    private Settings2 settings;
    /**
     * This is the playlist being edited. Rows are matched to its songs by path, ignoring case.
     */
    private Playlist playlist;
    /**
     * Replaced in the constructor by the app_bar_height dimension in pixels, cut down to an int.
     * It is used as both the width and the height of the album art.
     */
    private int appBarHeight = 10;
    /**
     * Only these two keys change how rows look, so any other key is ignored.
     */
    private Settings2.SettingsListener settingsListener = new Settings2.SettingsListener() {
        @Override
        public void onSettingChanged(String key) {
            if (key.equals("HideContextMenuButton") || key.equals("ShowAlbumArtTrackList")) {
                notifyDataSetChanged();
            }
        }
    };

    /**
     * The projection for every query. bindSong reads each of these columns by name.
     */
    private static final String[] SONG_COLUMNS = {
            "_id",
            "path",
            "song_name",
            "artist_name",
            "album_name",
            "tracknum",
            "duration_long",
            "duration_text",
            "artist_id",
            "album_id"
    };

    /**
     * A null selection with null args queries every row. setFilter fills both, and clearFilter
     * resets both to null.
     */
    private String selection = null;
    private String[] selectionArgs = null;
    private SQLiteDatabase database;

    /**
     * A holder keeps a copy of its row's Song from the last bind. onColorChanged uses that copy to
     * decide the tint without going back to the cursor.
     */
    class SongViewHolder extends RecyclerView.ViewHolder {
        Song song = new Song();
        RippleFrame rippleFrame;
        TextView titleView;
        TextView artistView;
        TextView albumView;
        TextView durationView;
        ImageButton menuButton;
        ImageView albumArtView;
        FrameLayout albumArtContainer;
        /**
         * The album-art load still in progress for this holder, if any. It is cancelled when the
         * holder is bound again, and it clears itself once it finishes.
         */
        private AsyncTask<SongViewHolder, Void, Bitmap> loadTask;

        public SongViewHolder(View view) {
            super(view);

            this.rippleFrame = (RippleFrame) view.findViewById(R.id.rippleFrame);
            this.titleView = (TextView) view.findViewById(R.id.textView_songName);
            this.artistView = (TextView) view.findViewById(R.id.textView_artistName);
            this.albumView = (TextView) view.findViewById(R.id.textView_albumName);
            this.durationView = (TextView) view.findViewById(R.id.textView_trackDuration);
            this.menuButton = (ImageButton) view.findViewById(R.id.imageButton_menu);
            this.albumArtView = (ImageView) view.findViewById(R.id.albumartView);
            this.albumArtContainer = (FrameLayout) view.findViewById(R.id.albumArtContainer);

            rippleFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlaylistEntry();
                }
            });
        }

        /**
         * Moves the shared cursor to this holder's current adapter position and builds a Song from
         * that row. Any other code that relies on where the cursor points must move it again
         * afterwards.
         */
        private Song currentSong() {
            cursor.moveToPosition(getAdapterPosition());
            return MediaUtils.songFromCursor(cursor);
        }

        /**
         * A song is in the playlist when its path matches one already there, ignoring case. If it
         * is missing it is added, otherwise its first match is removed. The row tint uses alpha 55
         * out of 255.
         */
        private void togglePlaylistEntry() {
            int playlistIndex = indexOfSong(currentSong());
            if (playlistIndex == -1) {
                itemView.setBackgroundColor( ColorUtils.setAlphaComponent(neutralColor, 55));
                // The cursor is read again here, so the Song added is a new object, not the one
                // returned by the lookup above.
                playlist.songs.add(currentSong());

                // Update database if this is the favorites playlist
                if (playlist.path.equals(SmartPlaylists.favoritesUri)) {
                    // The database is changed only for the favourites playlist and only when the
                    // song has an id of 0 or more. Each change opens its own database and closes
                    // it after the single update.
                    if (currentSong().id > -1) {
                        SQLiteDatabase quickDatabase = new MusicLibrary(context).getSongDatabase();
                        ContentValues values = new ContentValues();
                        values.put("fave", 1);
                        String whereClause = "_id = ?";
                        String[] whereArgs = {"" + currentSong().id};
                        quickDatabase.update("SongList", values, whereClause, whereArgs);
                        quickDatabase.close();
                    }
                }
            } else {
                // Removes only the first match, so a duplicate path later in the list stays.
                playlist.songs.remove(playlistIndex);
                // A transparent background removes the tint.
                itemView.setBackgroundColor(Color.TRANSPARENT);

                if (playlist.path.equals(SmartPlaylists.favoritesUri)) {
                    if (currentSong().id > -1) {
                        SQLiteDatabase quickDatabase = new MusicLibrary(context).getSongDatabase();
                        ContentValues values = new ContentValues();
                        values.put("fave", 0);
                        String whereClause = "_id = ?";
                        String[] whereArgs = {"" + currentSong().id};
                        quickDatabase.update("SongList", values, whereClause, whereArgs);
                        quickDatabase.close();
                    }
                }
            }
        }

        /**
         * Loads a square bitmap of the given size in pixels on the shared thread pool, then shows
         * it with a fade-in. Until then the art view is hidden, so a recycled row never shows the
         * previous song's art.
         */
        public void loadAlbumArt(final Song song,
                                 final int size) {
            // Cancel previous load task
            albumArtView.setVisibility(View.GONE);
            // A new bind cancels any load still running for this holder, and the cancelled task
            // then skips showing its bitmap.
            if (loadTask != null) {
                loadTask.cancel(true);
            }

            try {
                // start load task
                loadTask = new AsyncTask<SongViewHolder, Void, Bitmap>() {

                    private SongViewHolder holder;

                    @Override
                    protected Bitmap doInBackground(final SongViewHolder... params) {
                        this.holder = params[0];
                        return loadBitmap(params[0]);
                    }

                    @Override
                    protected void onPostExecute(final Bitmap bitmap) {
                        showBitmap(bitmap);
                    }

                    // Runs on the background thread. The song and size are the final parameters
                    // captured when the task was made, not whatever the holder has now.
                    protected Bitmap loadBitmap(final SongViewHolder... params) {
                        this.holder = params[0];
                        return AlbumArtLoader.loadAlbumArtScaled(context, song, size, size);
                    }

                    protected void showBitmap(final Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // A null bitmap or a cancelled task leaves the view hidden. The animation
                        // only runs when a context is present.
                        if (bitmap != null && !isCancelled()) {
                            holder.albumArtView.setImageBitmap(bitmap);
                            holder.albumArtView.setVisibility(View.VISIBLE);
                            if (context != null) {
                                holder.albumArtView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.albumart_fade_in));
                            }
                        }
                        // This clears the holder's field once the task has finished.
                        loadTask = null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

            } catch (RejectedExecutionException ex) {
                // When the executor refuses the task, the exception is printed, and the art stays
                // hidden for this bind.
                ex.printStackTrace();
            }
        }
    }

    public SongListAdapter(Context context, Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
        this.inflater = LayoutInflater.from(context);
        this.neutralColor = ContextCompat.getColor(context, R.color.neutralColor);
        this.settings = ((MyApplication) context.getApplicationContext()).getSettings();
        // getDimension converts the value to pixels before it is cast.
        this.appBarHeight = (int) context.getResources().getDimension(R.dimen.app_bar_height);

        // The first query runs in the constructor, so the context must already be a
        // NowPlayingActivity at that point.
        loadCursor();
    }

    /**
     * Compares paths in lower case, so "A.mp3" and "a.mp3" count as the same song.
     */
    private boolean isInPlaylist(Song song) {
        for (int i=0; i<this.playlist.songs.size(); i++) {
            if (playlist.songs.get(i).path.toLowerCase().equals(song.path.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same matching as isInPlaylist. Returns the first matching index, or -1 if there is none.
     */
    private int indexOfSong(Song song) {
        for (int i=0; i<this.playlist.songs.size(); i++) {
            if (playlist.songs.get(i).path.toLowerCase().equals(song.path.toLowerCase())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reruns the query with the current selection, sorted by song_name ignoring case, and closes
     * the cursor it replaces. On SQLiteException the previous cursor, or null, stays in place.
     */
    private void loadCursor() {
        databaseHelper = ((NowPlayingActivity) context).getDbHelper();
        database = databaseHelper.getSongDatabase();
        // The old cursor is closed only after the new query has succeeded. If the query fails, the
        // view keeps its current rows.
        Cursor oldCursor = cursor;
        try {
            cursor = database.query(
                    "SongList",
                    SONG_COLUMNS,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    "song_name COLLATE NOCASE ASC"
            );
            if (oldCursor != null)
                oldCursor.close();
        } catch (SQLiteException ex) {
        }
    }

    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.viewholder_song_list, parent, false);
        return new SongViewHolder(view);
    }

    /**
     * Gives the fast scroller its section letter from the upper-cased first character of song_name
     * at that position. A null cursor gives a space.
     */
    @Override
    public String a(int position) {
        if (cursor == null) {
            return " ";
        }
        cursor.moveToPosition(position);
        String songName = cursor.getString(cursor.getColumnIndex("song_name")).toUpperCase();
        return Character.toString(songName.charAt(0));
    }

    /**
     * A null cursor or a query error while counting gives 0 rows, so the list shows as empty
     * instead of failing.
     */
    @Override
    public int getItemCount() {
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } catch (SQLiteException ex) {
            return 0;
        }
    }

    /**
     * The listener is added on every attach, and onDetachedFromRecyclerView removes it.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        settings.addListener(settingsListener);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        trackViewHolder((SongViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        untrackViewHolder((SongViewHolder) holder);
    }

    /**
     * The listener field is set to null after it is removed, so a second detach does not try to
     * remove it again. The song database is closed here as well.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (settingsListener != null) {
            settings.removeListener(settingsListener);
            settingsListener = null;
        }
        database.close();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSong((SongViewHolder) holder, position);
    }

    /**
     * Closes the cursor and the database. After this, getItemCount returns 0 and bindSong does
     * nothing.
     */
    @Override
    public void release() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        database.close();
    }

    /**
     * Refreshes the ripple and the tint of the attached holders with the new colour, using each
     * holder's Song from its last bind. The tint here uses alpha 33, while bindSong and the toggle
     * use 55.
     */
    @Override
    public void onColorChanged(int color, int secondary, boolean animate) {
        this.neutralColor = color;
        for (int i=0; i<viewHolders.size(); i++) {
            viewHolders.get(i).rippleFrame.setRippleColor(neutralColor);
            if (isInPlaylist(viewHolders.get(i).song)) {
                viewHolders.get(i).itemView.setBackgroundColor(ColorUtils.setAlphaComponent(neutralColor, 33));
            } else {
                viewHolders.get(i).itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Each of the three columns is tested against the same pattern, and both sides are upper-cased
     * so that case does not matter. For example, a filter of "beat" becomes "%BEAT%", which
     * matches "Beatles" in artist_name. The query is rerun and every row is rebound.
     */
    @Override
    public void setFilter(String filter) {
        this.selection = "UPPER(song_name) LIKE ? OR "
                + "UPPER(artist_name) LIKE ? OR "
                + "UPPER(album_name) LIKE ?";
        this.selectionArgs = new String[] {
                "%" + filter.toUpperCase() + "%",
                "%" + filter.toUpperCase() + "%",
                "%" + filter.toUpperCase() + "%"
        };
        loadCursor();
        notifyDataSetChanged();
    }

    /**
     * Goes back to the query without a WHERE clause and rebinds every row.
     */
    @Override
    public void clearFilter() {
        this.selection = null;
        this.selectionArgs = null;
        loadCursor();
        notifyDataSetChanged();
    }

    /**
     * Every column is copied into holder.song before the views are set. isInPlaylist below needs
     * song.path to be current.
     */
    public void bindSong(SongViewHolder holder, int position) {
        if (cursor == null) {
            return;
        }
        cursor.moveToPosition(position);
        // The ripple colour is set again on every bind, so recycled holders pick up the latest
        // colour.
        holder.rippleFrame.setRippleColor(neutralColor);
        holder.song.path = cursor.getString(cursor.getColumnIndex("path"));
        holder.song.id = cursor.getLong(cursor.getColumnIndex("_id"));
        holder.song.artistId = cursor.getLong(cursor.getColumnIndex("artist_id"));
        holder.song.albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
        holder.song.trackNumber = cursor.getInt(cursor.getColumnIndex("tracknum"));
        holder.song.title = cursor.getString(cursor.getColumnIndex("song_name"));
        holder.song.album = cursor.getString(cursor.getColumnIndex("album_name"));
        holder.song.artist = cursor.getString(cursor.getColumnIndex("artist_name"));
        holder.song.durationText = cursor.getString(cursor.getColumnIndex("duration_text"));
        holder.song.duration = cursor.getLong(cursor.getColumnIndex("duration_long"));
        holder.titleView.setText(holder.song.title);
        holder.artistView.setText(holder.song.artist);
        holder.albumView.setText(holder.song.album);
        holder.durationView.setText(holder.song.durationText);

        // Album art is shown only when the setting is on. Otherwise the whole container is hidden
        // and no load is started.
        if (settings.getBoolean("ShowAlbumArtTrackList")) {
            holder.albumArtContainer.setVisibility(View.VISIBLE);
            holder.loadAlbumArt(holder.song, appBarHeight);
        } else {
            holder.albumArtContainer.setVisibility(View.GONE);
        }

        // This adapter never shows the row menu button.
        holder.menuButton.setVisibility(View.GONE);
        if (isInPlaylist(holder.song)) {
            holder.itemView.setBackgroundColor(ColorUtils.setAlphaComponent(neutralColor, 55));
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Writes the playlist's current songs. Toggling rows only changes the list in memory until
     * this is called.
     */
    public void savePlaylist() {
        this.playlist.save(this.context);
    }

    /**
     * Keeps viewHolders limited to the attached holders, which is the set onColorChanged recolours.
     */
    public void trackViewHolder(SongViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        viewHolders.add(holder);
    }

    /**
     * Calls the adapter's default detach callback, then drops the holder so that onColorChanged no
     * longer recolours it.
     */
    public void untrackViewHolder(SongViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        viewHolders.remove(holder);
    }
}
