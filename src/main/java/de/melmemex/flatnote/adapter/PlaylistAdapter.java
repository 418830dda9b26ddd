package de.melmemex.flatnote.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lb.recyclerview_fast_scroller.RecyclerViewFastScroller;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.NowPlayingActivity;
import de.melmemex.flatnote.activity.PlaylistActivity;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.art.SmartPlaylists;
import de.melmemex.flatnote.db.Playlist;
import de.melmemex.flatnote.tags.CreatePlaylistDialogBuilder;
import de.melmemex.flatnote.tags.PlaylistPickerDialogFragment;
import de.melmemex.flatnote.view.RippleFrame;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves both as a RecyclerView adapter and as the section-letter source for the fast scroller. It
 * also receives theme colour changes as a ColorListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter implements RecyclerViewFastScroller.a, ColorListener {
    /**
     * This is the list passed to the constructor, not a copy, so the caller's list gets the smart
     * playlists and every later delete or rename. Positions in this list are the adapter
     * positions.
     */
    private ArrayList<Playlist> playlists = new ArrayList<>();
    /**
     * Holds only the holders that are attached to the window right now, added and removed by the
     * attach and detach callbacks.
     */
    private ArrayList<PlaylistViewHolder> viewHolders = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private int neutralColor;
    private Settings2 settings;
    /**
     * Stays false until setSelectListener sets it, and nothing in this class clears it again.
     */
    private boolean selectMode = false;
    private PlaylistPickerDialogFragment.PlaylistListener playlistSelectListener;

    /**
     * Holds the views of one row and wires its click, long-press and menu actions. Each action
     * finds its playlist by looking up getAdapterPosition at the moment it fires.
     */
    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        RippleFrame rippleFrame;
        ImageView separator;
        View backgroundView;
        TextView titleView;
        TextView trackCountView;
        ImageButton menuButton;
        ImageView iconView;
        FrameLayout albumArtContainer;

        /**
         * Every holder has one listener that handles all three popup items. It returns false for
         * any other item.
         */
        private PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                switch (item.getItemId()) {
                    // The context is cast to NowPlayingActivity, so this only works when the
                    // adapter runs inside that activity. The playback queue is cleared and
                    // replaced with the playlist's songs starting at index 0, and the bottom sheet
                    // is expanded. The playlist's path, not its display name, is recorded as the
                    // playlist name.
                    case R.id.menu_play:
                        ((NowPlayingActivity) itemView.getContext()).getPlaybackService().getPlaylistManager().clear();
                        ((NowPlayingActivity) itemView.getContext()).getPlaybackService().setPlaylist(
                                playlists.get(getAdapterPosition()).songs, 0
                        );
                        ((NowPlayingActivity) itemView.getContext()).getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                        ((NowPlayingActivity) itemView.getContext()).getPlaybackService().setLibraryActivity(itemView.getContext().getClass());
                        ((NowPlayingActivity) itemView.getContext()).getPlaybackService().setPlaylistName(playlists.get(getAdapterPosition()).path);
                        return true;
                    case R.id.menu_playlist_remove:
                        // The file on disk is deleted before the row is removed from the shared
                        // list and the removal is signalled to the RecyclerView.
                        File playlistFile = new File(playlists.get(getAdapterPosition()).path);
                        playlistFile.delete();
                        playlists.remove(getAdapterPosition());
                        notifyItemRemoved(getAdapterPosition());
                        return true;
                    case R.id.menu_playlist_rename:
                        // The positive button's listener reads the adapter position when OK is
                        // pressed, not when the dialog opens.
                        final CreatePlaylistDialogBuilder builder = new CreatePlaylistDialogBuilder(context);
                        builder.setTitle(R.string.PlaylistEnterName);
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String playlistName = builder.getPlaylistName();
                                File newPlaylist = new File(context.getFilesDir() + "/playlists/" + playlistName + ".m3u");
                                // An empty or spaces-only name, a name that leads out of the
                                // playlists folder or the name of another playlist reopens the
                                // rename dialog by handling the same menu item again, then shows
                                // a toast.
                                if (playlistName.replace(" ", "").equals("")
                                        || !newPlaylist.getParentFile().equals(new File(context.getFilesDir(), "playlists"))
                                        || newPlaylist.exists() && !newPlaylist.equals(new File(playlists.get(getAdapterPosition()).path))) {
                                    dialog.dismiss();
                                    onMenuItemClick(item);
                                    Toast.makeText(context, context.getString(R.string.PlaylistNameInvalid), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // The new path is <filesDir>/playlists/<name>.m3u, so the name
                                // "Road" gives .../playlists/Road.m3u. The old file is deleted
                                // only once the saved new one exists, so a failed save keeps it.
                                File oldPlaylist = new File(playlists.get(getAdapterPosition()).path);
                                // The name and path are changed on the shared Playlist object
                                // before save is called, so save sees the new path.
                                playlists.get(getAdapterPosition()).name = playlistName;
                                playlists.get(getAdapterPosition()).path = newPlaylist.getPath();
                                playlists.get(getAdapterPosition()).save(context);
                                if (newPlaylist.exists() && !newPlaylist.equals(oldPlaylist))
                                    oldPlaylist.delete();
                                // The row is rebound so that it shows the new name.
                                notifyItemChanged(getAdapterPosition());
                            }
                        });
                        builder.show();
                        return true;
                }
                return false;
            }
        };

        /**
         * With the translucent skin turned on, the row's root background is cleared. This happens
         * once, when the holder is built, not on every bind.
         */
        public PlaylistViewHolder(View view) {
            super(view);
            if (((MyApplication) context.getApplicationContext()).getSettings().getBoolean("TranslucentSkinEnabled")) {
                view.findViewById(R.id.rootLayout).setBackgroundColor(Color.TRANSPARENT);
            }

            this.rippleFrame = (RippleFrame) view.findViewById(R.id.rippleFrame);
            this.separator = (ImageView) view.findViewById(R.id.imageViewBottomSep2);
            this.backgroundView = view.findViewById(R.id.smartlistBackground);
            this.titleView = (TextView) view.findViewById(R.id.textView_listnameName);
            this.trackCountView = (TextView) view.findViewById(R.id.textView_trackCount);
            this.menuButton = (ImageButton) view.findViewById(R.id.imageButton_menu);
            this.iconView = (ImageView) view.findViewById(R.id.playlistIcon);
            this.albumArtContainer = (FrameLayout) view.findViewById(R.id.albumArtContainer);

            // These are the listeners for normal mode. In select mode, bindPlaylist replaces the
            // ripple click listener every time the row is bound.
            rippleFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlaylist();
                }
            });

            rippleFrame.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showMenu(v);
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
         * Only works when the context is a PlaylistActivity.
         */
        private void openPlaylist() {
            ((PlaylistActivity) context).showPlaylist(playlists.get(getAdapterPosition()));
        }

        public void showMenu(View v) {
            PopupMenu popup = new PopupMenu(context, v);
            popup.getMenuInflater().inflate(R.menu.menu_playlist_list, popup.getMenu());

            if (playlists.get(getAdapterPosition()).path.contains("flatnote://")) {
                popup.getMenu().findItem(R.id.menu_playlist_remove).setVisible(false);
                popup.getMenu().findItem(R.id.menu_playlist_rename).setVisible(false);
            }

            popup.setOnMenuItemClickListener(menuListener);
            popup.show();
        }
    }

    public PlaylistAdapter(Context context, ArrayList<Playlist> playlists) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.neutralColor = ContextCompat.getColor(context, R.color.neutralColor);
        this.settings = ((MyApplication) context.getApplicationContext()).getSettings();
        // After these four inserts the caller's playlists start at index 4. bindPlaylist relies on
        // that order: 0 is recently added, 1 is favourites, 2 is most played and 3 is most
        // skipped.
        this.playlists = playlists;

        // Insert smart playlists
        this.playlists.add(0, SmartPlaylists.recentlyAdded(context));
        this.playlists.add(1, SmartPlaylists.favorites(context));
        this.playlists.add(2, SmartPlaylists.mostPlayed(context));
        this.playlists.add(3, SmartPlaylists.mostSkipped(context));
    }

    public PlaylistViewHolder createPlaylistViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.viewholder_playlist, parent, false);
        return new PlaylistViewHolder(view);
    }

    /**
     * Gives the fast scroller its section letter, which is the first character of the playlist
     * name in upper case. For example, "road trip" gives "R".
     */
    @Override
    public String a(int position) {
        // A position past the end of the list gives an empty string, so no character is read.
        if (position >= playlists.size()) {
            return "";
        }
        return playlists.get(position).name.toUpperCase().charAt(0) + "";
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    /**
     * Delegates to trackViewHolder, which calls the super method itself.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        trackViewHolder((PlaylistViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        untrackViewHolder((PlaylistViewHolder) holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPlaylistViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPlaylist((PlaylistViewHolder) holder, position);
    }

    /**
     * Only the ripple colour of the attached holders is updated here. Holders that are detached
     * right now are not in viewHolders and keep their old ripple colour.
     */
    @Override
    public void onColorChanged(int color, int secondary, boolean animate) {
        this.neutralColor = color;
        for (int i=0; i<viewHolders.size(); i++) {
            viewHolders.get(i).rippleFrame.setRippleColor(neutralColor);
        }
    }

    /**
     * Sets the title, the track count and the menu button for every position. The separator, the
     * background and the icon are set only outside select mode, so in select mode those views keep
     * whatever the layout or an earlier bind gave them.
     */
    public void bindPlaylist(final PlaylistViewHolder holder, int position) {
        if (!selectMode) {
            // The separator shows only under position 3, the last smart playlist, which divides
            // the smart playlists from the user's own.
            if (position == 3) {
                holder.separator.setVisibility(View.VISIBLE);
            } else {
                holder.separator.setVisibility(View.GONE);
            }
            // The tinted background marks the four smart playlists, positions 0 to 3.
            if (position < 4) {
                holder.backgroundView.setVisibility(View.VISIBLE);
            } else {
                holder.backgroundView.setVisibility(View.GONE);
            }
            // The icon is chosen by position and by the dark skin setting. Position 1 gets a
            // heart, positions 0, 2 and 3 get a queue icon, and position 4 and above get the
            // playlist icon.
            if (position == 1) {
                // Favorites playlist
                if (((MyApplication) context.getApplicationContext()).getSettings().getBoolean("DarkSkinEnabled")) {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_white_48dp));
                } else {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_black_48dp));
                }
            } else if (position == 0 || position == 2 || position == 3) {
                // Smart playlists
                if (((MyApplication) context.getApplicationContext()).getSettings().getBoolean("DarkSkinEnabled")) {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_queue_music_white_48dp));
                } else {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_queue_music_black_48dp));
                }
            } else {
                // Regular playlists
                if (((MyApplication) context.getApplicationContext()).getSettings().getBoolean("DarkSkinEnabled")) {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_playlist_play_white_48dp));
                } else {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_playlist_play_black_48dp));
                }
            }
        }

        holder.titleView.setText(this.playlists.get(position).name);
        // The label is the Tracks string plus the number of songs. For example, a playlist with 12
        // songs shows "<Tracks>: 12".
        holder.trackCountView.setText(context.getString(R.string.Tracks) + ": " + this.playlists.get(position).songs.size());

        // The menu button is hidden when the user setting asks for it and always in select mode,
        // where the popup is not offered.
        if (settings.getBoolean("HideContextMenuButton") || selectMode) {
            holder.menuButton.setVisibility(View.GONE);
        } else {
            holder.menuButton.setVisibility(View.VISIBLE);
        }

        // In select mode a tap reports the playlist at the holder's current adapter position to
        // the listener instead of opening it.
        if (selectMode) {
            holder.rippleFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playlistSelectListener.onPlaylistChosen(playlists.get(holder.getAdapterPosition()));
                }
            });
        }
    }

    public void setSelectListener(PlaylistPickerDialogFragment.PlaylistListener listener) {
        this.playlistSelectListener = listener;
        this.selectMode = true;
        // The loop runs backwards so that removing index i does not shift the entries still to be
        // checked. For example, with six entries, removing index 4 leaves indexes 0 to 3
        // unchanged.
        for (int i=playlists.size()-1; i >= 0; i--) {
            if (playlists.get(i).path.contains("flatnote://")) {
                playlists.remove(i);
            }
        }
    }

    /**
     * Calls the adapter's default detach callback, then stops recolouring this holder.
     */
    public void untrackViewHolder(PlaylistViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        viewHolders.remove(holder);
    }

    /**
     * Keeps viewHolders limited to the attached holders, which is the set onColorChanged recolours.
     */
    public void trackViewHolder(PlaylistViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        viewHolders.add(holder);
    }
}
