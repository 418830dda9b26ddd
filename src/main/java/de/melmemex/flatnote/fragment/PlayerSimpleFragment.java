/*
 * Drives a simple now-playing screen: it shows the current song's text, seek position, repeat and
 * shuffle state, a swipeable album art slider, a lyrics overlay, a visualizer and a pop-up
 * quick-library panel. The playback service pushes changes in through the overridden callbacks
 * (playback, song, playlist, position, color, repeat and shuffle), and each callback updates views
 * through the shared data binding. The binding and context are set in onCreateView, so every
 * callback needs the view to exist first. Tints, listeners and the background are applied in
 * onResume. The counter setting is read in onStart. Lyrics are fetched on a serial background
 * executor and then applied on the main thread.
 */
package de.melmemex.flatnote.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.NowPlayingActivity;
import de.melmemex.flatnote.adapter.AlbumArtSliderAdapter;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.databinding.FragmentPlayerSimpleBinding;
import de.melmemex.flatnote.service.MediaPlaybackService;
import de.melmemex.flatnote.art.LyricsLoader;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.tags.TagEditorDialog;
import de.melmemex.flatnote.view.AlbumArtSlider;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class PlayerSimpleFragment extends BasePlayerFragment {

    /**
     * Set in onCreateView; every view access in this class goes through it.
     */
    FragmentPlayerSimpleBinding binding;
    /**
     * Replaced on each accepted color change; the previous instance is kept only so its duration
     * can be cut to zero.
     */
    ValueAnimator colorAnimator;
    /**
     * One animator runs from 0 to 1 and is reused by every play/pause cross-fade. attachService
     * sets its duration to zero, and crossfadePlayPause sets it to 250 ms.
     */
    ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0,1);

    private AlbumArtSlider.SwipeListener albumArtListener = new AlbumArtSlider.SwipeListener() {
        @Override
        public void onSwipe(int index) {
            // A swipe on the album art switches playback to the song at the slider position it
            // landed on.
            playbackService.playAt(index);
        }
    };

    /**
     * Opens or closes the quick-library panel with a 200 ms scale animation, and consumes the long
     * press by returning true.
     */
    private View.OnLongClickListener longPressListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            ValueAnimator va = new ValueAnimator();
            va.setDuration(200);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // The animated value v sets scaleX to v. scaleY rises twice as fast and stays
                    // at 1 after the midpoint. For v = 0.25, scaleY is 0.5 and scaleX is 0.25; for
                    // v = 0.75, scaleY is 1 and scaleX is 0.75.
                    if ((float) valueAnimator.getAnimatedValue() <= 0.5f) {
                        binding.quickLibContainer.setScaleY((float) valueAnimator.getAnimatedValue() * 2);
                    } else {
                        binding.quickLibContainer.setScaleY(1.0f);

                    }
                    binding.quickLibContainer.setScaleX((float) valueAnimator.getAnimatedValue());
                }
            });
            // Closing runs from 1 to 0. The GONE change is posted for 200 ms later, matching the
            // animation length, so the panel stays visible while it shrinks.
            if (binding.quickLibContainer.getVisibility() == View.VISIBLE) {
                va.setFloatValues(1.0f, 0.0f);
                va.setInterpolator(new AccelerateInterpolator());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        binding.quickLibContainer.setVisibility(View.GONE);
                    }
                }, 200);
            } else {
                // The right ripple is shown only when the play queue has at least one entry.
                if (!playbackService.getPlaylistManager().getQueue().isEmpty()) {
                    binding.rightRipple.setVisibility(View.VISIBLE);
                } else {
                    binding.rightRipple.setVisibility(View.GONE);
                }
                // The panel is made visible before the grow animation starts so the scale changes
                // can be seen.
                binding.quickLibContainer.setVisibility(View.VISIBLE);
                va.setFloatValues(0.0f, 1.0f);
                va.setInterpolator(new DecelerateInterpolator());
            }
            va.start();
            return true;
        }
    };

    /**
     * Every event on the visualizer is forwarded to the album art slider, so swipes on the
     * visualizer also move the slider.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        private Rect touchBounds;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            binding.albumArtSlider.onTouchEvent(motionEvent);
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // On touch-down, a box extending one density unit each way is built around the
                // touch point. With density 3 and a touch at (100, 200), the box is (97, 197) to
                // (103, 203).
                float density = getResources().getDisplayMetrics().density;
                touchBounds = new Rect((int) (motionEvent.getX() - density),
                        (int) (motionEvent.getY() - density),
                        (int) (motionEvent.getX() + density),
                        (int) (motionEvent.getY() + density));
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // If the finger lifts outside the down box, the event is consumed, so it is not
                // treated as a click on the visualizer. With the box above, lifting at (110, 200)
                // returns true.
                if (touchBounds != null &&
                        !touchBounds.contains(
                        (int) motionEvent.getX(),
                        (int) motionEvent.getY())) {
                    return true;
                }
            }
            // A tap that stays inside the box, or any other action, is left unconsumed.
            return false;
        }
    };

    public static PlayerSimpleFragment newInstance(Context context) {

        // The context argument is not used; a plain instance is returned.
        return new PlayerSimpleFragment();
    }

    @Override
    public void onRepeatModeChanged(int state) {
        // Mode 0 dims the repeat icon to 0.33 alpha, 1 shows it at full alpha, and 2 swaps in the
        // repeat-one icon. Any other value leaves the button unchanged.
        switch (state) {
            case 0:
                binding.repeatButton.setAlpha(0.33f);
                binding.repeatButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_repeat_white_36dp));

                // A new drawable replaces the one tinted in onResume, so the black multiply tint
                // for the light skin has to be applied again here.
                if (!((MyApplication) context.getApplicationContext()).getSettings().getBoolean("DarkSkinEnabled")) {
                    binding.repeatButton.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
                }
                break;
            case 1:
                binding.repeatButton.setAlpha(1.0f);
                binding.repeatButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_repeat_white_36dp));

                if (!((MyApplication) context.getApplicationContext()).getSettings().getBoolean("DarkSkinEnabled")) {
                    binding.repeatButton.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
                }
                break;
            case 2:
                binding.repeatButton.setAlpha(1.0f);
                binding.repeatButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_repeat_one_white_36dp));

                if (!((MyApplication) context.getApplicationContext()).getSettings().getBoolean("DarkSkinEnabled")) {
                    binding.repeatButton.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
                }
                break;
        }
    }

    @Override
    public void onPositionChanged(int progress, int max) {
        // While the user is dragging the seek bar, service position updates are ignored so the
        // thumb does not jump under the finger.
        if (!seekTracking) {
            binding.seekBar.setMax(max);
            binding.seekBar.setProgress(progress);
        }
    }

    @Override
    public void onColorChanged(int color, int darkColor, boolean animate) {
        // An unchanged color returns early, so no animation or ripple update runs.
        if (this.color == color) return;

        int oldColor = this.color;

        // Any earlier color animation has its duration set to zero before a new animator replaces
        // it.
        if(colorAnimator != null){
            colorAnimator.setDuration(0);
        }

        // The visualizer color is interpolated in ARGB from the previous color to the new one:
        // over 400 ms when animate is true, otherwise in a single zero-length step.
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, color);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                binding.visualizerView.setColor((int)animator.getAnimatedValue());
            }
        });
        if(animate) {
            colorAnimator.setDuration(400);
        } else {
            colorAnimator.setDuration(0);
        }
        colorAnimator.start();

        // The ripples take the new color at once rather than animating.
        binding.firstRipple.setRippleColor(color);
        binding.leftRipple.setRippleColor(color);
        binding.centerRipple.setRippleColor(color);
        binding.rightRipple.setRippleColor(color);
        // Stored last because oldColor had to be read from this field first.
        this.color = color;
    }

    @Override
    public void onPlaybackChanged(int state, final Song song, int index) {
        // Updates arriving while the fragment is not resumed are dropped.
        if (!resumed) return;
        boolean wasPlaying = playing;
        // Only state 1 counts as playing; every other state counts as stopped or paused.
        if(state == 1){
            playing = true;
        } else {
            playing = false;
        }
        // Song identity is compared by reference. Nothing is redrawn when the same object is
        // reported with an unchanged play state.
        if (currentSong == song && wasPlaying == playing) return;
        // The play/pause cross-fade runs only when the playing flag actually flips.
        if(wasPlaying != playing) crossfadePlayPause();
        binding.songNameText.setText(song.title);
        binding.albumNameText.setText(song.album);
        binding.artistNameText.setText(song.artist);
        binding.maxProgressText.setText(song.durationText);
        // State 0 resets the elapsed time text and the seek bar to zero.
        if(state == 0) {
            binding.currentProgressText.setText(MediaUtils.formatTime(0));
            binding.seekBar.setProgress(0);
        }
        binding.albumArtSlider.smoothScrollToPosition(index);

        // The counter is one-based: index 2 in a playlist of 10 shows "3 / 10". It is left as it
        // was when the playlist is empty.
        int playlistSize = playbackService.getPlaylist().size();
        if (playlistSize != 0)  {
            binding.listCounterText.setText((index + 1) + " / " + playlistSize);
        }

        // Lyrics are refreshed only while the lyrics overlay is open.
        if (binding.lyricsContainer.getVisibility() == View.VISIBLE) {
            try{
                // Loading runs on the serial executor and the result is applied in onPostExecute
                // on the main thread. The raw AsyncTask signature is why the typed helpers are
                // reached through casts.
                new AsyncTask() {

                    protected String loadLyricsText(Void... params) {
                        return LyricsLoader.getLyrics(context, song);
                    }

                    protected void applyLyrics(String result) {
                        binding.lyricsText.setText(result);
                        binding.lyricsContainer.scrollTo(0, 0);
                        // If the loaded text contains the lyric-search string, it is replaced with
                        // the no-lyrics message plus eight line breaks, and the content container
                        // is shown; otherwise that container is hidden.
                        if(binding.lyricsText.getText().toString().contains(getString(R.string.lyricSearch))) {
                            binding.lyricsText.setText(getString(R.string.noLyrics)+"\n\n\n\n\n\n\n\n");
                            binding.contentContainer.setVisibility(View.VISIBLE);
                        } else {
                            binding.contentContainer.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    protected Object doInBackground(Object[] objects) {
                        return loadLyricsText((Void[])objects);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        applyLyrics((String)result);
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            } catch (RejectedExecutionException e){
                // If the executor rejects the task, the lyrics are loaded and applied directly on
                // the calling thread instead.
                binding.lyricsText.setText(LyricsLoader.getLyrics(context, song));
                binding.lyricsContainer.scrollTo(0, 0);
                if(binding.lyricsText.getText().toString().contains(getString(R.string.lyricSearch))) {
                    binding.lyricsText.setText(getString(R.string.noLyrics)+"\n\n\n\n\n\n\n\n");
                    binding.contentContainer.setVisibility(View.VISIBLE);
                } else {
                    binding.contentContainer.setVisibility(View.GONE);
                }
            }

        }
    }

    @Override
    protected void onSeekProgress(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates only the elapsed time label while the seek bar moves; the service position is
        // not changed here.
        binding.currentProgressText.setText(MediaUtils.formatTime(progress));
    }

    @Override
    public void onSongChanged(Song song) {
        // The labels below read currentSong after the base call, not the song argument.
        super.onSongChanged(song);

        binding.songNameText.setText(currentSong.title);
        binding.albumNameText.setText(currentSong.album);
        binding.artistNameText.setText(currentSong.artist);
        binding.maxProgressText.setText(currentSong.durationText);

        // This follows the same lyrics refresh as onPlaybackChanged, including the synchronous
        // fallback when the executor rejects the task, but it loads lyrics for currentSong.
        if (binding.lyricsContainer.getVisibility() == View.VISIBLE) {
            try{
                new AsyncTask() {

                    protected String loadLyricsText(Void... params) {
                        return LyricsLoader.getLyrics(context, currentSong);
                    }

                    protected void applyLyrics(String result) {
                        binding.lyricsText.setText(result);
                        binding.lyricsContainer.scrollTo(0, 0);
                        if(binding.lyricsText.getText().toString().contains(getString(R.string.lyricSearch))) {
                            binding.lyricsText.setText(getString(R.string.noLyrics)+"\n\n\n\n\n\n\n\n");
                            binding.contentContainer.setVisibility(View.VISIBLE);
                        } else {
                            binding.contentContainer.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    protected Object doInBackground(Object[] objects) {
                        return loadLyricsText((Void[])objects);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        applyLyrics((String)result);
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            } catch (RejectedExecutionException e){
                binding.lyricsText.setText(LyricsLoader.getLyrics(context, currentSong));
                binding.lyricsContainer.scrollTo(0, 0);
                if(binding.lyricsText.getText().toString().contains(getString(R.string.lyricSearch))) {
                    binding.lyricsText.setText(getString(R.string.noLyrics)+"\n\n\n\n\n\n\n\n");
                    binding.contentContainer.setVisibility(View.VISIBLE);
                } else {
                    binding.contentContainer.setVisibility(View.GONE);
                }
            }

        }
    }

    @Override
    public void attachService(MediaPlaybackService service) {
        super.attachService(service);
        // The cross-fade animator is given zero duration here; the next crossfadePlayPause call
        // sets 250 ms again.
        alphaAnimator.setDuration(0);
        // The slider is filled from the service's playlist and jumps straight to the current index
        // without smooth scrolling.
        binding.albumArtSlider.setAdapter(new AlbumArtSliderAdapter(context, service.getPlaylist()));
        binding.albumArtSlider.scrollToPosition(service.getPlaylistIndex());
    }


    @Override
    public void onPlaylistChanged(ArrayList<Song> playlist, int index) {
        // A new adapter is built for each playlist change, and only while the fragment is resumed.
        if (!resumed) return;
        binding.albumArtSlider.setAdapter(new AlbumArtSliderAdapter(context, playlist));
        binding.albumArtSlider.scrollToPosition(index);
    }

    @Override
    public void onShuffleChanged(boolean shuffle) {
        // Shuffle follows the same alpha scheme as repeat: 1.0 when on, 0.33 when off.
        if (shuffle)
            binding.shuffleButton.setAlpha(1.0f);
        else
            binding.shuffleButton.setAlpha(0.33f);
    }

    /**
     * Cross-fades the play and pause buttons. When playing, pause fades in: a value of 0.4
     * gives play 0.6 and pause 0.4. Each call adds one more update listener to the shared
     * animator.
     */
    @Override
    protected void crossfadePlayPause(){

        // Duration and interpolator are set again on every call because attachService may have set
        // the duration to zero.
        alphaAnimator.setDuration(250);
        alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The playing flag is read on every frame, so the direction follows its value
                // while the animation runs.
                if(playing){
                    binding.playButton.setAlpha(1.0f - (float) valueAnimator.getAnimatedValue());
                    binding.pauseButton.setAlpha((float) valueAnimator.getAnimatedValue());
                } else {
                    binding.playButton.setAlpha((float) valueAnimator.getAnimatedValue());
                    binding.pauseButton.setAlpha(1.0f - (float) valueAnimator.getAnimatedValue());
                }
            }
        });
        alphaAnimator.start();
    }

    @Override
    public void openNowPlaying() {
        // While the quick-library panel is open, this action closes it with the same shrink
        // animation as the long press instead of opening the now-playing screen.
        if (binding.quickLibContainer.getVisibility() == View.VISIBLE) {
            ValueAnimator va = new ValueAnimator();
            va.setDuration(200);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if ((float) valueAnimator.getAnimatedValue() <= 0.5f) {
                        binding.quickLibContainer.setScaleY((float) valueAnimator.getAnimatedValue() * 2);
                    } else {
                        binding.quickLibContainer.setScaleY(1.0f);

                    }
                    binding.quickLibContainer.setScaleX((float) valueAnimator.getAnimatedValue());
                }
            });
            va.setFloatValues(1.0f, 0.0f);
            va.setInterpolator(new AccelerateInterpolator());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    binding.quickLibContainer.setVisibility(View.GONE);
                }
            }, 200);
            va.start();
        } else {
            super.openNowPlaying();
        }
    }

    @Override
    public void openSongList() {
        // After navigating, the quick-library panel is hidden at once with no animation.
        super.openSongList();
        binding.quickLibContainer.setVisibility(View.GONE);
    }

    @Override
    public void openArtistDetail() {
        super.openArtistDetail();
        binding.quickLibContainer.setVisibility(View.GONE);
    }

    @Override
    public void openQueueScreen() {
        super.openQueueScreen();
        binding.quickLibContainer.setVisibility(View.GONE);
    }

    @Override
    public void hideLyrics() {
        // The content container is hidden too because it is only shown alongside the no-lyrics
        // message.
        binding.lyricsContainer.setVisibility(View.GONE);
        binding.contentContainer.setVisibility(View.GONE);
    }

    @Override
    public void toggleLyrics() {
        // Opening loads the current song's lyrics synchronously. When the no-lyrics marker is
        // found, the content container is shown and the method returns early. Every other path
        // falls through and hides the content container.
        if (binding.lyricsContainer.getVisibility() == View.GONE) {
            binding.lyricsContainer.setVisibility(View.VISIBLE);
            binding.lyricsText.setText(LyricsLoader.getLyrics(context, playbackService.getCurrentSong()));
            binding.lyricsContainer.scrollTo(0, 0);
            if(binding.lyricsText.getText().toString().contains(getString(R.string.lyricSearch))) {
                binding.lyricsText.setText(getString(R.string.noLyrics)+"\n\n\n\n\n\n\n\n");
                binding.contentContainer.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            binding.lyricsContainer.setVisibility(View.GONE);
        }
        binding.contentContainer.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The binding is inflated without attaching it to the parent, and the root view's context
        // is kept for later resource and settings lookups.
        binding = DataBindingUtil.inflate(layoutInflater, R.layout.fragment_player_simple, viewGroup, false);
        View rootView = binding.getRoot();
        context = rootView.getContext();
        binding.setListener(this);
        // The color field starts at the host activity's primary color, so the first onColorChanged
        // animates from it. The cast requires the host to be a NowPlayingActivity.
        color = ((NowPlayingActivity) getActivity()).getPrimaryColor();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dark skin clears tints from the six transport button drawables; the light skin
        // multiplies them by black.
        if (((MyApplication) context.getApplicationContext()).getSettings().getBoolean("DarkSkinEnabled")) {
            binding.playButton.getDrawable().clearColorFilter();
            binding.pauseButton.getDrawable().clearColorFilter();
            binding.prevButton.getDrawable().clearColorFilter();
            binding.nextButton.getDrawable().clearColorFilter();
            binding.repeatButton.getDrawable().clearColorFilter();
            binding.shuffleButton.getDrawable().clearColorFilter();
        } else {
            binding.playButton.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            binding.pauseButton.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            binding.prevButton.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            binding.nextButton.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            binding.repeatButton.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            binding.shuffleButton.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        }

        // Listeners are set again on every resume, which replaces any set earlier.
        binding.seekBar.setOnSeekBarChangeListener(seekBarListener);
        binding.firstRipple.setOnLongClickListener(longPressListener);
        binding.albumArtSlider.setSwipeListener(albumArtListener);
        binding.albumArtSlider.setChangeColorListener(this);

        // A tap on the album art always opens the lyrics overlay, synchronously loading lyrics for
        // the current song. Unlike toggleLyrics, it never closes the overlay.
        binding.albumArtSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.lyricsContainer.setVisibility(View.VISIBLE);
                binding.lyricsText.setText(LyricsLoader.getLyrics(context, playbackService.getCurrentSong()));
                binding.lyricsContainer.scrollTo(0, 0);
                if(binding.lyricsText.getText().toString().contains(getString(R.string.lyricSearch))) {
                    binding.lyricsText.setText(getString(R.string.noLyrics)+"\n\n\n\n\n\n\n\n");
                    binding.contentContainer.setVisibility(View.VISIBLE);
                } else {
                    binding.contentContainer.setVisibility(View.GONE);
                }
            }
        });

        // A long press opens the tag editor for the current song; OK saves the tags and Cancel
        // only dismisses the dialog.
        binding.albumArtSlider.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final TagEditorDialog dialog = new TagEditorDialog(context, playbackService.getCurrentSong());
                dialog.setTitle(context.getString(R.string.ContextMenuEditTags))
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialog.saveTags();
                            }
                        });
                dialog.create().show();
                return true;
            }
        });

        // Tapping the lyrics text closes the overlay and the content container.
        binding.lyricsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.lyricsContainer.setVisibility(View.GONE);
                binding.contentContainer.setVisibility(View.GONE);
            }
        });

        // The translucent setting takes precedence over dark, and light is the default background.
        if (((MyApplication) context.getApplicationContext()).getSettings().getBoolean("TranslucentSkinEnabled")){
            binding.rootLayout.setBackgroundColor(Color.TRANSPARENT);
        } else  if (((MyApplication) context.getApplicationContext()).getSettings().getBoolean("DarkSkinEnabled")){
            binding.rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.backGroundDark));
        } else {
            binding.rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.backGroundLight));
        }

        // Gives the visualizer the touch handling described at touchListener.
        binding.visualizerView.setOnTouchListener(touchListener);

    }

    @Override
    public void onStart() {
        super.onStart();

        // The track counter's visibility follows the ShowTrackCounter setting, which is read again
        // on each start.
        if (((MyApplication) getActivity().getApplication()).getSettings().getBoolean("ShowTrackCounter")){
            binding.listCounterText.setVisibility(View.VISIBLE);
        } else {
            binding.listCounterText.setVisibility(View.GONE);
        }
    }

    @Override
    public void toggleVisualizerTransparency() {
        // Switching back to an opaque background also clears the visualizer's drawing.
        if(binding.visualizerView.isTransparentBackground()){
            binding.visualizerView.setTransparentBackground(false);
            binding.visualizerView.clearVisualizer();
        } else {
            binding.visualizerView.setTransparentBackground(true);
        }
    }

    @Override
    public boolean isVisualizerTransparent() {
        return binding.visualizerView.isTransparentBackground();
    }

    @Override
    public boolean isVisualizerBarMode() {
        return binding.visualizerView.isBarMode();
    }

    @Override
    protected void startVisualizer() {
        // Bar mode and transparency are both read from settings each time the visualizer starts,
        // and then the view is registered with the playback service.
        boolean barMode = ((MyApplication) getActivity().getApplication()).getSettings().getBoolean("VisualizerBarMode");
        binding.visualizerView.setVisibility(View.VISIBLE);
        binding.visualizerView.setBarMode(barMode);
        binding.visualizerView.setTransparentBackground(((MyApplication) getActivity().getApplication()).getSettings().getBoolean("VisualizerTransparent"));
        playbackService.addVisualizerView(binding.visualizerView);
    }

    @Override
    public int getVisualizerVisibility() {
        return binding.visualizerView.getVisibility();
    }

    @Override
    public void hideVisualizer() {
        binding.visualizerView.setVisibility(View.GONE);
        // The service may not be attached yet, so removal from it is skipped when it is null, but
        // the view is still hidden.
        if(playbackService != null) playbackService.removeVisualizerView(binding.visualizerView);
    }
}
