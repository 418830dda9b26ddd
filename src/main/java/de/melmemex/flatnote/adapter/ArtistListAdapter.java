/*
 * Lists the artists from the "ArtistList" table of the activity's artist database, sorted
 * case-insensitively by name and optionally narrowed by a name search that setFilter and
 * clearFilter set before querying again and refreshing. Binding a row shows the name, counts that
 * artist's songs and albums with two more queries, starts a background image load and applies the
 * ripple color and the menu-button setting. A tap opens ArtistDetailActivity, and a long press or
 * the menu button opens a popup whose actions read the artist's songs on a background task before
 * handing them to the playback service or the playlist picker. Attached holders are tracked so
 * color changes reach visible rows, and the settings listener is registered only while the adapter
 * is attached to a RecyclerView. The context must be a NowPlayingActivity, since querying and
 * several actions cast it.
 */
package de.melmemex.flatnote.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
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
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.art.ArtistImageLoader;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.tags.PlaylistPickerDialogFragment;
import de.melmemex.flatnote.view.RippleFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * This Adapter handles the artists that show up in the library's artist list.
 */

public class ArtistListAdapter extends RecyclerView.Adapter implements RecyclerViewFastScroller.a,
            ColorListener, Releasable, Filterable {
    /**
     * Projections: artistColumns feeds the list query, while the other two are used only to count
     * an artist's songs and albums in bindHolder.
     */
    private final static String[] artistColumns = new String[]{"_id", "artist_name"};
    private final static String[] songAlbumColumns = new String[]{"_id", "album_id"};
    private final static String[] albumArtistColumns = new String[]{"_id", "artist_id"};
    private Context context;
    private LayoutInflater inflater;

    private MusicLibrary dbHelper;
    private SQLiteDatabase database;
    private Settings2 settings;
    /**
     * The one cursor shared by bindHolder, a() and getArtistId; each moves it to the row it needs
     * before reading, and requery replaces it.
     */
    private Cursor cursor;
    /**
     * bindHolder reads HideContextMenuButton on each bind, so a change to that key rebinds every
     * row; release sets this field to null.
     */
    private Settings2.SettingsListener settingsListener = new Settings2.SettingsListener() {
        @Override
        public void onSettingChanged(String key) {
            if(key.equals("HideContextMenuButton"))
                ArtistListAdapter.this.notifyDataSetChanged();
        }
    };
    /**
     * Holders currently on screen, kept in step by attachHolder and detachHolder so onColorChanged
     * can recolor them without a rebind.
     */
    private ArrayList<ArtistViewHolder> attachedHolders = new ArrayList<>();
    private int rippleColor;
    /**
     * A null selection and null arguments mean no filter; setFilter and clearFilter always change
     * both together.
     */
    private String searchSelection = null;
    private String[] searchSelectionArgs = null;

    /**
     * Queries at once so getItemCount has a cursor before the first layout.
     */
    public ArtistListAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.rippleColor = ContextCompat.getColor(context, R.color.neutralColor);
        settings = ((MyApplication) context.getApplicationContext()).getSettings();
        requery();
    }

    // Query the artist list, filtered by the current search selection
    private void requery(){
        // The helper and database are fetched again on every requery; if no database comes back,
        // the current cursor stays as it is.
        dbHelper = ((NowPlayingActivity) context).getDbHelper();
        database = dbHelper.getArtistDatabase();
        if(database == null)
            return;
        // If the query throws, the assignment never happens and the list keeps the previous
        // cursor, or stays empty if there was none. A replaced cursor is closed.
        Cursor oldCursor = cursor;
        try {
            cursor = database.query("ArtistList", artistColumns, searchSelection, searchSelectionArgs,
                    null, null, "artist_name COLLATE NOCASE ASC");
            if(oldCursor != null)
                oldCursor.close();
        } catch (SQLiteException e){
        }
    }

    /**
     * Either orientation has its own integer setting, where 1 picks the viewholder_artist_list
     * layout and any other value the card layout; both use ArtistViewHolder, and artImageView is
     * checked for null before use.
     */
    public ArtistViewHolder createHolder(ViewGroup parent, int viewType){
        View view;
        int orientation = context.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT && ((MyApplication) context.getApplicationContext()).getSettings().getInteger("ArtistCardsPortrait") == 1
                || orientation == Configuration.ORIENTATION_LANDSCAPE && ((MyApplication) context.getApplicationContext()).getSettings().getInteger("ArtistCardsLandscape") == 1) {
            view = inflater.inflate(R.layout.viewholder_artist_list, parent, false);
            return new ArtistViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.viewholder_artist_card, parent, false);
            return new ArtistViewHolder(view);
        }
    }

    /**
     * Runs two extra queries per bind on the calling thread and counts by walking each cursor; an
     * artist with 12 rows in SongList over 2 rows in AlbumList shows "Tracks: 12" and "Albums: 2".
     */
    public void bindHolder(ArtistViewHolder holder, int position){
        if(cursor == null)
            return;
        cursor.moveToPosition(position);
        holder.nameView.setText(cursor.getString(cursor.getColumnIndex("artist_name")));

        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        if(holder.artImageView != null) {
            // A view not yet laid out reports width 0, so 192 pixels are requested then.
            int px = holder.artImageView.getWidth();
            if(px == 0) {
                px = 192;
            }
            holder.loadArtImage(cursor.getString(cursor.getColumnIndex("artist_name")), px);
        }
        Cursor songCursor = database.query("SongList", songAlbumColumns, "artist_id = ?",
                new String[]{id + ""}, null, null, null);
        int songCount = 0;
        int albumCount = 0;
        if(songCursor != null){
            try {
                if(songCursor.moveToFirst()) {
                    do {
                        songCount++;
                    } while (songCursor.moveToNext());
                }
            } catch (CursorIndexOutOfBoundsException e){
                e.printStackTrace();
            }
            songCursor.close();
        }

        Cursor albumCursor = database.query("AlbumList", albumArtistColumns, "artist_id = ?",
                new String[]{id + ""}, null, null, null);
        if(albumCursor != null){
            try {
                if(albumCursor.moveToFirst()) {
                    do {
                        albumCount++;
                    } while (albumCursor.moveToNext());
                }
            } catch (CursorIndexOutOfBoundsException e){
                e.printStackTrace();
            }
            albumCursor.close();
        }
        holder.trackCountView.setText(context.getString(R.string.Tracks) + ": " + songCount);
        holder.albumCountView.setText(context.getString(R.string.Albums) + ": " + albumCount);
        holder.rippleFrame.setRippleColor(rippleColor);
        // The setting is read on each bind, which is why the settings listener only needs to
        // trigger a rebind.
        if(settings.getBoolean("HideContextMenuButton")){
            holder.menuButton.setVisibility(AppCompatImageButton.GONE);
        } else
            holder.menuButton.setVisibility(AppCompatImageButton.VISIBLE);
    }

    @Override
    public void setFilter(String query) {
        // Both sides are upper-cased for a case-insensitive substring match: query "ab" becomes
        // "%AB%", matching "Abba" and "Cabaret"; a % or _ typed by the user acts as a LIKE
        // wildcard. The query must not be null.
        searchSelection = "UPPER(artist_name) LIKE ?";
        searchSelectionArgs = new String [] {"%"  + query.toUpperCase() + "%"};
        requery();
        notifyDataSetChanged();
    }

    @Override
    public void clearFilter() {
        searchSelection = null;
        searchSelectionArgs = null;
        requery();
        notifyDataSetChanged();
    }

    /**
     * A closed or invalid cursor throws IllegalStateException; the list is queried again and the
     * count retried on the new cursor. If no new cursor comes, the list counts as empty.
     */
    @Override
    public int getItemCount() {
        if(cursor == null) return 0;
        try {
            return cursor.getCount();
        } catch (SQLiteException e){
            return 0;
        } catch (IllegalStateException e){
            Cursor failed = cursor;
            requery();
            return cursor == failed ? 0 : getItemCount();
        }
    }

    /**
     * The copy runs its own query and starts without a filter, since only the ripple color is
     * carried over.
     */
    public ArtistListAdapter copy(){
        ArtistListAdapter copiedAdapter = new ArtistListAdapter(context);
        copiedAdapter.rippleColor = this.rippleColor;
        return copiedAdapter;
    }

    /**
     * Closes the cursor and database and drops the settings listener; nulling it makes
     * onDetachedFromRecyclerView skip the removal.
     */
    @Override
    public void release(){
        if(cursor != null){
            cursor.close();
        }
        if(database != null){
            database.close();
        }
        attachedHolders.clear();
        if(settingsListener != null) {
            settings.removeListener(settingsListener);
            settingsListener = null;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // listen for setting changes
        settings.addListener(settingsListener);
    }

    /**
     * The listener is kept once removed, so a later attach registers it again.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if(settingsListener != null) {
            settings.removeListener(settingsListener);
        }
    }

    // First letter of the artist name, shown by the fast scroller
    @Override
    public String a(int position) {
        if(cursor == null)
            return " ";
        cursor.moveToPosition(position);
        // Upper-cases the first character of the name, so "beatles" gives "B".
        return Character.toString(cursor.getString(cursor.getColumnIndex("artist_name")).toUpperCase().charAt(0));
    }

    /**
     * Only the primary color is used; it is stored so rows bound later get it too.
     */
    @Override
    public void onColorChanged(int color, int secondary, boolean animate) {
        this.rippleColor = color;
        for(int i = 0; i < attachedHolders.size(); i++){
            attachedHolders.get(i).rippleFrame.setRippleColor(rippleColor);
        }
    }

    public void attachHolder(ArtistViewHolder holder){
        // Calls the superclass directly, since the overridden onViewAttachedToWindow routes here
        // and calling it would recurse.
        super.onViewAttachedToWindow(holder);
        attachedHolders.add(holder);
    }

    public void detachHolder(ArtistViewHolder holder){
        super.onViewDetachedFromWindow(holder);
        attachedHolders.remove(holder);
    }

    /**
     * These four overrides cast to ArtistViewHolder, which holds because createHolder creates no
     * other holder type.
     */
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ArtistViewHolder) holder, position);
    }

    @Override public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((ArtistViewHolder) holder);
    }

    @Override public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((ArtistViewHolder) holder);
    }

    class ArtistViewHolder extends RecyclerView.ViewHolder {

        RippleFrame rippleFrame;
        TextView nameView;
        TextView albumCountView;
        TextView trackCountView;
        AppCompatImageButton menuButton;
        ImageView artImageView;
        /**
         * The pending image load; loadArtImage cancels it before starting another, so a recycled
         * row doesn't show an older result.
         */
        private AsyncTask<ArtistViewHolder, Void, Bitmap> imageTask;
        /**
         * Projection for the per-artist song queries whose rows loadSongs turns into Song objects.
         */
        private final String[] songColumns = new String[]{"_id", "path", "song_name", "artist_name", "album_name",
                "tracknum", "duration_long", "duration_text", "artist_id", "album_id"};

        public ArtistViewHolder(View v){
            super(v);
            rippleFrame = (RippleFrame) v.findViewById(R.id.rippleFrame);
            nameView = (TextView) v.findViewById(R.id.textView_artistName);
            albumCountView = (TextView) v.findViewById(R.id.textView_albumcount);
            trackCountView = (TextView) v.findViewById(R.id.textView_trackCount);
            menuButton = (AppCompatImageButton) v.findViewById(R.id.imageButton_menu);
            artImageView = (ImageView) v.findViewById(R.id.artistImageView);
            rippleFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On Lollipop and later, with an image view present, the image is shared under
                    // the name "artistimage" for the transition; both branches pass the artist id
                    // as "ArtistID".
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && artImageView != null){
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeSceneTransitionAnimation((NowPlayingActivity)context,
                                        android.support.v4.util.Pair.create((View)artImageView, "artistimage"));

                        Intent intent = new Intent(view.getContext(), ArtistDetailActivity.class);
                        intent.putExtra("ArtistID", getArtistId());
                        view.getContext().startActivity(intent, options.toBundle());
                    } else {
                        Intent intent = new Intent(view.getContext(), ArtistDetailActivity.class);
                        intent.putExtra("ArtistID", getArtistId());
                        view.getContext().startActivity(intent);
                    }
                }
            });
            rippleFrame.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    showMenu(view);
                    return true;
                }
            });
            menuButton.setOnClickListener(new AppCompatImageButton.OnClickListener(){
                @Override
                public void onClick(View view){
                    showMenu(view);
                }
            });
        }

        private long getArtistId(){
            // Reads from the shared adapter cursor at the holder's current adapter position, so
            // the id follows the row as shown now.
            cursor.moveToPosition(getAdapterPosition());
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }

        /**
         * Runs on a background thread with its own cursor; if songFromCursor throws
         * CursorIndexOutOfBoundsException, such as when reading past the rows, the songs read so
         * far are returned.
         */
        private ArrayList<Song> loadSongs(Cursor cursor){
            ArrayList<Song> songList = new ArrayList<>();
            cursor.moveToFirst();
            try {
                do {
                    songList.add(MediaUtils.songFromCursor(cursor));
                } while (cursor.moveToNext());
            } catch (CursorIndexOutOfBoundsException e){
                e.printStackTrace();
            }
            return songList;
        }

        /**
         * The query runs on the calling thread and only the row reading on the background; the
         * cursor is closed in onPostExecute after the songs are appended to the playlist manager
         * without clearing it.
         */
        private void queueSongs(){
            // Load the songs of the selected artist and queue them
            final Cursor cursor = database.query("SongList", songColumns, "artist_id = ?",
                    new String[]{getArtistId() + ""}, null, null, null);
            new AsyncTask<Void, Void, ArrayList<Song>>() {
                @Override
                protected ArrayList<Song> doInBackground(Void... voids) {
                    return loadSongs(cursor);
                }
                @Override
                protected void onPostExecute(ArrayList<Song> songs) {
                    super.onPostExecute(songs);
                    ((NowPlayingActivity) context).getPlaybackService().getPlaylistManager().addSongs(songs);
                    cursor.close();
                }
            }.execute();
        }

        /**
         * Clears the playlist, sets the artist's songs starting at index 0, expands the bottom
         * sheet and sets ArtistDetailActivity as the library activity.
         */
        private void playSongs(){
            // Load the songs of the selected artist and play them
            final Cursor cursor = database.query("SongList", songColumns, "artist_id = ?",
                    new String[]{getArtistId() + ""}, null, null, null);
            new AsyncTask<Void, Void, ArrayList<Song>>() {
                @Override
                protected ArrayList<Song> doInBackground(Void... voids) {
                    return loadSongs(cursor);
                }
                @Override
                protected void onPostExecute(ArrayList<Song> songs) {
                    super.onPostExecute(songs);
                    cursor.close();
                    ((NowPlayingActivity) itemView.getContext()).getPlaybackService().getPlaylistManager().clear();
                    ((NowPlayingActivity) itemView.getContext()).getPlaybackService().setPlaylist(songs, 0);
                    ((NowPlayingActivity) itemView.getContext()).getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                    ((NowPlayingActivity) itemView.getContext()).getPlaybackService().setLibraryActivity(ArtistDetailActivity.class);
                }
            }.execute();
        }

        /**
         * Returns true for each handled item and false otherwise, so unknown items are left to
         * other handling.
         */
        private PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_play: {
                        playSongs();
                        return true;
                    }
                    case R.id.menu_queue:{
                        queueSongs();
                        return true;
                    }
                    case R.id.menu_add_to_playlist: {
                        // Load the songs of the selected artist and let the user pick playlists for them
                        final Cursor cursor = database.query("SongList", songColumns, "artist_id = ?",
                                new String[]{getArtistId() + ""}, null, null, null);
                        new AsyncTask<Void, Void, ArrayList<Song>>() {
                            @Override
                            protected ArrayList<Song> doInBackground(Void... voids) {
                                return loadSongs(cursor);
                            }
                            @Override
                            protected void onPostExecute(ArrayList<Song> songs) {
                                super.onPostExecute(songs);
                                PlaylistPickerDialogFragment.newInstance(songs).show(((NowPlayingActivity) context).getSupportFragmentManager(), "PickPlayListsFragment");
                                cursor.close();
                            }
                        }.execute();
                        return true;
                    }
                    case R.id.menu_change_artist_image: {
                        ((NowPlayingActivity) context).setArtistImageName(nameView.getText() + "");
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        ((NowPlayingActivity) context).startActivityForResult(intent, 32897);
                        return true;
                    }
                    case R.id.menu_delete_artist_image: {
                        // Looks for "<name>.png" in the cache's ArtistImages folder; if absent,
                        // the lower-cased name is used for both files, so "Abba" tries Abba.png,
                        // else abba.png and abba-small.png. A reload broadcast follows.
                        String imagePath = context.getCacheDir() + "/ArtistImages/";
                        File imageFile = new File(imagePath + nameView.getText() + ".png");
                        File smallImageFile;
                        if(imageFile.exists()) {
                            imageFile.delete();
                            smallImageFile = new File(imagePath + nameView.getText() + "-small.png");
                        } else {
                            imageFile = new File(imagePath + (nameView.getText() + "").toLowerCase() + ".png");
                            imageFile.delete();
                            smallImageFile = new File(imagePath + (nameView.getText() + "").toLowerCase() + "-small.png");
                        }
                        smallImageFile.delete();
                        context.sendBroadcast(MusicLibrary.reloadIntent);
                        return true;
                    }
                    default:
                        return false;
                }
            }
        };

        /**
         * Anchors the popup at the view that was pressed, either the whole row or the menu button.
         */
        public void showMenu(View anchorView){
            PopupMenu menu = new PopupMenu(context, anchorView);
            menu.getMenuInflater().inflate(R.menu.menu_artist_item, menu.getMenu());
            menu.setOnMenuItemClickListener(menuListener);
            menu.show();
        }

        /**
         * Hides the image until a bitmap arrives and runs on the thread pool so several rows load
         * in parallel; if the executor rejects the task, the image stays hidden.
         */
        public void loadArtImage(final String artistName, final int size) {
            artImageView.setVisibility(View.GONE);
            if(imageTask != null)
                imageTask.cancel(true);
            try {
                imageTask = new AsyncTask<ArtistViewHolder, Void, Bitmap>() {
                    private ArtistViewHolder holder;
                    @Override
                    protected Bitmap doInBackground(ArtistViewHolder... params) {
                        holder = params[0];
                        return ArtistImageLoader.loadArtistImage(context, artistName, size, size);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // A null or cancelled result hides the image; the fade-in plays only when
                        // the context is still set.
                        if (bitmap != null && !isCancelled()) {
                            holder.artImageView.setImageBitmap(bitmap);

                            holder.artImageView.setVisibility(View.VISIBLE);

                            if (context != null) {
                                holder.artImageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.albumart_fade_in));
                            }
                        } else {
                            holder.artImageView.setVisibility(View.GONE);
                        }
                        imageTask = null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            } catch (RejectedExecutionException e){
                e.printStackTrace();
            }
        }
    }


}
