/*
 * Shows one music-library list (songs, albums, artists or a folder tree) in a RecyclerView with a
 * fast scroller. The adapter comes either from the caller or from saved state. The adapter field
 * is the state the methods share: replaceAdapter, changePath and onResume swap it, releasing the
 * old one when it is Releasable. onSaveInstanceState writes the adapter's kind as an adapterType
 * code, and onCreateView reads that code back to rebuild it. Accent color and filter queries are
 * forwarded to the adapter and views, and a scroll asked for before the view exists waits in
 * pendingScrollPosition until onCreateView.
 */
package de.melmemex.flatnote.fragment;

import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lb.recyclerview_fast_scroller.RecyclerViewFastScroller;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.activity.LibraryActivity;
import de.melmemex.flatnote.adapter.AlbumListAdapter;
import de.melmemex.flatnote.adapter.ArtistListAdapter;
import de.melmemex.flatnote.adapter.DirectoryAdapter;
import de.melmemex.flatnote.adapter.Filterable;
import de.melmemex.flatnote.adapter.Releasable;
import de.melmemex.flatnote.adapter.SongListAdapter2;
import de.melmemex.flatnote.databinding.DirectoryListBinding;

import java.io.File;

public class LibraryFragment extends Fragment implements ColorListener {

    private View rootView;
    private DirectoryListBinding binding;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    /**
     * -1 means no scroll is waiting; a value of 0 or more is applied once the RecyclerView exists.
     */
    private int pendingScrollPosition = -1;
    /**
     * Null until a resume that shows a song list inside a LibraryActivity.
     */
    private RecyclerView.OnScrollListener fabScrollListener;
    /**
     * Starts as the neutral color set in onCreate and then follows onColorChanged; adapters set in
     * replaceAdapter or onCreateView are handed this value.
     */
    private int accentColor;

    /**
     * Column counts read from settings in onCreateView; onResume compares them with the current
     * settings to notice a change and rebuild the layout.
     */
    private int albumColumnsPortrait;
    private int albumColumnsLandscape;

    /**
     * Same as the album counts, for the artist grid.
     */
    private int artistColumnsPortrait;
    private int artistColumnsLandscape;

    /**
     * Attached to directory adapters in onCreateView and changePath; only path changes update the
     * header, and checked items are ignored.
     */
    DirectoryAdapter.Listener pathListener = new DirectoryAdapter.Listener() {
        @Override
        public void onItemChecked(File item, boolean isChecked) {

        }

        @Override
        public void onPathChanged(String path) {

            // Slashes are stripped from both paths before comparing. The header shows '..' when
            // the path is storage, is empty, or is contained in the external storage path but
            // shorter; otherwise it shows the folder name. For example, with an external storage
            // path of /storage/emulated/0 (storageemulated0), /storage/emulated gives
            // storageemulated, which is contained and shorter, so '..' shows; /storage/emulated/0
            // has equal length and shows 0; /storage/emulated/0/Music is not contained and shows
            // Music.
            if (!path.replace("/", "").equals("storage") && (!Environment.getExternalStorageDirectory().getAbsolutePath().replace("/", "").contains(path.replace("/", ""))
                || Environment.getExternalStorageDirectory().getAbsolutePath().replace("/", "").length() == path.replace("/", "").length()) && !path.replace("/", "").equals("")) {
                binding.dirNameText.setText(new File(path).getName());
                binding.absPathText.setText(path);

            }
            else {
                // '/..' is also what onSaveInstanceState stores as the path, and onCreateView maps
                // it back to /storage/.
                binding.dirNameText.setText("..");
                binding.absPathText.setText("/..");
            }
        }
    };

    /**
     * The adapter is held only in a field, not in arguments, so after the system recreates the
     * fragment it is rebuilt in onCreateView from the saved adapterType when that is 0 to 3.
     */
    public static LibraryFragment newInstance(RecyclerView.Adapter adapter) {
        LibraryFragment fragment = new LibraryFragment();

        fragment.adapter = adapter;

        return fragment;
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    /**
     * If the view does not exist yet, the position is kept and applied at the end of onCreateView;
     * a later call before then overwrites it.
     */
    public void scrollToPosition(int p) {
        if (recyclerView != null) {
            pendingScrollPosition = -1;
            recyclerView.scrollToPosition(p);
        }
        else
            pendingScrollPosition = p;
    }

    /**
     * Only Filterable adapters react; a null or empty query clears the filter instead of filtering
     * by an empty string.
     */
    public void search(String query) {
        if (adapter instanceof Filterable) {
            if (query != null && !query.equals(""))
                ((Filterable)adapter).setFilter(query);
            else
                ((Filterable)adapter).clearFilter();
        }
    }

    /**
     * Releases the current adapter, gives the new one the accent color, and attaches it if the
     * view exists; otherwise onCreateView attaches it later. An adapter with no items yet shows
     * the progress bar, so an empty list reads as still loading. The argument must not be null,
     * since its item count is read.
     */
    public void replaceAdapter(RecyclerView.Adapter a) {

        if (adapter instanceof Releasable) {
            ((Releasable) adapter).release();
        }

        adapter = a;

        if (adapter instanceof ColorListener)
            ((ColorListener) adapter).onColorChanged(accentColor, 0, false);

        if (recyclerView != null)
            recyclerView.setAdapter(a);

        if (a.getItemCount() == 0) {
            if (binding != null && binding.progressBar != null) binding.progressBar.setVisibility(View.VISIBLE);
        }
        else {
            if (binding != null && binding.progressBar != null) binding.progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The accent starts neutral so views built before the first onColorChanged still get a
        // tint.
        accentColor = ContextCompat.getColor(getContext(), R.color.neutralColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        RecyclerViewFastScroller fastScroller;

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_library_list, container, false);
        rootView = binding.getRoot();

        binding.setDirectoryFragment(this);

        // Restores the adapter from the code onSaveInstanceState wrote: 0 songs, 1 albums, 2
        // artists, 3 directory; -1 leaves the adapter field as it is.
        if (savedInstanceState != null && savedInstanceState.getInt("adapterType") != -1) {
            switch (savedInstanceState.getInt("adapterType")) {
                case(0): {
                    // songs of an album or of an artist

                    if (savedInstanceState.getLong("albumID") != -1) {
                        // An albumID other than -1 means the saved song list belonged to an album;
                        // otherwise the artist form of the constructor is used.
                        adapter = new SongListAdapter2(getContext(), savedInstanceState.getLong("albumID"), 1);
                    }
                    else {
                        adapter = new SongListAdapter2(getContext(), savedInstanceState.getLong("artistID"));
                    }

                    break;
                }
                case(1): {
                    adapter = new AlbumListAdapter(getContext(), savedInstanceState.getLong("artistID"));
                    break;
                }
                case(2): {
                    adapter = new ArtistListAdapter(getContext());
                    break;
                }
                case(3): {

                    String path = savedInstanceState.getString("path");

                    // A missing path falls back to the storage root.
                    if (path == null) {
                        path = "/storage/";
                    }

                    // '/..' is the header text for the level above storage, not a real folder, so
                    // the listing starts at /storage/ instead; the header still shows '..' because
                    // new File("/..").getName() is "..".
                    if (path.equals("/..")) {
                       adapter = new DirectoryAdapter(getContext(), "/storage/");
                    }
                    else {
                        adapter = new DirectoryAdapter(getContext(), path);
                    }

                    binding.dirNameText.setText(new File(path).getName());
                    binding.absPathText.setText(path);
                    break;
                }
            }
        }

        // Folder mode shows the up card, whose tap makes the adapter go up, and the listener keeps
        // the header text in step with path changes.
        if (adapter instanceof DirectoryAdapter) {
            binding.dirUpCard.setVisibility(View.VISIBLE);
            binding.topRippleFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DirectoryAdapter)adapter).goUp();
                }
            });
            ((DirectoryAdapter)adapter).setListener(pathListener);
        }

        fastScroller = binding.fastScroller;
        recyclerView = binding.recycler;

        recyclerView.setAdapter(adapter);

        // The color is passed after the adapter is attached, so its tint matches the fragment's
        // current accent.
        if (adapter instanceof ColorListener) {
            ((ColorListener) adapter).onColorChanged(accentColor, 0, false);
        }

        // Column counts come from the app settings; the count for the current orientation decides
        // between grid and list.
        albumColumnsPortrait = ((MyApplication)getActivity().getApplication()).getSettings().getInteger("AlbumCardsPortrait");
        albumColumnsLandscape = ((MyApplication)getActivity().getApplication()).getSettings().getInteger("AlbumCardsLandscape");

        int albumColumns = (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? albumColumnsLandscape : albumColumnsPortrait);

        artistColumnsPortrait = ((MyApplication)getActivity().getApplication()).getSettings().getInteger("ArtistCardsPortrait");
        artistColumnsLandscape = ((MyApplication)getActivity().getApplication()).getSettings().getInteger("ArtistCardsLandscape");

        int artistColumns = (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? artistColumnsLandscape : artistColumnsPortrait);

        // A grid is used only for album or artist lists whose column count is not 1; every other
        // adapter, including a one-column album or artist view, gets a vertical list.
        if ((adapter instanceof AlbumListAdapter && albumColumns != 1) ||
                (adapter instanceof ArtistListAdapter && artistColumns != 1))
        {

            final int columns = (adapter instanceof ArtistListAdapter ? artistColumns : albumColumns);

            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns) {
                @Override
                protected int getExtraLayoutSpace(RecyclerView.State state) {
                    // Lays out 70 extra pixels beyond the visible area, so items just off screen
                    // are bound before scrolling reaches them.
                    return 70;
                }

                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

                    super.onLayoutChildren(recycler, state);

                    // Fast scroller visibility is decided only when the list starts at the top or
                    // is empty; other positions leave it as it was. For example, 30 items with
                    // positions 0 to 11 visible give 12, and 30 > 12 shows the scroller; 8 items
                    // all visible give 8, not more than 8, so it hides.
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
        }
        else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
                @Override
                protected int getExtraLayoutSpace(RecyclerView.State state) {
                    return 70;
                }

                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

                    // An IndexOutOfBoundsException from the layout pass is swallowed so the
                    // visibility check below still runs.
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
        }


        // The scroller is bound to the list and given its bubble and handle views before those are
        // looked up and tinted; MULTIPLY blends the accent color into their drawables.
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller,
                R.id.fastscroller_bubble,
                R.id.fastscroller_handle);

        binding.fastScroller.findViewById(R.id.fastscroller_bubble).getBackground().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
        ((ImageView)binding.fastScroller.findViewById(R.id.fastscroller_handle)).setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);

        // Applied after the layout manager is set, so a scroll requested before the view existed
        // takes effect.
        if (pendingScrollPosition > -1) {
            recyclerView.scrollToPosition(pendingScrollPosition);
            pendingScrollPosition = -1;
        }

        // Same rule as replaceAdapter: no items yet shows the progress bar.
        if (adapter.getItemCount() == 0)
            binding.progressBar.setVisibility(View.VISIBLE);
        else
            binding.progressBar.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroy() {

        // The adapter is detached from the list before it is released, so the list no longer holds
        // it.
        if (recyclerView != null)
            recyclerView.setAdapter(null);

        if (adapter instanceof Releasable) {
            ((Releasable) adapter).release();
        }

        super.onDestroy();
    }

    @Override
    public void onColorChanged(int color, int secondary, boolean animate) {
        // Stored so views and adapters created later get the color; the fast scroller is tinted
        // now only if the view exists.
        accentColor = color;

        if (binding != null) {
            binding.fastScroller.findViewById(R.id.fastscroller_bubble).getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ((ImageView) binding.fastScroller.findViewById(R.id.fastscroller_handle)).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }

        if (adapter instanceof ColorListener)
            ((ColorListener) adapter).onColorChanged(color, secondary, animate);
    }

    @Override
    public void onResume() {

        super.onResume();

        // This hides the activity's FAB when dragging toward the end of the list and shows it when
        // dragging back. It reacts only while a finger drags, not during a fling. It also assumes
        // the activity is a LibraryActivity. The one added on an earlier resume is taken off first.
        if (adapter instanceof SongListAdapter2 && getActivity() instanceof LibraryActivity) {
            recyclerView.removeOnScrollListener(fabScrollListener);
            recyclerView.addOnScrollListener(fabScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Positive dy moves toward the end of the list; the FAB is hidden only if
                    // shown and shown only if hidden, so repeated events change nothing.
                    if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {

                        if (dy > 0) {
                            if (((LibraryActivity)getActivity()).getFab().isShown())
                                ((LibraryActivity)getActivity()).getFab().hide();

                        } else if (dy < 0) {

                            if (!((LibraryActivity)getActivity()).getFab().isShown())
                                ((LibraryActivity)getActivity()).getFab().show();
                        }
                    }
                }
            });
        }

        // When the album column settings differ from those read at view creation, the adapter is
        // replaced by a copy, the old one is released, and a list or grid is set for the new
        // count. Example: portrait changes from 2 to 3 while in portrait, giving a 3-column grid;
        // changing it to 1 gives a vertical list.
        if (adapter instanceof AlbumListAdapter) {

            if (albumColumnsPortrait != ((MyApplication)getActivity().getApplication()).getSettings().getInteger("AlbumCardsPortrait")
                    ||
                    albumColumnsLandscape != ((MyApplication)getActivity().getApplication()).getSettings().getInteger("AlbumCardsLandscape")) {
                albumColumnsPortrait = ((MyApplication) getActivity().getApplication()).getSettings().getInteger("AlbumCardsPortrait");
                albumColumnsLandscape = ((MyApplication) getActivity().getApplication()).getSettings().getInteger("AlbumCardsLandscape");

                int columns = (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? albumColumnsLandscape : albumColumnsPortrait);


                if (columns == 1) {
                    AlbumListAdapter old = (AlbumListAdapter)adapter;
                    adapter = old.copy();

                    if (old instanceof Releasable)
                        ((Releasable) old).release();

                    recyclerView.setAdapter(adapter);

                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
                        @Override
                        protected int getExtraLayoutSpace(RecyclerView.State state) {
                            return 70;
                        }

                        @Override
                        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

                            super.onLayoutChildren(recycler, state);

                            final int firstVis = findFirstVisibleItemPosition();

                            switch (firstVis) {
                                case(0): {
                                    int visibleItemCount = findLastVisibleItemPosition() - firstVis + 1;
                                    // These layout managers reach the fast scroller through
                                    // binding, because the local variable from onCreateView is out
                                    // of scope here.
                                    binding.fastScroller.setVisibility(adapter.getItemCount() > visibleItemCount ? View.VISIBLE : View.GONE);
                                    break;
                                }

                                case(RecyclerView.NO_POSITION): {
                                    binding.fastScroller.setVisibility(View.GONE);
                                    break;
                                }
                            }
                        }
                    });
                }
                else {

                    AlbumListAdapter old = (AlbumListAdapter)adapter;
                    adapter = ((AlbumListAdapter)adapter).copy();

                    if (old instanceof Releasable)
                        ((Releasable) old).release();

                    recyclerView.setAdapter(adapter);

                    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns) {
                        @Override
                        protected int getExtraLayoutSpace(RecyclerView.State state) {
                            return 70;
                        }

                        @Override
                        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

                            super.onLayoutChildren(recycler, state);

                            final int firstVis = findFirstVisibleItemPosition();

                            switch (firstVis) {
                                case(0): {
                                    int visibleItemCount = findLastVisibleItemPosition() - firstVis + 1;
                                    binding.fastScroller.setVisibility(adapter.getItemCount() > visibleItemCount ? View.VISIBLE : View.GONE);
                                    break;
                                }

                                case(RecyclerView.NO_POSITION): {
                                    binding.fastScroller.setVisibility(View.GONE);
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        }

        // Same rebuild as for albums, using the artist column settings.
        if (adapter instanceof ArtistListAdapter) {

            if (artistColumnsPortrait != ((MyApplication)getActivity().getApplication()).getSettings().getInteger("ArtistCardsPortrait")
                    ||
                    artistColumnsLandscape != ((MyApplication)getActivity().getApplication()).getSettings().getInteger("ArtistCardsLandscape")) {
                artistColumnsPortrait = ((MyApplication) getActivity().getApplication()).getSettings().getInteger("ArtistCardsPortrait");
                artistColumnsLandscape = ((MyApplication) getActivity().getApplication()).getSettings().getInteger("ArtistCardsLandscape");

                int columns = (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? artistColumnsLandscape : artistColumnsPortrait);

                if (columns == 1) {
                    ArtistListAdapter old = (ArtistListAdapter)adapter;
                    adapter = old.copy();

                    if (old instanceof Releasable)
                        ((Releasable) old).release();

                    recyclerView.setAdapter(adapter);

                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
                        @Override
                        protected int getExtraLayoutSpace(RecyclerView.State state) {
                            return 70;
                        }

                        @Override
                        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

                            super.onLayoutChildren(recycler, state);

                            final int firstVis = findFirstVisibleItemPosition();

                            switch (firstVis) {
                                case(0): {
                                    int visibleItemCount = findLastVisibleItemPosition() - firstVis + 1;
                                    binding.fastScroller.setVisibility(adapter.getItemCount() > visibleItemCount ? View.VISIBLE : View.GONE);
                                    break;
                                }

                                case(RecyclerView.NO_POSITION): {
                                    binding.fastScroller.setVisibility(View.GONE);
                                    break;
                                }
                            }
                        }
                    });
                }
                else {

                    ArtistListAdapter old = (ArtistListAdapter) adapter;
                    adapter = old.copy();

                    if (old instanceof Releasable)
                        ((Releasable) old).release();

                    recyclerView.setAdapter(adapter);

                    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns) {
                        @Override
                        protected int getExtraLayoutSpace(RecyclerView.State state) {
                            return 70;
                        }

                        @Override
                        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

                            super.onLayoutChildren(recycler, state);

                            final int firstVis = findFirstVisibleItemPosition();

                            switch (firstVis) {
                                case(0): {
                                    int visibleItemCount = findLastVisibleItemPosition() - firstVis + 1;
                                    binding.fastScroller.setVisibility(adapter.getItemCount() > visibleItemCount ? View.VISIBLE : View.GONE);
                                    break;
                                }

                                case(RecyclerView.NO_POSITION): {
                                    binding.fastScroller.setVisibility(View.GONE);
                                    break;
                                }
                            }
                        }
                    });
                }
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // These adapterType codes must match the switch in onCreateView; the song list saves both
        // IDs so the album or artist form can be told apart.
        if (adapter instanceof SongListAdapter2) {
            outState.putInt("adapterType", 0);
            outState.putLong("artistID", ((SongListAdapter2)adapter).getArtistId());
            outState.putLong("albumID", ((SongListAdapter2)adapter).getAlbumId());
        }
        else if (adapter instanceof AlbumListAdapter) {
            outState.putInt("adapterType", 1);
            outState.putLong("artistID", ((AlbumListAdapter)adapter).getArtistId());
        }
        else if (adapter instanceof ArtistListAdapter) {
            outState.putInt("adapterType", 2);
        }
        else if (adapter instanceof DirectoryAdapter) {
            outState.putInt("adapterType", 3);
            // The path is taken from the header text, which can be '/..' when the header shows the
            // level above storage.
            outState.putString("path", binding.absPathText.getText() + "");
        }
        else {
            // -1 makes onCreateView skip restoring.
            outState.putInt("adapterType", -1);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Acts only in folder mode and needs the view, since it sets the adapter through binding. The
     * old adapter's listener is cleared first so it stops updating the header; a new adapter for
     * the path then receives the listener.
     */
    public void changePath(String path) {

        if (adapter instanceof DirectoryAdapter) {
            ((DirectoryAdapter)adapter).clearListener();
            adapter = new DirectoryAdapter(getActivity(), path);
            binding.recycler.setAdapter(adapter);

            ((DirectoryAdapter) adapter).setListener(pathListener);

        }
    }
}
