package de.melmemex.flatnote.tags;

import android.app.Dialog;
import android.content.UriPermission;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.art.AlbumArtDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the chooser and the viewer. The chooser fills artPaths and sets currentArtPath,
 * and the viewer reads both.
 */
public class AlbumArtDialogs {

    private static ArrayList<String> artPaths;
    private static String currentArtPath = "";

    // An AlbumArtChooserDialog shows a list of all downloaded album-arts known to the
    // AlbumArtDownloader helper class. If no downloaded albumarts exist it displays a list
    // explaining this to the user.
    //
    // If image data is available it spawns a AlbumArtViewerDialog in order to show the image
    // to the user.
    //
    public static class AlbumArtChooserDialog extends AppCompatDialogFragment {

        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Reloads the list every time the chooser is built, replacing the shared list.
            artPaths = AlbumArtDownloader.loadDownloadedArts(getContext());

            boolean noAlbumArtsFound = false;
            // With no downloaded art, a single "None" entry is shown. It is removed from artPaths
            // right after the array copy, so artPaths stays empty while the dialog shows one row.
            if (artPaths.size() == 0) {
                artPaths.add(getString(R.string.None));
                noAlbumArtsFound = true;
            }
            String[] artArray = artPaths.toArray(new String[artPaths.size()]);

            if (noAlbumArtsFound) {
                artPaths.remove(0);
            }

            // Shows file names only: /a/b/cover.jpg becomes cover.jpg. A path without any slash
            // stays whole, because lastIndexOf returns -1 and substring starts at 0.
            for(int i = 0; i < artArray.length; i++){
                artArray[i] = artArray[i].substring(artArray[i].lastIndexOf("/")+1);
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final boolean noneAdded = noAlbumArtsFound;
            builder.setItems(artArray, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    if(noneAdded) dialog.dismiss();

                    else {
                        // which indexes the displayed array. That array matches artPaths one to
                        // one whenever real entries exist.
                        currentArtPath = artPaths.get(which);
                        new AlbumArtViewerDialog().show(getActivity().getSupportFragmentManager(), "ArtViewer");
                    }
                }
            });

            return builder.create();
        }

    }

    // An AlbumArtViewerDialog shows the image at currentArtPath in a very simple interface.
    // It also offers to delete that image.
    //
    public static class AlbumArtViewerDialog extends AppCompatDialogFragment {

        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Restored in a new process, the viewer finds no list of the chooser: it reads the
            // stored one.
            if (artPaths == null) artPaths = AlbumArtDownloader.loadDownloadedArts(getContext());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.albumart_item_dialog, null);
            ((ImageView)view.findViewById(R.id.ArtDialogView)).setImageBitmap(BitmapFactory.decodeFile(currentArtPath));
            builder.setView(view);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    File file = new File(currentArtPath);
                    boolean deleted = false;

                    // A file that no longer exists counts as deleted, so its entry is dropped from
                    // the list.
                    if (file.exists()) {
                        deleted = file.delete();

                        // From API 21 on, a failed plain delete falls back to a persisted tree
                        // permission through the Storage Access Framework.
                        if (!deleted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            // We can't delete the file in the normal manner.
                            // Below code deals with special SDCARD access.

                            String tmpStr = currentArtPath.replace("/storage/", "");
                            // Keeps only the volume name after /storage/. For example,
                            // /storage/XXXX-XXXX/art/a.jpg gives XXXX-XXXX. It is matched against
                            // the persisted URIs below.
                            if(tmpStr.contains("/")) {
                                tmpStr = tmpStr.substring(0, tmpStr.indexOf("/"));
                            }

                            String fileName = currentArtPath.substring(currentArtPath.lastIndexOf("/")+1);
                            List<UriPermission> perms = getActivity().getContentResolver().getPersistedUriPermissions();
                            Uri sdcardUri = null;
                            //Obtain persisted SDCARD-Uri
                            for(int i = 0; i < perms.size(); i++) {
                                Uri uri = perms.get(i).getUri();
                                if (uri.toString().contains(tmpStr)) {
                                    sdcardUri = uri;
                                    break;
                                }

                            }

                            if (sdcardUri != null) {
                                // A tree URI whose last segment is XXXX-XXXX: gives XXXX-XXXX/.
                                // Splitting the path on that string leaves art/a.jpg. split takes
                                // a regular expression.
                                tmpStr = sdcardUri.getLastPathSegment().split(":")[0]+ "/";

                                String fileSubPath = currentArtPath.split(tmpStr)[1];

                                DocumentFile documentFileRoot = DocumentFile.fromTreeUri(getContext(), sdcardUri);
                                DocumentFile documentFileTmp;

                                String[] splitFileSubPath = fileSubPath.split("\\/");

                                //Move documentFileRoot to correct parent Folder for deletion
                                for (int i = 0; i < splitFileSubPath.length - 1 && documentFileRoot != null; i++) {
                                    documentFileRoot = documentFileRoot.findFile(splitFileSubPath[i]);
                                }

                                //Find the correct file and delete it. A missing folder or file, or a
                                // failed delete, counts as not deleted.
                                documentFileTmp = documentFileRoot == null ? null : documentFileRoot.findFile(fileName);

                                deleted = documentFileTmp != null && documentFileTmp.delete();

                            }

                        }

                    } else deleted = true;

                    if (deleted) {
                        // Removes the current path from the shared list; a path that is not in it
                        // (a restored viewer knows none) changes nothing.
                        artPaths.remove(currentArtPath);
                    }

                    // The list is saved whether or not an entry was removed.
                    AlbumArtDownloader.saveDownloadedArts(getContext(),artPaths);
                    dialog.dismiss();
                }
            });

            return builder.create();
        }



    }

    // Asks the user whether all downloaded album-arts should be deleted and deletes them.
    //
    public static class DeleteAlbumArtDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(getString(R.string.AlbumartDeleteDownloaded)+"?");

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Each pass handles the head of the list and always removes it, so the loop
                    // ends after going through the list once.
                    ArrayList<String> imgPaths = AlbumArtDownloader.loadDownloadedArts(getContext());
                    // Paths whose files could not be deleted
                    ArrayList<String> keptPaths = new ArrayList<>();

                    while (imgPaths.size() > 0) {

                        File file = new File(imgPaths.get(0));

                        boolean deleted = false;

                        if (file.exists()) {
                            if (!file.delete()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                    // We can't delete the file in the normal manner.
                                    // Below code deals with special SDCARD access.

                                    String tmpStr = imgPaths.get(0).replace("/storage/", "");
                                    tmpStr = tmpStr.substring(0, tmpStr.indexOf("/"));
                                    String fileName = imgPaths.get(0).substring(imgPaths.get(0).lastIndexOf("/")+1);
                                    List<UriPermission> perms = getActivity().getContentResolver().getPersistedUriPermissions();
                                    Uri sdcardUri = null;
                                    //Obtain persisted SDCARD-Uri
                                    for(int i = 0; i < perms.size(); i++) {
                                        Uri uri = perms.get(i).getUri();
                                        if (uri.toString().contains(tmpStr)) {
                                            sdcardUri = uri;
                                            break;
                                        }

                                    }

                                    if (sdcardUri != null) {
                                        tmpStr = sdcardUri.getLastPathSegment().split(":")[0]+ "/";

                                        String fileSubPath = imgPaths.get(0).split(tmpStr)[1];

                                        DocumentFile documentFileRoot = DocumentFile.fromTreeUri(getContext(), sdcardUri);
                                        DocumentFile documentFileTmp;

                                        // Every lookup is checked for null. If the tree, a folder
                                        // or the file is missing, the path counts as not deleted
                                        // and is kept.
                                        if (documentFileRoot != null) {
                                            String[] splitFileSubPath = fileSubPath.split("\\/");

                                            //Move documentFileRoot to correct parent Folder for deletion
                                            for (int i = 0; i < splitFileSubPath.length - 1 && documentFileRoot != null; i++) {
                                                documentFileRoot = documentFileRoot.findFile(splitFileSubPath[i]);
                                            }

                                            //Find the correct file and delete it.
                                            if (documentFileRoot != null
                                                    && (documentFileTmp = documentFileRoot.findFile(fileName)) != null) {
                                                deleted = documentFileTmp.delete();
                                            }
                                        }
                                    }
                                }
                            } else deleted = true;
                        }

                        else deleted = true;

                        if(deleted) {
                            imgPaths.remove(0);
                        } else {
                            // Paths whose files survived stay stored, so they show up again in the
                            // chooser.
                            keptPaths.add(imgPaths.remove(0));
                        }
                    }

                    // Saves only the kept paths. When every file was removed, the stored list
                    // becomes empty.
                    AlbumArtDownloader.saveDownloadedArts(getContext(),keptPaths);


                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            return builder.create();
        }
    }

}
