/*
 * Shows the playback queue as a list the user can reorder, placed inside the now-playing layout of
 * the parent activity, with a menu to clear, shuffle, save or export the queue and to open the
 * sleep timer or settings. onCreate inflates the layout, but the adapter and its drag-and-swipe
 * helper are only built when syncPlayerService runs, so the menu actions that use the adapter rely
 * on that call having happened first. Drags and swipes change the adapter at once, while
 * TouchCallback remembers whether anything changed and writes the queue back a single time when
 * the gesture ends. setColors tints the app bar to follow the theme colour, or gives it a fixed
 * translucent look when the translucent skin setting is on.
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
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.adapter.QueueAdapter;
import de.melmemex.flatnote.databinding.QueueBinding;
import de.melmemex.flatnote.db.Playlist;
import de.melmemex.flatnote.tags.CreatePlaylistDialogBuilder;
import de.melmemex.flatnote.tags.PlaylistPickerDialogFragment;
import de.melmemex.flatnote.tags.SleepTimerDialogFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class QueueActivity extends NowPlayingActivity
{
    /**
     * Null until syncPlayerService first runs; each later call replaces it with a new adapter.
     */
    QueueAdapter adapter;
    QueueBinding queueBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Inflated with attachToRoot true into the parent's base container, so the parent's
        // now-playing views stay around this layout.
        queueBinding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.activity_queue, getBinding().baseContainer, true);
        queueBinding.setQueueActivity(this);
        setSupportActionBar(queueBinding.toolbar);
        setTitle(R.string.Queue);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void setColors(int primaryColor, int statusColor, boolean animated)
    {
        super.setColors(primaryColor, statusColor, animated);
        // The animation runs from the colour getPrimaryColor returns at this point to the new
        // primaryColor; with animated false the duration is 0, so the bar takes the end colour
        // without a visible fade.
        int colorFrom = getPrimaryColor();
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, primaryColor);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animator)
            {
                // The settings are read again on every animation frame. With the translucent skin
                // on, the animated colour is ignored: the dark skin gets a fully transparent bar,
                // and otherwise the bar is black at alpha 64 of 255, about a quarter opaque.
                if (!((MyApplication) getApplication()).getSettings().getBoolean("TranslucentSkinEnabled"))
                    queueBinding.appBar.setBackgroundColor((int) animator.getAnimatedValue());
                else
                {
                    if (((MyApplication) getApplication()).getSettings().getBoolean("DarkSkinEnabled"))
                        queueBinding.appBar.setBackgroundColor(Color.TRANSPARENT);
                    else
                    {
                        queueBinding.appBar.setBackgroundColor(Color.BLACK);
                        // setAlpha acts on the colour drawable that setBackgroundColor has just
                        // installed, so it has to come after that call.
                        queueBinding.appBar.getBackground().setAlpha(64);
                    }
                    // Suppress shadow if background is translucent
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        queueBinding.appBar.setElevation(0.0f);
                }

            }

        });
        colorAnimation.setDuration(animated ? 400 : 0);
        colorAnimation.start();
    }

    @Override
    public void syncPlayerService()
    {
        super.syncPlayerService();

        // A new adapter, layout manager and ItemTouchHelper are created on every call, so the list
        // always works on the adapter that is current after the latest sync.
        adapter = new QueueAdapter(this);
        queueBinding.recycler.setAdapter(adapter);
        queueBinding.recycler.setLayoutManager(new LinearLayoutManager(QueueActivity.this, LinearLayoutManager.VERTICAL, false));
        ItemTouchHelper.Callback callback = new TouchCallback();
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(queueBinding.recycler);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_queue_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Items that are not handled here return false, so the framework is free to pass them on.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_clear_queue:
                adapter.clearQueue();
                return true;
            case R.id.menu_shuffle_queue:
                adapter.shuffleQueue();
                return true;
            case R.id.menu_add_to_playlist:
                // The picker gets the adapter's current songs, so the whole queue is added to the
                // playlists the user picks.
                PlaylistPickerDialogFragment.newInstance(adapter.getSongs()).show(getSupportFragmentManager(), "PickPlayListsFragment");
                return true;
            case R.id.menu_save_as_playlist:
                // Declared as the base builder type but later cast back to read the entered name,
                // so it must stay a CreatePlaylistDialogBuilder.
                final AlertDialog.Builder builder = new CreatePlaylistDialogBuilder(this);
                builder.setTitle(R.string.PlaylistEnterName);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int which)
                    {
                        di.dismiss();
                    }

                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int which)
                    {
                        final String playlistName = ((CreatePlaylistDialogBuilder) builder).getPlaylistName();
                        // A name made only of spaces counts as empty, one with a slash would
                        // leave the playlists folder, and the queue would replace the songs of a
                        // playlist of that name. The dialog is closed and reopened by handling
                        // the same menu item again, then an error toast is shown.
                        if (playlistName.replace(" ", "").equals("") || playlistName.contains("/")
                                || new File(getFilesDir() + "/playlists/" + playlistName + ".m3u").exists())
                        {
                            di.dismiss();
                            //Reopen new playlist dialog
                            onOptionsItemSelected(item);
                            Toast.makeText(QueueActivity.this, getString(R.string.PlaylistNameInvalid), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try
                        {
                            // The playlist name goes straight into the file name under
                            // files/playlists, which only the playlists screen made so far.
                            new File(getFilesDir() + "/playlists/").mkdirs();
                            // When the file already exists, createNewFile just returns false. On
                            // an IOException only a toast is shown, and the playlist below is
                            // still built and saved.
                            new File(getFilesDir() + "/playlists/" + playlistName + ".m3u").createNewFile();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(QueueActivity.this, getString(R.string.PlaylistErrorCreating), Toast.LENGTH_SHORT).show();
                        }

                        // The path matches the file that was checked and created above. The songs
                        // are copied into a new list, so later changes to that list do not touch
                        // the adapter's list.
                        final Playlist playlist = new Playlist();
                        playlist.songs = new ArrayList<>();
                        playlist.name = playlistName;
                        playlist.path = getFilesDir() + "/playlists/" + playlistName + ".m3u";
                        playlist.songs.addAll(adapter.getSongs());
                        playlist.save(QueueActivity.this);
                    }

                });

                builder.show();
                return true;
            case R.id.menu_sleeptimer:
                // The dialog gets the playback service that the parent activity is bound to.
                SleepTimerDialogFragment.newInstance(getPlaybackService()).show(getSupportFragmentManager(), "sleepTimePicker");
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }

        return false;
    }

    @Override
    public void onBackPressed()
    {
        // With the bottom sheet expanded, the first back press only collapses it and a second one
        // leaves the screen.
        if (getSheetBehavior().getState() == BottomSheetBehavior.STATE_EXPANDED)
            getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
        else
            super.onBackPressed();
    }

    /**
     * Lets the user drag rows up or down to reorder them and swipe left or right to remove them,
     * changing the adapter as the gesture goes on.
     */
    private class TouchCallback extends ItemTouchHelper.SimpleCallback
    {
        /**
         * Set by every move and swipe and cleared on every selection change, so saveQueue runs at
         * most once per gesture.
         */
        private boolean moved = false;

        public TouchCallback()
        {
            // The first mask gives the drag directions, the second the swipe directions.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
        {
            // Adapter positions are used because layout positions can be stale in the middle of a
            // drag; returning true tells the helper the move was applied.
            adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            moved = true;
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
        {
            super.onSelectedChanged(viewHolder, actionState);

            // Write changes back to the queue once the drag or swipe has ended
            if (viewHolder == null && moved)
                adapter.saveQueue();

            // Also cleared when a new gesture starts (viewHolder not null), so a flag left from an
            // earlier gesture never leads to a save.
            moved = false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
            // The row is removed at once; writing the queue is left to onSelectedChanged, which is
            // called with a null holder when the swipe ends.
            adapter.removeItem(viewHolder.getAdapterPosition());
            moved = true;
        }
    }

}
