/*
 * Drawer menu that moves the user between the library tabs, queue, playlists and settings of a
 * NowPlayingActivity host. setupDrawer must be called with the host's DrawerLayout before
 * closeDrawers or isDrawerOpen are used, and onCreateView supplies the drawer view they check.
 * Each open method first closes the drawer. When the host already is the target screen, the open
 * methods collapse the player bottom sheet and, for library tabs, select the tab. Otherwise they
 * start the target with FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing instance forward.
 * A settings listener keeps the directories entry in step with ShowDirectories from onCreateView
 * until onDestroyView.
 */
package de.melmemex.flatnote.fragment;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.LibraryActivity;
import de.melmemex.flatnote.activity.NowPlayingActivity;
import de.melmemex.flatnote.activity.PlaylistActivity;
import de.melmemex.flatnote.activity.QueueActivity;
import de.melmemex.flatnote.activity.SettingsActivity;
import de.melmemex.flatnote.databinding.NavigationDrawerBinding;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.view.RippleFrame;

public class NavigationDrawerFragment extends Fragment implements ColorListener{
    private DrawerLayout drawerLayout;
    private View drawerView;
    /**
     * Created in onCreateView; the listeners and color updates use it, so they need the view to
     * exist.
     */
    NavigationDrawerBinding binding;
    public NavigationDrawerFragment() {
    }
    /**
     * Registered in onCreateView and removed in onDestroyView; keys other than ShowDirectories are
     * ignored.
     */
    private Settings2.SettingsListener preferenceListener = new Settings2.SettingsListener() {
        @Override
        public void onSettingChanged(String key) {
            switch(key){
                case "ShowDirectories":
                    // The directories entry (directoriesItem) follows the setting live. onCreateView
                    // applies the initial state.
                    if(!((MyApplication)getActivity().getApplication()).getSettings().getBoolean("ShowDirectories")){
                        binding.directoriesItem.setVisibility(View.GONE);
                    }else{
                        binding.directoriesItem.setVisibility(View.VISIBLE);
                    }

                    break;
            }
        }
    };
    /**
     * Closes the drawer, then expands the player sheet; the cast requires a NowPlayingActivity
     * host.
     */
    public void expandPlayer(){
        closeDrawers();
        ((NowPlayingActivity)getActivity()).getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }
    @Override
    public void onColorChanged(int color, int secondary, boolean animate) {
        // Only RippleFrame children take the ripple color and other children are skipped.
        // settingsItem is recolored on its own below.
        for(int i = 0; i < binding.buttonContainer.getChildCount(); i++){
            View v = binding.buttonContainer.getChildAt(i);
            if(v instanceof RippleFrame){
                ((RippleFrame)v).setRippleColor(color);
            }
        }
        binding.settingsItem.setRippleColor(color);
    }

    public void setupDrawer(DrawerLayout drawerLayout, Toolbar toolbar){
        // The toggle links the toolbar's drawer icon to the DrawerLayout and is registered below
        // as its drawer listener.
        ActionBarDrawerToggle actionBarDrawerToggle =
                new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawerOpen, R.string.drawerClosed){
                    @Override
                    public void onDrawerStateChanged(int newState) {
                        // The queue entry (queueItem) is re-evaluated on every drawer state
                        // change, so it matches the playlist whenever the drawer moves. With no
                        // activity or no service yet, the visibility is left unchanged.
                        if(getActivity() != null && ((NowPlayingActivity)getActivity()).getPlaybackService() != null){
                            if(((NowPlayingActivity)getActivity()).getPlaybackService().getPlaylistManager().getQueue().isEmpty()){
                                binding.queueItem.setVisibility(View.GONE);
                            }else{
                                binding.queueItem.setVisibility(View.VISIBLE);
                            }
                        }
                        // The parent call keeps the toggle's own handling of the state change.
                        super.onDrawerStateChanged(newState);
                    }
                };
        this.drawerLayout = drawerLayout;
        this.drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // syncState is posted rather than called at once, so it runs after the pending layout work
        // and reflects the drawer's settled open state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                actionBarDrawerToggle.syncState();
            }
        });
    }

    public void openLibrary(){
        closeDrawers();

        // When already on the library, only the sheet collapses; otherwise the sheetDown extra
        // goes with the request.
        if(getActivity() instanceof LibraryActivity){
            ((NowPlayingActivity)getActivity()).getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
        }else{
            Intent myIntent = new Intent(getContext(), LibraryActivity.class);
            myIntent.putExtra("sheetDown", true);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(myIntent);
        }

    }
    public void openSongs(){
        closeDrawers();

        // Tab kinds used here are 0 songs, 1 albums, 2 artists and 3 directories. LibraryActivity
        // finds their position in its tab order.
        if(getActivity() instanceof LibraryActivity){
            ((NowPlayingActivity)getActivity()).getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            ((LibraryActivity)getActivity()).selectTab(0);
        }else{
            Intent myIntent = new Intent(getContext(), LibraryActivity.class);
            // SongID 0 is the extra sent for the songs tab, while the albums, artists and
            // directories methods send goTo booleans instead.
            myIntent.putExtra("SongID", 0);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(myIntent);
        }

    }
    public void openAlbums(){
        closeDrawers();

        if(getActivity() instanceof LibraryActivity){
            ((NowPlayingActivity)getActivity()).getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            ((LibraryActivity)getActivity()).selectTab(1);
        }else{
            Intent myIntent = new Intent(getContext(), LibraryActivity.class);
            myIntent.putExtra("goToAlbums", true);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(myIntent);
        }

    }
    public void openArtists(){
        closeDrawers();

        if(getActivity() instanceof LibraryActivity){
            ((NowPlayingActivity)getActivity()).getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            ((LibraryActivity)getActivity()).selectTab(2);
        }else{
            Intent myIntent = new Intent(getContext(), LibraryActivity.class);
            myIntent.putExtra("goToArtists", true);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(myIntent);
        }

    }
    public void openQueue(){
        closeDrawers();

        // The queue and playlist screens have no tabs, so being on them only collapses the sheet.
        if(getActivity() instanceof QueueActivity){
            ((NowPlayingActivity)getActivity()).getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
        }else{
            Intent myIntent = new Intent(getContext(), QueueActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(myIntent);
        }

    }
    public void openPlaylists(){
        closeDrawers();

        if(getActivity() instanceof PlaylistActivity){
            ((NowPlayingActivity)getActivity()).getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
        }else{
            Intent myIntent = new Intent(getContext(), PlaylistActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(myIntent);
        }

    }
    public void openDirectories(){
        closeDrawers();

        if(getActivity() instanceof LibraryActivity){
            ((NowPlayingActivity)getActivity()).getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            ((LibraryActivity)getActivity()).selectTab(3);
        }else{
            Intent myIntent = new Intent(getContext(), LibraryActivity.class);
            myIntent.putExtra("goToDirectories", true);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(myIntent);
        }
    }
    public void openSettings(){
        closeDrawers();
        // Settings is always started, even from the settings screen, since there is no in-place
        // case.
        Intent myIntent = new Intent(getContext(), SettingsActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(myIntent);
    }
    public void closeDrawers(){
        // Needs setupDrawer to have stored the layout.
        drawerLayout.closeDrawers();
    }

    public boolean isDrawerOpen(){
        // Checks this fragment's root view, stored in onCreateView.
        return drawerLayout.isDrawerOpen(drawerView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        ((MyApplication)getActivity().getApplication()).getSettings().removeListener(preferenceListener);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the returned root also becomes drawerView.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_navigation_drawer, container, false);
        drawerView = binding.getRoot();
        // Gives the layout's bindings access to this fragment.
        binding.setFragment(this);

        // Before Lollipop the settings card gets negative margins of 8dp left and right and 12dp
        // below, plus a 72dp height. At density 2.0, 8dp is 16px, so the side margins become
        // -16px.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.settingsCard.getLayoutParams();
            layoutParams.setMargins((int)-TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics), 0, (int)-TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8 , metrics), (int)-TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,12 , metrics));
            layoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,72 , metrics);
            binding.settingsCard.setLayoutParams(layoutParams);
        }
        // Sets the initial visibility of the directories entry; the listener added next handles
        // later changes.
        if(!((MyApplication)getActivity().getApplication()).getSettings().getBoolean("ShowDirectories")){
            binding.directoriesItem.setVisibility(View.GONE);
        }
        ((MyApplication)getActivity().getApplication()).getSettings().addListener(preferenceListener);
        // The translucent skin sets the background alpha to 200 of 255; otherwise it is set to
        // full opacity, 255.
        if(((MyApplication)getActivity().getApplicationContext()).getSettings().getBoolean("TranslucentSkinEnabled")){
            binding.container.getBackground().setAlpha(200);
        }else{
            binding.container.getBackground().setAlpha(255);
        }
        return drawerView;
    }
}
