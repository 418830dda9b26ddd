/*
 * Lets the user add a list of songs to an existing playlist. onCreateDialog builds its view by
 * calling onCreateView directly, and that call gives a PlaylistListener to the PlaylistsFragment
 * registered under the tag pickPlayListsFragment. Choosing a playlist appends the songs, saves the
 * playlist and closes the dialog. onDismiss then removes that helper fragment from the fragment
 * manager.
 */
package de.melmemex.flatnote.tags;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.db.Playlist;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.fragment.PlaylistsFragment;

import java.util.ArrayList;

public class PlaylistPickerDialogFragment extends AppCompatDialogFragment {

    public static PlaylistPickerDialogFragment newInstance(ArrayList<Song> songs) {
        PlaylistPickerDialogFragment fragment = new PlaylistPickerDialogFragment();
        fragment.songs = songs;
        return fragment;
    }

    private ArrayList<Song> songs;

    /**
     * Caches the inflated layout, so repeated onCreateView calls return the same view and set the
     * listener only once.
     */
    private View view = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built again by the system (after a rotation), the picker has no songs: it closes.
        if (songs == null) dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.PlaylistPickPlaylist))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        // onCreateView is called by hand because the AlertDialog needs its content view before
        // create.
        View view = onCreateView(getActivity().getLayoutInflater(), null, null);
        onViewCreated(view, null);
        builder.setView(view);
        return builder.create();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.dialog_playlistselection, null);

            PlaylistListener listener = new PlaylistListener() {
                @Override
                public void onPlaylistChosen(Playlist playlist) {
                    // The songs are appended as given, with no check for songs the playlist
                    // already holds.
                    playlist.songs.addAll(songs);
                    playlist.save(getContext());
                    dismiss();
                }
            };

            ((PlaylistsFragment) getFragmentManager().findFragmentByTag("pickPlayListsFragment")).setSelectListener(listener);
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removes the helper playlist fragment before the base dismiss handling runs. A dialog
        // closed by a rotation calls this when the fragment has already left its manager.
        if (getFragmentManager() != null)
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("pickPlayListsFragment")).commit();
        super.onDismiss(dialog);
    }

    public interface PlaylistListener {
        void onPlaylistChosen(Playlist playlist);
    }

}
