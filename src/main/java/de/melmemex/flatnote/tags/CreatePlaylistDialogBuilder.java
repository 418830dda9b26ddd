/*
 * Builds an AlertDialog whose view is the create-playlist layout and reads the typed name back
 * from that same inflated view.
 */
package de.melmemex.flatnote.tags;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.melmemex.flatnote.R;

public class CreatePlaylistDialogBuilder extends AlertDialog.Builder {

    private View view;
    public CreatePlaylistDialogBuilder(@NonNull Context context) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_create_playlist, null);

        setView(view);
    }

    public String getPlaylistName() {
        // Returns the text as it stands when called, untrimmed, so an empty field gives the empty
        // string.
        return String.valueOf(((EditText) view.findViewById(R.id.editText)).getText());
    }
}
