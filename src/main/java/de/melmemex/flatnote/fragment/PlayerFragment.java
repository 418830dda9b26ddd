/*
 * Drives the now-playing screen: playback, playlist, colour, shuffle and repeat callbacks from the
 * base player fragment update the titles, seek bar, album art slider, button tints and an optional
 * lyrics panel. onCreateView inflates the binding, reads the starting colour from the host
 * activity and registers a global layout listener that rearranges the portrait panels. onResume
 * then wires click, touch and seek listeners and reapplies tints, and onDestroyView removes the
 * layout listener. The playing flag, current song, colour and service reference are shared with
 * the base class. Lyrics load on the serial AsyncTask executor, with a blocking load on the
 * calling thread if that executor rejects the task.
 */
package de.melmemex.flatnote.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.NowPlayingActivity;
import de.melmemex.flatnote.adapter.AlbumArtSliderAdapter;
import de.melmemex.flatnote.art.LyricsLoader;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.databinding.FragmentPlayerBinding;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.service.MediaPlaybackService;
import de.melmemex.flatnote.tags.TagEditorDialog;
import de.melmemex.flatnote.view.AlbumArtSlider;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class PlayerFragment extends BasePlayerFragment {

    /**
     * Assigned in onCreateView; every other method and listener dereferences it, so none may run
     * before the view is inflated.
     */
    FragmentPlayerBinding binding;
    /**
     * Each colour animator is kept so the next colour change can set its duration to 0 before a
     * replacement is created.
     */
    ValueAnimator primaryColorAnimator;
    ValueAnimator shuffleColorAnimator;
    ValueAnimator repeatColorAnimator;
    /**
     * A single animator shared by every play/pause cross-fade; attachService sets its duration to
     * 0, and crossfadePlayPause sets it back to 250 ms before starting.
     */
    ValueAnimator fadeAnimator = ValueAnimator.ofFloat(0f, 1f);

    // In portrait, places the panels below the album art when there is room and shades the art when the controls overlap it
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Bottom edge of the player area in pixels, truncated to a whole pixel before
                // being stored as a float.
                float playerBottom = (int) (binding.playerLayout.getHeight() + binding.playerLayout.getY());

                // A 10 px tolerance applies: with the player bottom at 500 and the frame container
                // at y 505, 500 <= 515 holds, so the container is pinned below the album art.
                if (playerBottom <= binding.frameContainer.getY() + 10) {
                    ((RelativeLayout.LayoutParams) binding.frameContainer.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.albumArtContainer);
                } else {
                    ((RelativeLayout.LayoutParams) binding.frameContainer.getLayoutParams()).removeRule(RelativeLayout.BELOW);
                }

                // The info panel moves below the art only if 48 dp remain above the control panel;
                // at density 2.0 that is 96 px, so with the control panel at y 700 the player
                // bottom must be at most 604.
                if (playerBottom <= binding.controlPanel.getY() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, getResources().getDisplayMetrics())) {
                    ((RelativeLayout.LayoutParams) binding.infoLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.albumArtContainer);
                } else {
                    ((RelativeLayout.LayoutParams) binding.infoLayout.getLayoutParams()).removeRule(RelativeLayout.BELOW);
                }

                // When the lyrics scroll view reaches past the top of the frame container, its
                // bottom padding is set to that overlap so the last lines can scroll clear of it.
                if ((binding.scrollView.getBottom() - binding.frameContainer.getTop()) > 0) {
                    binding.scrollView.setPadding(binding.scrollView.getPaddingLeft(), binding.scrollView.getPaddingTop(), binding.scrollView.getPaddingRight(), binding.scrollView.getBottom() - binding.frameContainer.getTop());
                }

                // When the frame container starts more than 75 dp above the player's bottom (150
                // px at density 2.0), the art is shaded to 0.8 alpha; otherwise the shade is fully
                // clear.
                if ((binding.frameContainer.getTop() < binding.playerLayout.getBottom() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75f, getResources().getDisplayMetrics()))) {
                    binding.albumArtShade.setAlpha(0.8f);
                } else {
                    binding.albumArtShade.setAlpha(0f);
                }

            } else {
                // In landscape the player is kept at least as wide as it is tall, and the art
                // view's width is set to the player's height.
                binding.playerLayout.setMinimumWidth(binding.playerLayout.getHeight());
                binding.albumArtView.getLayoutParams().width = binding.playerLayout.getHeight();
            }
        }
    };

    /**
     * A swipe on the art slider jumps playback to the swiped index in the service's playlist.
     */
    private AlbumArtSlider.SwipeListener albumSwipeListener = new AlbumArtSlider.SwipeListener() {
        @Override
        public void onSwipe(int position) {
            playbackService.playAt(position);
        }
    };

    /**
     * A long press on the menu button toggles the popup panel with a 200 ms scale animation and
     * returns true to consume the press.
     */
    private View.OnLongClickListener panelLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ValueAnimator valueAnimator = new ValueAnimator();
            valueAnimator.setDuration(200);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Y scale grows at twice the rate, so on opening the panel reaches full height
                    // at value 0.5 while width follows linearly; at 0.25 scaleY is 0.5 and scaleX
                    // 0.25. On closing, height stays full until the value drops below 0.5.
                    if ((float) valueAnimator.getAnimatedValue() <= 0.5f)
                        binding.popupPanel.setScaleY((float) valueAnimator.getAnimatedValue() * 2f);
                    else
                        binding.popupPanel.setScaleY(1f);
                    binding.popupPanel.setScaleX((float) valueAnimator.getAnimatedValue());
                }
            });

            if (binding.popupPanel.getVisibility() == View.VISIBLE){
                valueAnimator.setFloatValues(1f, 0f);
                valueAnimator.setInterpolator(new AccelerateInterpolator());

                // The panel is set to GONE after 200 ms, the same as the animation duration, so
                // the collapse stays visible to the end.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        binding.popupPanel.setVisibility(View.GONE);
                    }
                }, 200);
            }
            else {
                // The playlist button is shown only when the playback queue has entries.
                if (playbackService.getPlaylistManager().getQueue().isEmpty())
                    binding.playlistButton.setVisibility(View.GONE);
                else
                    binding.playlistButton.setVisibility(View.VISIBLE);

                binding.popupPanel.setVisibility(View.VISIBLE);
                valueAnimator.setFloatValues(0f, 1f);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
            }
            valueAnimator.start();

            return true;
        }
    };

    // Forwards touches to the album art slider; consumes the release only when the finger moved away from where it went down
    private View.OnTouchListener visualizerTouchListener = new View.OnTouchListener() {
        // A box of one density unit in each direction around the last ACTION_DOWN point, used to
        // tell a tap from a drag.
        private Rect touchBounds;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every event reaches the art slider first, whatever this listener returns.
            binding.albumArtSlider.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // At density 3.0, a press at (100, 200) gives the box (97, 197, 103, 203).
                touchBounds = new Rect((int)(event.getX() - metrics.density), (int)(event.getY() - metrics.density), (int)(event.getX() + metrics.density), (int)(event.getY() + metrics.density));
            }
            if (event.getAction() == MotionEvent.ACTION_UP && touchBounds != null) {
                // A release inside the box returns false so the event is not consumed here; a
                // release outside it returns true and consumes it.
                if (touchBounds.contains((int) event.getX(), (int) event.getY()))
                    return false;
                else
                    return true;
            }
            else
                return false;
        }
    };

    public PlayerFragment() {
    }

    /**
     * The context argument is not used; the fragment takes its context from the inflated view in
     * onCreateView.
     */
    public static PlayerFragment newInstance(Context context) {
        return new PlayerFragment();
    }

    @Override
    public void onPlaylistChanged(ArrayList<Song> playlist, int position) {
        // The resumed flag comes from the base class; while the fragment is not resumed the
        // playlist change is ignored, and attachService rebuilds the slider later.
        if (!resumed) return;

        // The adapter is rebuilt from the new list, then the slider jumps to the position without
        // animating.
        binding.albumArtSlider.setAdapter(new AlbumArtSliderAdapter(context, playlist));
        binding.albumArtSlider.scrollToPosition(position);
    }

    @Override
    public void onPlaybackChanged(int state, final Song song, int position) {
        if (!resumed) return;

        // The previous flag is kept so a play/pause change can be told apart from a song change.
        boolean wasPlaying = playing;

        // Only state 1 sets playing; every other value clears it.
        if (state == 1)
            playing = true;
        else
            playing = false;

        // The song is compared by reference, so the screen only refreshes for a different Song
        // object or a play/pause flip.
        if (currentSong != song || wasPlaying != playing) {
            // A flip of the playing flag re-runs the play/pause cross-fade.
            if (wasPlaying != playing)
                crossfadePlayPause();

            binding.titleText.setText(song.title);
            binding.artistText.setText(song.artist);
            binding.albumText.setText(song.album);
            binding.detailsText.setText(song.details);

            // State 0 resets the elapsed time and seek bar to zero.
            if (state == 0) {
                binding.elapsedTimeText.setText(MediaUtils.formatTime(0));
                binding.seekBar.setProgress(0);
            }

            binding.albumArtSlider.smoothScrollToPosition(position);

            // The counter is 1-based: position 2 in a 10-song playlist shows "3 / 10". With an
            // empty playlist the text is left as it was.
            int trackNumber = playbackService.getPlaylist().size();
            if (trackNumber != 0)
                binding.trackCounterText.setText((position + 1) + " / " + trackNumber);

            // Lyrics are fetched only while the lyrics panel is open.
            if (binding.scrollView.getVisibility() == View.VISIBLE) {
                try {
                    // The serial executor runs the lookups one at a time in submission order, and
                    // onPostExecute writes the result on the UI thread.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            return LyricsLoader.getLyrics(context, song);
                        }
                        @Override
                        protected void onPostExecute(String lyrics) {
                            binding.lyricsText.setText(lyrics);
                            binding.scrollView.scrollTo(0, 0);

                            // Loader text that contains the lyricSearch string is replaced by the
                            // noLyrics message plus eight line breaks, and the block under it is
                            // shown.
                            if (binding.lyricsText.getText().toString().contains(getString(R.string.lyricSearch))) {
                                binding.lyricsText.setText(getString(R.string.noLyrics) + "\n\n\n\n\n\n\n\n");
                                binding.linearLayout.setVisibility(View.VISIBLE);
                            } else
                                binding.linearLayout.setVisibility(View.GONE);
                        }
                    }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } catch (RejectedExecutionException e) {
                    // If the executor rejects the task, the lyrics are loaded directly on the
                    // calling thread and handled the same way.
                    binding.lyricsText.setText(LyricsLoader.getLyrics(context, song));
                    binding.scrollView.scrollTo(0, 0);

                    if (binding.lyricsText.getText().toString().contains(getString(R.string.lyricSearch))) {
                        binding.lyricsText.setText(getString(R.string.noLyrics) + "\n\n\n\n\n\n\n\n");
                        binding.linearLayout.setVisibility(View.VISIBLE);
                    } else
                        binding.linearLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onSongChanged(final Song song) {
        // The text fields below read currentSong as the base call leaves it, not the song
        // argument.
        super.onSongChanged(song);

        binding.titleText.setText(currentSong.title);
        binding.artistText.setText(currentSong.artist);
        binding.albumText.setText(currentSong.album);
        binding.detailsText.setText(currentSong.details);

        if (binding.scrollView.getVisibility() == View.VISIBLE) {
            try {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                        // This reads the currentSong field when the task runs, so it reflects
                        // whatever value the field holds at that moment.
                        return LyricsLoader.getLyrics(context, currentSong);
                    }
                    @Override
                    protected void onPostExecute(String lyrics) {
                        binding.lyricsText.setText(lyrics);
                        binding.scrollView.scrollTo(0, 0);

                        if (binding.lyricsText.getText().toString().contains(getString(R.string.lyricSearch))) {
                            binding.lyricsText.setText(getString(R.string.noLyrics) + "\n\n\n\n\n\n\n\n");
                            binding.linearLayout.setVisibility(View.VISIBLE);
                        } else
                            binding.linearLayout.setVisibility(View.GONE);
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } catch (RejectedExecutionException e) {
                binding.lyricsText.setText(LyricsLoader.getLyrics(context, currentSong));
                binding.scrollView.scrollTo(0, 0);

                if (binding.lyricsText.getText().toString().contains(getString(R.string.lyricSearch))) {
                    binding.lyricsText.setText(getString(R.string.noLyrics) + "\n\n\n\n\n\n\n\n");
                    binding.linearLayout.setVisibility(View.VISIBLE);
                } else
                    binding.linearLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onSeekProgress(SeekBar seekBar, int progress, boolean fromUser) {
        // The elapsed-time label follows every progress change, whether it comes from dragging or
        // from onPositionChanged.
        binding.elapsedTimeText.setText(MediaUtils.formatTime(progress));
    }

    @Override
    public void onColorChanged(int newColor, int newHighlight, boolean animated) {
        // No tint is touched when the colour is unchanged, even if the animated flag differs.
        if (color == newColor)
            return;

        int oldColor = color;

        // The previous animator's duration is set to 0 before a new animator replaces it.
        if (primaryColorAnimator != null)
            primaryColorAnimator.setDuration(0);
        // Blends from the stored colour to the new one; the same start and end values are used by
        // the shuffle and repeat animators below.
        primaryColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, newColor);
        primaryColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The thumb uses SRC_ATOP, which replaces its colour with the tint, while the
                // other drawables use MULTIPLY, which tints their existing pixels.
                binding.seekBar.getThumb().setColorFilter((int) valueAnimator.getAnimatedValue(), PorterDuff.Mode.SRC_ATOP);
                binding.seekBar.getProgressDrawable().setColorFilter((int) valueAnimator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                binding.playButton.setColorFilter((int) valueAnimator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                binding.pauseButton.setColorFilter((int) valueAnimator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                binding.nextButton.setColorFilter((int) valueAnimator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                binding.previousButton.setColorFilter((int) valueAnimator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                binding.visualizerView.setColor((int) valueAnimator.getAnimatedValue());
            }
        });
        if (animated)
            primaryColorAnimator.setDuration(400);
        else
            primaryColorAnimator.setDuration(0);
        primaryColorAnimator.start();

        // The shuffle button is retinted only while shuffle is on; when it is off it keeps the
        // repeatShuffleOff colour set in onShuffleChanged.
        if (playbackService.isShuffle()) {
            if (shuffleColorAnimator != null)
                shuffleColorAnimator.setDuration(0);
            shuffleColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, newColor);
            shuffleColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    binding.shuffleButton.setColorFilter((int) valueAnimator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                }
            });
            if (animated)
                shuffleColorAnimator.setDuration(400);
            else
                shuffleColorAnimator.setDuration(0);
            shuffleColorAnimator.start();
        }
        // A repeat mode other than 0 means the button uses the theme colour, matching cases 1 and
        // 2 in onRepeatModeChanged.
        if (playbackService.getRepeatMode() != 0) {
            if (repeatColorAnimator != null)
                repeatColorAnimator.setDuration(0);
            repeatColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, newColor);
            repeatColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    binding.repeatButton.setColorFilter((int) valueAnimator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                }
            });
            if (animated)
                repeatColorAnimator.setDuration(400);
            else
                repeatColorAnimator.setDuration(0);
            repeatColorAnimator.start();
        }

        // Ripple colours switch at once, without animation.
        binding.menuButton.setRippleColor(newColor);
        binding.optionButtonLeft.setRippleColor(newColor);
        binding.optionButtonRight.setRippleColor(newColor);
        binding.playlistButton.setRippleColor(newColor);

        // The colour is stored last. From then on, onShuffleChanged and onRepeatModeChanged
        // tint with the new value, and a repeated call with it returns early.
        color = newColor;
    }

    @Override
    protected void crossfadePlayPause() {
        // The fade runs from 0 to 1 over 250 ms. When playing, play fades out and pause fades
        // in; otherwise the reverse happens.
        fadeAnimator.setDuration(250);
        // The animation eases in and out, so the fade is slow at both ends.
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The playing flag is read on every frame, not when the fade starts.
                if (playing) {
                    binding.playButton.setAlpha(1f - (float) animation.getAnimatedValue());
                    binding.pauseButton.setAlpha((float) animation.getAnimatedValue());
                }
                else {
                    binding.playButton.setAlpha((float) animation.getAnimatedValue());
                    binding.pauseButton.setAlpha(1f - (float) animation.getAnimatedValue());
                }
            }
        });
        fadeAnimator.start();
    }

    @Override
    public void onShuffleChanged(boolean shuffle) {
        if (shuffle) {
            // The pressed image is tinted with the stored colour; the unpressed one uses the fixed
            // off colour.
            binding.shuffleButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.randombtnpressed));
            binding.shuffleButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        } else {
            binding.shuffleButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.randombtnunpressed));
            binding.shuffleButton.setColorFilter(ContextCompat.getColor(context, R.color.repeatShuffleOff), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public void onRepeatModeChanged(int state) {
        // Repeat states other than 0, 1 and 2 leave the button unchanged.
        switch (state) {
            case 0:
                binding.repeatButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.repeatbtnunpressed));
                binding.repeatButton.setColorFilter(ContextCompat.getColor(context, R.color.repeatShuffleOff), PorterDuff.Mode.MULTIPLY);
                break;
            case 1:
                binding.repeatButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.repeatbtnpressed));
                binding.repeatButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                break;
            case 2:
                binding.repeatButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.repeatbtnpressedsingle));
                binding.repeatButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                break;
        }
    }

    @Override
    public void onPositionChanged(int progress, int total) {
        // While the user drags the seek bar (seekTracking from the base class), service updates do
        // not move it; after release, the next update sets both the maximum and the progress.
        if (!seekTracking) {
            binding.seekBar.setMax(total);
            binding.seekBar.setProgress(progress);
        }
    }

    @Override
    public void openNowPlaying() {
        // If the popup panel is open, this call only closes it with the same 200 ms collapse as
        // the long-press toggle; a later call then opens the now-playing view.
        if (binding.popupPanel.getVisibility() == View.VISIBLE) {
            ValueAnimator valueAnimator = new ValueAnimator();
            valueAnimator.setDuration(200);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if ((float) valueAnimator.getAnimatedValue() <= 0.5f)
                        binding.popupPanel.setScaleY((float) valueAnimator.getAnimatedValue() * 2f);
                    else
                        binding.popupPanel.setScaleY(1f);
                    binding.popupPanel.setScaleX((float) valueAnimator.getAnimatedValue());
                }
            });

            valueAnimator.setFloatValues(1f, 0f);
            valueAnimator.setInterpolator(new AccelerateInterpolator());

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    binding.popupPanel.setVisibility(View.GONE);
                }
            }, 200);

            valueAnimator.start();
        } else
            super.openNowPlaying();
    }

    @Override
    public void openSongList() {
        super.openSongList();
        // After each navigation the popup panel is hidden at once, without animation.
        binding.popupPanel.setVisibility(View.GONE);
    }

    @Override
    public void openArtistDetail() {
        super.openArtistDetail();
        binding.popupPanel.setVisibility(View.GONE);
    }

    @Override
    public void openQueueScreen() {
        super.openQueueScreen();
        binding.popupPanel.setVisibility(View.GONE);
    }

    @Override
    public void attachService(MediaPlaybackService service) {
        super.attachService(service);

        // Any cross-fade triggered afterwards still runs for 250 ms, since crossfadePlayPause
        // resets the duration.
        fadeAnimator.setDuration(0);
        // The slider is filled from the service's playlist and jumps to the current index, so it
        // is filled even when onPlaylistChanged was skipped while not resumed.
        binding.albumArtSlider.setAdapter(new AlbumArtSliderAdapter(context, service.getPlaylist()));
        binding.albumArtSlider.scrollToPosition(service.getPlaylistIndex());
    }

    @Override
    public void hideLyrics() {
        // This always closes the lyrics panel and the no-lyrics block.
        binding.scrollView.setVisibility(View.GONE);
        binding.linearLayout.setVisibility(View.GONE);
    }

    @Override
    public void toggleLyrics() {
        // The lyrics are loaded directly on the calling thread here, not through the executor used
        // by the playback callbacks.
        if (binding.scrollView.getVisibility() == View.GONE) {
            binding.scrollView.setVisibility(View.VISIBLE);
            binding.lyricsText.setText(LyricsLoader.getLyrics(context, playbackService.getCurrentSong()));
            binding.scrollView.scrollTo(0, 0);

            if (binding.lyricsText.getText().toString().contains(getString(R.string.lyricSearch))) {
                binding.lyricsText.setText(getString(R.string.noLyrics) + "\n\n\n\n\n\n\n\n");
                binding.linearLayout.setVisibility(View.VISIBLE);
            } else
                binding.linearLayout.setVisibility(View.GONE);
        } else {
            binding.scrollView.setVisibility(View.GONE);
            binding.linearLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, which lets the fragment
        // manager add it.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_player, container, false);

        View root = binding.getRoot();
        // context is set here; the listeners and callbacks use this field.
        context = root.getContext();

        binding.setFragment(this);

        // The host must be a NowPlayingActivity, otherwise this cast throws. This sets the
        // starting colour that onColorChanged compares against.
        color = ((NowPlayingActivity) getActivity()).getPrimaryColor();

        // The listener is removed in onDestroyView, so layout passes stop reaching a binding whose
        // view is gone.
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Removed before the base teardown, while the binding still refers to the live view.
        binding.getRoot().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tints are reapplied from the stored colour on each resume.
        binding.seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        binding.seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        binding.seekBar.setOnSeekBarChangeListener(seekBarListener);

        binding.playButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        binding.pauseButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        binding.nextButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        binding.previousButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // Only a long press on the menu button opens the popup panel.
        binding.menuButton.setOnLongClickListener(panelLongClickListener);

        binding.albumArtSlider.setSwipeListener(albumSwipeListener);
        // Passing this fragment as the listener lets the slider's colour changes reach
        // onColorChanged.
        binding.albumArtSlider.setChangeColorListener(this);
        // A tap on the art always opens the lyrics panel and reloads its text; unlike
        // toggleLyrics, it never closes it.
        binding.albumArtSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.scrollView.setVisibility(View.VISIBLE);
                binding.lyricsText.setText(LyricsLoader.getLyrics(context, playbackService.getCurrentSong()));
                binding.scrollView.scrollTo(0, 0);

                if (binding.lyricsText.getText().toString().contains(getString(R.string.lyricSearch))) {
                    binding.lyricsText.setText(getString(R.string.noLyrics) + "\n\n\n\n\n\n\n\n");
                    binding.linearLayout.setVisibility(View.VISIBLE);
                } else
                    binding.linearLayout.setVisibility(View.GONE);
            }
        });
        binding.albumArtSlider.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A tag editor for the current song: OK calls saveTags and Cancel dismisses the
                // dialog.
                final TagEditorDialog dialog = new TagEditorDialog(context, playbackService.getCurrentSong());
                dialog.setTitle(context.getString(R.string.ContextMenuEditTags))
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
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
        // A tap on the lyrics text closes both the lyrics panel and the no-lyrics block.
        binding.lyricsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.scrollView.setVisibility(View.GONE);
                binding.linearLayout.setVisibility(View.GONE);
            }
        });

        // The translucent skin takes precedence over the dark skin, and the light background is
        // used when neither setting is on.
        if (((MyApplication) context.getApplicationContext()).getSettings().getBoolean("TranslucentSkinEnabled"))
            binding.backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
        else if (((MyApplication) context.getApplicationContext()).getSettings().getBoolean("DarkSkinEnabled"))
            binding.backgroundLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.backGroundDark));
        else
            binding.backgroundLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.backGroundLight));

        // Touches on the visualizer reach the art slider through visualizerTouchListener, so
        // swipes still work over it.
        binding.visualizerView.setOnTouchListener(visualizerTouchListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Track counter visibility follows the ShowTrackCounter setting and is reread on each
        // start.
        if (((MyApplication) getActivity().getApplication()).getSettings().getBoolean("ShowTrackCounter"))
            binding.trackCounterText.setVisibility(View.VISIBLE);
        else
            binding.trackCounterText.setVisibility(View.GONE);
    }

    @Override
    public void toggleVisualizerTransparency() {
        // This toggles the background. Only turning it opaque clears the visualizer.
        if (binding.visualizerView.isTransparentBackground()) {
            binding.visualizerView.setTransparentBackground(false);
            binding.visualizerView.clearVisualizer();
        } else
            binding.visualizerView.setTransparentBackground(true);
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
        // Bar mode and transparency are reread from settings on each start, and the view is
        // registered with the service, which hideVisualizer undoes.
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
        // The null check lets this run before a service is attached, in which case only the view
        // is hidden.
        if (playbackService != null)
            playbackService.removeVisualizerView(binding.visualizerView);
    }
}
