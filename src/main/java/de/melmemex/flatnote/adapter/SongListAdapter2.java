/*
 * Fills a RecyclerView with rows of the SongList table of the song database, read through one
 * cursor that the adapter owns and replaces whenever the scope or the text filter changes. The
 * scope is all songs, one artist's songs or one album's songs, chosen by the constructor and kept
 * in artistId and albumId, where -1 means no restriction. Binding, section lookup, position
 * search, getSong and the background collection of a playback list all move that one cursor, so
 * each holds the adapter's lock. Setting changes, color changes and view attachment lead to
 * rebinding or recoloring the visible rows.
 */
package de.melmemex.flatnote.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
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
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.service.MediaLibraryService;
import de.melmemex.flatnote.art.AlbumArtLoader;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.art.RingtoneSetter;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.tags.PlaylistPickerDialogFragment;
import de.melmemex.flatnote.tags.TagEditorDialog;
import de.melmemex.flatnote.view.RippleFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * Adapter for song lists backed by a database cursor
 */
public class SongListAdapter2 extends RecyclerView.Adapter implements RecyclerViewFastScroller.a, ColorListener, Releasable, Filterable {

    /**
     * Projection for every query in loadCursor; a and findPosition look up song_name and _id by
     * column name, so those two columns must stay in it.
     */
    private static final String[] COLUMNS = {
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
 * Must be a NowPlayingActivity: loadCursor and the queue and playlist menu actions cast it to that
 * type. The holders also use it for popups, dialogs and starting activities.
 */
Context context;
LayoutInflater inflater;
/**
 * One cursor shared by all holders and the playback task; every read moves its position, so code
 * that moves it holds the adapter's lock. It is null until a query succeeds and again after
 * release.
 */
Cursor cursor;
SQLiteDatabase database;
MusicLibrary dbHelper;
/**
 * Holders currently attached to the window, kept by trackHolder and untrackHolder so
 * onColorChanged can recolor visible ripples without a rebind.
 */
ArrayList<SongViewHolder> attachedHolders = new ArrayList<>();
Settings2 settings;
private int rippleColor;
/**
 * Scope of the list, where -1 means unrestricted; the constructors set at most one of them, and
 * loadCursor rewrites both on every reload.
 */
private long artistId = -1, albumId = -1;
/**
 * Pixel size used as both width and height of loaded album art; each constructor replaces this
 * default with the app_bar_height dimension, truncated to int.
 */
private int appBarHeight = 10;
    private Settings2.SettingsListener settingsListener = new Settings2.SettingsListener() {
        @Override
        public void onSettingChanged(String key) {
            // Both keys only change what bindHolder shows, the album art container and the menu
            // button, so a full rebind applies them to the visible rows.
            if (key.equals("HideContextMenuButton") || key.equals("ShowAlbumArtTrackList")) {
                notifyDataSetChanged();
            }
        }
    };

/**
 * Usual ViewHolder
 */
class SongViewHolder extends RecyclerView.ViewHolder {

    TextView songNameView;
        TextView artistNameView;
        TextView albumNameView;
        TextView durationView;
    ImageButton menuButton;
    ImageView albumArtView;
    RippleFrame rippleFrame;
    FrameLayout albumArtContainer;
/** Task to load album art asynchronously */
private AsyncTask<SongViewHolder, Void, Bitmap> artLoadTask;
/**
 * Each action reads its row again through getSong, so it acts on the row this holder shows at the
 * moment the item is chosen.
 */
private PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_share:
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("audio/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + getSong().path));
                    context.startActivity(Intent.createChooser(intent, ""));
                    return true;
                case R.id.menu_play:
                    playFromHere();
                    return true;
                // Appends just this one song to the playback service's playlist manager, leaving
                // the current queue in place.
                case R.id.menu_queue:
                    ((NowPlayingActivity) context).getPlaybackService().getPlaylistManager().addSong(getSong());
                    return true;
                case R.id.menu_album:
                    // Opens the album screen, passing the song id along with the album id.
                    intent = new Intent(context, SongListActivity.class);
                    intent.putExtra("AlbumID", getSong().albumId);
                    intent.putExtra("SongID", getSong().id);
                    context.startActivity(intent);
                    return true;
                case R.id.menu_artist:
                    intent = new Intent(context, ArtistDetailActivity.class);
                    intent.putExtra("ArtistID", getSong().artistId);
                    intent.putExtra("SongID", getSong().id);
                    context.startActivity(intent);
                    return true;
                case R.id.menu_ringtone:
                    RingtoneSetter.setRingtone(context, getSong(), RingtoneManager.TYPE_RINGTONE);
                    return true;
                case R.id.menu_alarmtone:
                    RingtoneSetter.setRingtone(context, getSong(), RingtoneManager.TYPE_ALARM);
                    return true;
                case R.id.menu_edit_tags:
                    // Tags are saved only when the positive button is pressed; cancel just
                    // dismisses the dialog.
                    final TagEditorDialog tagEditor = new TagEditorDialog(context, getSong());
                    tagEditor.setTitle(context.getString(R.string.ContextMenuEditTags))
                            .setNegativeButton(
                                    android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .setPositiveButton(
                                    android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            tagEditor.saveTags();
                                        }
                                    }
                            );
                    tagEditor.create().show();
                    return true;
                case R.id.menu_delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.DeleteWarning);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            boolean deleted = false;
                            // Deletion first tries the DocumentFile for the path; if there is none
                            // or its delete fails, it falls back to deleting the plain File, whose
                            // result is not checked.
                            DocumentFile songFile = MediaUtils.getDocumentFile(context, getSong().path);
                            if (songFile != null) {
                                if (songFile.delete()) {
                                    deleted = true;
                                }
                            }
                            if (!deleted) {
                                new File(getSong().path).delete();
                            }
                            // delete from media store
                            MediaUtils.deleteFromMediaStore(context, getSong().path);
                            // rescan the library silently
                            Intent libIntent = new Intent(context, MediaLibraryService.class);
                            libIntent.putExtra("de.melmemex.flatnoteMediaLibraryService.SILENT_SCAN", true);
                            context.startService(libIntent);
                        }
                    });
                    builder.create().show();
                    return true;
                case R.id.menu_add_to_playlist:
                    // The picker takes a list, so the single song is wrapped in a one-element
                    // list.
                    ArrayList<Song> songs = new ArrayList<>();
                    songs.add(getSong());
                    PlaylistPickerDialogFragment.newInstance(songs).show(((NowPlayingActivity) context).getSupportFragmentManager(), "PickPlayListsFragment");
                    return true;
                default:
                    return false;
            }
        }
    };

public SongViewHolder(View itemView) {
    super(itemView);
        // When in translucent skin remove item background opacity!
        Settings2 settings = ((MyApplication) context.getApplicationContext()).getSettings();
        if (settings.getBoolean("TranslucentSkinEnabled")) {
            itemView.findViewById(R.id.rootLayout).setBackgroundColor(Color.TRANSPARENT);
        }
    // get the views
    rippleFrame = (RippleFrame) itemView.findViewById(R.id.rippleFrame);
        songNameView = (TextView) itemView.findViewById(R.id.textView_songName);
        artistNameView = (TextView) itemView.findViewById(R.id.textView_artistName);
        albumNameView = (TextView) itemView.findViewById(R.id.textView_albumName);
        durationView = (TextView) itemView.findViewById(R.id.textView_trackDuration);
    menuButton = (ImageButton) itemView.findViewById(R.id.imageButton_menu);
    albumArtView = (ImageView) itemView.findViewById(R.id.albumartView);
    albumArtContainer = (FrameLayout) itemView.findViewById(R.id.albumArtContainer);
    // set listeners
    rippleFrame.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap on the row starts playback of the whole list from this row.
            playFromHere();
        }
    });
    // menu listeners
    rippleFrame.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // A long press opens the same popup as the menu button and consumes the event.
            showMenu(view);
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
 * Builds the song with MediaUtils.songFromCursor from the cursor row at the holder's current
 * adapter position.
 */
private Song getSong() {
    // Moves the shared adapter cursor to this holder's row, so the cursor position is not stable
    // across calls. Every menu action calls this again instead of caching the Song. Holding the
    // adapter keeps playFromHere's background walk from moving the cursor in between.
    synchronized (SongListAdapter2.this) {
        cursor.moveToPosition(getAdapterPosition());
        return MediaUtils.songFromCursor(cursor);
    }
}

/**
 * Collects every row of the current cursor off the UI thread, then hands the list to the playback
 * service with this row's adapter position as the start index. For example, tapping the fourth row
 * of a 20-row list passes 20 songs and index 3.
 */
public void playFromHere() {
    new AsyncTask<Void, Void, ArrayList<Song>>() {

        @Override
        protected ArrayList<Song> doInBackground(Void... params) {
            // collect all songs from the cursor
            ArrayList<Song> songList = new ArrayList<>();
            // On an empty cursor, moveToFirst fails and reading the row throws
            // CursorIndexOutOfBoundsException. That exception is caught below and an empty list is
            // returned. The list holds every row of the current, possibly filtered, cursor in
            // cursor order. The walk holds the adapter, so binding on the UI thread waits instead
            // of moving the shared cursor under it.
            synchronized (SongListAdapter2.this) {
                cursor.moveToFirst();
                try {
                    do {
                        songList.add(MediaUtils.songFromCursor(cursor));
                    } while (cursor.moveToNext());
                } catch (CursorIndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
            }
            return songList;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            // The playlist manager is cleared before the new list is set, and the bottom sheet is
            // expanded to show the player. The adapter position is read here, after the walk, so
            // it is the holder's position when the task completes.
            super.onPostExecute(songs);
            ((NowPlayingActivity) itemView.getContext()).getPlaybackService().getPlaylistManager().clear();
            ((NowPlayingActivity) itemView.getContext()).getPlaybackService().setPlaylist(songs, getAdapterPosition());
            ((NowPlayingActivity) itemView.getContext()).getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            // set active reference in PlaybackService
            ((NowPlayingActivity) itemView.getContext()).getPlaybackService().setLibraryActivity(itemView.getContext().getClass());
        }
    }.execute();
}

/**
 * The popup is inflated from menu_track_item again each time it is shown.
 */
public void showMenu(View v) {
    // inflate menu
    PopupMenu popup = new PopupMenu(context, v);
    popup.getMenuInflater().inflate(R.menu.menu_track_item, popup.getMenu());
    // On the artist screen the artist entry is removed, and on the song list screen the album
    // entry, so the menu does not offer to open the kind of screen already shown.
    if (itemView.getContext() instanceof  ArtistDetailActivity) {
        popup.getMenu().removeItem(R.id.menu_artist);
    }
    if (itemView.getContext() instanceof SongListActivity) {
        popup.getMenu().removeItem(R.id.menu_album);
    }
    popup.setOnMenuItemClickListener(menuListener);
    popup.show();
}

/**
 * Loads the cover art for current Song.
 */
public void loadAlbumArt(final Song song, final int size) {

    // The art view stays hidden until a new bitmap arrives, so a recycled holder does not show the
    // cover of its previous row.
    albumArtView.setVisibility(View.GONE);

    // Cancelling the earlier task keeps a slow load for the row this holder showed before from
    // overwriting the new one.
    if (artLoadTask != null)
        artLoadTask.cancel(true);

    try {
        // Runs on the thread pool executor, so several rows load in parallel; the holder itself is
        // passed as the task parameter.
        artLoadTask = new AsyncTask<SongViewHolder, Void, Bitmap>() {

            // holder passed to doInBackground()
            private SongViewHolder holder;

            @Override
            protected Bitmap doInBackground(SongViewHolder... params) {
                // save the holder in class scope
                holder = params[0];
                return AlbumArtLoader.loadAlbumArtScaled(context, song, size, size);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // show album art asynchronously
                if (bitmap != null && !isCancelled()){
                    holder.albumArtView.setImageBitmap(bitmap);
                    holder.albumArtView.setVisibility(View.VISIBLE);
                    // animate if we have context
                    if (context != null) {
                        holder.albumArtView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.albumart_fade_in));
                    }
                }
                // Clearing the field means the next load has no task to cancel.
                artLoadTask = null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    } catch (RejectedExecutionException ex) {
        // If the executor refuses the task, the exception is printed and the art simply stays
        // hidden.
        ex.printStackTrace();
    }
}
}

/**
 * Shows the songs of one artist
 */
public SongListAdapter2(Context context, long artistId) {
    // Artist constructor; called with -1 it gives the same scope as the default constructor.
    this.context = context;
    inflater = LayoutInflater.from(context);
    rippleColor = ContextCompat.getColor(context, R.color.neutralColor);
    settings = ((MyApplication) context.getApplicationContext()).getSettings();
    this.appBarHeight = (int) context.getResources().getDimension(R.dimen.app_bar_height);

    loadCursor(artistId, -1);
}

/**
 * Shows the songs of one album
 */
public SongListAdapter2(Context context, long albumId, int dummy) {
    // The int parameter only gives this album overload a different signature from the artist one,
    // which also takes a Context and a long.
    this.context = context;
    inflater = LayoutInflater.from(context);
    rippleColor = ContextCompat.getColor(context, R.color.neutralColor);
    settings = ((MyApplication) context.getApplicationContext()).getSettings();
    this.appBarHeight = (int) context.getResources().getDimension(R.dimen.app_bar_height);

    loadCursor(-1, albumId);
}

/**
 * Default constructor
 */
public SongListAdapter2(Context context) {
    // Default scope lists every song, sorted by name ignoring case.
    this.context = context;
    inflater = LayoutInflater.from(context);
    rippleColor = ContextCompat.getColor(context, R.color.neutralColor);
    settings = ((MyApplication) context.getApplicationContext()).getSettings();
    this.appBarHeight = (int) context.getResources().getDimension(R.dimen.app_bar_height);

    loadCursor(-1, -1);
}

@Override
public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The same song layout is inflated whatever viewType is passed.
    return createSongHolder(parent, viewType);
}

@Override
public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateViewHolder always creates a SongViewHolder.
    bindHolder((SongViewHolder) holder, position);
}

@Override
public int getItemCount() {
    // A null cursor, before a successful query or after release, counts as an empty list.
    if (cursor == null)
        return 0;
    try {
        return cursor.getCount();
    } catch (SQLiteException ex) {
        // An SQLiteException while counting is treated as an empty list.
        return 0;
    } catch (IllegalStateException ex) {
        // closed cursor
        cursor.close();
        // A closed cursor is replaced by a fresh query with the current scope and filter before
        // counting again.
        loadCursor(artistId, albumId);
        return cursor.getCount();
    }
}

@Override
public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    // This registration is paired with the removal in onDetachedFromRecyclerView and in release.
    settings.addListener(settingsListener);
}

@Override
public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    // The listener is kept, so a later attach registers it again.
    if (settingsListener != null) {
        settings.removeListener(settingsListener);
    }
}

@Override
public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
    // Attached holders are tracked so color changes reach them.
    trackHolder((SongListAdapter2.SongViewHolder) holder);
}

@Override
public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    untrackHolder((SongListAdapter2.SongViewHolder) holder);
}

/*
* #############################
* ###  Filter  ###############
* #############################
*/

private String selection = null;
/**
 * Current WHERE clause and arguments, shared by setFilter, clearFilter and loadCursor. Null means
 * no text filter; in artist or album scope, loadCursor fills them with the id clause when null.
 */
private String[] selectionArgs = null;

@Override
public void setFilter(String queryText) {

    // Each branch matches the query against song, artist and album name, upper-casing both sides
    // so case is ignored. For example, "beat" becomes "%BEAT%" for every LIKE argument, and an
    // empty query gives "%%", which matches every non-null name.
    if (albumId == -1 && artistId == -1) {
        selection = "UPPER(song_name) LIKE ? OR UPPER(artist_name) LIKE ? OR UPPER(album_name) LIKE ?";
        selectionArgs = new String[]{"%" + queryText.toUpperCase() + "%", "%" + queryText.toUpperCase() + "%", "%" + queryText.toUpperCase() + "%"};
    }
    // Album scope keeps the album id as the first argument, so the filter only narrows that album;
    // album 7 with "x" gives {"7", "%X%", "%X%", "%X%"}. Artist scope works the same with the
    // artist id.
    if (albumId >= 0 && artistId == -1) {
        selection = "album_id = ? AND ( UPPER(song_name) LIKE ? OR UPPER(artist_name) LIKE ? OR UPPER(album_name) LIKE ? )";
        selectionArgs = new String[]{albumId + "", "%" + queryText.toUpperCase() + "%", "%" + queryText.toUpperCase() + "%", "%" + queryText.toUpperCase() + "%"};
    }
    if (albumId == -1 && artistId > 0) {
        selection = "artist_id = ? AND ( UPPER(song_name) LIKE ? OR UPPER(artist_name) LIKE ? OR UPPER(album_name) LIKE ? )";
        selectionArgs = new String[]{artistId + "", "%" + queryText.toUpperCase() + "%", "%" + queryText.toUpperCase() + "%", "%" + queryText.toUpperCase() + "%"};
    }

        // The reload closes the previous cursor, and notifyDataSetChanged rebinds all rows against
        // the new one.
        loadCursor(artistId, albumId);

        notifyDataSetChanged();

}

@Override
public void clearFilter() {
    // With both fields null, loadCursor rebuilds the plain id clause for artist or album scope.
    selection = null;
    selectionArgs = null;

    loadCursor(artistId, albumId);

    notifyDataSetChanged();
}

/**
 * ***********************************************************************************
 * ###  Methods       ##############################################################
 * ***********************************************************************************
 */

/**
 * (Re)load cursor
 */
private synchronized void loadCursor(long artistId, long albumId) {
    // Both ids are stored before querying so getItemCount can later requery the same scope.
    this.albumId = albumId;
    this.artistId = artistId;
    // The database is taken from the host activity on each load, which is why context must be a
    // NowPlayingActivity.
    dbHelper = ((NowPlayingActivity) context).getDbHelper();
    database = dbHelper.getSongDatabase();
    // The replaced cursor is closed once its successor is open.
    Cursor oldCursor = cursor;
    // All-song and artist lists are sorted by name ignoring case, album lists by track number. A
    // failed query is swallowed: cursor keeps its previous value, and that cursor is not closed.
    try {
        if (artistId == -1) {
            if (albumId == -1) {
                cursor = database.query("SongList", COLUMNS, selection, selectionArgs, null, null, "song_name COLLATE NOCASE ASC");
            } else {
                // The id clause is filled in only when no filter is set, because a filter built by
                // setFilter already contains it.
                if (selection == null || selectionArgs == null) {
                    selection = "album_id = ?";
                    selectionArgs = new String[]{albumId + ""};
                }
                cursor = database.query("SongList", COLUMNS, selection, selectionArgs, null, null, "tracknum  ASC");
            }
        } else {
            if (selection == null || selectionArgs == null) {
                selection = "artist_id = ?";
                selectionArgs = new String[]{artistId + ""};
            }
            // When loading an ArtistID, show all songs order by name
            cursor = database.query("SongList", COLUMNS, selection, selectionArgs, null, null, "song_name COLLATE NOCASE ASC");
        }
        // The identity check keeps the cursor that was just assigned from being closed.
        if (oldCursor != null && oldCursor != cursor)
            oldCursor.close();
    } catch (SQLiteException ex) {
        }
}

/**
 * Create viewholder
 */
public SongViewHolder createSongHolder(ViewGroup parent, int viewType) {
    // The view is inflated without attaching it, because RecyclerView adds it to the parent
    // itself.
    View songItemView = inflater.inflate(R.layout.viewholder_song_list, parent, false);
    return new SongViewHolder(songItemView);
}

/**
 * Binds a viewholder with it's data
 */
public synchronized void bindHolder(SongViewHolder vh, int position) {

    // With no cursor, the holder keeps whatever it showed before.
    if (cursor == null)
        return;

    // move cursor to position
    cursor.moveToPosition(position);

    // set the current ripple color
    vh.rippleFrame.setRippleColor(rippleColor);

    // The song comes from the row the cursor was just moved to; the lock keeps other cursor users
    // from moving it in between.
    Song item = MediaUtils.songFromCursor(cursor);

    vh.songNameView.setText(item.title);
    vh.artistNameView.setText(item.artist);
    vh.albumNameView.setText(item.album);
    vh.durationView.setText(item.durationText);

    // load album art?
    if (settings.getBoolean("ShowAlbumArtTrackList")) {
        // show art container
        vh.albumArtContainer.setVisibility(View.VISIBLE);
        // load album art asynchronously
        vh.loadAlbumArt(item, appBarHeight);
    } else {
        // With album art turned off, no load is started and the container is hidden.
        vh.albumArtContainer.setVisibility(View.GONE);
    }

    // Visibility is set both ways on every bind because holders are recycled between rows.
    if (settings.getBoolean("HideContextMenuButton")) {
        vh.menuButton.setVisibility(View.GONE);
    } else {
        vh.menuButton.setVisibility(View.VISIBLE);
    }
}

/**
 * Returns the section for a given position
 */
@Override
public synchronized String a(int position) {
    // A null cursor gives a single space as the section label.
    if (cursor == null)
        return " ";
    cursor.moveToPosition(position);
    // The label is the first character of the upper-cased song name; for example "yesterday" gives
    // "Y".
    return Character.toString(cursor.getString(cursor.getColumnIndex("song_name")).toUpperCase().charAt(0));
}

/**
 * Finds the position of a song by ID in the cursor.
 */
public synchronized int findPosition(long songID) {

    if (cursor == null)
        return 0;

    // Linear scan in cursor order that returns the zero-based row index, so a match in the third
    // row gives 2. A missing id or an empty cursor, which throws on the first read and is caught,
    // also gives 0, the same as a match in the first row.
    try {
        int position = 0;
        cursor.moveToFirst();
        do {
            if (cursor.getLong(cursor.getColumnIndex("_id")) == songID)
                return position;
            position++;
        } while (cursor.moveToNext());
    } catch (CursorIndexOutOfBoundsException ex) {
        }
    return 0;
}

/**
 * Set new color for ripple animation (updates current ViewHolders)
 */
@Override
public void onColorChanged(int color, int secondary, boolean animate) {
    // New holders take this color in bindHolder, so only the attached ones need the loop.
    rippleColor = color;
    for (int i = 0; i < attachedHolders.size(); ++i) {
        attachedHolders.get(i).rippleFrame.setRippleColor(rippleColor);
    }
}

/**
 * Track this ViewHolder for updating during onColorChanged()
 */
public void trackHolder(SongViewHolder vh) {
    // Calls the base implementation directly because the adapter's own onViewAttachedToWindow
    // delegates here.
    super.onViewAttachedToWindow(vh);
    attachedHolders.add(vh);
}

/**
 * Untrack this ViewHolder for updating during onColorChanged()
 */
public void untrackHolder(SongViewHolder vh) {
    // Calls the base implementation directly because the adapter's own onViewDetachedFromWindow
    // delegates here.
    super.onViewDetachedFromWindow(vh);
    attachedHolders.remove(vh);
}

/**
 * Release resources
 */
@Override
public void release() {
    // After release the cursor is null, so getItemCount returns 0 and bindHolder does nothing.
    if (cursor != null) {
        cursor.close();
        cursor = null;
    }
    // Closes the song database obtained from the host activity's helper.
    database.close();
    attachedHolders.clear();
    // Nulling the listener makes the later removal in onDetachedFromRecyclerView skip.
    if (settingsListener != null) {
        settings.removeListener(settingsListener);
        settingsListener = null;
    }
}

/**
 * Returns -1 when the list is not limited to one album.
 */
public long getAlbumId() {
    return albumId;
}

/**
 * Returns -1 when the list is not limited to one artist.
 */
public long getArtistId() {
    return artistId;
}
}
