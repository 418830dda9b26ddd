/*
 * Runs music playback as an Android service that clients bind to and that also starts itself while
 * playing. It keeps two song lists: songList, the original order, and playlist, the queue actually
 * played, which is a shuffled copy when shuffle is on. A MediaPlayer plays through playlist, and
 * state changes are mirrored to a MediaSession, a media-style notification, home-screen widgets,
 * registered PlaybackListeners and, with the NotifyExternal setting on, broadcasts for other apps.
 * Commands arrive through LocalBinder, MediaSessionCallback, widget extras in onStartCommand,
 * broadcast receivers and audio-focus callbacks. These end in play, pause, stop, playNext,
 * playPrevious or playAt, which move playlistIndex and then call updateState with 0 stopped, 1
 * playing or 2 paused. With GaplessPlayback on, prepareNextTrack prepares a second player on the
 * same audio session, and saveState and onCreate persist and restore queue, index, modes and
 * position.
 */
package de.melmemex.flatnote.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.LibraryActivity;
import de.melmemex.flatnote.art.AlbumArtLoader;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.art.NotificationHelper;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.art.ThemeColors;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.PlaybackQueue;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.view.VisualizerView;
import de.melmemex.flatnote.widget.WidgetUpdater;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;

/**
 * Most state lives in plain fields changed on the main thread, but the AsyncTasks in
 * songUpdateReceiver, updateWidgets and updateNotification also read them, and partly write them,
 * from worker threads.
 */
@SuppressWarnings("deprecation")
public class MediaPlaybackService extends Service {


	/**
	 * Turns MediaSession transport controls, from the lock screen, headsets or the notification
	 * buttons, into calls on the service's own control methods, so each route shares one code
	 * path.
	 */
	private class MediaSessionCallback extends MediaSessionCompat.Callback {
		@Override
		public void onPlay() {
			play();
		}

		@Override
		public void onPause() {
			pause();
		}

		@Override
		public void onSkipToNext() {
			playNext(true);
		}

		@Override
		public void onSkipToPrevious() {
			playPrevious();
		}

		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
			// Only the key-down half of a press acts, so one press does not fire on both down and
			// up; returning true tells the session the key was consumed, false leaves it to
			// default handling.
			KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyEvent.getKeyCode()) {
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						// Toggles on playbackState: 1 is playing, so it pauses; stopped (0) and
						// paused (2) both call play(), which resumes a paused track and
						// re-prepares a stopped one.
						if (playbackState == 1)
							pause();
						else
							play();
						break;
					case KeyEvent.KEYCODE_MEDIA_STOP:
						stop();
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						playNext(true);
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						playPrevious();
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						// Ignored while playing because play() in state 1 would reset the player
						// and restart the current track from the beginning.
						if (playbackState != 1)
							play();
						break;
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						pause();
						break;
					default:
						// The keystroke is ignored.
						return false;
				}
				return true;
			}
			return false;
		}

		@Override
		public void onSeekTo(long pos) {
			// The session passes a long; it is narrowed to int milliseconds for
			// MediaPlayer.seekTo.
			seekTo((int) pos);
		}
	}

	private final IBinder binder = new LocalBinder();
	/**
	 * True between onBind or onRebind and onUnbind; stopReceiver only calls stopSelf when no
	 * client is bound.
	 */
	private boolean bound = false;
	/**
	 * Wall-clock time set near the end of onCreate; incrementSkipCount ignores skips during the
	 * first 20 seconds after it.
	 */
	private long startTime = 0;
	/**
	 * Set by stopReceiver just before stop() and consumed by the next updateNotification, which
	 * then skips rebuilding the notification; setPlaylist clears it so starting a new list is not
	 * affected.
	 */
	private boolean stopRequested = false;
	/**
	 * Used as the notification's cancel-button PendingIntent; its action matches the filter
	 * stopReceiver is registered with in onCreate.
	 */
	public static Intent stopIntent = new Intent("de.melmemex.flatnote.STOP_MPBS");
	/**
	 * Handles the stop broadcast: stops playback, leaves the foreground and cancels notification
	 * 434, the id updateNotification posts under, after stopRequested has made the stop skip
	 * re-posting it.
	 */
	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopRequested = true;
			stop();
			stopForeground(true);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.cancel(434);
			playbackState = 0;
			// A bound client still holds the instance, so the service only ends itself when none
			// is bound.
			if (!bound)
				stopSelf();
		}
	};
	/**
	 * Re-reads Song objects from the SongList table when MusicLibrary broadcasts a reload: a
	 * SingleSong extra re-reads that one id on the main thread; otherwise every entry of both
	 * lists is re-read on pool threads.
	 */
	private BroadcastReceiver songUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SQLiteDatabase db = database.getSongDatabase();
			if (intent.hasExtra("SingleSong")) {
				long songId = intent.getLongExtra("SingleSong", 1);
				// Every position holding the id is replaced, since a song can appear more than
				// once; when the row is gone the old object stays.
				for (int i = 0; i < songList.size(); i++) {
					if (songList.get(i).id != songId)
						continue;

					Cursor cursor = db.query("SongList", MusicLibrary.songColumns, "_id = ?", new String[]{"" + songId}, null, null, null);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							songList.set(i, MediaUtils.songFromCursor(cursor));
						}
						cursor.close();
					}
				}
				// playlist may be the same object as songList (unshuffled after setPlaylist) or a
				// separate copy, so it is scanned on its own.
				for (int i = 0; i < playlist.size(); i++) {
					if (playlist.get(i).id != songId)
						continue;

					Cursor cursor = db.query("SongList", MusicLibrary.songColumns, "_id = ?", new String[]{"" + songId}, null, null, null);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							playlist.set(i, MediaUtils.songFromCursor(cursor));
						}
						cursor.close();
					}
				}
				// Each listener gets the refreshed playlist; if the changed id is the current
				// song, currentSong is re-read from playlist at playlistIndex so the new metadata
				// is reported as a song change.
				for (int i = 0; i < listeners.size(); i++) {
					listeners.get(i).onPlaylistChanged(playlist, playlistIndex);
					//If it is loaded in current
					if (currentSong.id == songId) {
						currentSong = playlist.get(playlistIndex);
						listeners.get(i).onSongChanged(currentSong);
					}


				}


			} else {
				// The two full refreshes run as independent AsyncTasks on the thread pool; if the
				// pool rejects a task, that refresh is dropped without notice.
				try {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							for (int i = 0; i < songList.size(); i++) {
								long id = songList.get(i).id;

								// One query per entry keyed by _id, so the cost grows with list
								// length.
								Cursor cursor = db.query("SongList", MusicLibrary.songColumns, "_id = ?", new String[]{"" + id}, null, null, null);
								if (cursor != null) {
									if (cursor.getCount() > 0) {
										cursor.moveToFirst();
										songList.set(i, MediaUtils.songFromCursor(cursor));
									}
									cursor.close();
								}
							}
							return null;
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (RejectedExecutionException ex) {
				}
				try {
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							for (int i = 0; i < playlist.size(); i++) {
								long id = playlist.get(i).id;

								Cursor cursor = db.query("SongList", MusicLibrary.songColumns, "_id = ?", new String[]{"" + id}, null, null, null);
								// An IllegalStateException while reading a row skips just that
								// entry; the loop carries on with the next one.
								if (cursor != null)
									try {
										if (cursor.getCount() > 0) {
											cursor.moveToFirst();
											playlist.set(i, MediaUtils.songFromCursor(cursor));
										}
										cursor.close();
									} catch (IllegalStateException ex) {
									}

							}
							return null;
						}
						@Override
						protected void onPostExecute(Void aVoid) {
							super.onPostExecute(aVoid);
							for (int i = 0; i < listeners.size(); i++) {
								if (playlist.size() > 0 && playlistIndex < playlist.size()) {
									listeners.get(i).onPlaylistChanged(playlist, playlistIndex);
									currentSong = playlist.get(playlistIndex);
									listeners.get(i).onSongChanged(currentSong);
								}

							}

						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (RejectedExecutionException ex) {
				}
			}
		}
	};
	/**
	 * Handler on the audio-priority HandlerThread created in onCreate; onStartCommand obtains
	 * messages from it and its handleMessage does nothing.
	 */
	private ServiceHandler serviceHandler;
	private Looper looper;
	private MusicLibrary database;
	private PlaybackQueue playlistManager;
	/**
	 * Activity class to return to from playback; saved and restored through MediaUtils alongside
	 * the queue.
	 */
	private Class libraryActivity = LibraryActivity.class;
	private boolean libraryFlag = false;
	private String playlistName = "";
	/**
	 * Position in ms captured on pause and stop and reset to 0 on every track change; it is
	 * persisted and becomes pendingSeek in the next onCreate.
	 */
	private int savedPosition = 0;
	@SuppressWarnings("FieldCanBeLocal")
	private MediaPlayer player = null, nextPlayer = null;
	private MediaSessionCompat mediaSession;
	private AudioManager audioManager;
	private Equalizer equalizer = null;
	private BassBoost bassBoost = null;
	private Virtualizer virtualizer = null;
	private PresetReverb reverb = null;
	private Visualizer visualizer = null;
	private ArrayList<VisualizerView> visualizerViews = new ArrayList<>();
	/**
	 * 0 means no effects are attached: the first onPrepared stores the player's session and builds
	 * the effects, stop() zeroes it so the next prepare rebuilds them, and play() puts each new
	 * player on a non-zero id so the effects keep applying.
	 */
	private int audioSessionId = 0;
	/**
	 * Seek target in ms for a stopped player; onPrepared applies it only when above 1000 ms.
	 */
	private int pendingSeek = 0;

	/**
	 * Aktuelle Warteschlange (ggf. gemischt)
	 **/
	private ArrayList<Song> playlist;

	/**
	 * Ursprüngliche, ungemischte Songliste
	 **/
	private ArrayList<Song> songList;
	/**
	 * Song shown to listeners, notification and widgets; updateState sets it from playlist at
	 * playlistIndex, and a placeholder Song stands in when the queue is empty.
	 */
	private Song currentSong;
	/**
	 * Index into playlist, except around createShuffledQueue, which reads it as an index into
	 * songList.
	 */
	private int playlistIndex;
	/**
	 * Mode 2 only holds the index on automatic advances; playNext(true) still moves on.
	 */
	private int repeatMode;                                                  //Repeatmode; 0 = aus, 1 = playlist, 2 = song
	private boolean shuffle = false;                                //Shuffle-mode
	private int playbackState;                                      //0 = gestoppt, 1 = spielt, 2 = pausiert
	/**
	 * Notified in list order; removeListener and the clear in onDestroy are the only removals.
	 */
	private ArrayList<PlaybackListener> listeners = new ArrayList<>();  //Listener
	private NotificationCompat.Builder notificationBuilder;             //Für Benachrichtigungen
	private MediaMetadataCompat.Builder metadataBuilder;                //Für Medieninfos (Playback gesperrt)
	private PlaybackStateCompat.Builder playbackStateBuilder;           //Den Status
	/**
	 * Only the newest notification build matters, so updateNotification cancels the previous task
	 * before starting another.
	 */
	AsyncTask<Void, Void, Bitmap> artworkTask;                               //Task um die Artwort nachzuladen

	/**
	 * When PlaybackQueue reports a change, the gapless chain is rebuilt because the next entry may
	 * differ, and listeners then get the service's playlist rather than newQueue.
	 */
	private PlaybackQueue.QueueListener playlistListener = new PlaybackQueue.QueueListener() {
		/**
		 * Wird aufgerufen, wenn die Playlist sich ändert
		 * @param newQueue
		 */
		@Override
		public void onQueueChanged(ArrayList<Song> newQueue) {
			prepareNextTrack();
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).onPlaylistChanged(playlist, playlistIndex);
			}
		}
	};
	/**
	 * Set when a transient focus loss pauses running playback, so a later AUDIOFOCUS_GAIN resumes
	 * only what was interrupted.
	 */
	private boolean resumeAfterFocus = false;
	/**
	 * Registered only while playing (see updateState); pauses when output is about to become
	 * noisy, such as headphones being unplugged.
	 */
	private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pause();
		}
	};
	private static final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	/**
	 * Each focus value is checked on its own; a permanent loss pauses without arranging any
	 * resume.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				pause();
			}
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				// isPlaying is read before pause() so only playback that was really running is
				// resumed later.
				if (player.isPlaying())
					resumeAfterFocus = true;

				pause();
			}
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				// Lower the volume, keep playing
				player.setVolume(0.27f, 0.27f);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (player != null)
							player.setVolume(1f, 1f);
					}
				}, 750);
			}
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				// Your app has been granted audio focus again
				// Raise volume to normal, restart playback if necessary
				player.setVolume(1f, 1f);
				// play() here resumes from state 2, because the transient loss paused the player.
				if (resumeAfterFocus) {
					play();
					resumeAfterFocus = false;
				}
			}
		}
	};
	/**
	 * Last position sampled by progressRunnable; getCurrentPosition returns this cached value
	 * rather than asking the player.
	 */
	private int currentPosition = 0;
	private Handler progressHandler = new Handler();
	/**
	 * Reschedules itself every 50 ms until updateState removes it on leaving state 1; each
	 * listener gets position and duration only while the player reports playing, and an
	 * IllegalStateException skips that listener for the tick.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					if (player.isPlaying()) {

						currentPosition = player.getCurrentPosition();
						listeners.get(i).onPositionChanged(currentPosition, player.getDuration());
					}

				} catch (IllegalStateException ex) {
				}

			}
			progressHandler.postDelayed(this, 50);
		}
	};
	/**
	 * Only the lock-screen art and notification-colour keys rebuild the notification;
	 * ShowAlbumArtLockscreen also swaps in an empty metadataBuilder.
	 */
	private Settings2.SettingsListener settingsListener = new Settings2.SettingsListener() {
		@Override
		public void onSettingChanged(String key) {
			if (key.equals("ShowAlbumArtLockscreen") || key.equals("BlurAlbumArtLockscreen") || key.equals("ColorNotific")||key.equals("ColorNotificCompat")) {
				if (key.equals("ShowAlbumArtLockscreen"))
					metadataBuilder = new MediaMetadataCompat.Builder();

				updateNotification(playbackState);
			}

		}
	};
	/**
	 * Runs when prepareAsync from play() completes; playback only starts if audio focus is
	 * granted, otherwise the prepared player stays idle and the state is untouched.
	 */
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mp.start();
				//Effekte nur anfügen, wenn noch nicht angefügte sind
				if (audioSessionId == 0) {
					// The first prepared player's session becomes the shared id that later
					// players, and through prepareNextTrack the gapless next player, are set to.
					audioSessionId = mp.getAudioSessionId();
					initEffects(mp);
				}
				updateState(1);
				// Seeks of 1000 ms or less are dropped, so a restored position near the start just
				// plays from 0; e.g. pendingSeek 45000 from onCreate seeks to 0:45 and is then
				// cleared.
				if (pendingSeek > 1000) {
					mp.seekTo(pendingSeek);
					pendingSeek = 0;
				}
				// Rebuilds the gapless chain for the entry after the track that just started.
				prepareNextTrack();
				//Neuer Track - notify
				if (((MyApplication) getApplication()).getSettings().getBoolean("NotifyExternal"))
					broadcastMetadata();
			}

		}
	};
	/**
	 * Once nextPlayer is prepared it is linked to follow player; if the link is rejected with
	 * IllegalArgumentException, completionListener takes over again, and an illegal player state
	 * stops playback with a toast.
	 */
	private MediaPlayer.OnPreparedListener nextPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			try {
				player.setNextMediaPlayer(nextPlayer);
			} catch (IllegalArgumentException ex) {
				player.setOnCompletionListener(completionListener);
			} catch (IllegalStateException ex) {
				stop();
				Toast.makeText(MediaPlaybackService.this, "Error playing back audioFile", Toast.LENGTH_SHORT).show();
				return;
			}
		}
	};
	/**
	 * End of a track without a gapless chain: completion is announced if enabled, then
	 * advanceToNext uses manual=false so repeat mode 2 replays the same index.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (((MyApplication) getApplication()).getSettings().getBoolean("NotifyExternal"))
				broadcastPlaybackComplete();
			advanceToNext();
		}
	};
	/**
	 * Runs when player finishes and nextPlayer has already started: the old player is released,
	 * nextPlayer becomes player, and playlistIndex moves the same way prepareNextTrack picked the
	 * chained index.
	 */
	private MediaPlayer.OnCompletionListener gaplessCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			player.reset();
			player.release();
			player = nextPlayer;
			nextPlayer = null;

			// With 5 entries at index 4: repeat 0 leaves it at 4, repeat 1 goes to 5 and wraps to
			// 0, repeat 2 goes to 5 and back to 4, the replayed entry.
			if (playlistIndex + 1 < playlist.size() || repeatMode != 0) {
				playlistIndex++;
				if (repeatMode == 1 && playlistIndex >= playlist.size())
					playlistIndex = 0;

				if (repeatMode == 2)
					playlistIndex--;
			}
			// currentSong still refers to the finished track here, since onTrackStarted's
			// updateState is what moves it to the new index, so the play count goes to the song
			// that ended.
			incrementPlayCount(currentSong);

			// Called with the new player in place, so the entry after the new one gets chained.
			prepareNextTrack();

			//Fremder Player muss wissen, dass ein neuer Track gestartet wird
			if (((MyApplication) getApplication()).getSettings().getBoolean("NotifyExternal"))
				broadcastPlaybackComplete();
			onTrackStarted();


		}
	};
	private Handler sleepHandler = new Handler();
	/**
	 * Runs when the sleep timer expires: with SleepTimerFinishPlaying on and music playing it
	 * waits out the rest of the track before stopping, otherwise it stops at once.
	 */
	private Runnable sleepRunnable = new Runnable() {
		@Override
		public void run() {
			if (player.isPlaying() && ((MyApplication) getApplication()).getSettings().getBoolean("SleepTimerFinishPlaying")) {
				// Remaining time in ms; e.g. a 240000 ms track at 180000 ms waits 60000 ms more.
				int duration = player.getDuration() - player.getCurrentPosition();
				sleepHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						stop();
					}
				}, duration);
			} else
				stop();
		}
	};
	/**
	 * Hands each capture to every registered VisualizerView; setFftData gets true for waveform
	 * data and false for FFT data.
	 */
	private Visualizer.OnDataCaptureListener visualizerListener = new Visualizer.OnDataCaptureListener() {
		@Override
		public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
			for (int j = 0; j < visualizerViews.size(); j++) {
				visualizerViews.get(j).setFftData(bytes, true);
			}
		}

		@Override
		public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
			for (int j = 0; j < visualizerViews.size(); j++) {
				visualizerViews.get(j).setFftData(bytes, false);
			}
		}
	};

	/**
	 * Aktualisiert die installierten Musik-Widgets
	 */
	@SuppressLint("StaticFieldLeak")
	private void updateWidgets() {
		// Album art is loaded at 512x512 off the main thread and both widget sizes are updated on
		// the main thread; the serial executor runs successive updates in call order.
		new AsyncTask<Void, Void, Bitmap>() {
			boolean playing = false;

			@Override
			protected Bitmap doInBackground(Void... params) {
				// playing is read in the background step, so a state change between the two steps
				// is not reflected.
				if (playbackState == 1)
					playing = true;
				return AlbumArtLoader.loadAlbumArt(MediaPlaybackService.this, currentSong, 512, 512);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				WidgetUpdater.updateSimpleWidget(MediaPlaybackService.this, currentSong, bitmap, playing
				);
				WidgetUpdater.updateBigWidget(MediaPlaybackService.this, currentSong, bitmap, playing
				);
			}
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Erzeugt eine Zufallsliste der Songliste, bei der der aktuelle Song am Anfang steht
	 *
	 * @return Eine shufflte Liste
	 */
	private ArrayList<Song> createShuffledQueue() {
		// Reads playlistIndex against songList, resets it to 0 when outside 0..size-1, and returns
		// a new list that starts with that song followed by the others in random order; songList
		// keeps its order.
		ArrayList<Song> shuffled = (ArrayList<Song>) songList.clone();

		// An empty song list returns an empty copy without touching playlistIndex or currentSong.
		if (songList.size() == 0)
			return shuffled;

		if (playlistIndex < 0)
			playlistIndex = 0;

		if (playlistIndex >= shuffled.size())
			playlistIndex = 0;

		//Der aktuelle Song wird herausgenommen, der Rest gemischt und der Song wieder an den Anfang gesetzt
		currentSong = shuffled.get(playlistIndex);
		shuffled.remove(currentSong);
        // The list is shuffled twice, each time with a Random seeded from the current nanoTime;
        // the result is one random order.
        long seed = System.nanoTime();
        Collections.shuffle(shuffled, new Random(seed));
        seed = System.nanoTime();
        Collections.shuffle(shuffled,  new Random(seed));
		// The current song goes back to position 0, which is why callers set playlistIndex to 0
		// afterwards.
		shuffled.add(0, currentSong);

		//Benachrichtigt die Listener über die neue Playlist
		for (int i = 0; i < listeners.size(); i++) {
			// Listeners receive the new order with index 0 before the caller stores it in
			// playlist.
			listeners.get(i).onPlaylistChanged(shuffled, 0);
		}

		return shuffled;
	}

	/**
	 * Bereitet den nächsten Titel vor
	 */
	private void prepareNextTrack() {
		// Tears down any existing chain first by restoring completionListener and unlinking the
		// next player, so every early return below leaves plain, non-gapless advancing in place.
		player.setOnCompletionListener(completionListener);
		try {
			player.setNextMediaPlayer(null);
		} catch (IllegalArgumentException ex) {
			//Player unterstützt das nicht
		}
		if (!((MyApplication) getApplication()).getSettings().getBoolean("GaplessPlayback"))
			return;

		// While the queue plays, its last entry returns to the list instead of wrapping, so
		// nothing is chained there.
		if (getPlaylistManager().isQueuePlaying() && playlistIndex + 1 >= playlist.size())
			return;

		if (playlist.size() == 0)
			return;

		// With repeat off at the last entry nothing follows, so nothing is chained and
		// completionListener handles the end.
		if (playlistIndex + 1 >= playlist.size() && repeatMode == 0)
			return;
		// Picks the index the same way gaplessCompletionListener later moves playlistIndex; e.g. 5
		// entries at 4 chain index 0 with repeat 1 and index 4 again with repeat 2.
		int index = playlistIndex + 1;
		if (repeatMode == 1 && index >= playlist.size())
			index = 0;

		if (repeatMode == 2)
			index = playlistIndex;

		// nextPlayer is reused when it exists; if reset fails because of its state, a fresh player
		// replaces it.
		if (nextPlayer == null)
			nextPlayer = new MediaPlayer();
		else
			try {
				nextPlayer.reset();
			} catch (IllegalStateException ex) {
				nextPlayer = new MediaPlayer();
			}
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC); // Sicher ist sicher \o/
			// The same session keeps the effects and the visualizer on the chained player
			nextPlayer.setAudioSessionId(player.getAudioSessionId());
			nextPlayer.setDataSource(playlist.get(index).path);
			nextPlayer.setOnPreparedListener(nextPreparedListener);
			// The gapless completion handler goes on before prepareAsync; nextPreparedListener
			// puts completionListener back if linking fails.
			player.setOnCompletionListener(gaplessCompletionListener);

			nextPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Was passiert, wenn ein Titel beginnt
	 */
	private void onTrackStarted() {

		// Shared step when a track begins: state 1 refreshes notification, listeners and widgets,
		// and metadata is announced if enabled.
		updateState(1);
		if (((MyApplication) getApplication()).getSettings().getBoolean("NotifyExternal"))
			broadcastMetadata();
	}

	/**
	 * Deaktiviert die Effekte (Visualizer, Reverb, Virtualizer, BassBoost, Equalizer)
	 */
	private void disableEffects() {
		// Only disables; the effect objects stay allocated and returned by the getters until
		// initEffects or onDestroy releases them.
		if (visualizer != null)
			visualizer.setEnabled(false);

		if (reverb != null)
			reverb.setEnabled(false);

		if (virtualizer != null)
			virtualizer.setEnabled(false);

		if (bassBoost != null)
			bassBoost.setEnabled(false);

		if (equalizer != null)
			equalizer.setEnabled(false);
	}

	/**
	 * Benachrichtigt andere Apps über den neuen Song
	 */
	private void broadcastMetadata() {
		// Sent only while playing, so a track change while paused or stopped announces nothing;
		// position is 0 because it marks a track start.
		if (playbackState != 1)
			return;
		Intent i = new Intent();
		//Sende Metainfos an Scrobbler etc
		i.setAction("com.android.music.metachanged");
		Bundle b = new Bundle();
		b.putString("track", currentSong.title); // Track name
		b.putString("artist", currentSong.artist); // Artist name
		b.putString("album", currentSong.album); // Album name
		b.putLong("duration", currentSong.duration); // Song length (in milliseconds)
		b.putLong("position", 0); // Song position (in milliseconds)
		b.putBoolean("playing", true);
		b.putString("scrobbling_source", "de.melmemex.flatnote");
		i.putExtras(b);
		sendBroadcast(i);
	}

	/**
	 * Sendet den nun herrschenden Wiedergabestatus (an andere Apps)
	 */
	private void broadcastPlayState() {
		// Position is the live player position only when playing; paused and stopped report 0.
		boolean playing = playbackState == 1;
		Intent i = new Intent();
		//Sende Metainfos an Scrobbler etc, hier auch ob Play/Pause
		i.setAction("com.android.music.playstatechanged");
		Bundle b = new Bundle();
		b.putString("track", currentSong.title); // Track name
		b.putString("artist", currentSong.artist); // Artist name
		b.putString("album", currentSong.album); // Album name
		b.putLong("duration", currentSong.duration); // Song length (in milliseconds)
		b.putLong("position", playing ? player.getCurrentPosition() : 0); // Song position (in milliseconds)
		b.putBoolean("playing", playing); // Is it playing or not?
		b.putString("scrobbling_source", "de.melmemex.flatnote"); // App package name
		i.putExtras(b);
		sendBroadcast(i);

	}

	/**
	 * Wenn der Titel komplett gespielt wurde
	 */
	private void broadcastPlaybackComplete() {
		// Reports the finished song with position equal to its duration and playing false; in the
		// gapless path it is sent before onTrackStarted updates currentSong, so it still names the
		// finished song.
		Intent i = new Intent();
		//Sende Metainfos an Scrobbler etc, hier auch ob Play/Pause
		i.setAction("com.android.music.playbackcomplete");
		Bundle b = new Bundle();
		b.putString("track", currentSong.title); // Track name
		b.putString("artist", currentSong.artist); // Artist name
		b.putString("album", currentSong.album); // Album name
		b.putLong("duration", currentSong.duration); // Song length (in milliseconds)
		b.putLong("position", currentSong.duration); // Song position (in milliseconds)
		b.putBoolean("playing", false); // Is it playing or not?
		b.putString("scrobbling_source", "de.melmemex.flatnote"); // App package name
		i.putExtras(b);
		sendBroadcast(i);

	}

	/**
	 * Initiiert die Effekte für die erhaltene AudioSessionID
	 *
	 * @param mp - der Player
	 */
	private void initEffects(final MediaPlayer mp) {
		//BassBoost etc
		if (equalizer != null) {
			// Each effect is released before its replacement is built on audioSessionId, so one
			// instance per effect exists; each build has its own try, so one failing effect is
			// logged and the rest still start.
			equalizer.setEnabled(false);
			equalizer.release();
			equalizer = null;
		}
		try {
			equalizer = new Equalizer(1, audioSessionId);

			// An EQ_PRESET below the device's preset count selects that preset, and any higher
			// value means custom: stored EQBandValue levels for up to min(EQBands, device bands)
			// bands, e.g. 5 presets and EQ_PRESET 5 use the custom levels; a value outside the
			// short range throws and is caught below.
			short presetNumber = Short.parseShort("" + ((MyApplication) getApplication()).getSettings().getInteger("EQ_PRESET"));
			if (presetNumber < equalizer.getNumberOfPresets())
				equalizer.usePreset(presetNumber);
			else {        //Custom
				int bands = ((MyApplication) getApplication()).getSettings().getInteger("EQBands");
				short numBands = equalizer.getNumberOfBands();
				for (int b = 0; b < bands && b < numBands; b++) {
					equalizer.setBandLevel((short) b, Short.parseShort("" + ((MyApplication) getApplication()).getSettings().getInteger("EQBandValue" + b)));
				}
			}
			equalizer.setEnabled(((MyApplication) getApplication()).getSettings().getBoolean("EQEnabled"));
		} catch (Exception ex) {
			Log.e("PLaybackService_EQ", "Couldn't init eq!");
		}
		if (bassBoost != null) {
			bassBoost.setEnabled(false);
			bassBoost.release();
			bassBoost = null;
		}
		try {
			bassBoost = new BassBoost(1, audioSessionId);
			bassBoost.setStrength(Short.parseShort("" + ((MyApplication) getApplication()).getSettings().getInteger("BassBoostValue")));
			bassBoost.setEnabled(((MyApplication) getApplication()).getSettings().getBoolean("BassBoost"));
		} catch (Exception ex) {
			Log.e("PLaybackService_EQ", "Couldn't init BassBoost!");
		}

		if (virtualizer != null) {
			virtualizer.setEnabled(false);
			virtualizer.release();
			virtualizer = null;
		}
		try {
			virtualizer = new Virtualizer(1, audioSessionId);
			virtualizer.setStrength(Short.parseShort("" + ((MyApplication) getApplication()).getSettings().getInteger("VirtualizerValue")));
			virtualizer.setEnabled(((MyApplication) getApplication()).getSettings().getBoolean("Virtualizer"));
		} catch (Exception ex) {
			Log.e("PLaybackService_EQ", "Couldn't init Virtualizer!");
		}

		if (reverb != null) {
			reverb.setEnabled(false);
			reverb.release();
			reverb = null;
		}
		try {
			reverb = new PresetReverb(1, audioSessionId);
			// ReverbValue is used as the preset number, and the reverb is enabled only for values
			// above 0.
			int value = ((MyApplication) getApplication()).getSettings().getInteger("ReverbValue");
			reverb.setPreset((short) value);
			
			if (value > 0)
				reverb.setEnabled(true);
		} catch (Exception ex) {
			Log.e("PLaybackService_EQ", "Couldn't init Reverb!");
		}
		if (visualizer != null) {
			visualizer.setEnabled(false);
			visualizer.release();
			visualizer = null;
		}
		try {
			// Uses the largest capture size the device offers and the maximum capture rate, asking
			// for both waveform and FFT data.
			visualizer = new Visualizer(audioSessionId);
			visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			visualizer.setDataCaptureListener(visualizerListener, Visualizer.getMaxCaptureRate(), true, true);
			visualizer.setEnabled(((MyApplication) getApplication()).getSettings().getBoolean("VisualizerVisible"));
		} catch (Exception ex) {
			Log.e("PLaybackService_EQ", "Couldn't init Visualizer!");
			// The toast only appears when the failure message contains "Pulse".
			if (ex.getMessage().contains("Pulse"))
				Toast.makeText(this, "Please disable DUs \"Pulse\"!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Adds one to the song's skipcount unless the song is null, has id -1, or fewer than 20 s have
	 * passed since the service was created; any database error is printed and ignored.
	 */
	private void incrementSkipCount(Song song) {
		if (song == null)
			return;
		if (song.id == -1)
			return;
		if (getElapsedSinceStart() < 20000)
			return;
		try {
			SQLiteDatabase db = database.getSongDatabase();
			// Read-then-write: the current counter is queried and written back incremented; a
			// missing row changes nothing.
			Cursor cursor = db.query("SongList", new String[]{"_id", "skipcount"}, "_id = ?", new String[]{song.id + ""}, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					long skippedCount = cursor.getLong(cursor.getColumnIndex("skipcount"));
					ContentValues cv = new ContentValues();
					cv.put("skipcount", ++skippedCount);
					db.update("SongList", cv, "_id = ?", new String[]{song.id + ""});
				}
				cursor.close();
			}
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same read-increment-write on playcount as incrementSkipCount, but without the 20 s grace
	 * period and without a catch, so database errors reach the caller.
	 */
	private void incrementPlayCount(Song song) {
		if (song == null)
			return;

		if (song.id == -1)
			return;
		SQLiteDatabase db = database.getSongDatabase();
		Cursor cursor = db.query("SongList", new String[]{"_id", "playcount"}, "_id = ?", new String[]{song.id + ""}, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				long playedCount = cursor.getLong(cursor.getColumnIndex("playcount"));
				ContentValues cv = new ContentValues();
				cv.put("playcount", ++playedCount);
				db.update("SongList", cv, "_id = ?", new String[]{song.id + ""});
			}
			cursor.close();
		}
		db.close();
	}

	/**
	 * Definiert den aktuellen Status des Players - und setzt ihn bei Status 0 (gestoppt) zurück
	 *
	 * @param state - der Status (0 = gestoppt, 1 = spielt, 2 = pausiert)
	 **/
	private void updateState(int state) {
		// Called after control actions: records the state, keeps the service started while
		// playing, handles wake lock, noisy receiver and progress ticker, resets the player and
		// drops focus on stop, then resolves currentSong and rebuilds notification and listeners.
		playbackState = state;
		//Service for long running play mode
		if (state == 1)
			startService(new Intent(this, MediaPlaybackService.class));
		boolean playing = state == 1;

		if (playing) {
			// The partial wake lock keeps the CPU running while the screen is off so playback
			// continues.
			player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
			registerReceiver(becomingNoisyReceiver, noisyFilter);
			// The progress ticker runs only in state 1; removing it first leaves a single pending
			// tick.
			progressHandler.removeCallbacks(progressRunnable);
			progressHandler.postDelayed(progressRunnable, 50);
		} else {
			progressHandler.removeCallbacks(progressRunnable);
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, e.g. pausing from stopped; that is swallowed.
			try {
				unregisterReceiver(becomingNoisyReceiver);
			} catch (IllegalArgumentException ex) {
			}
		}

		if (state == 0) {
			// State 0 returns the player to idle, so the next play() must prepare from scratch
			// instead of resuming.
			player.reset();
			audioManager.abandonAudioFocus(audioFocusListener);
		}

		Song song;

		// An empty playlist gets a blank Song as currentSong.
		if (playlist.isEmpty())
			song = new Song();
		else {
			//Wenn der index zu hoch ist
			if (playlistIndex == playlist.size())
				playlistIndex--;

			if (playlistIndex < 0)
				return;

			if (playlist.size() == 0)
				return;

			song = playlist.get(playlistIndex);
		}

		currentSong = song;
		updateNotification(state);

	}

	/**
	 * Aktualisiert Metadaten, Status der MediaSession und die Benachrichtigung
	 *
	 * @param state - der Status
	 **/
	@SuppressLint("StaticFieldLeak")
	private void updateNotification(final int state) {
		// Builds session metadata in the background and the playback state and notification on the
		// main thread afterwards, while listeners are notified immediately, so they hear of the
		// change before the notification shows it.
		if (artworkTask != null)
			artworkTask.cancel(true);
		// stopReceiver sets stopRequested before calling stop(), so the updateState(0) that
		// follows lands here. This consumes the flag and skips re-posting the notification that
		// stopReceiver cancels right after; the listeners still hear of the stop.
		if (stopRequested) {
			stopRequested = false;
			notifyListeners();
			return;
		}
		Settings2 settings2 = ((MyApplication) getApplication()).getSettings();
		// With both colour settings on, the foreground notification is removed before it is
		// rebuilt.
		if(settings2.getBoolean("ColorNotific") && settings2.getBoolean("ColorNotificCompat"))
			stopForeground(true);

		artworkTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void[] params) {
				// Art is loaded for whatever currentSong is when the task runs, not when it was
				// queued.
				Bitmap bitmap = AlbumArtLoader.loadAlbumArt(MediaPlaybackService.this, currentSong, 512, 512);
				// A fresh builder each time keeps the previous song's art from staying in the
				// session metadata when no art is put this time.
				metadataBuilder = new MediaMetadataCompat.Builder();
				Bitmap blurred;
				// Lock-screen art: with ShowAlbumArtLockscreen off none is set; with it on, the
				// song art, or the noart drawable when none loads, goes in as is or blurred
				// according to BlurAlbumArtLockscreen.
				if(bitmap!=null) {
					if (((MyApplication) getApplication()).getSettings().getBoolean("ShowAlbumArtLockscreen"))
						if (!((MyApplication) getApplication()).getSettings().getBoolean("BlurAlbumArtLockscreen"))
							metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
						else {
							blurred = AlbumArtLoader.blurBitmap(MediaPlaybackService.this, bitmap);
							metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, blurred);
						}
				}else{
					if (((MyApplication) getApplication()).getSettings().getBoolean("ShowAlbumArtLockscreen"))
						if (!((MyApplication) getApplication()).getSettings().getBoolean("BlurAlbumArtLockscreen"))
							metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.noart));
						else {
							blurred = AlbumArtLoader.blurBitmap(MediaPlaybackService.this, BitmapFactory.decodeResource(getResources(), R.drawable.noart));
							metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, blurred);
						}
				}

				metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentSong.artist)
						.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentSong.album)
						.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSong.title)
						.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentSong.duration);
				mediaSession.setMetadata(metadataBuilder.build());
				// The unblurred art, possibly null, is what the notification step receives.
				return bitmap;
			}

			@SuppressLint("RestrictedApi")
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				super.onPostExecute(bitmap);
				// Every state reports position 0; the actions depend on the state: pause only
				// while playing, seek only while playing or paused.
				playbackStateBuilder = new PlaybackStateCompat.Builder();

				switch (state) {
					case 2:
						playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0.0f);
						playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP);
						break;
					case 1:
						playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f);
						playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP);
						break;
					case 0:
						playbackStateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, 0, 0.0f);
						playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY);
						break;
				}

				mediaSession.setPlaybackState(playbackStateBuilder.build());

				notificationBuilder = NotificationHelper.createNotificationBuilder(MediaPlaybackService.this, mediaSession);

				notificationBuilder.setSmallIcon(R.drawable.notif_icon);
				if (((MyApplication) getApplication()).getSettings().getBoolean("ColorNotific")) {
					int color = ThemeColors.extractAccentColor(MediaPlaybackService.this, bitmap);
					notificationBuilder.setColor(color);
				}
				// The session is activated for playing and paused; stopping leaves its active flag
				// as it was.
				if (playbackState != 0)
					mediaSession.setActive(true);


				// The notification shows the unblurred art as large icon only when the lock screen
				// is not already showing it unblurred.
				if(!((MyApplication) getApplication()).getSettings().getBoolean("ShowAlbumArtLockscreen") || ((MyApplication) getApplication()).getSettings().getBoolean("BlurAlbumArtLockscreen"))
					notificationBuilder.setLargeIcon(bitmap);

				// Buttons are previous, play-or-pause by state, then next, in that order, which
				// the compact-view indices 0, 1, 2 refer to.
				notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.notifprev, "", NotificationHelper.createActionIntent(MediaPlaybackService.this, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
				if (state == 1)
					notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.notifpause, "", NotificationHelper.createActionIntent(MediaPlaybackService.this, KeyEvent.KEYCODE_MEDIA_PAUSE)));
				else
					notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.notifplay, "", NotificationHelper.createActionIntent(MediaPlaybackService.this, KeyEvent.KEYCODE_MEDIA_PLAY)));
				notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.notifnext, "", NotificationHelper.createActionIntent(MediaPlaybackService.this, KeyEvent.KEYCODE_MEDIA_NEXT)));

				notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2).setMediaSession(mediaSession.getSessionToken()).setShowCancelButton(true).setCancelButtonIntent(PendingIntent.getBroadcast(MediaPlaybackService.this,0,stopIntent,0)));
				notificationBuilder.setShowWhen(false);

				Notification notification = notificationBuilder.build();


				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Playing posts the notification as foreground under id 434; other states leave
				// the foreground but keep a notification under the same id.
				if (state == 1) {

					startForeground(434, notification);
				} else {
					stopForeground(false);
					notificationManager.notify(434, notification);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		notifyListeners();
	}

	/**
	 * Milliseconds since onCreate; used only by the skip-count grace period.
	 */
	private long getElapsedSinceStart() {
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * Speichert alle nötigen Daten des Musikcenters
	 */
	private void saveState() {
		// The boolean tells MediaUtils which list is stored, matching the loadPlaylist flags in
		// onCreate; the other values travel together in one PlaybackPrefs.
		MediaUtils.savePlaylist(this, playlist, false);
		MediaUtils.savePlaylist(this, songList, true);
		MediaUtils.saveLibraryActivity(this, libraryActivity);
		MediaUtils.PlaybackPrefs prefs = new MediaUtils.PlaybackPrefs();
		prefs.playlistIndex = playlistIndex;
		prefs.repeatMode = repeatMode;
		prefs.shuffle = shuffle;
		prefs.libraryFlag = libraryFlag;
		prefs.playlistName = playlistName;
		prefs.savedPosition = savedPosition;
		MediaUtils.savePlaybackPrefs(this, prefs);
	}

	/**
	 * Benachrichtigt alle Listener über neue Playbackdaten
	 */
	private void notifyListeners() {
		// Single fan-out for playback changes: listeners first, then the external play-state
		// broadcast if enabled, then widgets.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onPlaybackChanged(playbackState, currentSong, playlistIndex);
		}
		if (((MyApplication) getApplication()).getSettings().getBoolean("NotifyExternal"))
			broadcastPlayState();
		updateWidgets();
	}

	/**
	 * Pending Play Seek - bei Serviceneustart / Laden
	 *
	 * @return Zeit-ms
	 */
	public int getPendingSeek() {
		return pendingSeek;
	}


	/**
	 * Setzt den Repeat-Mode
	 *
	 * @param mode
	 */
	public void setRepeatMode(int mode) {
		// Listeners hear the mode first, then the gapless chain is rebuilt because the next index
		// depends on the mode.
		repeatMode = mode;

		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onRepeatModeChanged(mode);
		}

		prepareNextTrack();
	}

	/**
	 * Starts the sleep timer.
	 *
	 * @param hours         - Hours
	 * @param minutes       - Mins
	 */
	public void startSleepTimer(int hours, int minutes) {
		//0 0 cancels the timer
		String msg = "";
		// Any pending timer is cancelled first so only one exists; e.g. 1 h 30 min posts
		// sleepRunnable 3600000 + 1800000 = 5400000 ms later.
		if (hours == 0 && minutes == 0) {
			sleepHandler.removeCallbacks(sleepRunnable);
			msg = getString(R.string.sleepTimerCancel);
		} else {
			sleepHandler.removeCallbacks(sleepRunnable);
			sleepHandler.postDelayed(sleepRunnable, hours * 1000 * 3600 + minutes * 1000 * 60);
			msg = getString(R.string.sleepTimerStarted, hours, minutes);
		}

		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Setzt den PlaybackListener für Updates
	 *
	 * @param playbackListener - Der Listener
	 */
	public void addListener(PlaybackListener playbackListener) {
		// Duplicates are not checked, so a listener added twice gets each event twice.
		listeners.add(playbackListener);
	}

	/**
	 * Setzt eine visualizer view zum updaten
	 *
	 * @param visualizerView
	 */
	public void addVisualizerView(VisualizerView visualizerView) {
		visualizerViews.add(visualizerView);
	}

	/**
	 * Setzt die zurückkehrende Activity für das Gesamtconcept
	 *
	 * @param activity - Die Activity als Class
	 */
	public void setLibraryActivity(Class activity) {
		// This form also resets libraryFlag to false.
		this.libraryActivity = activity;
		this.libraryFlag = false;
	}

	/**
	 * Setzt die zurückkehrende Activity für das Gesamtconcept
	 *
	 * @param activity - Die Activity als Class
	 */
	public void setLibraryActivity(Class activity, boolean libraryFlag) {
		this.libraryActivity = activity;
		this.libraryFlag = libraryFlag;
	}

	/***
	 * Setzt die Playlistname (für Playbar)
	 * @param s
	 * ***/
	public void setPlaylistName(String s) {
		// The name is persisted at once together with the rest of the state.
		this.playlistName = s;
		saveState();
	}

	/**
	 * Setzt Playlist und beginnt den Track mit dem TrackIndex der Liste
	 *
	 * @param playlist       - Die Playlist als ArrayList von Songs
	 * @param trackIndex     -  Der Index des Songs, welcher gespielt werden soll
	 */
	public void setPlaylist(ArrayList<Song> playlist, int trackIndex) {

		// Replaces the list and plays trackIndex from its start; stopRequested and pendingSeek are
		// cleared so an earlier stop or saved position does not touch the new track.
		stopRequested = false;
		// The caller's list object becomes songList and, without shuffle, playlist too, so both
		// fields share it.
		this.songList = playlist;
		playlistIndex = trackIndex;
		pendingSeek = 0;
		// Shuffle only applies outside PlaybackQueue's queue mode; createShuffledQueue puts
		// trackIndex's song first, hence index 0.
		if (shuffle && !getPlaylistManager().isQueuePlaying()) {
			this.playlist = createShuffledQueue();
			playlistIndex = 0;
		} else {
			//Set it directly + notify listeners
			this.playlist = playlist;

			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).onPlaylistChanged(this.playlist, playlistIndex);
			}
		}

		try {
			// A player whose state forbids reset is replaced; play() then puts the new one on the
			// shared audio session.
			player.reset();
		} catch (IllegalStateException ex) {
			player = new MediaPlayer();
		}
		// Forcing state 0 makes play() prepare the new track instead of resuming a paused one.
		playbackState = 0;
		play();
	}

	/**
	 * Gibt an/deaktiviert die Shufflefunktion
	 *
	 * @param shuffle
	 */
	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;

		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onShuffleChanged(shuffle);
		}
		// In queue mode only the flag and listeners change; the queue order stays.
		if (!getPlaylistManager().isQueuePlaying()) {
			if (shuffle) {
				// The index is looked up in songList, which createShuffledQueue addresses, so a
				// queue that is already shuffled keeps its current song too.
				for (int i = 0; i < songList.size(); i++) {
					// The current song is looked up in songList, which createShuffledQueue
					// indexes, so reshuffling an already shuffled queue still keeps the current
					// song first.
					if (songList.get(i).id == currentSong.id) {
						playlistIndex = i;
						break;
					}
				}
				playlist = createShuffledQueue();
				playlistIndex = 0;

			} else {
				//Playlist auf SongList zurück und ShuffleIndex loeschen
				if (playlist.isEmpty()) {
					currentSong = new Song();
					currentSong.durationText = "0:00";
					currentSong.title = getString(R.string.unknownTitle);
					currentSong.album = getString(R.string.unknownAlbum);
					currentSong.artist = getString(R.string.unknownArtist);
				} else
					currentSong = playlist.get(playlistIndex);
				// A copy is taken so later shuffles leave songList alone; the id lookup keeps the
				// same song, e.g. id 42 at shuffled index 0 and songList index 7 ends at index 7,
				// and an absent id keeps the old index.
				playlist = (ArrayList<Song>) songList.clone();

				for (int i = 0; i < playlist.size(); i++) {
					if (playlist.get(i).id == currentSong.id) {
						playlistIndex = i;
						break;
					}
				}

				for (int i = 0; i < listeners.size(); i++) {
					listeners.get(i).onPlaylistChanged(playlist, playlistIndex);
				}

			}
		}
		// The order changed, so the gapless chain is rebuilt before listeners are notified.
		prepareNextTrack();
		notifyListeners();
	}

	/**
	 * Erhält den Library Manager
	 *
	 * @return Der Library Manager
	 */
	public PlaybackQueue getPlaylistManager() {
		return playlistManager;
	}

	/**
	 * Springt an einen Punkt
	 *
	 * @param position Position in ms
	 */
	public void seekTo(int position) {
		// Only a started or paused player can seek; while stopped the target is stored and applied
		// on the next prepare, and only if above 1000 ms.
		if (playbackState != 0) {
			pendingSeek = 0;
			player.seekTo(position);

		} else {
			pendingSeek = position;
		}

	}

	/**
	 * Removes a listener
	 *
	 * @param listener
	 */
	public void removeListener(PlaybackListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Entfernt die Visualizerview
	 *
	 * @param visualizerView
	 */
	public void removeVisualizerView(VisualizerView visualizerView) {
		this.visualizerViews.remove(visualizerView);
	}

	/**
	 * Spielt den nächsten Titel
	 *
	 * @param manual True wenn der Nutzer das manuell angestoßen hat
	 */
	public void playNext(boolean manual) {

		// Records skip and play counts for the outgoing song, moves playlistIndex by queue mode,
		// repeat and shuffle, then keeps playing only if it was playing; otherwise it ends in
		// updateState(0) at the new index.
		savedPosition = 0;
		//Abbrechen - was nicht passieren darf!
		if (playlist == null)
			return;
		// A queue cleared while it plays still returns to the list below.
		if (playlist.size() == 0 && !getPlaylistManager().isQueuePlaying())
			return;


		//Skipcount aktualisieren - wenn der Player "übersprungen" wurde
		if (player != null) {
			try {
				// Skip rule, only while still playing: a track under 60 s counts as skipped if
				// left before a third, e.g. a 45 s track before 15 s; longer tracks if left before
				// 20 s.
				if (player.getDuration() < 60 * 1000) {
					if (player.isPlaying() && player.getCurrentPosition() < player.getDuration() * 0.33f)
						incrementSkipCount(currentSong);
				} else {
					if (player.isPlaying() && player.getCurrentPosition() < 20 * 1000)
						incrementSkipCount(currentSong);
				}
			} catch (Exception ex) {
			}
			//Increment Play count (if played more than half or played more than 120 secs and the Track is longer than 180 secs
			try {
				// Play rule: past half the track, or past 120 s on a track of 180 s or more; e.g.
				// a 300 s track counts from 120 s rather than 150 s.
				if (player.getCurrentPosition() > player.getDuration() * 0.5f || (player.getCurrentPosition() > 120000 && player.getDuration() >= 180000)) {
					incrementPlayCount(currentSong);
				}
			} catch (Exception e) {
			}

		}
		//Wenn am Ende der Playlist und die Library zurückkehren soll
		if (getPlaylistManager().isQueuePlaying() && playlistIndex + 1 >= playlist.size()) {
			updateState(0);
			getPlaylistManager().restore();
			return;
		}

		//Wenn Index zu groß und kein Repeat
		if (playlistIndex + 1 >= playlist.size() && repeatMode == 0) {
			//Requery wenn shuffle aktiv ist
			if (shuffle) {
				playlistIndex--;
				playlist = createShuffledQueue();
			}

			playlistIndex = 0;
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).onPlaylistChanged(playlist, playlistIndex);
			}
		} else {
			//Still move to next
			playlistIndex++;
			if (repeatMode == 2 && !manual)
				playlistIndex--;

			// Past the end with repeat on, the index wraps to 0, reshuffling first when shuffle is
			// on.
			if (repeatMode != 0 && playlistIndex >= playlist.size()) {
				//requery if shuffle
				if (shuffle) {
					playlistIndex--;
					playlist = createShuffledQueue();
				}

				playlistIndex = 0;
				for (int i = 0; i < listeners.size(); i++) {
					listeners.get(i).onPlaylistChanged(playlist, playlistIndex);
				}
			}


			// Only a playing service starts the next track; paused or stopped just moves the index
			// and ends stopped.
			if (playbackState == 1) {
				play();
				onTrackStarted();
				return;
			}
		}
		//Nur erreichbar, wenn NICHT playing
		updateState(0);

	}

	/**
	 * Gibt das auf die Playlist angewendete Class zurück
	 *
	 * @return Die ausgewählte Location als Class
	 */
	public Class getLibraryActivity() {
		return libraryActivity;
	}

	/**
	 * Spielt einen bestimmten Song aus der PLAYLIST ab
	 *
	 * @param whichTrack Index der Playlist
	 */
	public void playAt(int whichTrack) {

		// Jumps to a playlist index; the current index, an empty list and out-of-range values are
		// ignored, and counts are recorded only for forward jumps.
		savedPosition = 0;
		if (playlist == null)
			return;
		if (playlist.size() == 0)
			return;

		if (whichTrack == playlistIndex)
			return;
		//Wenn zu hoch oder negativ
		if (whichTrack >= playlist.size())
			return;
		if (whichTrack < 0)
			return;
		//Skipcount aktualisieren - wenn der Player "übersprungen" wurde
		if (player != null)
			//Nur beim Vorwärtsspringen zählen
			if (whichTrack > playlistIndex)
				try {
					if (player.getDuration() < 60 * 1000) {
						if (player.isPlaying() && player.getCurrentPosition() < player.getDuration() * 0.33f)
							incrementSkipCount(currentSong);
					} else {
						if (player.isPlaying() && player.getCurrentPosition() < 20 * 1000)
							incrementSkipCount(currentSong);
					}
					//Increment Play count (if played more than half or played more than 120 secs and the Track is longer than 180 secs
					if (player.getCurrentPosition() > player.getDuration() * 0.5f || (player.getCurrentPosition() > 120000 && player.getDuration() >= 180000)) {
						incrementPlayCount(currentSong);
					}
				} catch (IllegalStateException ex) {
				}

		// As in playNext, playback continues only if it was playing; otherwise state goes to 0
		// showing the new song.
		playlistIndex = whichTrack;
		if (playbackState == 1) {
			play();
			onTrackStarted();
			return;
		}
		updateState(0);

	}

	/**
	 * Überprüft, ob die Library Zurückkehren soll
	 *
	 * @return
	 */
	public boolean isLibraryFlag() {
		return libraryFlag;
	}

	/***
	 * Gibt den Dateinamen der aktuellen Playlist zurück
	 */
	public String getPlaylistName() {
		return playlistName;
	}

	/**
	 * Erhält den Wiedergabemodus
	 *
	 * @return 0 = gestoppt, 1 = spielt, 2 = pausiert
	 */
	public int getPlaybackState() {
		return playbackState;
	}

	/**
	 * Erhält den aktuell gespielten Song
	 *
	 * @return Der Song
	 */
	public Song getCurrentSong() {
		return currentSong;
	}

	/**
	 * Erhält die Songliste
	 *
	 * @return Songlist
	 */
	public ArrayList<Song> getSongList() {
		return songList;
	}

	/**
	 * Erhält die aktuelle Playlist - aktuelle Warteliste
	 *
	 * @return Die aktuelle Playlist
	 */
	public ArrayList<Song> getPlaylist() {
		return playlist;
	}

	/**
	 * Erhält den Index des aktuellen Songs in der Playlist
	 *
	 * @return index
	 */
	public int getPlaylistIndex() {
		return playlistIndex;
	}

	/**
	 * Erhält die zuletzt erfasste Position des aktuellen Titels
	 *
	 * @return Position in ms
	 */
	public int getCurrentPosition() {
		return currentPosition;

	}

	/**
	 * Gibt den Equalizer zurück, falls vorhanden
	 *
	 * @return Equalizer oder null
	 */
	public Equalizer getEqualizer() {
		return equalizer;
	}

	/**
	 * Gibt den BassBoost zurück, falls vorhanden
	 *
	 * @return BassBoost oder null
	 */
	public BassBoost getBassBoost() {
		return bassBoost;
	}

	/**
	 * Gibt den Virtualizer zurück, falls vorhanden
	 *
	 * @return Virtualizer oder null
	 */
	public Virtualizer getVirtualizer() {
		return virtualizer;
	}

	/**
	 * Gibt den Reverb zurück, falls vorhanden
	 *
	 * @return Reverb oder null
	 */
	public PresetReverb getReverb() {
		return reverb;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Marks the service bound so stopReceiver does not call stopSelf.
		bound = true;
		return binder;
	}

	/**
	 * Initialisiert eigentlich alles notwendige
	 */
	@Override
	public void onCreate() {
		// Builds library, queue manager, player and media session, attaches first effects,
		// restores the saved lists and preferences, then starts the handler thread and registers
		// receivers that read the restored lists.
		database = new MusicLibrary(this);
		playlistManager = new PlaybackQueue(this);
		playlistManager.addListener(playlistListener);

		player = new MediaPlayer();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


		mediaSession = new MediaSessionCompat(this, "FLATNOTE_MEDIA_SESSION");
		// Lets the session receive media buttons and transport controls, which
		// MediaSessionCallback turns into service calls.
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mediaSession.setCallback(new MediaSessionCallback());
		playbackStateBuilder = new PlaybackStateCompat.Builder();
		metadataBuilder = new MediaMetadataCompat.Builder();
		//Effekte initialisieren
		try {
			// These first effects sit on the initial player's session; initEffects replaces them
			// once a track is prepared and audioSessionId is set.
			equalizer = new Equalizer(1, player.getAudioSessionId());
			equalizer.setEnabled(((MyApplication) getApplication()).getSettings().getBoolean("EQEnabled"));
		} catch (Exception ex) {
			Log.e("PLaybackService_EQ", "Couldn't init eq!");
		}
		try {
			bassBoost = new BassBoost(1, player.getAudioSessionId());

		} catch (Exception ex) {
			Log.e("PLaybackService_EQ", "Couldn't init BassBoost!");
		}

		try {
			virtualizer = new Virtualizer(1, player.getAudioSessionId());
		} catch (Exception ex) {
			Log.e("PLaybackService_EQ", "Couldn't init Virtualizer!");
		}

		try {
			reverb = new PresetReverb(1, player.getAudioSessionId());
		} catch (Exception ex) {
			Log.e("PLaybackService_EQ", "Couldn't init Reverb!");
		}


		// true loads the unshuffled songList and false the played queue, matching saveState.
		songList = MediaUtils.loadPlaylist(this, true);
		playlist = MediaUtils.loadPlaylist(this, false);
		libraryActivity = MediaUtils.loadLibraryActivity(this);
		MediaUtils.PlaybackPrefs prefs = MediaUtils.loadPlaybackPrefs(this);
		playlistIndex = prefs.playlistIndex;
		repeatMode = prefs.repeatMode;
		shuffle = prefs.shuffle;
		libraryFlag = prefs.libraryFlag;
		playlistName = prefs.playlistName;
		savedPosition = prefs.savedPosition;
		// The saved position becomes the seek applied when the restored track is first prepared.
		pendingSeek = savedPosition;
		// An index past the end is clamped to the last entry; with an empty playlist that gives
		// -1, and the placeholder branch below runs instead of a lookup.
		if (playlistIndex >= playlist.size())
			playlistIndex = playlist.size() - 1;

		if (!playlist.isEmpty())
			currentSong = playlist.get(playlistIndex);
		else {
			currentSong = new Song();
			currentSong.durationText = "0:00";
			currentSong.title = getString(R.string.unknownTitle);
			currentSong.album = getString(R.string.unknownAlbum);
			currentSong.artist = getString(R.string.unknownArtist);
		}
		// A restored shuffle draws a new order: the current song is found in songList by id so
		// createShuffledQueue puts it first.
		if (shuffle) {
			for (int i = 0; i < songList.size(); i++)
				if (songList.get(i).id == currentSong.id) {
					playlistIndex = i;
					break;
				}
			playlist = createShuffledQueue();
			playlistIndex = 0;
		}

		startTime = System.currentTimeMillis();

		// Audio-priority thread whose looper backs serviceHandler.
		HandlerThread thread = new HandlerThread("MediaPlaybackService", Process.THREAD_PRIORITY_AUDIO);
		thread.start();
		looper = thread.getLooper();
		serviceHandler = new ServiceHandler(looper);

		//Broadcastreceiver
		registerReceiver(stopReceiver, new IntentFilter("de.melmemex.flatnote.STOP_MPBS"));
		registerReceiver(songUpdateReceiver, MusicLibrary.reloadFilter);
		((MyApplication) getApplication()).getSettings().addListener(settingsListener);
	}

	/**
	 * Speichert das Wiedergabedaten und löst einige zurückgebliebene Objekte auf
	 */
	@Override
	public void onDestroy() {
		((MyApplication) getApplication()).getSettings().removeListener(settingsListener);
		// Detaches from settings and the queue manager, drops listeners and saves state before
		// releasing effects, players, receivers, session and databases.
		playlistManager.removeListener(playlistListener);
		// The queue manager's own PlaybackListener is removed, then the remaining listeners are
		// cleared.
		removeListener(playlistManager.getPlaybackListener());
		audioManager.abandonAudioFocus(audioFocusListener);

		listeners.clear();
		// State is saved while playlist, index and position fields are still intact.
		saveState();

		if (equalizer != null) {
			equalizer.setEnabled(false);
			equalizer.release();
			equalizer = null;
		}
		if (bassBoost != null) {
			bassBoost.setEnabled(false);
			bassBoost.release();
			bassBoost = null;
		}

		if (virtualizer != null) {
			virtualizer.setEnabled(false);
			virtualizer.release();
			virtualizer = null;
		}

		if (reverb != null) {
			reverb.setEnabled(false);
			reverb.release();
			reverb = null;
		}

		if (visualizer != null) {
			visualizer.setEnabled(false);
			visualizer.release();
			visualizer = null;
		}

		if (player != null)
			player.release();

		if (nextPlayer != null)
			nextPlayer.release();

		// Each unregister is tried separately; becomingNoisyReceiver is only registered while
		// playing, so its IllegalArgumentException is ignored.
		try {
			unregisterReceiver(stopReceiver);
		} catch (IllegalArgumentException ex) {
		}
		try {
			unregisterReceiver(becomingNoisyReceiver);
		} catch (IllegalArgumentException ex) {
		}
		try {
			unregisterReceiver(songUpdateReceiver);
		} catch (IllegalArgumentException ex) {
		}

		mediaSession.release();

		database.closeDatabases();
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		bound = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Media button intents go to the session first; widget extras then schedule the matching
		// action 1 ms later on a main-thread Handler, so it runs after onStartCommand returns.
		MediaButtonReceiver.handleIntent(mediaSession, intent);
		Message msg = serviceHandler.obtainMessage();
		msg.arg1 = startId;
		// Play or pause for the widget is decided from the state when the intent arrives.
		boolean playStatus = playbackState == 1;

		//WIDGETS & EXTERNAL BUTTON HANDLER INTENTS
		if (intent != null && intent.hasExtra("ExtraUpdateWidget")) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateWidgets();
				}
			}, 1);
		}
		if (intent != null && intent.getBooleanExtra("ExtraWidgetPlayPause", false)) {
			//Hat ne neue Widget Action angefordert
			if (playStatus)
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						pause();

					}
				}, 1);
			else
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						play();

					}
				}, 1);
		}

		if (intent != null && intent.getBooleanExtra("ExtraWidgetNext", false)) {

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					playNext(true);
				}
			}, 1);
		}
		if (intent != null && intent.getBooleanExtra("ExtraWidgetPrev", false)) {

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					playPrevious();
				}
			}, 1);
		}

		// START_NOT_STICKY means the system does not recreate the service on its own after killing
		// it; updateState starts it again when playback begins.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks for onRebind when clients bind again, which sets bound back to true.
		bound = false;
		return true;
	}

	public int getRepeatMode() {
		return repeatMode;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	/**
	 * Spielt den Titel entweder neu ab - oder fährt Pausierte Titel fort
	 */
	public void play() {
		// Resumes a paused player when focus is granted; from any other state it resets or
		// replaces the player, puts it on the shared audio session and prepares the current entry
		// asynchronously, and preparedListener then starts it.
		try {
			// If focus is refused a paused player stays paused.
			if (playbackState == 2) {
				if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					player.start();
					updateState(1);
				}

				return;
			}
			player.reset();
		} catch (IllegalStateException ex) {
			//Macht sonst Probleme
			try {
				// A player in an illegal state for reset is released and replaced; the
				// audioSessionId check below puts the new one on the session the effects use.
				player.release();
			} catch (Exception e) {
			}
			player = new MediaPlayer();
		}
		try {
			if (audioSessionId > 0) {
				player.setAudioSessionId(audioSessionId);
			}
			player.setAudioStreamType(AudioManager.STREAM_MUSIC); // Sicher ist sicher \o/

			player.setDataSource(playlist.get(playlistIndex).path);

			player.setOnPreparedListener(preparedListener);
			player.prepareAsync();
			// completionListener is the default; prepareNextTrack swaps in the gapless handler
			// when it chains a next player.
			player.setOnCompletionListener(completionListener);

		} catch (IOException ex) {
			// Only an IOException whose message contains "setDataSource failed." moves on through
			// advanceToNext; other IO failures leave the service where it is.
			if (ex.getMessage().contains("setDataSource failed.")) {
				Log.e(getString(R.string.app_name), "SetDataSource failed! Skipping to next song!");
				Log.i(getString(R.string.app_name), playlist.get(playlistIndex).path);
				advanceToNext();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Pausiert Titelwiedergabe
	 */
	public void pause() {
		try {
			// Only a playing player is paused; its position is kept for saveState before pausing.
			if (player.isPlaying()) {
				savedPosition = player.getCurrentPosition();
				player.pause();
				updateState(2);
			}
		} catch (IllegalArgumentException ex) {

		}

	}

	/**
	 * Stoppt Player + Aufräumen
	 */
	public void stop() {

		// Reads the position before reset, cancels the sleep timer, saves state, disables effects
		// and zeroes audioSessionId so the next prepare rebuilds them, then resets the player and
		// lets updateState(0) drop focus and refresh everything.
		savedPosition = player.getCurrentPosition();
		sleepHandler.removeCallbacks(sleepRunnable);
		saveState();
		disableEffects();
		audioSessionId = 0;
		player.reset();
		updateState(0);
	}

	/**
	 * Wechselt automatisch zum nächsten Titel (nicht vom Nutzer angestoßen)
	 */
	public void advanceToNext() {
		// manual=false lets repeat mode 2 replay the same entry.
		playNext(false);
	}

	/**
	 * Spielt den vorherigen Song ab; ist "BackResets" gewählt und spielt der Titel länger als 2 s, wird er stattdessen neu gestartet
	 */
	public void playPrevious() {
		// With BackResets on and more than 2 s played, a playing track restarts and a paused one
		// is stopped at the same index; otherwise the index steps back one, never below 0, and
		// playback continues only if it was playing.
		savedPosition = 0;
		if (playlist == null)
			return;
		if (playlist.size() == 0)
			return;

		//Titel neu starten statt zurückzuspringen
		if (((MyApplication) getApplication()).getSettings().getBoolean("BackResets") && playbackState != 0 && player.getCurrentPosition() > 2 * 1000) {
			if (playbackState == 1)
				play();
			else
				updateState(0);

			return;
		}
		//Nicht unter 0 zählen
		if (playlistIndex > 0)
			playlistIndex--;
		if (playbackState == 1)
			play();
		else
			updateState(0);


	}

	/**
	 * Turning the setting off clears all registered views; the visualizer is only rebuilt while
	 * playing, on the shared audioSessionId.
	 */
	public void refreshVisualizer() {
		boolean enabled = ((MyApplication) getApplication()).getSettings().getBoolean("VisualizerVisible");
		if(!enabled)
			visualizerViews.clear();
		if (playbackState == 1) {
			if (visualizer != null) {
				visualizer.setEnabled(false);
				visualizer.release();
				visualizer = null;
			}
			try {
				visualizer = new Visualizer(audioSessionId);
				visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
				visualizer.setDataCaptureListener(visualizerListener, Visualizer.getMaxCaptureRate(), true, true);
				visualizer.setEnabled(enabled);
			} catch (Exception ex) {
				if (ex.getMessage().contains("Pulse"))
					Toast.makeText(this, "Please disable DUs \"Pulse\"!", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Empfängt vom Service Befehle, kümmert sich darum, die GUI aktuell zu halten
	 */
	public interface PlaybackListener {
		/**
		 * Wenn der Player pausiert oder startet, wird dies gemeldet
		 *
		 * @param state - 0 = gestoppt, 1 = spielt, 2 = pausiert
		 * @param song  - Der aktuelle Song
		 */
		void onPlaybackChanged(int state, Song song, int trackIndex);

		/**
		 * Sent every 50 ms while playing by progressRunnable, both values in ms.
		 */
		void onPositionChanged(int position, int duration);

		/**
		 * Carries the played queue, possibly shuffled, and the index into it.
		 */
		void onPlaylistChanged(ArrayList<Song> playlist, int playlistIndex);

		void onShuffleChanged(boolean shuffle);

		void onRepeatModeChanged(int repeatMode);

		/**
		 * Sent when songUpdateReceiver re-reads the current song's metadata.
		 */
		void onSongChanged(Song song);
	}

	/**
	 * Handler tied to the audio-priority looper from onCreate; messages it receives are ignored.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

		}
	}

	/**
	 * Gibt den Service zurück
	 */
	public class LocalBinder extends Binder {
		/**
		 * Bound clients in the same process use this to reach the service instance and call it
		 * directly.
		 */
		public MediaPlaybackService getService() {
			return MediaPlaybackService.this;
		}
	}


}
