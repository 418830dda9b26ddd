/*
 * Lets the user browse directories from a base path and tick several of them. The DirectoryAdapter
 * drives navigation and reports ticks and path changes through the Listener set in onCreateDialog;
 * the dialog collects ticked directories in selectedDirs, keeps its header showing the current
 * folder, and hands the list to the callback on the positive button. newInstance must be used,
 * since adapter and callback are set only there.
 */
package de.melmemex.flatnote.tags;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.adapter.DirectoryAdapter;

import java.io.File;
import java.util.ArrayList;

public class DirectoryPickerDialog extends AppCompatDialogFragment {

    private DirectoryAdapter adapter;
    private OnDirectoriesSelectedListener callback;
    /**
     * Holds directories in tick order. The same directory ticked twice without an untick is stored
     * twice, and an untick removes one occurrence.
     */
    private ArrayList<File> selectedDirs = new ArrayList<>();
    private DirectoryAdapter.Listener listener;

    /**
     * Adapter and callback live only in fields, not in arguments, so they exist only on instances
     * built here.
     */
    public static DirectoryPickerDialog newInstance(Context context, String basePath, OnDirectoriesSelectedListener callback) {

        DirectoryPickerDialog instance = new DirectoryPickerDialog();
        instance.adapter = new DirectoryAdapter(context, basePath, true);
        instance.callback = callback;

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built again by the system (after a rotation), the picker has neither the adapter nor
        // the callback of its caller: it closes without building its dialog.
        if (callback == null) {
            // Stopping the dialog here matters because onCreateDialog dereferences the adapter,
            // which a rebuilt instance lacks.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.MediaLibChooseDirectories);

        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_directory_picker, null);
        ((RecyclerView) view.findViewById(R.id.recyclerView)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) view.findViewById(R.id.recyclerView)).setAdapter(adapter);

        view.findViewById(R.id.topRippleFrame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is left to the adapter, which reports the new folder back through
                // onPathChanged.
                adapter.goUp();
            }
        });

        listener = new DirectoryAdapter.Listener() {
            @Override
            public void onItemChecked(File f, boolean checked) {
                if (checked) {
                    selectedDirs.add(f);
                } else {
                    selectedDirs.remove(f);
                }
            }

            @Override
            public void onPathChanged(String newPath) {

                // Compares paths with all slashes removed. If external storage is
                // /storage/emulated/0 ("storageemulated0"), then "/storage/emulated" is a shorter
                // substring and shows "..". The path itself matches in length and shows "0". "/"
                // (empty) and "/storage" show "..". "/mnt/music" is not contained and shows
                // "music".
                if (
                    !(newPath.replace("/","").equals("storage")) &&
                            (!Environment.getExternalStorageDirectory().getAbsolutePath().replace("/","").contains(newPath.replace("/","")) ||
                            Environment.getExternalStorageDirectory().getAbsolutePath().replace("/","").length() == newPath.replace("/","").length()) &&
                            !(newPath.replace("/","").equals(""))
                ) {
                    File f = new File(newPath);
                    ((TextView) view.findViewById(R.id.textView_dirName)).setText(f.getName());
                    ((TextView) view.findViewById(R.id.textView_absPath)).setText(newPath);
                } else {
                    ((TextView) view.findViewById(R.id.textView_dirName)).setText("..");
                    ((TextView) view.findViewById(R.id.textView_absPath)).setText("/..");
                }
            }
        };
        adapter.setListener(listener);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ((CardView) view.findViewById(R.id.cardView_dirUp)).getLayoutParams();
            // Negative margins of 8dp at the sides and 12dp at the top, and a 72dp height. At
            // density 2.0 these become -16, -24 and 144 pixels.
            lp.setMargins((int) -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm), (int) -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm), (int) -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm), 0);
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, dm);
            ((CardView) view.findViewById(R.id.cardView_dirUp)).setLayoutParams(lp);
        }

        builder.setView(view);

        // An empty listener is enough: clicking an AlertDialog button dismisses it, and the
        // selection is simply dropped.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(R.string.MediaLibChoose_selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the dialog's own list, not a copy, in tick order; it is empty if nothing
                // was ticked.
                callback.onDirectoriesSelected(selectedDirs);
            }
        });

        return builder.create();
    }

    public interface OnDirectoriesSelectedListener {
        void onDirectoriesSelected(ArrayList<File> dirs);
    }

}
