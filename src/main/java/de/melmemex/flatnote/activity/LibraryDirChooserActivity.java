/*
 * Lets the user manage the directories the media library scans, with one removable row per
 * directory inside the binding's linear layout. onCreate loads the saved paths and builds rows
 * through addDirViews. Each add or remove rewrites the saved list from the rows on screen and
 * starts MediaLibraryService again through saveDirsAndRescan. When a directory lies outside
 * primary external storage and no persisted read-write grant exists, warnSecondaryStorage offers
 * the system document-tree picker, and onActivityResult persists the grant returned under request
 * code 3519. The select-everything frame replaces the saved list as a whole and recreates the
 * activity.
 */
package de.melmemex.flatnote.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.databinding.LibraryDirChooserBinding;
import de.melmemex.flatnote.tags.DirectoryPickerDialog;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.service.MediaLibraryService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LibraryDirChooserActivity extends NowPlayingActivity {

    /**
     * Paths that already have a row; addDirViews checks it so a path is never given a second row.
     */
    private ArrayList<File> selectedDirs = new ArrayList<>();

    /**
     * Last colors passed to setColors.
     */
    private int targetColor;

    private int statusColor;



    /**
     * Set in onCreate before anything else touches the layout; every row add, remove and save goes
     * through its linearLayout.
     */
    private LibraryDirChooserBinding dirChooserBinding;

    /**
     * Adds one removable row for each directory not yet in selectedDirs and records it there. It
     * then saves the row list and restarts the library scan through saveDirsAndRescan, even when
     * nothing new was added.
     */
    private void addDirViews (ArrayList<File> dirs){

        final LayoutInflater inflater =   getLayoutInflater();

        for(int i = 0; i < dirs.size(); ++i){

            // Checked on every pass, and a new path is recorded below, so a path listed twice in
            // the same dirs list still gets one row.
            if (!selectedDirs.contains(dirs.get(i))) {

                // Each row is built from viewholder_in_library_folder, holding the path text and a
                // clear button.
                final View dirView = inflater.inflate(R.layout.viewholder_in_library_folder, null);
                ((TextView) dirView.findViewById(R.id.textView_dirName)).setText(dirs.get(i).getAbsolutePath());


                dirView.findViewById(R.id.imageButton_clearButton).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The row must be removed before saving, because saveDirsAndRescan builds
                        // the saved list from the rows still on screen.
                        dirChooserBinding.linearLayout.removeView(dirView);


                        saveDirsAndRescan();


                        // After saving, the saved list is read back and passed to addDirViews.
                        // Every remaining path is already in selectedDirs, so no row is added
                        // there, but that call saves and rescans once more.
                        ArrayList<String> savedDirs = MediaUtils.loadMediaDirs(LibraryDirChooserActivity.this);

                        if (savedDirs != null) {

                            ArrayList<File> dirFiles = new ArrayList<>();

                            for (int i = 0; i < savedDirs.size(); ++i) {

                                dirFiles.add(new File(savedDirs.get(i)));

                            }

                            addDirViews(dirFiles);
                            // Replacing selectedDirs with the reloaded list drops the removed
                            // path, so the user can add it again later.
                            selectedDirs = dirFiles;

                            // The remaining directories are checked again for the
                            // secondary-storage warning.
                            warnSecondaryStorage(dirFiles);

                        }

                    }

                });

                selectedDirs.add(dirs.get(i));
                dirChooserBinding.linearLayout.addView(dirView);

            }


        }

        saveDirsAndRescan();


    }

    /**
     * Does nothing below Lollipop. Any single persisted permission that allows both reading and
     * writing counts as a grant, whatever tree it covers. The first directory outside primary
     * storage with no such grant opens one dialog, and the method returns, so each call shows at
     * most one dialog.
     */
    private void warnSecondaryStorage (final ArrayList<File> mediaDirs) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            boolean hasReadWriteGrant = false;
            List<android.content.UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
            for (int i = 0; i < uriPermissions.size(); i++) {

                UriPermission permission = uriPermissions.get(i);
                if (permission.isReadPermission() && permission.isWritePermission()) {

                    hasReadWriteGrant = true;
                }
            }

            for (int i = 0; i < mediaDirs.size(); i++) {

                // The indexOf test is a prefix check. With primary storage at
                // "/storage/emulated/0", the directory "/storage/sdcard1/Music" gives -1, not 0,
                // so it counts as secondary storage.
                if (mediaDirs.get(i).getAbsolutePath().indexOf(Environment.getExternalStorageDirectory().getAbsolutePath()) != 0 && !hasReadWriteGrant) {

                    AlertDialog.Builder warn = new AlertDialog.Builder(LibraryDirChooserActivity.this);

                    warn.setMessage(getString(R.string.MediaLibSecondaryStorageWarning));

                    warn.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });

                    // OK opens the document-tree picker with request code 3519, the code
                    // onActivityResult waits for.
                    warn.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                            // To restore your persisted access
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            startActivityForResult(intent, 3519);
                            dialog.dismiss();


                        }
                    });

                    warn.create().show();

                    // Stops after the first dialog, so several secondary directories still give a
                    // single warning.
                    return;

                }

            }

        }


    }

    /**
     * The saved list comes from the dirName text of every row, in screen order, so the rows on
     * screen, not selectedDirs, decide what is stored. The service is started after every save,
     * even when nothing changed.
     */
    private void saveDirsAndRescan () {

        ArrayList<String> dirs = new ArrayList<>();

        for (int i = 0; i < dirChooserBinding.linearLayout.getChildCount(); ++i) {

            // Concatenating with "" turns the CharSequence from getText into a String.
            dirs.add("" + ((TextView) dirChooserBinding.linearLayout.getChildAt(i).findViewById(R.id.textView_dirName)).getText());

        }

        MediaUtils.saveMediaDirs(this,dirs);
        startService(new Intent(this, MediaLibraryService.class));

    }







    /**
     * Records the colors, then animates the app bar from the current primary color to target over
     * 400 ms, or in a single step when animate is false. The skin settings are read on every
     * frame.
     */
    @Override
    public void setColors(final int target, final int status, boolean animate) {

        super.setColors(target, status, animate);

        targetColor = target;
        statusColor = status;

        int initColor = getPrimaryColor();

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), initColor, target);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {

                // With the translucent skin the animated value is ignored. The dark skin makes the
                // bar transparent; otherwise it is black at alpha 64 of 255, about a quarter
                // opaque. Elevation is set to 0 on Lollipop and later.
                if (!((MyApplication)getApplication()).getSettings().getBoolean("TranslucentSkinEnabled")) {

                    dirChooserBinding.appBar.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
                else {


                    if(((MyApplication)getApplication()).getSettings().getBoolean("DarkSkinEnabled")) {

                        dirChooserBinding.appBar.setBackgroundColor(Color.TRANSPARENT);
                    }
                    else {
                        dirChooserBinding.appBar.setBackgroundColor(Color.BLACK);
                        dirChooserBinding.appBar.getBackground().setAlpha(64);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) dirChooserBinding.appBar.setElevation(0);

                }
            }

        });


        colorAnimation.setDuration(animate ? 400 : 0);
        colorAnimation.start();






    }




    /**
     * Only request code 3519 with RESULT_OK is handled; a cancelled picker changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);


        // Check which request we're responding to
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case 3519: {

                    int takeFlags = data.getFlags();
                    // Only the read and write grant bits are kept from the returned flags, because
                    // those are the modes takePersistableUriPermission accepts.
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Only the URI from getData is persisted; no clip data is read.
                    Uri uri = data.getData();
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    break;
                }

            }
        }

    }






    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated into the base container of the parent binding and attached at
        // once. initLayout follows after the binding exists.
        dirChooserBinding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.activity_library_dir_chooser, getBinding().baseContainer, true);
        dirChooserBinding.setLibraryDirChooserActivity(this);
        initLayout();

        setSupportActionBar(dirChooserBinding.toolbar);
        setTitle(R.string.SettingsTitle);
        dirChooserBinding.toolbar.setSubtitle(getString(R.string.MediaLibDirectories));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        ArrayList<String> dirs = MediaUtils.loadMediaDirs(LibraryDirChooserActivity.this);

        // A null result means no directories were saved yet, and the list stays empty.
        if (dirs != null) {

            ArrayList<File> dirFiles = new ArrayList<>();

             for (int i = 0; i < dirs.size(); ++i) dirFiles.add(new File(dirs.get(i)));

            // addDirViews also saves and restarts the scan, so opening this screen with saved
            // directories starts MediaLibraryService.
            addDirViews(dirFiles);
            selectedDirs = dirFiles;

            warnSecondaryStorage(dirFiles);

         }



        // Document trees need API 21, so the reconnect frame is hidden on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            dirChooserBinding.reconnectFrame.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                    // To restore your persisted access
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    startActivityForResult(intent, 3519);

                }
            });

        }
        else {

            dirChooserBinding.reconnectFrame.setVisibility(View.GONE);

        }

        // Saves primary external storage plus every entry under /storage whose name contains
        // neither "emulated" nor "self" and whose path differs from the primary one. For /storage
        // holding emulated, self and sdcard1, the saved list is the primary path followed by
        // /storage/sdcard1. If listFiles returns null, only the primary path is saved.
        dirChooserBinding.selectEverythingFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                ArrayList<String> dirs = new ArrayList<>();

                dirs.add( Environment.getExternalStorageDirectory().getAbsolutePath());

                File path = new File("/storage/");

                if (path.exists() && path.isDirectory()) {

                    File[] paths = path.listFiles();

                    if (paths != null) {

                        for (int i = 0; i < paths.length; ++i) {

                            if (!paths[i].getName().contains("emulated") && !paths[i].getName().contains("self") && !paths[i].getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
                                dirs.add(paths[i].getAbsolutePath());

                        }

                    }

                }

                // The list is saved directly instead of through rows, and the recreated screen
                // builds its rows from it in onCreate.
                MediaUtils.saveMediaDirs(LibraryDirChooserActivity.this, dirs);

                startService(new Intent(LibraryDirChooserActivity.this, MediaLibraryService.class));


                // The zero-delay post lets the click handler return before the activity is
                // recreated.
                new Handler().postDelayed(new Runnable() {

                    public void run() {

                        recreate();

                    }

                },0);

            }

        });



    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_dir_picker, menu);

        return true;
    }

    /**
     * Every item returns true, including ones not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {


            case android.R.id.home :{

                onBackPressed();

                return true;
            }

            // Opens DirectoryPickerDialog at "/storage". The picked directories get rows, are
            // saved, start a rescan, and are checked for the storage warning.
            case R.id.action_add : {


                DirectoryPickerDialog.OnDirectoriesSelectedListener listener = new DirectoryPickerDialog.OnDirectoriesSelectedListener() {
                    @Override
                    public void onDirectoriesSelected(ArrayList<File> dirs) {

                        addDirViews(dirs);

                        // Only the newly picked directories are checked, not those already on
                        // screen.
                        warnSecondaryStorage(dirs);


                    }

                };

                DirectoryPickerDialog dirPicker = DirectoryPickerDialog.newInstance(this,"/storage" , listener );

                dirPicker.show(getSupportFragmentManager(), "PickerDialog");

                return true;
            }


        }




        return true;
    }

}
