package de.melmemex.flatnote.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.databinding.DataBindingUtil;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lb.recyclerview_fast_scroller.RecyclerViewFastScroller;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.PlaylistActivity;
import de.melmemex.flatnote.adapter.PlaylistAdapter2;
import de.melmemex.flatnote.art.PlaylistLoader;
import de.melmemex.flatnote.databinding.FragmentPlaylistContentBinding;
import de.melmemex.flatnote.db.Playlist;

public class PlaylistFragment extends Fragment implements ColorListener {

    private FragmentPlaylistContentBinding binding;
    /**
     * Must be non-null by the time onCreateView runs: it comes from newInstance or, after
     * recreation, from the path stored under PlaylistPath.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private PlaylistAdapter2 adapter;
    /**
     * Starts at 0, so the first onColorChanged while the view exists animates the button tint up
     * from fully transparent.
     */
    private int color;

    /**
     * The playlist is set directly on the instance. onCreateView reads its title and path, so it
     * must be set before the view is created; after a recreation it is read back from the path
     * kept by onSaveInstanceState.
     */
    public static PlaylistFragment newInstance(Playlist playlist) {
        PlaylistFragment f = new PlaylistFragment();
        f.playlist = playlist;
        return f;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onColorChanged(int color, int tint, boolean animate) {
        int oldColor = this.color;
        this.color = color;

        if(binding != null && binding.fabShufflePlay != null) {
            // ArgbEvaluator interpolates each ARGB channel from the previous to the new color;
            // with animate false the duration is 0, so the final color is still applied through
            // the same update listener.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, color);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    binding.fabShufflePlay.setBackgroundTintList(ColorStateList.valueOf((int) animator.getAnimatedValue()));
                }
            });

            colorAnimation.setDuration(animate ? 400 : 0);
            colorAnimation.start();
        }

        // adapter stays null until onCreateView, which seeds it with the stored color and a tint
        // of 0.
        if(adapter != null) {
            adapter.onColorChanged(color, tint, animate);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A recreated fragment no longer holds the object set by newInstance, so the playlist is
        // rebuilt from the path that onSaveInstanceState stored.
        if (savedInstanceState != null)
            playlist = PlaylistLoader.loadPlaylist(getContext(), savedInstanceState.getString("PlaylistPath"));
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_playlist_content, container, false);
        View v = binding.getRoot();

        // The hosting activity must be a PlaylistActivity, or the toolbar cast that follows throws
        // ClassCastException.
        binding.setFragment(this);

        ((PlaylistActivity) getActivity()).getToolbar()
                .setSubtitle(playlist.name);

        adapter = new PlaylistAdapter2(getContext(), playlist);
        adapter.onColorChanged(color, 0, false);
        final RecyclerViewFastScroller fastScroller = binding.fastScroller;
        recyclerView = binding.recyclerView;
        recyclerView.setAdapter(adapter);
        // This layout manager also decides the fast scroller's visibility after every layout pass.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {

            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Returns a fixed extra layout space, so rows just outside the viewport are laid
                // out ahead of scrolling.
                return 70;
            }

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // An IndexOutOfBoundsException from the base layout is caught and dropped, so the
                // visibility check below still runs.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch(IndexOutOfBoundsException e) {
                }

                int firstVisibleItemPosition = findFirstVisibleItemPosition();
                if(firstVisibleItemPosition == 0) {
                    // Only decided when the first row is visible: rows 0 to 9 visible gives
                    // childCount 10, so 25 items show the scroller and 10 items hide it.
                    int childCount = findLastVisibleItemPosition() - firstVisibleItemPosition + 1;
                    fastScroller.setVisibility(adapter.getItemCount() > childCount ? View.VISIBLE : View.GONE);
                } else if(firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                    fastScroller.setVisibility(View.GONE);
                }
            }
        };

        recyclerView.setLayoutManager(llm);

        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);
        // The bubble background and handle are multiplied with the color current at creation;
        // later onColorChanged calls do not recolor them.
        binding.fastScroller.findViewById(R.id.fastscroller_bubble).getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        ((ImageView)binding.fastScroller.findViewById(R.id.fastscroller_handle)).setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        if(!playlist.path.contains("flatnote://")) {
            SwipeCallback swipeCallback = new SwipeCallback();
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
            itemTouchHelper.attachToRecyclerView(binding.recyclerView);
        }

        binding.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down hides the button and scrolling up shows it; a dy of 0 changes
                // nothing, and the isShown checks skip redundant calls.
                if (dy > 0) {
                    if (binding.fabShufflePlay.isShown()) {
                        binding.fabShufflePlay.hide();
                    }
                } else if (dy < 0) {
                    if (!binding.fabShufflePlay.isShown()) {
                        binding.fabShufflePlay.show();
                    }
                }
            }
        });

        binding.fabShufflePlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PlaylistActivity) getActivity()).getLoadingIndicator().setVisible(true);
                // The loading indicator is shown before playRandom is called, then the activity's
                // bottom sheet is expanded.
                adapter.playRandom();
                ((PlaylistActivity) getActivity()).getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        // Sets the tint without animation, because onColorChanged may have run before binding
        // existed and only stored the color.
        binding.fabShufflePlay.setBackgroundTintList(ColorStateList.valueOf(color));

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the path is saved; onCreateView rebuilds the Playlist from it through
        // PlaylistLoader.
        outState.putString("PlaylistPath", playlist.path);
        super.onSaveInstanceState(outState);
    }

    private class SwipeCallback extends ItemTouchHelper.SimpleCallback {

        /**
         * Records that the adapter changed since the last selection change; cleared on every
         * selection change.
         */
        private boolean moved = false;

        public SwipeCallback() {
            // Up and down are drag directions for reordering; left and right are swipe directions
            // for removal.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // The adapter moves the row at once; returning true tells ItemTouchHelper the move
            // took place, so it keeps tracking the new position.
            adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            moved = true;
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // A null view holder means the held row was released, so a drag with many intermediate
            // moves causes one savePlaylist call instead of one per step.
            if (viewHolder == null && moved) {
                adapter.savePlaylist();
            }
            moved = false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Removes the swiped row from the adapter and only marks the change; saving is left to
            // onSelectedChanged.
            adapter.removeItem(viewHolder.getAdapterPosition());
            moved = true;
        }
    }
}
