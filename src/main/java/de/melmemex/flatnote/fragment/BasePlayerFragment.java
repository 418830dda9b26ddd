/*
 * Base for player screens that mirror the state of a MediaPlaybackService and forward user actions
 * to it. attachService registers the fragment as a listener. It then replays the current playback,
 * position, shuffle and repeat state through the same callbacks the service calls later, so a
 * subclass handles the first state and later updates in one place. detachService unregisters it.
 * Most callbacks and the visualizer and lyrics hooks are empty here for overriding. Action methods
 * such as playPause, the skips and the open methods read playbackService, so attachService must
 * have run first. The visualizer starts only once the record-audio permission is held, and a
 * refusal turns the VisualizerVisible setting off.
 */
package de.melmemex.flatnote.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.Toast;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.ArtistDetailActivity;
import de.melmemex.flatnote.activity.LibraryActivity;
import de.melmemex.flatnote.activity.NowPlayingActivity;
import de.melmemex.flatnote.activity.PlaylistActivity;
import de.melmemex.flatnote.activity.QueueActivity;
import de.melmemex.flatnote.activity.SongListActivity;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.service.MediaPlaybackService;
import de.melmemex.flatnote.art.PlaylistLoader;
import de.melmemex.flatnote.tags.LyricsSearchDialogFragment;

import java.util.ArrayList;

public abstract class BasePlayerFragment extends Fragment implements ColorListener, MediaPlaybackService.PlaybackListener {
    protected Context context;
    protected MediaPlaybackService playbackService;
    protected int color;
    /**
     * Chooses between pause and play in playPause; nothing in this class sets it to anything but
     * false.
     */
    protected boolean playing = false;
    /**
     * Set true by attachService and onResume, and false by detachService and onPause.
     */
    protected boolean resumed = false;
    protected Song currentSong = null;

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, that is, while the user
     * drags the seek bar.
     */
    protected boolean seekTracking = false;
    protected SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Every progress change reaches the onSeekProgress hook, but the service seeks only
            // while seekTracking is true. Progress set by code from position updates therefore
            // never turns into a seek.
            onSeekProgress(seekBar, progress, fromUser);
            if(seekTracking){
                playbackService.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekTracking = false;
        }
    };
    /**
     * Empty here, like the other visualizer and lyrics hooks below; an overriding class supplies
     * the behavior.
     */
    public void toggleVisualizerTransparency() {

    }

    /**
     * Implemented by activities that can show the current song in place; openNowPlaying calls
     * onLibraryReady after showing it there.
     */
    public interface SongListOpenListener {
        void onLibraryReady();
    }
    @Override
    public void onRepeatModeChanged(int state) {
    }

    @Override
    public void onPositionChanged(int progress, int duration) {
    }

    @Override
    public void onSongChanged(final Song song) {
        // Kept so a subclass has the last song the service reported.
        currentSong = song;
    }

    public boolean isVisualizerTransparent(){
        return false;
    }
    public boolean isVisualizerBarMode(){
        return false;
    }
    @Override
    public void onPlaylistChanged(ArrayList<Song> playlist, int index) {

    }

    @Override
    public void onPlaybackChanged(int state, Song song, int index) {

    }

    @Override
    public void onShuffleChanged(boolean shuffle) {

    }

    protected void onSeekProgress(SeekBar seekBar, int progress, boolean fromUser){ }

    protected void crossfadePlayPause(){    }
    /**
     * Order matters: the service is stored and the listener registered before the current state is
     * pushed through onPlaybackChanged, onPositionChanged, onShuffleChanged and
     * onRepeatModeChanged. This makes the screen match the service at once instead of waiting for
     * the next event.
     */
    public void attachService(MediaPlaybackService service){
        resumed = true;
        playbackService = service;
        playbackService.addListener(this);
        onPlaybackChanged(service.getPlaybackState(), service.getCurrentSong(), service.getPlaylistIndex());
        // A pending seek above 1000 wins over the live position: with a pending seek of 45000 the
        // reported progress is 45000, while with 800 it is getCurrentPosition.
        onPositionChanged(service.getPendingSeek() > 1000 ? service.getPendingSeek() : service.getCurrentPosition(), (int)service.getCurrentSong().duration);
        onShuffleChanged(service.isShuffle());
        // The repeat mode is delivered through onRepeatModeChanged.
        onRepeatModeChanged(service.getRepeatMode());
        // When VisualizerVisible is on, the permission check decides whether the visualizer
        // starts; otherwise it is hidden.
        if(((MyApplication)context.getApplicationContext()).getSettings().getBoolean("VisualizerVisible")){
            requestRecordPermission();
        }else{
            hideVisualizer();
        }

    }
    public void detachService(){
        // The null check lets this run from onDestroyView and onDestroy even when no service was
        // ever attached.
        if(playbackService != null){
            playbackService.removeListener(this);
        }
        resumed = false;
    }
    public int getVisualizerVisibility(){
        return 0;
    }

    @Override
    public void onColorChanged(int color, int secondary, boolean animate) {
        // Calls repeating the current primary color return early; only the primary color is
        // stored.
        if(this.color == color){
            return;
        }
        this.color = color;
    }
    public void playPause(){
        if(playing){
            playbackService.pause();
        }else{
            // With no current index and an empty playlist there is nothing to resume, so the host
            // is asked to start from position 0. The cast requires a NowPlayingActivity host.
            if(playbackService.getPlaylistIndex() == -1 && playbackService.getPlaylist().size() == 0){
                ((NowPlayingActivity)getActivity()).playFromPosition(0);
            }else{
                playbackService.play();
            }

        }
    }
    public void skipToNext(){
        playbackService.playNext(true);
    }
    public void skipToPrevious(){
        playbackService.playPrevious();
    }
    public void toggleShuffle(){

        playbackService.setShuffle(!playbackService.isShuffle());

    }
    public void hideVisualizer(){

    }
    public void cycleRepeatMode(){

        // Repeat modes cycle 0, 1, 2 and back: from 2 the sum is 3, which wraps to 0.
        int mode = playbackService.getRepeatMode() + 1;
        if(mode > 2){
            mode = 0;
        }
        playbackService.setRepeatMode(mode);

    }
    public void openNowPlaying(){
        // There are three cases, chosen by the activity that started playback. The library in its
        // flagged mode opens the song's directory, the playlist screen opens the playlist by name,
        // and any other screen receives the artist, album and song ids.
        if(playbackService.getLibraryActivity() == LibraryActivity.class && playbackService.isLibraryFlag()){
            String path = playbackService.getCurrentSong().path;
            if(path != null){
                // An empty path returns without navigating.
                if(path.equals("")){
                    return;
                }
                // The directory is the path up to its last slash: /music/rock/song.mp3 gives
                // /music/rock.
                String songDirectory = path.substring(0, path.lastIndexOf("/"));
                // If the host already is the library, the directory is shown in place instead of
                // starting a new activity.
                if(getActivity().getClass() == LibraryActivity.class && getActivity() instanceof SongListOpenListener){
                    ((LibraryActivity)getActivity()).showDirectory(songDirectory);
                    ((SongListOpenListener)getActivity()).onLibraryReady();
                }else{
                    Intent myIntent = new Intent(context, playbackService.getLibraryActivity());
                    myIntent.putExtra("SongPath", songDirectory);
                    startActivity(myIntent);
                }
            }

        }else if(playbackService.getLibraryActivity() == PlaylistActivity.class){
            String path = playbackService.getCurrentSong().path;
            if(path != null){
                if(path.equals("")){
                    return;
                }
                String songDirectory = path.substring(0, path.lastIndexOf("/"));
                // On the playlist screen itself, the saved playlist is reloaded by name and the
                // bottom sheet is collapsed to reveal it.
                if(getActivity().getClass() == PlaylistActivity.class && getActivity() instanceof SongListOpenListener){
                    ((PlaylistActivity) getActivity()).showPlaylist(PlaylistLoader.loadPlaylist(context, playbackService.getPlaylistName()));
                    ((NowPlayingActivity)getActivity()).getSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
                }else{
                    Intent myIntent = new Intent(context, playbackService.getLibraryActivity());
                    myIntent.putExtra("PlayListPath", playbackService.getPlaylistName());
                    startActivity(myIntent);
                }
            }
        }else{
            // On the screen that started playback the song is shown in place; elsewhere that
            // screen is opened.
            if(playbackService.getLibraryActivity() == getActivity().getClass() && getActivity() instanceof SongListOpenListener){
                ((NowPlayingActivity)getActivity()).onSongId(playbackService.getCurrentSong().id);
                ((SongListOpenListener)getActivity()).onLibraryReady();
                return;
            }
            // The song's ids travel as extras so the target screen can locate the song.
            Intent myIntent = new Intent(context, playbackService.getLibraryActivity());
            myIntent.putExtra("ArtistID", playbackService.getCurrentSong().artistId);
            myIntent.putExtra("AlbumID", playbackService.getCurrentSong().albumId);
            myIntent.putExtra("SongID", playbackService.getCurrentSong().id);
            startActivity(myIntent);
        }
    }
    public void openSongList(){
        Intent songListIntent = new Intent(context, SongListActivity.class);
        songListIntent.putExtra("AlbumID", playbackService.getCurrentSong().albumId);
        songListIntent.putExtra("SongID", playbackService.getCurrentSong().id);
        startActivity(songListIntent);
    }
    public void openArtistDetail(){
        Intent artistDetailsActivityIntent = new Intent(context, ArtistDetailActivity.class);
        artistDetailsActivityIntent.putExtra("ArtistID", playbackService.getCurrentSong().artistId);
        artistDetailsActivityIntent.putExtra("SongID", playbackService.getCurrentSong().id);
        startActivity(artistDetailsActivityIntent);
    }
    public void openQueueScreen(){
        startActivity(new Intent(context, QueueActivity.class));
    }
    public void showLyrics(){
        // The first argument selects the search variant, 0 here and 1 in showLyricsAlternate; both
        // use the same dialog tag.
        LyricsSearchDialogFragment.newInstance(0, playbackService.getCurrentSong()).show(getFragmentManager(), "lyricsDialog");
    }
    public void showLyricsAlternate(){
        LyricsSearchDialogFragment.newInstance(1, playbackService.getCurrentSong()).show(getFragmentManager(), "lyricsDialog");
    }
    public void toggleLyrics(){
    }
    public void hideLyrics(){

    }

    @Override
    public void onDestroy() {
        // detachService runs in both onDestroyView and onDestroy; each call removes this listener
        // again and clears resumed.
        detachService();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        detachService();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Matches the request code passed by requestRecordPermission.
            case 867: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a grant the visualizer starts and the service is told to refresh its
                    // visualizer.
                    startVisualizer();
                    playbackService.refreshVisualizer();
                } else {
                    // A denial hides the visualizer and turns VisualizerVisible off, so later
                    // attachService calls hide it instead of asking again.
                    Toast.makeText(getActivity(), R.string.runtimePermsVisualizerDenied, Toast.LENGTH_SHORT).show();
                    hideVisualizer();
                    ((MyApplication)context.getApplicationContext()).getSettings().setBoolean("VisualizerVisible", false);
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onStop() {
        // The visualizer is hidden whenever the fragment stops.
        hideVisualizer();
        super.onStop();
    }

    public void requestRecordPermission(){
        // Without RECORD_AUDIO an explanation dialog comes first, and the system prompt appears
        // only after OK. Cancel acts like a denial.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.runtimePermsRecordAudioExplained));
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    hideVisualizer();
                    ((MyApplication)context.getApplicationContext()).getSettings().setBoolean("VisualizerVisible", false);
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Asked through the fragment, so that the answer comes back to
                    // onRequestPermissionsResult here.
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                            867);
                }
            });
            builder.create().show();
        } else {
            // The permission is already held, so the visualizer starts directly.
            startVisualizer();
        }
    }

    protected void startVisualizer() {

    }
}
