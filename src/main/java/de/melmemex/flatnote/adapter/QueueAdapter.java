/*
 * Shows the playback queue of the NowPlayingActivity's playback service and lets the user remove,
 * reorder, shuffle, re-queue or clear its songs. The adapter keeps no list of its own: every read
 * and change goes through queue.getQueue(). Removal, clearing and shuffling are announced both to
 * the RecyclerView and to the queue's listeners. Attached holders are tracked so animateOut can
 * slide them off screen before clearQueue empties the list. A queue listener, registered while the
 * adapter is attached, reloads all rows when the queue becomes empty.
 */
package de.melmemex.flatnote.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.ArtistDetailActivity;
import de.melmemex.flatnote.activity.NowPlayingActivity;
import de.melmemex.flatnote.activity.SongListActivity;
import de.melmemex.flatnote.db.PlaybackQueue;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.art.AlbumArtLoader;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.view.RippleFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;

public class QueueAdapter extends RecyclerView.Adapter implements
        ColorListener{

    /**
     * Pixel size from R.dimen.app_bar_height, used as both width and height for scaled album art.
     * The constructor overwrites the 10.
     */
    private int
            appBarHeight = 10;
    /**
     * Holders currently attached to the window, in attach order. animateOut walks this list.
     */
    private ArrayList<QueueViewHolder>
            attachedHolders = new ArrayList<>();
    private Context
            context;
    private LayoutInflater
            inflater;
    private PlaybackQueue
            queue;
    private Settings2
            preferences;

    /**
     * The context must be a NowPlayingActivity whose playback service is available, since the
     * queue is taken from its playlist manager here.
     */
    public QueueAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        queue = ((NowPlayingActivity) context).getPlaybackService().getPlaylistManager();
        preferences = ((MyApplication) context.getApplicationContext()).getSettings();
        appBarHeight = (int) context.getResources().getDimension(R.dimen.app_bar_height);
    }

    public QueueViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.viewholder_song_list, parent, false);
        return new QueueViewHolder(v);
    }

    /**
     * Returns the list from queue.getQueue(), which is the same list this adapter indexes into.
     */
    public ArrayList<Song> getSongs() {
        return queue.getQueue();
    }

    /**
     * Removes from the queue list, notifies the row removal, then notifies the queue listeners.
     * queueListener reloads every row if the removal left the list empty.
     */
    public void removeItem(int position) {
        queue.getQueue().remove(position);
        notifyItemRemoved(position);
        queue.notifyListeners();
    }

    /**
     * Swaps the entries and notifies only the RecyclerView, not queue listeners. saveQueue sends
     * that notification. The swap equals a move only for adjacent positions.
     */
    public void moveItem(int from, int to) {
        Collections.swap(queue.getQueue(), from, to);
        notifyItemMoved(from, to);
    }

    @Override
    public void onColorChanged(int color, int secondary, boolean animate) {

    }

    public void untrackHolder(QueueViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        attachedHolders.remove(holder);
    }

    /**
     * Reads each text field from the queue list at position. Album art follows the
     * ShowAlbumArtTrackList setting at bind time.
     */
    public void bindSong(QueueViewHolder viewHolder, int position) {
        viewHolder.titleView.setText(this.queue.getQueue().get(position).title);
        viewHolder.artistView.setText(this.queue.getQueue().get(position).artist);
        viewHolder.albumView.setText(this.queue.getQueue().get(position).album);
        viewHolder.durationView.setText(this.queue.getQueue().get(position).durationText);

        // load album art, if enabled
        if (preferences.getBoolean("ShowAlbumArtTrackList")) {
            viewHolder.albumArtContainer.setVisibility(View.VISIBLE);
            viewHolder.loadAlbumArt(queue.getQueue().get(position), appBarHeight);
        } else {
            viewHolder.albumArtContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Slides each attached row to the right by the width of the first attached row over 250 ms.
     * Each row starts 50 ms later per adapter position, and clearQueue runs after a delay based on
     * the attached count. Example: with 4 attached holders the clear runs after 250 + 50 × 4 = 450
     * ms.
     */
    public void animateOut() {
        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        for (int i = attachedHolders.size() - 1; i >= 0; i--) {
            ValueAnimator animator = new ValueAnimator();
            final QueueViewHolder holder = attachedHolders.get(i);
            animator.setFloatValues(0f, (float) attachedHolders.get(0).itemView.getWidth());
            animator.setDuration(250);
            // The start delay comes from the row's adapter position, not from the loop index. For
            // example, position 3 starts after 150 ms.
            animator.setStartDelay(attachedHolders.get(i).getAdapterPosition() * 50);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    holder.itemView.setX(
                            (Float) valueAnimator.getAnimatedValue()
                    );
                }
            });
            animator.setInterpolator(interpolator);
            animator.start();
        }

        // The Handler uses the calling thread's Looper, so animateOut must be called on a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clearQueue();
            }
        }, 250 + 50 * attachedHolders.size()); // delay + stagger
    }

    public void trackHolder(QueueViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);
        attachedHolders.add(viewHolder);
    }

    /**
     * The range is notified while size() still returns the number of items; after clear() it would
     * be 0. Listeners are then told, and queueListener reloads the now empty list.
     */
    public void clearQueue() {
        this.notifyItemRangeRemoved(0, queue.getQueue().size());
        queue.getQueue().clear();
        queue.notifyListeners();
    }

    /**
     * Shuffles the queue list twice, each time with a Random seeded from System.nanoTime(). It
     * then rebinds every row and notifies queue listeners.
     */
    public void shuffleQueue() {
        Collections.shuffle(queue.getQueue(), new Random(System.nanoTime()));
        Collections.shuffle(queue.getQueue(), new Random(System.nanoTime()));
        notifyDataSetChanged();
        queue.notifyListeners();
    }

    /**
     * Only notifies the queue's listeners of the current list, for example after moveItem.
     */
    public void saveQueue() {
        queue.notifyListeners();
    }

    @Override
    public int getItemCount() {
        return queue.getQueue().size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Paired with removeListener in onDetachedFromRecyclerView, so queue changes reach this
        // adapter only while it is attached.
        queue.addListener(queueListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSong((QueueViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        queue.removeListener(queueListener);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        trackHolder((QueueViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        untrackHolder((QueueViewHolder) holder);
    }

    /**
     * Inner class, so it reads the adapter's context and queue. The constructor gives only the
     * menu button a click listener.
     */
    class QueueViewHolder extends RecyclerView.ViewHolder {

        private AsyncTask<QueueViewHolder, Void, Bitmap>
                artTask;
        RippleFrame
                rippleFrame;
        TextView
                titleView, artistView, albumView, durationView;
        ImageButton
                menuButton;
        ImageView
                albumArtView;
        FrameLayout
                albumArtContainer;

        public QueueViewHolder(View itemView) {
            super(itemView);
            // With the translucent skin setting on, the row's root is made transparent.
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

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(v);
                }
            });
        }

        /**
         * Returns the entry in the queue list at the holder's current adapter position.
         */
        private Song getSong() {
            return queue.getQueue().get(getAdapterPosition());
        }

        public void showMenu(View v) {
            PopupMenu menu = new PopupMenu(context, v);
            menu.getMenuInflater().inflate(R.menu.menu_queue_item, menu.getMenu());
            menu.setOnMenuItemClickListener(menuListener);
            menu.show();
        }

        private PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each handled item returns true. Unknown items return false, so the popup does
                // not consume them.
                switch (item.getItemId()) {
                    case R.id.menu_artist:
                        Intent showArtist = new Intent(context, ArtistDetailActivity.class);
                        showArtist.putExtra("ArtistID", getSong().artistId);
                        showArtist.putExtra("SongID", getSong().id);
                        context.startActivity(showArtist);
                        return true;
                    case R.id.menu_album:
                        Intent showAlbum = new Intent(context, SongListActivity.class);
                        showAlbum.putExtra("AlbumID", getSong().albumId);
                        showAlbum.putExtra("SongID", getSong().id);
                        context.startActivity(showAlbum);
                        return true;
                    case R.id.menu_queue_remove:
                        // Removes this row from the queue via the adapter, which also notifies
                        // queue listeners.
                        removeItem(getAdapterPosition());
                        return true;
                    case R.id.menu_queue:
                        // Notifies an insert at index size(), read before addSong runs, which is
                        // the slot just past the current last item. The song is then added to the
                        // queue.
                        notifyItemInserted(queue.getQueue().size());
                        queue.addSong(getSong());
                        return true;
                    default:
                        return false;
                }
            }
        };

        /**
         * Hides the art view until a new bitmap arrives and cancels this holder's earlier task, so
         * a reused row does not show another song's art.
         */
        public void loadAlbumArt(Song song, int desiredSize) {
            albumArtView.setVisibility(View.GONE);
            // Cancel current running AsyncTask if existing.
            if (artTask != null) artTask.cancel(true);
            // Define new AsyncTask.
            try {
                // Runs on AsyncTask.THREAD_POOL_EXECUTOR with this holder as its parameter, so
                // onPostExecute updates the holder that started the load. A cancelled task's
                // result is dropped by the isCancelled check.
                artTask = new AsyncTask<QueueViewHolder, Void, Bitmap>() {

                    private QueueViewHolder holder;

                    @Override
                    protected Bitmap doInBackground(QueueViewHolder... holders) {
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

    /**
     * Registered only while attached to a RecyclerView. Only an empty list triggers a full reload.
     * Other changes rely on the notify calls made by the adapter methods that caused them.
     */
    private PlaybackQueue.QueueListener
            queueListener = new PlaybackQueue.QueueListener() {
        @Override
        public void onQueueChanged(ArrayList<Song> songList) {
            // if the updated list is at length 0, we want to reload all views
            if (songList.size() == 0) notifyDataSetChanged();
        }
    };

}
