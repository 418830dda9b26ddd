package de.melmemex.flatnote.db;

import de.melmemex.flatnote.service.MediaPlaybackService;

import java.util.ArrayList;

/**
 * Helper class to handle the playback queue
 */
public class PlaybackQueue {

    private ArrayList<QueueListener> listeners = new ArrayList<>();

    private ArrayList<Song> queue = new ArrayList<>();
    private ArrayList<Song> savedQueue;
    private ArrayList<Song> savedPlayingQueue;
    private int savedIndex;

    private MediaPlaybackService service;

    private boolean queuePending = false;
    private boolean queuePlaying = false;
    private boolean suppressNextChange = false;

    public PlaybackQueue(MediaPlaybackService service) {
        this.service = service;

        // Listen to playback changes to know when the queue and current song have been selected
        this.service.addListener(playbackListener);
    }

    // Listen to playback changes to know when the queue and current song have been selected
    private MediaPlaybackService.PlaybackListener playbackListener = new MediaPlaybackService.PlaybackListener() {

        /**
         * Save the current playlist and play the queue instead once a queue is pending
         */
        @Override
        public void onPlaybackChanged(int state, Song song, int pLength) {
            // Change the queue
            if(queue.size() > 0 && !queuePlaying && queuePending  && !suppressNextChange) {
                savedQueue = service.getSongList();
                savedPlayingQueue = service.getPlaylist();
                savedIndex = service.getPlaylistIndex();
                queuePlaying = true;
                queuePending = false;
                service.setPlaylist(queue,0);
            }
            suppressNextChange = false;
        }

        @Override
        public void onRepeatModeChanged(int state) { }

        @Override
        public void onSongChanged(Song song) { }

        @Override
        public void onPositionChanged(int progress, int duration) { }

        @Override
        public void onShuffleChanged(boolean shuffleOn) { }

        @Override
        public void onPlaylistChanged(ArrayList<Song> songs, int currentIndex) {
            // When the playlist is changed elsewhere, the queue is no longer playing
            if(!service.getPlaylist().equals(queue)) {
                if(queuePlaying) {
                    queuePlaying = false;
                }
            }
        }
    };

    public MediaPlaybackService.PlaybackListener getPlaybackListener() {
        return playbackListener;
    }

    // Add a single song to the queue
    public void addSong(Song song) {
        queue.add(song);
        notifyListeners();
    }

    public void addListener(QueueListener listener) {
        listeners.add(listener);
    }

    // Add a list of song to the queue
    public void addSongs(ArrayList<Song> songs) {
        queue.addAll(songs);
        notifyListeners();
    }

    // Inform listeners about change of the queue
    public void notifyListeners() {
        for(int i = 0; i<listeners.size(); i++) {
            listeners.get(i).onQueueChanged(queue);
        }
        if(queue.size()>0) {
            queuePending = true;
        }
    }

    public void removeListener(QueueListener listener) {
        listeners.remove(listener);
    }

    // Empty the queue, so that the next playlist change plays no queued song
    public void clear() {
        queue.clear();
        notifyListeners();
    }

    public ArrayList<Song> getQueue() {
        return queue;
    }

    public boolean isQueuePlaying() {
        return queuePlaying;
    }

    // Restore original playback queue and playing songs without altering the current song
    public void restore() {
        queue.clear();
        notifyListeners();
        Song currentSong = savedPlayingQueue.get(savedIndex);

        // Search savedQueue for current song, we want that to continue
        for (int i = 0; i < savedQueue.size(); i++) {
            if (savedQueue.get(i).id == currentSong.id) {
                savedIndex = i;
                break;
            }
        }

        queuePlaying = false;
        queuePending = false;
        service.setPlaylist((ArrayList<Song>)savedQueue.clone(), savedIndex);
        savedIndex = 0;
        savedPlayingQueue = null;
        savedQueue = null;
    }

    // Don't restore queue on next playlist change
    public void suppressNextChange() {
        suppressNextChange = true;
    }

    public interface QueueListener {
        void onQueueChanged(ArrayList<Song> newQueue);
    }
}
