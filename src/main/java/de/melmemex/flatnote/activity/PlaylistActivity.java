/*
 * Hosts the playlist screens in R.id.container, always under the tag "Fragment": the playlist list
 * (PlaylistsFragment), one playlist (PlaylistFragment), or song picking for a playlist
 * (PlaylistPickSongsFragment). onOptionsItemSelected moves forward, from the list to a picker for
 * a new playlist or from a playlist to its picker. onBackPressed moves back, saving the picks and
 * showing the playlist, or returning to the list. Each swap hands the stored colors to the new
 * fragment, and setColors forwards later changes to the tagged fragment. The add action and the up
 * icon change with each swap, and a PlayListPath extra opens a playlist directly.
 */
package de.melmemex.flatnote.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.databinding.PlaylistBinding;
import de.melmemex.flatnote.tags.CreatePlaylistDialogBuilder;
import de.melmemex.flatnote.db.Playlist;
import de.melmemex.flatnote.art.PlaylistLoader;
import de.melmemex.flatnote.art.SmartPlaylists;
import de.melmemex.flatnote.fragment.PlaylistsFragment;
import de.melmemex.flatnote.fragment.PlaylistPickSongsFragment;
import de.melmemex.flatnote.fragment.PlaylistFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PlaylistActivity extends NowPlayingActivity {

    /**
     * Last colors from setColors. A newly created fragment has missed earlier calls, so each swap
     * passes these to it.
     */
    private int targetColor;

    private int statusColor;

    /**
     * Set by onCreateOptionsMenu; onBackPressed and the add handler use it to toggle the add
     * action.
     */
    private Menu optionsMenu;

    private PlaylistBinding playlistBinding;

    /**
     * Created on first call to getLoadingIndicator; null until then, which onSheetOffset checks.
     */
    private MenuItem loadingIndicator;






    public Toolbar getToolbar () {


        return playlistBinding.toolbar;


    }

    /**
     * A spinner in the toolbar, added hidden on first use. onSheetOffset hides it again once the
     * player sheet has settled, open or closed.
     */
    public MenuItem getLoadingIndicator() {
        if (loadingIndicator == null) {
            loadingIndicator = playlistBinding.toolbar.getMenu().add(Menu.NONE, Menu.NONE, Menu.NONE, "")
                    .setActionView(new ProgressBar(this)).setVisible(false);
            loadingIndicator.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return loadingIndicator;
    }

    /**
     * An offset of 0 or below, or 1 or above, means the sheet is fully collapsed or expanded, so
     * the spinner is hidden. A mid-drag value such as 0.5 leaves it unchanged.
     */
    @Override
    public void onSheetOffset(float offset) {
        super.onSheetOffset(offset);
        if (loadingIndicator != null && (offset <= 0f || offset >= 1f))
            loadingIndicator.setVisible(false);
    }

    /**
     * A missing, null or empty PlayListPath leaves the current fragment in place. Called from
     * onCreate on a fresh start and from onNewIntent.
     */
    private void handlePlaylistIntent () {

        if (getIntent().hasExtra("PlayListPath") && getIntent().getStringExtra("PlayListPath") != null && !getIntent().getStringExtra("PlayListPath").equals("")) showPlaylist(PlaylistLoader.loadPlaylist(this,getIntent().getStringExtra("PlayListPath")));

    }
    /**
     * Colors are stored before the animation, so fragments created later receive them. With the
     * translucent skin the animated value is ignored: the dark skin gives a transparent bar,
     * otherwise it is black at alpha 64.
     */
    @Override
    public void setColors(final int target, final int status, boolean animate) {

        targetColor = target;
        statusColor = status;

        super.setColors(target, status, animate);

        int initColor = getPrimaryColor();

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), initColor, target);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {

                if (!((MyApplication)getApplication()).getSettings().getBoolean("TranslucentSkinEnabled")) {

                    playlistBinding.appBar.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
                else {

                    if(((MyApplication)getApplication()).getSettings().getBoolean("DarkSkinEnabled")) {

                        playlistBinding.appBar.setBackgroundColor(Color.TRANSPARENT);
                    }
                    else {
                        playlistBinding.appBar.setBackgroundColor(Color.BLACK);
                        playlistBinding.appBar.getBackground().setAlpha(64);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) playlistBinding.appBar.setElevation(0);

                }
            }

        });


        colorAnimation.setDuration(animate ? 400 : 0);
        colorAnimation.start();


        // Only the fragment showing now is told of the change, and only if it implements
        // ColorListener.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment");
        if (fragment instanceof ColorListener) ((ColorListener)fragment).onColorChanged(target,status, animate);


    }


    public void showPlaylist(Playlist playlist) {


        if (playlist.path.contains("flatnote://") && !playlist.path.equals(SmartPlaylists.favoritesUri))  {

            // The toolbar menu may not be inflated yet, so retry until it is
            try {
                playlistBinding.toolbar.getMenu().findItem(R.id.action_add).setVisible(false);
            }
            catch (NullPointerException e) {
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        try {
                            playlistBinding.toolbar.getMenu().findItem(R.id.action_add).setVisible(false);
                        }
                        catch  (NullPointerException e) {
                            // Posting this same runnable again retries every 100 ms until the menu
                            // item exists.
                            new Handler().postDelayed(this, 100);
                        }
                    }

                }, 100);

            }

        }


        PlaylistFragment playlistFragment = PlaylistFragment.newInstance(playlist);
        getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.container, playlistFragment, "Fragment").commit();
        // commit is asynchronous, so the colors reach the fragment before it is attached.
        playlistFragment.onColorChanged(targetColor,statusColor, false);
        // The player sheet is collapsed so the opened playlist is visible.
        getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);


    }


    @Override
    public void onBackPressed() {

        FragmentManager manager = getSupportFragmentManager();

        // In the list view, a screen that is its task's root finishes and starts LibraryActivity
        // instead of closing, with both steps posted to run after this call. Otherwise normal back
        // handling applies.
        if (manager.findFragmentByTag("Fragment") instanceof PlaylistsFragment) {

            if(isTaskRoot()) {

                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        Intent mIntent = new Intent(PlaylistActivity.this,LibraryActivity.class);
                        finish();
                        startActivity(mIntent);
                    }

                },0);

            }
            else super.onBackPressed();

        }
        else {

            // optionsMenu must already exist here. Leaving a picker or a playlist shows the add
            // action again and restores the back-arrow up icon.
            optionsMenu.findItem(R.id.action_add).setVisible(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.mi_ic_previous);
            Fragment newFragment ;
            if (manager.findFragmentByTag("Fragment") instanceof PlaylistPickSongsFragment) {
                PlaylistPickSongsFragment fragment = (PlaylistPickSongsFragment)manager.findFragmentByTag("Fragment");
                // The picks are saved before the playlist view is rebuilt from the picker's
                // playlist, so the new view shows them.
                fragment.savePlaylist();
                newFragment = PlaylistFragment.newInstance(fragment.getPlaylist());
            }
            else {
                newFragment = new PlaylistsFragment();
                playlistBinding.toolbar.getMenu().findItem(R.id.action_add).setVisible(true);
            }


            // Replacing under the same tag keeps every findFragmentByTag("Fragment") check pointed
            // at the screen now shown.
            manager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.container, newFragment, "Fragment").commit();

            ((ColorListener)newFragment).onColorChanged(targetColor,statusColor, false);

        }




    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        playlistBinding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.activity_playlist, getBinding().baseContainer, true);
        playlistBinding.setPlaylistActivity(this);

        setSupportActionBar(playlistBinding.toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);




        // The list is added first, so handlePlaylistIntent can replace it when a path was passed.
        // A recreated screen gets its fragment back from the fragment manager instead.
        if (savedInstanceState == null) {
            Fragment playlistsFragment = new PlaylistsFragment();

            getSupportFragmentManager().beginTransaction().add(R.id.container, playlistsFragment, "Fragment").commit();

            handlePlaylistIntent();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is kept in optionsMenu for the later show and hide calls.
        getMenuInflater().inflate(R.menu.menu_playlists, menu);

        optionsMenu = menu;
        // A screen recreated while songs are picked keeps the add action hidden.
        menu.findItem(R.id.action_add).setVisible(!(getSupportFragmentManager().findFragmentByTag("Fragment") instanceof PlaylistPickSongsFragment));



        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes handlePlaylistIntent read the new extras instead of those that first
        // started the activity.
        setIntent(intent);

        handlePlaylistIntent();

    }

    /**
     * Add on the playlist list asks for a new playlist name. Add anywhere else treats the current
     * fragment as a PlaylistFragment and opens the picker for its playlist. Home acts as back, and
     * other items return false.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {

            case  R.id.action_add :
            {


                final FragmentManager manager = getSupportFragmentManager();

                if (manager.findFragmentByTag("Fragment") instanceof PlaylistsFragment) {



                final AlertDialog.Builder builder = new CreatePlaylistDialogBuilder(this);

                builder.setTitle(R.string.PlaylistEnterName);

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String plName = ((CreatePlaylistDialogBuilder) builder).getPlaylistName();

                        // A name made only of spaces counts as empty, one with a slash would
                        // leave the playlists folder, and the picks would replace the songs of a
                        // playlist of that name. The dialog is opened again through
                        // onOptionsItemSelected and a message is shown.
                        if (plName.replace(" ","").equals("") || plName.contains("/")
                                || new File(getFilesDir() + "/playlists/" + plName + ".m3u").exists()) {

                            dialog.dismiss();
                            // The dialog is opened again by calling this method with the same
                            // item, so the user can enter another name.
                            onOptionsItemSelected(item);
                            Toast.makeText(PlaylistActivity.this,getString(R.string.PlaylistNameInvalid), Toast.LENGTH_SHORT).show();


                        }
                        else {
                            try {

                                // The file lives at files/playlists/<name>.m3u; a name of "Road
                                // Trip" gives getFilesDir() + "/playlists/Road Trip.m3u". A
                                // failure only shows a message, and the picker still opens.
                                File newPlaylist = new File(getFilesDir() + "/playlists/" + plName + ".m3u");
                                newPlaylist.createNewFile();

                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(PlaylistActivity.this,getString(R.string.PlaylistErrorCreating), Toast.LENGTH_SHORT).show();

                            }

                            // The new playlist starts with no songs. Leaving the picker through
                            // onBackPressed calls savePlaylist.
                            Playlist playlist = new Playlist();
                            playlist.songs = new ArrayList<>();
                            playlist.name = plName;
                            playlist.path = getFilesDir() + "/playlists/" + plName + ".m3u";

                            Fragment newFragment = PlaylistPickSongsFragment.newInstance(playlist);


                            manager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.container, newFragment, "Fragment").commit();

                            ((ColorListener) newFragment).onColorChanged(targetColor, statusColor, false);
                            optionsMenu.findItem(R.id.action_add).setVisible(false);
                            // The up icon changes while picking, and back from here saves the
                            // picks.
                            getSupportActionBar().setHomeAsUpIndicator(R.drawable.mi_ic_finish);

                        }

                    }
                });

                builder.show();
        }
                else {


                    // The cast relies on the add action being hidden while a picker is shown, so
                    // the only other fragment reaching here is a PlaylistFragment.
                    PlaylistPickSongsFragment newFragment = PlaylistPickSongsFragment.newInstance(((PlaylistFragment)manager.findFragmentByTag("Fragment")).getPlaylist());

                    manager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.container, newFragment, "Fragment").commit();

                    newFragment.onColorChanged(targetColor,statusColor, false);



                    optionsMenu.findItem(R.id.action_add).setVisible(false);
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.mi_ic_finish);


                }


            }
            // Returns true for add whichever branch ran.
            return true;

            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return false;
    }
}
