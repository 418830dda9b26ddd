/*
 * Lets the user pick songs for one playlist: a SongListAdapter built over the playlist fills a
 * vertical list with a tinted fast scroller, and savePlaylist hands saving to that adapter. The
 * playlist lives in a field; when state is saved it is written to storage, and onCreateView
 * reloads it from the stored path. Color calls may arrive before the view exists, so the color is
 * kept and applied once the adapter is built. The host activity must be a PlaylistActivity, whose
 * toolbar subtitle is set here.
 */
package de.melmemex.flatnote.fragment;

import android.databinding.DataBindingUtil;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lb.recyclerview_fast_scroller.RecyclerViewFastScroller;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.activity.PlaylistActivity;
import de.melmemex.flatnote.adapter.Releasable;
import de.melmemex.flatnote.adapter.SongListAdapter;
import de.melmemex.flatnote.art.PlaylistLoader;
import de.melmemex.flatnote.databinding.FragmentPlayListPickSongsBinding;
import de.melmemex.flatnote.db.Playlist;

public class PlaylistPickSongsFragment extends Fragment implements ColorListener {

    private RecyclerView recyclerView;

    /**
     * Created in onCreateView; savePlaylist relies on it, so it must not be called before the view
     * is created.
     */
    private SongListAdapter adapter;

    private Playlist playlist;

    private FragmentPlayListPickSongsBinding binding;

    /**
     * Last accent color; it is 0 until onColorChanged runs.
     */
    private int color;

    /**
     * The playlist is kept in a field; the saved state holds its path, and onCreateView reads it
     * back.
     */
    public static PlaylistPickSongsFragment newInstance(Playlist p) {
        PlaylistPickSongsFragment fragment = new PlaylistPickSongsFragment();

        fragment.playlist = p;

        return fragment;
    }

    public void savePlaylist() {
        adapter.savePlaylist();
    }

    @Override
    public void onColorChanged(int color, int secondary, boolean animate) {
        this.color = color;

        if (adapter != null)
            adapter.onColorChanged(color, secondary, animate);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The songs picked so far are written first, so that the playlist read back holds them.
        playlist.save(getContext());
        outState.putString("PlaylistPath", playlist.path);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // After recreation the playlist field is not set, so it is loaded again from the path
        // written in onSaveInstanceState.
        if (savedInstanceState != null)
            playlist = PlaylistLoader.loadPlaylist(getContext(), savedInstanceState.getString("PlaylistPath"));
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_play_list_pick_songs, container, false);
        View rootView = binding.getRoot();

        binding.setFragment(this);


        ((PlaylistActivity)getActivity()).getToolbar().setSubtitle(getString(R.string.PlaylistPickSongs));

        adapter = new SongListAdapter(getContext(), playlist);

        // The stored color is passed on here because onColorChanged may have run before the
        // adapter existed.
        adapter.onColorChanged(color, 0, false);

        final RecyclerViewFastScroller fastScroller = binding.fastScroller;
        recyclerView = binding.recyclerView;
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // 70 extra pixels are laid out beyond the visible area.
                return 70;
            }

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

                // A layout IndexOutOfBoundsException is swallowed so the fast scroller check still
                // runs; visibility is set only at the top or when empty, and the scroller shows
                // when there are more items than fit on screen.
                try {
                    super.onLayoutChildren(recycler, state);
                }
                catch (IndexOutOfBoundsException e) {
                    // ignored
                }

                final int firstVis = findFirstVisibleItemPosition();

                switch (firstVis) {
                    case(0): {
                        int visibleItemCount = findLastVisibleItemPosition() - firstVis + 1;
                        fastScroller.setVisibility(adapter.getItemCount() > visibleItemCount ? View.VISIBLE : View.GONE);
                        break;
                    }

                    case(RecyclerView.NO_POSITION): {
                        fastScroller.setVisibility(View.GONE);
                        break;
                    }
                }
            }
        });

        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller,
                R.id.fastscroller_bubble,
                R.id.fastscroller_handle);

        binding.fastScroller.findViewById(R.id.fastscroller_bubble).getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        ((ImageView)binding.fastScroller.findViewById(R.id.fastscroller_handle)).setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (adapter instanceof Releasable)
            adapter.release();

        super.onDestroy();
    }
}
