/*
 * Shows album art for a list of songs as pages of a RecyclerView. Each bind resets the page to its
 * placeholder and loads a square bitmap on the shared thread pool. Its side is the screen width in
 * portrait, otherwise the height. When the bitmap arrives, it fades in over the placeholder, but
 * only if the holder still shows the same position. An empty song list is swapped for one blank
 * Song, so there is always one page to show.
 */
package de.melmemex.flatnote.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.art.AlbumArtLoader;
import de.melmemex.flatnote.db.Song;

import java.util.ArrayList;

public class AlbumArtSliderAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Song> songs;

    /**
     * An empty list becomes a new one-element list holding a default Song, so getItemCount returns
     * 1 rather than 0. A non-empty list is stored as given, not copied.
     */
    public AlbumArtSliderAdapter(Context context, ArrayList<Song> songs) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        if (songs.isEmpty()) {
            this.songs = new ArrayList<>();
            this.songs.add(new Song());
        } else {
            this.songs = songs;
        }
    }

    public AlbumArtHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.viewholder_albumart_slider, parent, false);
        return new AlbumArtHolder(view);
    }

    /**
     * Visibility is reset first because a recycled holder may still show the art of the page it
     * was last bound to.
     */
    public void loadAlbumArt(final AlbumArtHolder holder, final int position) {

        holder.artView.setVisibility(View.INVISIBLE);
        holder.noArtView.setVisibility(View.VISIBLE);

        // The requested bitmap is size × size. On a 1080×1920 screen this gives 1080 in portrait
        // (width) and 1080 in landscape (height).
        final int size;
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            size = context.getResources().getDisplayMetrics().widthPixels;
        } else {
            size = context.getResources().getDisplayMetrics().heightPixels;
        }

        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... voids) {

                // The "ForceSquared" setting only chooses between the scaled and plain loader;
                // both receive the same square target size.
                if (((MyApplication) context.getApplicationContext()).getSettings().getBoolean("ForceSquared")) {
                    return AlbumArtLoader.loadAlbumArtScaled(context, songs.get(position), size, size);
                } else {
                    return AlbumArtLoader.loadAlbumArt(context, songs.get(position), size, size);
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // A null bitmap leaves the placeholder showing, and so does a holder that has
                // been rebound to another page since this load started.
                if (bitmap != null && holder.getAdapterPosition() == position) {

                    holder.artView.setImageBitmap(bitmap);
                    holder.artView.setVisibility(View.VISIBLE);

                    // Both animations start together, so the art fades in while the placeholder
                    // fades out.
                    holder.artView.startAnimation(holder.fadeInAnimation);
                    holder.noArtView.startAnimation(holder.fadeOutAnimation);

                    // hide the placeholder shortly after the fade animations have started
                    holder.noArtView.postOnAnimationDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the holder can be rebound to another page
                            // during the 75 ms delay, and hiding the placeholder then would blank
                            // the new page.
                            if (holder.getAdapterPosition() == position)
                                holder.noArtView.setVisibility(View.INVISIBLE);
                        }
                    }, 75L);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        loadAlbumArt((AlbumArtHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * The fade animations are loaded once per holder and reused on every bind.
     */
    class AlbumArtHolder extends RecyclerView.ViewHolder {

        ImageView artView, noArtView;
        Animation fadeInAnimation, fadeOutAnimation;

        public AlbumArtHolder(View itemView) {
            super(itemView);
            artView = (ImageView) itemView.findViewById(R.id.AlbumArtView);
            noArtView = (ImageView) itemView.findViewById(R.id.AlbumArtViewNoArt);
            fadeInAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.albumart_fade_in);
            fadeOutAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.albumart_fade_out);
        }
    }

}
