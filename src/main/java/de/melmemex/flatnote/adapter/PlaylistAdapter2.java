/*
 * Shows one playlist's songs in a RecyclerView and lets the user play, reorder, duplicate or
 * remove them. The adapter works directly on the Playlist object. moveItem, addSong and removeItem
 * change playlist.songs and notify the view, and addSong and removeItem also save it.
 * PlaylistViewHolder binds each row, loads album art on a background thread, and sends row taps
 * and popup menu choices back to adapter methods. The most-played and most-skipped smart playlists
 * use a row layout with a count view, which is filled from the SongList table on each bind.
 * Attached holders are tracked so color changes reach them, and a settings listener registered
 * while attached rebinds every row when either of two display settings changes.
 */
package de.melmemex.flatnote.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import de.melmemex.flatnote.activity.ArtistDetailActivity;
import de.melmemex.flatnote.activity.NowPlayingActivity;
import de.melmemex.flatnote.activity.SongListActivity;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Playlist;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.art.AlbumArtLoader;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.art.SmartPlaylists;
import de.melmemex.flatnote.view.RippleFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;

public class PlaylistAdapter2 extends RecyclerView.Adapter implements RecyclerViewFastScroller.a, ColorListener {

    /**
     * Pixel size from R.dimen.app_bar_height, read in the constructor and used as both width and
     * height when album art is scaled. The constructor replaces the 10 before any row is bound.
     */
    private int
            appBarHeight = 10;
    /**
     * Holders currently attached to the window. trackHolder adds them and untrackHolder removes
     * them, so onColorChanged can recolor the visible rows.
     */
    private ArrayList<PlaylistViewHolder>
            attachedHolders = new ArrayList<>();
    private Context
            context;
    private LayoutInflater
            inflater;
    private Playlist
            playlist;
    /**
     * Ripple color applied on every bind. It starts as neutralColor and is replaced in
     * onColorChanged.
     */
    private int
            rippleColor;
    private Settings2
            preferences;
    /**
     * Registered only between onAttachedToRecyclerView and onDetachedFromRecyclerView. Either of
     * the two keys changes how rows are drawn, so all rows are rebound. Other keys are ignored.
     */
    private Settings2.SettingsListener
            preferenceListener = new Settings2.SettingsListener() {
        @Override
        public void onSettingChanged(String key) {
            if (key.equals("HideContextMenuButton") ||
                key.equals("ShowAlbumArtTrackList")) {
                notifyDataSetChanged();
            }
        }
    };

    /**
     * playRandom casts this context to NowPlayingActivity, so that call only works when the
     * adapter is built with that activity.
     */
    public PlaylistAdapter2(Context context, Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
        inflater = LayoutInflater.from(context);
        rippleColor = ContextCompat.getColor(context, R.color.neutralColor);
        preferences = ((MyApplication) context.getApplicationContext()).getSettings();
        appBarHeight = (int) context.getResources().getDimension(R.dimen.app_bar_height);
    }

    /**
     * Chooses the layout by playlist path. The two count-based smart playlists use the smart
     * layout, which must contain R.id.text_smart for the holder's countView. Every other playlist
     * uses the plain song row.
     */
    public PlaylistViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (playlist.path.equals(SmartPlaylists.mostPlayedUri) ||
            playlist.path.equals(SmartPlaylists.mostSkippedUri)) {
            v = inflater.inflate(R.layout.viewholder_song_list_smart, parent, false);
        } else {
            v = inflater.inflate(R.layout.viewholder_song_list, parent, false);
        }
        return new PlaylistViewHolder(v);
    }

    @Override
    public String a(int position) {
        // Returns the upper-cased first character of the title at position. The title must be
        // non-empty, since charAt(0) throws otherwise.
        return Character.toString(playlist.songs.get(position).title.toUpperCase().charAt(0));
    }

    /**
     * Persists the current order. moveItem does not save, so call this once reordering is
     * finished.
     */
    public void savePlaylist() {
        playlist.save(context);
    }

    public void moveItem(int from, int to) {
        // Swaps the two entries instead of shifting the ones between them, so it equals a move
        // only when from and to are adjacent, for example 2 and 3.
        Collections.swap(playlist.songs, from, to);
        notifyItemMoved(from, to);
    }

    @Override
    public void onColorChanged(int color, int secondary, boolean animate) {
        // Stored so that holders bound later get the color in bindSong. secondary and animate are
        // not used.
        rippleColor = color;
        // Only attached holders are updated here. Holders off screen are left alone until they are
        // bound again.
        for (int i = 0; i < attachedHolders.size(); i++) {
            attachedHolders.get(i).rippleFrame.setRippleColor(rippleColor);
        }
    }

    public void untrackHolder(PlaylistViewHolder holder) {
        // Keeps the base class call, then drops the holder so later color changes skip it. Called
        // from onViewDetachedFromWindow.
        super.onViewDetachedFromWindow(holder);
        attachedHolders.remove(holder);
    }

    /**
     * Fills one row. The ripple color is set on every bind, so a reused holder shows the current
     * color. Album art follows the ShowAlbumArtTrackList setting as it is at bind time. For the
     * two count playlists, the count is read from the song database synchronously, during the
     * bind.
     */
    public void bindSong(PlaylistViewHolder viewHolder, int position) {
        viewHolder.rippleFrame.setRippleColor(rippleColor);
        Song song = playlist.songs.get(position);
        viewHolder.titleView.setText(song.title);
        viewHolder.artistView.setText(song.artist);
        viewHolder.albumView.setText(song.album);
        viewHolder.durationView.setText(song.durationText);

        // load album art, if enabled
        if (preferences.getBoolean("ShowAlbumArtTrackList")) {
            viewHolder.albumArtContainer.setVisibility(View.VISIBLE);
            viewHolder.loadAlbumArt(song, appBarHeight);
        } else {
            viewHolder.albumArtContainer.setVisibility(View.GONE);
        }

        // update play and skip counts
        if (playlist.path.equals(SmartPlaylists.mostPlayedUri)) {
            // A negative id has no row in SongList. The return skips the lookup, and countView
            // stays empty.
            viewHolder.countView.setText("");
            if (song.id <= -1) return;
            // Opens the song database during the bind and closes it after a single query, so each
            // bound row costs one open, query and close.
            MusicLibrary musicLibrary = new MusicLibrary(context);
            SQLiteDatabase songDB = musicLibrary.getSongDatabase();
            // Selects the row whose _id equals song.id, passing the id as a bound argument.
            // Example: song.id 42 gives the selection "_id = ?" with argument "42".
            Cursor c = songDB.query(
                    "SongList",
                    new String[]{"_id", "playcount"},
                    "_id = ?", new String[]{"" + song.id},
                    null, null, null
            );
            if (c != null) {
                // If no row matches, the count text stays empty.
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    viewHolder.countView.setText(
                            "" + c.getLong(c.getColumnIndex("playcount"))
                    );
                }
                c.close();
            }
            // Closed after the cursor, once the count has been copied into the TextView.
            songDB.close();
        } else if (playlist.path.equals(SmartPlaylists.mostSkippedUri)) {
            viewHolder.countView.setText("");
            if (song.id <= -1) return;
            MusicLibrary musicLibrary = new MusicLibrary(context);
            SQLiteDatabase songDB = musicLibrary.getSongDatabase();
            Cursor c = songDB.query(
                    "SongList",
                    new String[] {"_id", "skipcount"},
                    "_id = ?", new String[] {"" + song.id},
                    null, null, null
            );
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    viewHolder.countView.setText(
                            "" + c.getLong(c.getColumnIndex("skipcount"))
                    );
                }
                c.close();
            }
            songDB.close();
        }
    }

    /**
     * Appends, notifies the new last index (size after adding minus one, e.g. 5 for a sixth song),
     * then saves the playlist at once.
     */
    public void addSong(Song song) {
        playlist.songs.add(song);
        notifyItemInserted(playlist.songs.size() -1);
        playlist.save(context);
    }

    /**
     * Starts playback at a random index of this playlist. songs must be non-empty, because
     * Random.nextInt(0) throws IllegalArgumentException. With 8 songs, the start index is 0 to 7.
     */
    public void playRandom() {
        NowPlayingActivity activity = (NowPlayingActivity) context;
        // The queue is emptied first, so setPlaylist starts from an empty queue.
        activity.getPlaybackService().getPlaylistManager().clear();
        activity.getPlaybackService().setPlaylist(
                playlist.songs, new Random().nextInt(playlist.songs.size()));
        // Expands the activity's bottom sheet, then records the activity class and playlist path
        // with the playback service.
        activity.getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        activity.getPlaybackService().setLibraryActivity(context.getClass());
        activity.getPlaybackService().setPlaylistName(playlist.path);
    }

    /**
     * Removes by index, notifies the view and saves at once. position must be a valid index into
     * songs.
     */
    public void removeItem(int position) {
        playlist.songs.remove(position);
        notifyItemRemoved(position);
        playlist.save(context);
    }

    /**
     * Counterpart of untrackHolder, called from onViewAttachedToWindow.
     */
    public void trackHolder(PlaylistViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);
        attachedHolders.add(viewHolder);
    }

    @Override
    public int getItemCount() {
        return playlist.songs.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Paired with removeListener in onDetachedFromRecyclerView, so setting changes reach this
        // adapter only while it is attached to a list.
        preferences.addListener(preferenceListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSong((PlaylistViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        preferences.removeListener(preferenceListener);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        trackHolder((PlaylistViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        untrackHolder((PlaylistViewHolder) holder);
    }

    /**
     * Inner class, so it reads the adapter's context, playlist and helper methods. It looks up the
     * row views, wires the row tap to playSong and wires the menu button to showMenu.
     */
    class PlaylistViewHolder extends RecyclerView.ViewHolder {

        private AsyncTask<PlaylistViewHolder, Void, Bitmap>
                artTask;
        RippleFrame
                rippleFrame;
        TextView
                titleView, artistView, albumView, durationView, countView = null;
        ImageButton
                menuButton;
        ImageView
                albumArtView;
        FrameLayout
                albumArtContainer;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            // With the translucent skin setting on, the row's root is made transparent so the
            // background behind the list shows through.
            if (((MyApplication) context.getApplicationContext()).getSettings().getBoolean("TranslucentSkinEnabled")) {
                itemView.findViewById(R.id.rootLayout).setBackgroundColor(Color.TRANSPARENT);
            }
            rippleFrame = (RippleFrame) itemView.findViewById(R.id.rippleFrame);
            titleView = (TextView) itemView.findViewById(R.id.textView_songName);
            artistView = (TextView) itemView.findViewById(R.id.textView_artistName);
            albumView = (TextView) itemView.findViewById(R.id.textView_albumName);
            durationView = (TextView) itemView.findViewById(R.id.textView_trackDuration);
            menuButton = (ImageButton) itemView.findViewById(R.id.imageButton_menu);
            albumArtView = (ImageView) itemView.findViewById(R.id.albumartView);
            albumArtContainer = (FrameLayout) itemView.findViewById(R.id.albumArtContainer);

            rippleFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSong();
                }
            });

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(v);
                }
            });

            // Same path test as in createSongViewHolder, so countView is set only when the smart
            // layout was inflated. For all other playlists it stays null.
            if (playlist.path.equals(SmartPlaylists.mostPlayedUri) ||
                playlist.path.equals(SmartPlaylists.mostSkippedUri)) {

                countView = (TextView) itemView.findViewById(R.id.text_smart);
            }
        }

        /**
         * Builds a new Song from the fields of the entry at the holder's current adapter position.
         * Duplicating therefore adds a separate object, not the same instance twice. Each call
         * reads the position again.
         */
        private Song currentSong() {
            Song song = new Song();
            song.path = playlist.songs.get(getAdapterPosition()).path;
            song.id = playlist.songs.get(getAdapterPosition()).id;
            song.artistId = playlist.songs.get(getAdapterPosition()).artistId;
            song.albumId = playlist.songs.get(getAdapterPosition()).albumId;
            song.trackNumber = playlist.songs.get(getAdapterPosition()).trackNumber;
            song.title = playlist.songs.get(getAdapterPosition()).title;
            song.album = playlist.songs.get(getAdapterPosition()).album;
            song.artist = playlist.songs.get(getAdapterPosition()).artist;
            song.durationText = playlist.songs.get(getAdapterPosition()).durationText;
            song.duration = playlist.songs.get(getAdapterPosition()).duration;
            return song;
        }

        /**
         * Clears the playback queue and hands it the whole playlist, starting at this row's
         * position. For example, tapping the third row starts at index 2. The cast requires the
         * row's context to be a NowPlayingActivity.
         */
        public void playSong() {
            NowPlayingActivity activity = (NowPlayingActivity) itemView.getContext();
            activity.getPlaybackService().getPlaylistManager().clear();
            activity.getPlaybackService().setPlaylist(playlist.songs, getAdapterPosition());
            activity.getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            activity.getPlaybackService().setLibraryActivity(itemView.getContext().getClass());
            activity.getPlaybackService().setPlaylistName(playlist.path);
        }

        public void showMenu(View v) {
            PopupMenu menu = new PopupMenu(context, v);
            menu.getMenuInflater().inflate(R.menu.menu_playlist_item, menu.getMenu());
            if (playlist.path.contains("flatnote://")) {
                if (!playlist.path.equals(SmartPlaylists.favoritesUri))
                    menu.getMenu().findItem(R.id.menu_playlist_remove).setVisible(false);
                menu.getMenu().findItem(R.id.menu_duplicate_entry).setVisible(false);
            }
            menu.setOnMenuItemClickListener(menuListener);
            menu.show();
        }

        /**
         * Each handled item returns true. Unknown items return false, so the popup does not
         * consume them.
         */
        private PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_play:
                        playSong();
                        return true;
                    case R.id.menu_artist:
                        // Opens the artist screen with the artist id and the song id as extras.
                        Intent showArtist = new Intent(context, ArtistDetailActivity.class);
                        showArtist.putExtra("ArtistID", currentSong().artistId);
                        showArtist.putExtra("SongID", currentSong().id);
                        context.startActivity(showArtist);
                        return true;
                    case R.id.menu_album:
                        Intent showAlbum = new Intent(context, SongListActivity.class);
                        showAlbum.putExtra("AlbumID", currentSong().albumId);
                        showAlbum.putExtra("SongID", currentSong().id);
                        context.startActivity(showAlbum);
                        return true;
                    case R.id.menu_duplicate_entry:
                        // Adds a copy of this row's song at the end of the playlist, which addSong
                        // saves.
                        addSong(currentSong());
                        return true;
                    case R.id.menu_playlist_remove:
                        // check for the favorites song list and remove its entry, too
                        if (playlist.path.equals(SmartPlaylists.favoritesUri)) {
                            // update the music database
                            if (currentSong().id > -1) {
                                // Sets fave to 0 in SongList for this song id, so removing a song
                                // from favorites also unmarks it in the database. Negative ids
                                // have no row and skip this update.
                                MusicLibrary musicLibrary = new MusicLibrary(context);
                                SQLiteDatabase songDB = musicLibrary.getSongDatabase();
                                // remove the song from favorites
                                ContentValues v = new ContentValues();
                                v.put("fave", 0);
                                songDB.update("SongList", v, "_id = ?",
                                        new String[]{"" + currentSong().id});
                                songDB.close();
                            }
                        }
                        // remove the song from the visible list
                        removeItem(getAdapterPosition());
                        return true;
                    default:
                        return false;
                }
            }
        };

        /**
         * Hides the art view until a new bitmap arrives, so a reused row does not show the
         * previous song's art while loading.
         */
        public void loadAlbumArt(Song song, int desiredSize) {
            albumArtView.setVisibility(View.GONE);
            // Cancel current running AsyncTask if existing.
            if (artTask != null) artTask.cancel(true);
            // Define new AsyncTask.
            try {
                // Runs on AsyncTask.THREAD_POOL_EXECUTOR with this holder as its parameter.
                // doInBackground stores the holder, so onPostExecute updates the same one. The
                // earlier task was cancelled just above, so its late result is dropped by the
                // isCancelled check.
                artTask = new AsyncTask<PlaylistViewHolder, Void, Bitmap>() {

                    private PlaylistViewHolder holder;

                    @Override
                    protected Bitmap doInBackground(PlaylistViewHolder... holders) {
                        holder = holders[0];
                        return AlbumArtLoader.loadAlbumArtScaled(
                                context, song, desiredSize, desiredSize
                        );
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (bitmap != null && !isCancelled()) {
                            holder.albumArtView.setImageBitmap(bitmap);
                            holder.albumArtView.setVisibility(View.VISIBLE);
                            if (context != null)
                                holder.albumArtView.startAnimation(
                                        AnimationUtils.loadAnimation(context, R.anim.albumart_fade_in));
                        }
                        // Cleared so the next loadAlbumArt has no finished task to cancel.
                        artTask = null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            } catch (RejectedExecutionException e) {
                // If the pool refuses the task, the error is printed and the art view stays
                // hidden.
                e.printStackTrace();
            }
        }

    }

}
