/*
 * Shows one artist's screen: a collapsing app bar with the artist name and an image loaded in the
 * background, above a two-tab pager holding a tracks list and an albums list, each in a
 * LibraryFragment. The artist comes from the intent extra "ArtistID", and an optional "SongID"
 * scrolls the tracks list to that song on first creation. Menu actions query the SongList table
 * for the artist's rows, turn them into Song objects on a worker thread through cursorToSongs, and
 * then pass them to the playback service or a playlist picker. Flags set by the pager adapter
 * decide which fragments onSaveInstanceState stores and onCreate later restores.
 */
package de.melmemex.flatnote.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.adapter.AlbumListAdapter;
import de.melmemex.flatnote.adapter.SongListAdapter2;
import de.melmemex.flatnote.art.ArtistImageLoader;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.databinding.ArtistDetailActivityBinding;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.fragment.LibraryFragment;
import de.melmemex.flatnote.tags.PlaylistPickerDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class ArtistDetailActivity extends NowPlayingActivity {

    /**
     * Holds -1 when the intent carries no "ArtistID"; onCreate then hides the image and returns
     * before loading it.
     */
    long artistId;
    /**
     * Only ArtistPagerAdapter.getItem sets these flags, marking that the pager has handed the
     * fragment out, so it can be stored with putFragment and looked up again after recreation.
     */
    private boolean songsFragmentLoaded = false;
    private boolean albumsFragmentLoaded = false;
    private LibraryFragment songsFragment;
    private LibraryFragment albumsFragment;
    private ArtistDetailActivityBinding binding;


    /**
     * Reads from the first row until moveToNext returns false; if a read throws
     * CursorIndexOutOfBoundsException, the loop stops and the rows already added are returned, so
     * a failure on the first row gives an empty list. The cursor is left open; each caller closes
     * it in onPostExecute.
     */
    private ArrayList<Song> cursorToSongs(Cursor cursor){
        ArrayList<Song> list = new ArrayList<>();
        cursor.moveToFirst();
        try {
            do {
                list.add(MediaUtils.songFromCursor(cursor));
            }while (cursor.moveToNext());
        }catch (CursorIndexOutOfBoundsException e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Gives both fragments fresh adapters built for the same artistId.
     */
    @Override
    protected void refresh() {
        songsFragment.replaceAdapter(new SongListAdapter2(this, artistId));
        albumsFragment.replaceAdapter(new AlbumListAdapter(this, artistId));
    }

    /**
     * Fades the app bar from getPrimaryColor() to the new primary colour over 400 ms, or in one
     * step when animate is false.
     */
    @Override
    public void setColors(int primary, int status, boolean animate){
        super.setColors(primary, status, animate);
        int fromColor = getPrimaryColor();
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, primary);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // With the translucent skin on, the animated colour is ignored: the bar becomes
                // transparent for the dark skin, otherwise black at alpha 64 of 255, roughly a
                // quarter opaque.
                if(!((MyApplication) getApplication()).getSettings().getBoolean("TranslucentSkinEnabled")) {
                    binding.appBar.setBackgroundColor((Integer) animator.getAnimatedValue());
                }else{
                    if(((MyApplication) getApplication()).getSettings().getBoolean("DarkSkinEnabled")) binding.appBar.setBackgroundColor(Color.TRANSPARENT);
                    else{
                        binding.appBar.setBackgroundColor(Color.BLACK);
                        binding.appBar.getBackground().setAlpha(64);
                    }
                    // setElevation exists only from Lollipop on, so older devices skip the shadow
                    // removal.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) binding.appBar.setElevation(0);
                }
            }
        });
        valueAnimator.setDuration(animate ? 400 : 0);
        valueAnimator.start();
        songsFragment.onColorChanged(primary, status, animate);
        albumsFragment.onColorChanged(primary, status, animate);
    }

    /**
     * Keeps the tracks list scrolled to the song the base activity reports, using the adapter's
     * position for that id.
     */
    @Override
    public void onSongId(long id) {
        super.onSongId(id);
        songsFragment.scrollToPosition(((SongListAdapter2) songsFragment.getAdapter()).findPosition(id));
    }

    /**
     * A first back press only collapses an expanded bottom sheet; the next one leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if(getSheetBehavior().getState()==BottomSheetBehavior.STATE_EXPANDED){
            getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the base activity's container, so super.onCreate must run
        // first to provide getBinding().
        binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.activity_artist_detail, getBinding().baseContainer, true);
        binding.setActivity(this);
        artistId = getIntent().getLongExtra("ArtistID", -1);
        // Restoring comes before creating fragments, so the null checks below build new ones only
        // when none were stored or lookup gave nothing.
        if(savedInstanceState!=null) {
            songsFragmentLoaded = savedInstanceState.getBoolean("songsFragmentWasLoaded");
            albumsFragmentLoaded = savedInstanceState.getBoolean("albumsFragmentWasLoaded");
            if (songsFragmentLoaded)
                songsFragment = (LibraryFragment) getSupportFragmentManager().getFragment(savedInstanceState, "SongsFragment");
            if (albumsFragmentLoaded)
                albumsFragment = (LibraryFragment) getSupportFragmentManager().getFragment(savedInstanceState, "AlbumsFragment");
        }
        if(songsFragment==null)songsFragment=LibraryFragment.newInstance(new SongListAdapter2(this, artistId));
        if(albumsFragment==null)albumsFragment =LibraryFragment.newInstance(new AlbumListAdapter(this, artistId));
        setSupportActionBar(binding.toolbar);
        setTitle("");
        binding.artistName.setText(MusicLibrary.getArtistName(this, artistId));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The pager adapter must be set on the ViewPager before setupWithViewPager, which reads
        // its page titles for the tabs.
        pagerAdapter = new ArtistPagerAdapter(getSupportFragmentManager());

        binding.container.setAdapter(pagerAdapter);
        binding.tabs.setupWithViewPager(binding.container);
        binding.tabs.setSelectedTabIndicatorColor(Color.WHITE);

        // Position 0 of the pager is the tracks tab, where the song is scrolled to. A recreated
        // screen keeps its restored tab and list position.
        if(savedInstanceState==null && getIntent().hasExtra("SongID")){
            long songId = getIntent().getLongExtra("SongID", -1);
            binding.container.setCurrentItem(0);
            songsFragment.scrollToPosition(((SongListAdapter2) songsFragment.getAdapter()).findPosition(songId));
        }

        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            binding.artistImage.setTransitionName("artistimage");
        }
        binding.appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Fade the artist image out during the second half of the collapse
                float percentage = 1.0f-(verticalOffset*(-1f)/binding.appBar.getTotalScrollRange());
                // Worked numbers: with a scroll range of 400, an offset of -200 gives percentage 0.5
                // and alpha 1.0, -300 gives percentage 0.25 and alpha 0.5, and -400 gives alpha 0.
                float alpha = percentage>0.5 ? 1.0f : 2*percentage;
                binding.artistImage.setAlpha(alpha);
            }
        });

        // Without an artist, the image is hidden and the method returns, skipping image sizing and
        // loading; the offset listener above is already attached.
        if(artistId==-1){
            binding.artistImage.setVisibility(View.GONE);
            return;
        }else{
            binding.artistImage.setVisibility(View.VISIBLE);
        }

        // On landscape or square screens the image is capped to half the screen height, e.g. 540
        // px on a 1920 by 1080 display.
        if(getResources().getDisplayMetrics().widthPixels>=getResources().getDisplayMetrics().heightPixels){
            binding.artistImage.setMaxWidth((int)(getResources().getDisplayMetrics().heightPixels/2f));
            binding.artistImage.setMaxHeight((int)(getResources().getDisplayMetrics().heightPixels/2f));
            binding.artistImage.setAdjustViewBounds(false);
            binding.artistImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // The image loads on the thread pool; if the executor refuses the task, the exception is
        // logged and the image stays empty.
        try {
            new AsyncTask<Void, Void, Bitmap>(){
                @Override
                protected Bitmap doInBackground(Void... params) {
                    // Asks for a 512 by 512 image looked up by the artist's name.
                    return ArtistImageLoader.loadArtistImage(ArtistDetailActivity.this, MusicLibrary.getArtistName(ArtistDetailActivity.this, artistId), 512, 512);
                }
                @Override
                protected void onPostExecute(final Bitmap bitmap){
                    // A null result leaves the view as it is; otherwise the bitmap is set 75 ms
                    // later on the main thread.
                    if(bitmap==null)return;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            binding.artistImage.setImageBitmap(bitmap);
                        }
                    }, 75);

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (RejectedExecutionException e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_artist_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:{
                onBackPressed();
                return true;
            }
            case R.id.menu_change_artist_image:{
                // The artist name is stored before the picker opens, and request code 32897 marks
                // the picker's result.
                setArtistImageName(MusicLibrary.getArtistName(ArtistDetailActivity.this, artistId));
                Intent pickIntent = new Intent(Intent.ACTION_PICK);
                pickIntent.setType("image/*");
                startActivityForResult(pickIntent, 32897);
                return true;
            }
            case R.id.menu_delete_artist_image:{
                // The cached image is first sought under the exact artist name; if that file is
                // missing, the lowercase name is tried, and the "-small" companion of whichever
                // name applied is deleted too.
                File file = new File(getCacheDir()+"/ArtistImages/"+MusicLibrary.getArtistName(ArtistDetailActivity.this, artistId)+".png");
                File smallFile = null;
                if(file.exists()){
                    file.delete();
                    smallFile = new File(getCacheDir()+"/ArtistImages/"+MusicLibrary.getArtistName(ArtistDetailActivity.this, artistId)+"-small.png");
                }else{
                    file = new File(getCacheDir()+"/ArtistImages/"+MusicLibrary.getArtistName(ArtistDetailActivity.this, artistId).toLowerCase()+".png");
                    file.delete();
                    smallFile = new File(getCacheDir()+"/ArtistImages/"+MusicLibrary.getArtistName(ArtistDetailActivity.this, artistId).toLowerCase()+"-small.png");
                }
                smallFile.delete();
                // After the broadcast, recreate is posted rather than called, so it runs once this
                // menu callback has returned and the screen rebuilds without the deleted image.
                sendBroadcast(MusicLibrary.reloadIntent);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }}, 0);
                return true;
            }
            case R.id.menu_play:{
                // The query runs on the main thread, and only the row reading runs in the
                // background.
                final SQLiteDatabase db = getDbHelper().getSongDatabase();
                final Cursor cursor = db.query("SongList", MusicLibrary.songColumns, "artist_id = ?", new String[]{""+artistId}, null, null, null);
                AsyncTask asyncTask = new AsyncTask<Void, Void, ArrayList<Song>>(){
                    @Override
                    protected ArrayList<Song> doInBackground(Void... params) {
                        return cursorToSongs(cursor);
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Song> songs) {
                        super.onPostExecute(songs);
                        // Cursor and database are closed after reading; the playlist is cleared
                        // and replaced by the artist's songs starting at index 0, with this screen
                        // registered as the library activity.
                        cursor.close();
                        db.close();
                        getPlaybackService().getPlaylistManager().clear();
                        getPlaybackService().setPlaylist(songs, 0);
                        getPlaybackService().setLibraryActivity(ArtistDetailActivity.class);
                    }
                };
                asyncTask.execute(new Void[0]);
                return true;
            }
            case R.id.menu_add_to_playlist:{
                // Collects all the artist's songs and offers them to a playlist picker dialog once
                // reading ends.
                final Cursor cursor = getDbHelper().getSongDatabase().query("SongList", MusicLibrary.songColumns, "artist_id = ?", new String[]{""+artistId}, null, null, null);
                AsyncTask asyncTask = new AsyncTask<Void,Void,ArrayList<Song>>(){
                    @Override
                    protected ArrayList<Song> doInBackground(Void... params) {
                        return cursorToSongs(cursor);
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Song> songs) {
                        super.onPostExecute(songs);
                        PlaylistPickerDialogFragment.newInstance(songs).show(getSupportFragmentManager(), "PickPlayListsFragment");
                        cursor.close();
                    }
                };
                asyncTask.execute(new Void[0]);
                return true;
            }
            case R.id.menu_queue:{
                // Unlike play, this appends the artist's songs to the current playlist without
                // clearing it.
                final SQLiteDatabase db = getDbHelper().getSongDatabase();
                final Cursor cursor = db.query("SongList", MusicLibrary.songColumns, "artist_id = ?", new String[]{""+artistId}, null, null, null);
                AsyncTask asyncTask = new AsyncTask<Void, Void, ArrayList<Song>>(){
                    @Override
                    protected ArrayList<Song> doInBackground(Void... params) {
                        return cursorToSongs(cursor);
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Song> songs) {
                        super.onPostExecute(songs);
                        getPlaybackService().getPlaylistManager().addSongs(songs);
                        cursor.close();
                        db.close();
                    }
                };
                asyncTask.execute(new Void[0]);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private ArtistPagerAdapter pagerAdapter;

    /**
     * Only fragments the pager has handed out are stored, and the flags are saved with them so
     * onCreate knows which keys to look up.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(songsFragmentLoaded)getSupportFragmentManager().putFragment(outState, "SongsFragment", songsFragment);
        if(albumsFragmentLoaded)getSupportFragmentManager().putFragment(outState, "AlbumsFragment", albumsFragment);
        outState.putBoolean("songsFragmentWasLoaded", songsFragmentLoaded);
        outState.putBoolean("albumsFragmentWasLoaded", albumsFragmentLoaded);
        super.onSaveInstanceState(outState);
    }

    /**
     * Serves the two fixed pages from the activity's fragment fields instead of creating fragments
     * itself.
     */
    public class ArtistPagerAdapter extends FragmentPagerAdapter{

        public ArtistPagerAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int pos){
            // A fragment handed out here is added by the pager, so onSaveInstanceState may store
            // it.
            switch(pos){
                case 0:
                    songsFragmentLoaded = true;
                    return songsFragment;
                case 1:
                    albumsFragmentLoaded = true;
                    return albumsFragment;
            }
            // Any other position returns the songs fragment without setting a flag; since getCount
            // is 2, the pager only asks for 0 and 1.
            return songsFragment;
        }

        @Override
        public int getCount(){
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int pos){
            // Titles match getItem: position 0 is tracks, 1 is albums, and any other position has
            // no title.
            switch(pos){
                case 0:
                    return getString(R.string.Tracks);
                case 1:
                    return getString(R.string.Albums);
            }
            return null;
        }
    }
}
