/*
 * Lists a folder's subfolders and media files with certain extensions for a RecyclerView, or a
 * list of storage roots for paths above the external storage directory, and lets the user browse
 * and start playback. Tapping a folder reloads the listing in place and reports the new path
 * through Listener; goUp walks back toward the roots the same way. Tapping a file turns every file
 * in the current listing into a Song, either from the song database or from the file's own tags,
 * and hands that queue to the playback service of the hosting NowPlayingActivity. In folder-only
 * mode each row shows a checkbox whose state is kept in checkedFiles and reported to the Listener.
 * A text filter narrows the listing by name, and ripple colour changes are pushed to the rows
 * currently bound.
 */
package de.melmemex.flatnote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lb.recyclerview_fast_scroller.RecyclerViewFastScroller;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.LibraryActivity;
import de.melmemex.flatnote.activity.NowPlayingActivity;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.view.RippleFrame;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.DirectoryHolder> implements RecyclerViewFastScroller.a, ColorListener, Filterable {

    /**
     * Current rows: folders first and then files, each group in case-insensitive name order, or
     * else the storage roots. getItemCount and every position lookup read from it, and each reload
     * replaces it whole.
     */
    private File[] files;
    private LayoutInflater inflater;
    private Context context;
    /**
     * When true, loadFiles leaves files out and rows show a checkbox.
     */
    private boolean foldersOnly;
    /**
     * Folder whose contents are listed. It changes on a folder tap and in goUp, and it is the
     * value passed to Listener.onPathChanged.
     */
    private String currentPath;
    private int rippleColor;

    /**
     * Holders that are bound and not yet detached, so onColorChanged can recolour the visible
     * rows.
     */
    private ArrayList<DirectoryHolder> boundHolders = new ArrayList<>();
    private Listener listener = null;
    /**
     * Case-insensitive name filter, or null for none. It stays set when the user moves to another
     * folder, so the new listing is filtered too.
     */
    private String filterText = null;
    /**
     * Folders ticked in folder-only mode, kept across rebinds so a recycled row shows the right
     * state. File.equals compares pathnames, so the same folder is still found after a reload.
     */
    private ArrayList<File> checkedFiles = new ArrayList<>();

    /**
     * Chooses between a real folder listing and the storage roots by comparing paths with all
     * slashes removed. Roots are shown when the path is "storage", or is empty as for "/", or
     * appears inside the external storage path while being shorter than it. With external storage
     * at /storage/emulated/0, the path /storage/emulated gives "storageemulated", which is found
     * inside "storageemulated0" and is shorter, so roots are shown. /storage/emulated/0 itself has
     * equal length and is listed.
     */
    public DirectoryAdapter(Context context, String path) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        currentPath = path;
        foldersOnly = false;
        if (!path.replace("/", "").equals("storage") &&
                (!Environment.getExternalStorageDirectory().getAbsolutePath().replace("/", "").contains(path.replace("/", "")) ||
                        Environment.getExternalStorageDirectory().getAbsolutePath().replace("/", "").length() == path.replace("/", "").length()) &&
                        !path.replace("/", "").equals(""))
            loadFiles();
        else
            loadStorageRoots();
    }

    /**
     * Same choice as the other constructor, but onlyFolders hides files and turns on the row
     * checkboxes.
     */
    public DirectoryAdapter(Context context, String path, boolean onlyFolders) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        currentPath = path;
        foldersOnly = onlyFolders;
        if (!path.replace("/", "").equals("storage") &&
                (!Environment.getExternalStorageDirectory().getAbsolutePath().replace("/", "").contains(path.replace("/", "")) ||
                        Environment.getExternalStorageDirectory().getAbsolutePath().replace("/", "").length() == path.replace("/", "").length()) &&
                        !path.replace("/", "").equals(""))
            loadFiles();
        else
            loadStorageRoots();
    }

    /**
     * Rebuilds files from currentPath, applying foldersOnly, the extension list and filterText. An
     * unreadable folder, for which listFiles returns null, gives an empty list.
     */
    private void loadFiles() {
        files = new File(currentPath).listFiles();
        if (files == null) files = new File[0];

        //Remove files from the list that don't fit the filters of this adapter
        ArrayList<File> tempList = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                if (filterText == null)
                    tempList.add(files[i]);
                else {
                    if (files[i].getName().toUpperCase().contains(filterText.toUpperCase()))
                        tempList.add(files[i]);
                }
            } else if (!foldersOnly) {
                String name = files[i].getName().toLowerCase();
                // The extension is matched on the lower-cased name, so "SONG.MP3" is kept. Any
                // other file is dropped even when it matches the filter.
                if (name.endsWith(".mp3") || name.endsWith(".flac") ||
                        name.endsWith(".aac") || name.endsWith(".m4a") || name.endsWith(".mp4") || name.endsWith(".ogg") ||
                        name.endsWith(".mkv") || name.endsWith(".wav") || name.endsWith(".ts") || name.endsWith(".3gp")) {
                    if (filterText == null)
                        tempList.add(files[i]);
                    else {
                        if (files[i].getName().toUpperCase().contains(filterText.toUpperCase()))
                            tempList.add(files[i]);
                    }
                }
            }
        }
        // Stays empty when nothing matched, so getItemCount returns 0 instead of showing stale
        // rows.
        files = new File[0];
        if (tempList.size() > 0) {
            // Name order must come first. Collections.sort is stable, so the second sort below
            // keeps this order inside each group.
            Collections.sort(tempList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
                }
            });

            // Puts folders before files, and pairs of the same kind compare equal so they keep
            // their name order. If A and c are folders, the first sort gives [A, a.mp3, b.mp3, c]
            // and this one gives [A, c, a.mp3, b.mp3].
            Collections.sort(tempList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    if (o1.isDirectory() && o2.isFile())
                        return -1;
                    else if (o1.isDirectory() && o2.isDirectory())
                        return 0;
                    else if (o1.isFile() && o2.isFile())
                        return 0;
                    return 1;
                }
            });

            files = tempList.toArray(new File[tempList.size()]);
        }
    }

    /**
     * Lists the external storage directory first, then each other folder under /storage, skipping
     * names containing "emulated" or "self" and the external storage path itself. foldersOnly and
     * filterText are not applied here.
     */
    private void loadStorageRoots() {
        ArrayList<File> storages = new ArrayList<>();
        storages.add(Environment.getExternalStorageDirectory());

        File file = new File("/storage/");
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].getName().contains("emulated"))
                        continue;
                    if (files[i].getName().contains("self"))
                        continue;
                    if (files[i].getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
                        continue;
                    if (files[i].isDirectory())
                        storages.add(files[i]);
                }
            }
        }

        this.files = storages.toArray(new File[storages.size()]);
    }

    //Creates a new DirectoryHolder
    public DirectoryHolder createHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.viewholder_directory, parent, false);
        return new DirectoryHolder(v);
    }

    @Override
    public String a(int position) {
        // Upper-cased first character of the row's file name, so "music" gives "M".
        return "" + files[position].getName().toUpperCase().charAt(0);
    }

    public void clearListener() {
        listener = null;
    }

    @Override
    public void onColorChanged(int color, int secondary, boolean animate) {
        // Only holders still in boundHolders are recoloured here.
        rippleColor = color;
        for (int i = 0; i < boundHolders.size(); i++) {
            boundHolders.get(i).ripple.setRippleColor(rippleColor);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewDetachedFromWindow(DirectoryHolder holder) {
        unbindHolder(holder);
    }

    /**
     * Calls the base detach handler and forgets the holder so that colour changes stop reaching
     * it.
     */
    public void unbindHolder(DirectoryHolder holder) {
        super.onViewDetachedFromWindow(holder);
        boundHolders.remove(holder);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Every row leaves along with the RecyclerView, so no holder is kept for colouring.
        boundHolders.clear();
    }

    /**
     * Fills one row and sets its click action. The action reads the position again at click time
     * through getAdapterPosition, because the listing may have been reloaded since binding.
     */
    public void bindHolder(final DirectoryHolder holder, int position) {
        boundHolders.add(holder);

        // Outside folder-only mode the checkbox is hidden. When it is shown, setChecked fires the
        // holder's change listener only if the state differs, and that listener updates
        // checkedFiles and reports to the Listener.
        if (!foldersOnly) {
            holder.checkBox.setVisibility(View.GONE);
        } else {
            if (checkedFiles.contains(files[position])) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        }

        if (files[position].isDirectory()) {
            // The external storage directory is shown under the localized internal-storage label
            // instead of its folder name.
            if (files[position].getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
                holder.nameText.setText(context.getString(R.string.internalStorage));
            else
                holder.nameText.setText(files[position].getName());
            // The folder icon follows the application's "DarkSkinEnabled" setting.
            if (((MyApplication) context.getApplicationContext()).getSettings().getBoolean("DarkSkinEnabled")) {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder_white_48dp));
            } else {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder_black_48dp));
            }
            holder.typeText.setText(context.getString(R.string.MediaLibDirectory));
            holder.ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the tapped folder in this same adapter, and the current filter stays
                    // applied.
                    currentPath = files[holder.getAdapterPosition()].getAbsolutePath();
                    loadFiles();
                    notifyDataSetChanged();
                    if (listener != null)
                        listener.onPathChanged(currentPath);
                }
            });
        } else {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.noart_small));
            try {
                // Splits at the last dot, so "track.01.mp3" shows "track.01" with the type ".mp3".
                holder.nameText.setText(files[position].getName().substring(0, files[position].getName().lastIndexOf(".")));
                holder.typeText.setText(files[position].getName().substring(files[position].getName().lastIndexOf(".")));
            } catch (IndexOutOfBoundsException e) {
                loadStorageRoots();
            }
            // Precondition: the context must be a NowPlayingActivity, because the database helper
            // and the playback service are reached through casts. The queue replaces the cleared
            // playlist, starts at the tapped file, and the bottom sheet is expanded.
            holder.ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<Song> list = new ArrayList<Song>();
                    int start = 0;
                    SQLiteDatabase db = ((NowPlayingActivity) context).getDbHelper().getSongDatabase();
                    // Builds the queue from every file row and skips folders, so playback can go
                    // on through the rest of the folder. For rows [folder, a.mp3, b.mp3] and a tap
                    // on b.mp3 at position 2, a.mp3 is added first, so start becomes 1.
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isDirectory())
                            continue;
                        // The tapped file's place in the queue, which holds no folders.
                        if (i == holder.getAdapterPosition())
                            start = list.size();
                        Song s = new Song();
                        s.path = files[i].getAbsolutePath();
                        // Looks the file up by its absolute path. A matching library row supplies
                        // the ids and metadata.
                        Cursor c = db.query("SongList", MusicLibrary.songColumns, "path = ?", new String[]{"" + files[i].getAbsolutePath()}, null, null, null);
                        if (c != null && c.getCount() > 0) {
                            c.moveToFirst();
                            try {
                                // A row that is found is queued with its stored ids. A
                                // CursorIndexOutOfBoundsException leaves that song out of the
                                // queue.
                                s.id = c.getLong(c.getColumnIndex("_id"));
                                s.artistId = c.getLong(c.getColumnIndex("artist_id"));
                                s.albumId = c.getLong(c.getColumnIndex("album_id"));
                                s.trackNumber = c.getInt(c.getColumnIndex("tracknum"));
                                s.title = c.getString(c.getColumnIndex("song_name"));
                                s.album = c.getString(c.getColumnIndex("album_name"));
                                s.artist = c.getString(c.getColumnIndex("artist_name"));
                                s.durationText = c.getString(c.getColumnIndex("duration_text"));
                                s.duration = c.getLong(c.getColumnIndex("duration_long"));
                                list.add(s);
                            } catch (CursorIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                            c.close();
                        } else {
                            if (c != null)
                                c.close();
                            // Not in the library yet, so read the tags from the file itself
                            try {
                                // Fallback for files not in the library. The ids are set to -1,
                                // and an empty title, album or artist falls back to the file name
                                // or the unknown labels. A file with no tag is still queued with
                                // only its path set, and a file that fails to read is left out.
                                AudioFile f = AudioFileIO.read(new File(s.path));
                                if (f != null) {
                                    Tag tag = f.getTag();
                                    if (tag != null) {
                                        s.title = tag.getFirst(FieldKey.TITLE);
                                        if (s.title == null || s.title.equals(""))
                                            s.title = new File(s.path).getName();
                                        s.id = -1;
                                        s.artistId = -1;
                                        s.albumId = -1;
                                        s.album = tag.getFirst(FieldKey.ALBUM);
                                        if (s.album == null || s.album.equals(""))
                                            s.album = context.getString(R.string.unknownAlbum);
                                        s.artist = tag.getFirst(FieldKey.ARTIST);
                                        if (s.artist == null || s.artist.equals(""))
                                            s.artist = context.getString(R.string.unknownArtist);
                                        String trackNum = tag.getFirst(FieldKey.TRACK);
                                        // An empty track number counts as none.
                                        if (trackNum != null && !trackNum.isEmpty()) {
                                            // Keeps only the part before a slash, so "3/12"
                                            // becomes 3. A value that is not a number throws
                                            // NumberFormatException, which is an
                                            // IllegalArgumentException, so the catch below skips
                                            // that file.
                                            trackNum = trackNum.contains("/") ? trackNum.substring(0, trackNum.indexOf("/")) : trackNum;
                                            s.trackNumber = Integer.parseInt(trackNum);
                                        } else {
                                            s.trackNumber = 0;
                                        }
                                        // The header gives the length in seconds, which is
                                        // converted here to milliseconds.
                                        s.duration = f.getAudioHeader().getTrackLength() * 1000L;
                                        s.durationText = MediaUtils.formatDuration(s.duration);
                                    }
                                    list.add(s);
                                }
                            } catch (IllegalArgumentException | IOException | CannotReadException |
                                    ReadOnlyFileException | TagException | InvalidAudioFrameException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The database is closed before playback starts.
                    db.close();
                    ((NowPlayingActivity) view.getContext()).getPlaybackService().getPlaylistManager().clear();
                    ((NowPlayingActivity) view.getContext()).getPlaybackService().setPlaylist(list, start);
                    ((NowPlayingActivity) view.getContext()).getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                    ((NowPlayingActivity) view.getContext()).getPlaybackService().setLibraryActivity(LibraryActivity.class,true);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(DirectoryHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public DirectoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Relists currentPath with the new name filter, which applies to folders and files alike.
     */
    @Override
    public void setFilter(String filter) {
        filterText = filter;
        loadFiles();
        notifyDataSetChanged();
    }

    @Override
    public void clearFilter() {
        // Drops the filter and relists currentPath.
        filterText = null;
        loadFiles();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return files.length;
    }

    /**
     * Moves to the parent folder and reloads it, using the same storage-roots rule as the
     * constructors.
     */
    public void goUp() {
        // A path of "/" or shorter has no parent to move to.
        if (currentPath.length() <= 1) return;
        // Trailing slashes are removed first, so the last slash found is the one before the final
        // name. "/storage/emulated/0/Music/" becomes "/storage/emulated/0".
        while (currentPath.endsWith("/")) {
            currentPath = currentPath.substring(0, currentPath.length() - 1);
        }
        // From "/storage" this gives an empty path, which selects the storage roots.
        currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
        if (!currentPath.replace("/", "").equals("storage") &&
                (!Environment.getExternalStorageDirectory().getAbsolutePath().replace("/", "").contains(currentPath.replace("/", "")) ||
                        Environment.getExternalStorageDirectory().getAbsolutePath().replace("/", "").length() == currentPath.replace("/", "").length()) &&
                        !currentPath.replace("/", "").equals(""))
            loadFiles();
        else
            loadStorageRoots();
        notifyDataSetChanged();
        if (listener != null) {
            listener.onPathChanged(currentPath);
        }
    }

    /**
     * Callbacks for a folder checkbox being ticked or unticked, and for the folder now shown.
     */
    public interface Listener {
        void onItemChecked(File file, boolean checked);

        void onPathChanged(String path);
    }

    /**
     * Row views for one file or folder, looked up once from viewholder_directory.
     */
    public class DirectoryHolder extends RecyclerView.ViewHolder {

        RippleFrame ripple;
        ImageView icon;
        TextView nameText;
        TextView typeText;
        AppCompatCheckBox checkBox;

        public DirectoryHolder(View itemView) {
            super(itemView);
            ripple = (RippleFrame) itemView.findViewById(R.id.rippleFrame);
            icon = (ImageView) itemView.findViewById(R.id.imageView);
            nameText = (TextView) itemView.findViewById(R.id.textView_fileName);
            typeText = (TextView) itemView.findViewById(R.id.textView_type);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkBox);

            // Ticks are recorded in checkedFiles only while a Listener is set; without one the box
            // toggles but nothing is stored. The same file is never added twice.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (listener != null) {
                        listener.onItemChecked(files[getAdapterPosition()], compoundButton.isChecked());
                        if (compoundButton.isChecked()) {
                            if (!checkedFiles.contains(files[getAdapterPosition()]))
                                checkedFiles.add(files[getAdapterPosition()]);
                        } else {
                            checkedFiles.remove(files[getAdapterPosition()]);
                        }
                    }
                }
            });
        }
    }
}
