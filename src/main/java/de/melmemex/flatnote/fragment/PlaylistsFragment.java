/*
 * Shows the playlists stored as files in the playlists folder of the app's files directory, in a
 * RecyclerView with a fast scroller. Each file becomes a Playlist whose songs PlaylistLoader
 * parses, and refresh rebuilds the whole adapter from disk. The last color and any select listener
 * are held in fields so that each new adapter receives them again. setSelectListener calls
 * refresh, which needs the RecyclerView created in onCreateView.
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

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.PlaylistActivity;
import de.melmemex.flatnote.adapter.PlaylistAdapter;
import de.melmemex.flatnote.databinding.FragmentPlaylistsBinding;
import de.melmemex.flatnote.db.Playlist;
import de.melmemex.flatnote.art.PlaylistLoader;
import de.melmemex.flatnote.tags.PlaylistPickerDialogFragment;

import java.io.File;
import java.util.ArrayList;

public class PlaylistsFragment extends Fragment implements ColorListener{
    private FragmentPlaylistsBinding binding;
    private String playlistsDir;
    private PlaylistAdapter adapter;
    private RecyclerView recyclerView;
    private int color;
    private PlaylistPickerDialogFragment.PlaylistListener selectListener;
    /**
     * Tracks whether setSelectListener was called, so a new adapter gets the listener only then.
     */
    private boolean hasSelectListener = false;
    public PlaylistsFragment() {

    }

    private ArrayList<Playlist> loadPlaylists(){
        ArrayList<Playlist> list = new ArrayList<>();

        File playlistsDirectory = new File(playlistsDir);
        // The folder is created on first use, so the listing below runs against an existing
        // directory even when it is empty.
        if(!playlistsDirectory.exists()){
            playlistsDirectory.mkdirs();
        }

            File[] files = playlistsDirectory.listFiles();
            for(int j = 0; j < files.length; j++){
                Playlist playlist = new Playlist();
                // The name is the file name without its last extension: Road Trip.m3u gives Road
                // Trip.
                playlist.name = files[j].getName().substring(0, files[j].getName().lastIndexOf("."));
                playlist.path = files[j].getAbsolutePath();
                // Each file is read in full here, on the calling thread.
                playlist.songs = (PlaylistLoader.songsFromFile(getActivity(), files[j]));
                list.add(playlist);
            }


        return list;
    }

    /**
     * Builds a fresh adapter from disk. The stored color and the select listener are given again
     * because the new adapter starts without them.
     */
    public void refresh(){
        adapter = new PlaylistAdapter(getContext(), loadPlaylists());
        adapter.onColorChanged(color, 0, false);
        recyclerView.setAdapter(adapter);
        if(hasSelectListener){
            adapter.setSelectListener(selectListener);
        }
    }

    @Override
    public void onColorChanged(int color, int secondary, boolean animate) {
        // Stored even without an adapter, so the one built in onCreateView or refresh takes this
        // color.
        this.color = color;
        if(adapter != null){
            adapter.onColorChanged(color, secondary, animate);
        }
    }
    public void setSelectListener(PlaylistPickerDialogFragment.PlaylistListener listener){
        selectListener = listener;
        hasSelectListener = true;
        refresh();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_playlists, container, false);
        View view = binding.getRoot();
        binding.setFragment(this);


        // Must be set before loadPlaylists runs below.
        playlistsDir = getContext().getFilesDir()+"/playlists/";
        if(getActivity() instanceof PlaylistActivity){
            ((PlaylistActivity)getActivity()).getToolbar().setSubtitle(R.string.Playlists);

        }



        adapter = new PlaylistAdapter(getContext(), loadPlaylists());
        // The initial color is applied with secondary value 0 and animate false.
        adapter.onColorChanged(color, 0, false);

        if(hasSelectListener){
            adapter.setSelectListener(selectListener);
        }
        final RecyclerViewFastScroller fastScroller = binding.fastScroller;

        recyclerView = binding.recyclerView;
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false){

            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Lays out 70 extra pixels beyond the visible area.
                return 70;
            }

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // An IndexOutOfBoundsException from the parent layout is swallowed, and the
                // scroller check below still runs.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {}
                // Show the fast scroller only when the list is longer than the visible part
                if(findFirstVisibleItemPosition() == 0){
                    // At the top of the list, the scroller shows only if items remain beyond those
                    // visible. With 12 items and positions 0 to 7 visible, 8 are shown, and since
                    // 12 > 8 the scroller appears. Scrolled away from the top, the visibility is
                    // left as it was.
                    int itemsShown = (findLastVisibleItemPosition() - findFirstVisibleItemPosition()) + 1;
                    fastScroller.setVisibility(adapter.getItemCount() > itemsShown ? View.VISIBLE : View.GONE);
                }if(findFirstVisibleItemPosition() == RecyclerView.NO_POSITION){
                    fastScroller.setVisibility(View.GONE);
                }

            }
        });

        // The scroller follows this RecyclerView and uses the library's bubble and handle layout
        // ids.
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller,
                R.id.fastscroller_bubble,
                R.id.fastscroller_handle);

        // Bubble and handle are tinted once with the color known at view creation. Later
        // onColorChanged calls do not retint them.
        binding.fastScroller.findViewById(R.id.fastscroller_bubble).getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        ((ImageView)binding.fastScroller.findViewById(R.id.fastscroller_handle)).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        return view;
    }
}
