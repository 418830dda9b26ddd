/*
 * Shows and writes the tags of one audio file through jaudiotagger: title, album, artist, genre,
 * year, track and embedded artwork. The constructor reads the file's tag into the dialog's text
 * fields and shows its artwork scaled toward 160dp; saveTags later reads those fields back.
 * Changes are never committed to the song file itself: jaudiotagger commits them to a copy in the
 * app cache, and saveTags and the album-wide artwork task then stream that copy over the song,
 * through a persisted storage-tree grant matching its volume when one opens, otherwise through a
 * plain file stream. applyArtwork commits a picked image into the cache copy, leaves that copy in
 * place, and can embed the image in every song of the album on a background task. The overridden
 * create keeps the built AlertDialog in a field that the artwork button and the apply-to-all
 * choice dismiss, so create must run before they are used.
 */
package de.melmemex.flatnote.tags;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.NowPlayingActivity;
import de.melmemex.flatnote.art.AlbumArtLoader;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Song;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * Builder that also holds the state of one edit session: the song, its parsed AudioFile and Tag,
 * the inflated view with the edit fields, and the dialog returned by create. When the plus check
 * in the constructor fails, only a message is set and dialogView, tag, audioFile and alertDialog
 * stay null.
 */
public class TagEditorDialog extends AlertDialog.Builder{

        /**
         * Tag being edited; replaced whenever a cache copy is read, and created empty when a file
         * has none.
         */
        private Tag tag;
        private Song song;
        private View dialogView;
        /**
         * Parsed file whose tag is edited. It is reassigned to each cache copy that saveTags,
         * applyArtwork and the album task read, so after the album task it refers to the last
         * album song's copy.
         */
        private AudioFile audioFile;
        private Context context;
        /**
         * Set by create; the handlers that dismiss the editor read it, so it is null until create
         * has run.
         */
        private AlertDialog alertDialog = null;

        /**
         * Fills the dialog for song s. The artwork button casts context to NowPlayingActivity, and
         * the settings lookup casts its application context to MyApplication. Read errors or an
         * empty path only show a toast; the dialog still builds.
         */
        public TagEditorDialog(@NonNull final Context context, Song s) {
            super(context);
            song = s;

            this.context = context;

            Bitmap bitmap = null;

            // Without plus the dialog shows only the onlyInPlus message; no view is inflated, so
            // dialogView, tag and audioFile stay null.
            if(MediaUtils.isPlus(context)) {
                String path;

                dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_tags, null);

                setView(dialogView);

                // Lyrics editing opens its own dialog on top. OK saves through saveLyrics before
                // dismissing, cancel discards, and the tag editor stays open in both cases.
                dialogView.findViewById(R.id.button_editLyrics).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final LyricsEditorDialog lyricsEditor = new LyricsEditorDialog(context, song);
                        lyricsEditor.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                lyricsEditor.saveLyrics();
                                dialog.dismiss();
                            }
                        }).create().show();
                    }
                });

                try {
                    path = s.path;

                    // A null or empty path skips reading and shows the read error; the text fields
                    // are left unfilled.
                    if (path != null && path.length() != 0) {
                        File f = new File(path);

                        // A cache copy that an editor closed after applyArtwork left behind may be
                        // of another song with this file name; this editor starts without it.
                        new File(context.getCacheDir(), f.getName()).delete();

                        // Reads and parses the song file itself, not a cache copy; a failure lands
                        // in the catch below with a toast.
                        audioFile = new AudioFileIO().readFile(f);

                        tag = audioFile.getTag();

                        // Files without a tag get jaudiotagger's default tag for their format, so
                        // the getFirst calls below have a tag to read.
                        if(tag == null){
                            tag = audioFile.createDefaultTag();
                        }

                        byte[] ba = null;

                        ((AppCompatEditText)dialogView.findViewById(R.id.editText_title)).setText(tag.getFirst(FieldKey.TITLE));
                        ((AppCompatEditText)dialogView.findViewById(R.id.editText_album)).setText(tag.getFirst(FieldKey.ALBUM));
                        ((AppCompatEditText)dialogView.findViewById(R.id.editText_artist)).setText(tag.getFirst(FieldKey.ARTIST));
                        ((AppCompatEditText)dialogView.findViewById(R.id.editText_genre)).setText(tag.getFirst(FieldKey.GENRE));
                        ((AppCompatEditText)dialogView.findViewById(R.id.editText_year)).setText(tag.getFirst(FieldKey.YEAR));
                        ((AppCompatEditText)dialogView.findViewById(R.id.editText_track)).setText(tag.getFirst(FieldKey.TRACK));

                        // Only the first embedded picture is shown; ba stays null when there is
                        // none.
                        if (tag.getFirstArtwork() != null) {
                            ba = tag.getFirstArtwork().getBinaryData();
                        }

                        BitmapFactory.Options o = new BitmapFactory.Options();
                        // The first pass decodes only the image size into o, allocating no pixels,
                        // so inSampleSize can be chosen before the real decode.
                        o.inJustDecodeBounds = true;

                        if (ba != null && ba.length > 0) {
                            BitmapFactory.decodeByteArray(ba, 0, ba.length, o);
                            // The target is 160dp on each side converted to pixels, e.g. 320 by
                            // 320 on a screen of density 2.0; calculateInSampleSize picks the
                            // reduction from the bounds stored in o.
                            o.inSampleSize = AlbumArtLoader.calculateInSampleSize(o, (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 160, context.getResources().getDisplayMetrics())
                                    , (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 160, context.getResources().getDisplayMetrics()));
                            // The second pass decodes the pixels at the chosen sample size into an
                            // immutable bitmap.
                            o.inJustDecodeBounds = false;
                            o.inMutable = false;

                            // The LowMemArtworks setting asks for ARGB_4444, two bytes per pixel
                            // instead of the four of the default ARGB_8888.
                            boolean lowMemFlag = ((MyApplication) context.getApplicationContext()).getSettings().getBoolean("LowMemArtworks");
                            if (lowMemFlag) {
                                o.inPreferredConfig = Bitmap.Config.ARGB_4444;
                            }

                            try {
                                bitmap = BitmapFactory.decodeByteArray(ba, 0, ba.length, o);
                            } catch (OutOfMemoryError e) {
                                o.inPreferredConfig = Bitmap.Config.ARGB_4444;
                                bitmap = BitmapFactory.decodeByteArray(ba, 0, ba.length, o);
                            }

                            System.gc();

                        }

                        // Placeholder art is shown when the tag has no picture, empty picture
                        // data, or data that BitmapFactory could not decode.
                        if (bitmap == null) {
                            ((ImageView) dialogView.findViewById(R.id.imageview_albumart)).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.noart_small));
                        } else {
                            ((ImageView) dialogView.findViewById(R.id.imageview_albumart)).setImageBitmap(bitmap);
                        }

                        // Artwork change goes through the host activity: the song is handed to it,
                        // the editor is dismissed, and an image picker is started with request
                        // code 6374. This needs alertDialog set by create and context to be a
                        // NowPlayingActivity.
                        dialogView.findViewById(R.id.editAlbumArtButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((NowPlayingActivity)context).setEditedSong(song);
                                alertDialog.dismiss();

                                Intent intent = new Intent(Intent.ACTION_PICK);

                                intent.setType("image/*");
                                ((NowPlayingActivity)context).startActivityForResult(intent, 6374);

                            }
                        });

                    } else {
                        Toast.makeText(context, context.getString(R.string.ErrorReadingTags), Toast.LENGTH_SHORT).show();
                    }
                } catch (CannotReadException | IOException | ReadOnlyFileException | InvalidAudioFrameException | TagException e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.ErrorReadingTags), Toast.LENGTH_SHORT).show();
                }
            }else{
                setMessage(context.getString(R.string.onlyInPlus));
            }

        }

    /**
     * Called only from create.
     */
    private void setAlertDialog(AlertDialog ad){
        alertDialog = ad;
    }

    /**
     * Copies the bytes of src into dst in one channel transfer starting at position 0; opening dst
     * with FileOutputStream first truncates any content it had.
     */
    private void copyFile(File src, File dst) throws IOException {
        FileInputStream fis = new FileInputStream(src);
        FileOutputStream fos = new FileOutputStream(dst);

        FileChannel inChannel = fis.getChannel();
        FileChannel outChannel = fos.getChannel();

        inChannel.transferTo(0, inChannel.size(), outChannel);
        fis.close();
        fos.close();
    }


    /**
     * Writes the text fields into the song file and the library record, synchronously within this
     * call, while a non-cancelable progress dialog is shown. It does nothing at all unless
     * getPlusLevel returns 1337. It needs the view inflated by a constructor that passed the plus
     * check.
     */
    public void saveTags(){

        if(MediaUtils.getPlusLevel(context) == 1337) {

            final Dialog progressDialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);

            builder.setView(R.layout.layout_loadinanim);

            progressDialog = builder.create();
            // Shown before the work starts; because the work runs inside this call, it is
            // dismissed at the end of the method.
            progressDialog.show();

            File originalFile = new File(song.path);

            // Tags are written to a copy in the cache, which is then copied back over the original
            File cacheFile = new File(context.getCacheDir().getAbsolutePath() + "/" + originalFile.getName());
            // Every error caught below shows a toast and falls through to the cleanup, scan and
            // library update after the try.
            try {

                // createNewFile is false when a copy with that name already exists, such as one
                // that applyArtwork committed its artwork into. That copy is then edited as it is,
                // without copying the original over it, so its artwork reaches the song file
                // together with these tags.
                if (cacheFile.createNewFile()) {
                    copyFile(originalFile, cacheFile);
                }

                if (cacheFile.exists()) {

                    // Parses the cache copy, not the song file, so the commit below changes only
                    // the copy.
                    audioFile = new AudioFileIO().readFile(cacheFile);

                    tag = audioFile.getTag();

                    if(tag == null){
                        tag = audioFile.createDefaultTag();
                    }

                    // Adding the Editable to an empty string turns each field's text into a
                    // String.
                    tag.setField(FieldKey.TITLE, "" + ((AppCompatEditText)dialogView.findViewById(R.id.editText_title)).getText());
                    tag.setField(FieldKey.ALBUM, "" + ((AppCompatEditText)dialogView.findViewById(R.id.editText_album)).getText());
                    tag.setField(FieldKey.ARTIST, "" + ((AppCompatEditText)dialogView.findViewById(R.id.editText_artist)).getText());
                    tag.setField(FieldKey.GENRE, "" + ((AppCompatEditText)dialogView.findViewById(R.id.editText_genre)).getText());
                    // jaudiotagger makes no ID3v2.3 year field of an empty text: a blank year is removed.
                    String year = "" + ((AppCompatEditText)dialogView.findViewById(R.id.editText_year)).getText();
                    if (year.equals("")) tag.deleteField(FieldKey.YEAR); else tag.setField(FieldKey.YEAR, year);

                    tag.setField(FieldKey.TRACK, "" + ((AppCompatEditText)dialogView.findViewById(R.id.editText_track)).getText());

                    // The in-memory song takes the new title, album and artist before the write. A
                    // failure later still leaves them changed, and they still go to the library at
                    // the end of the method.
                    song.title = "" + ((AppCompatEditText)dialogView.findViewById(R.id.editText_title)).getText();
                    song.album = "" + ((AppCompatEditText)dialogView.findViewById(R.id.editText_album)).getText();
                    song.artist = "" + ((AppCompatEditText)dialogView.findViewById(R.id.editText_artist)).getText();

                    String trackString = "" + ((AppCompatEditText)dialogView.findViewById(R.id.editText_track)).getText();
                    int track = 0;

                    if (trackString != null) {
                        // Only the part before '/' counts as the track number, e.g. '3/12' gives
                        // 3.
                        if (trackString.contains("/")) {
                            trackString = trackString.substring(0, trackString.indexOf("/"));
                        }
                        // An empty field stores track 0. A value that is no number ends the
                        // save with the write error below.
                        if (trackString.equals("")) {
                            trackString = "0";
                        }
                        track = Integer.parseInt(trackString);
                    }
                    song.trackNumber = track;

                    // commit writes the tag into the cache copy only; the bytes reach the song
                    // file in the stream copy further down.
                    audioFile.setTag(tag);

                    audioFile.commit();

                }

                // Works out where the song lives so a storage grant can be found. For example,
                // '/storage/ABCD-1234/Music/Album/x.mp3' gives the folder
                // '/storage/ABCD-1234/Music/Album' and the volume 'ABCD-1234'; for
                // '/storage/emulated/0/Music/x.mp3' the volume is 'emulated'.
                String path = song.path;

                // Folder of the song
                path = path.substring(0, path.lastIndexOf("/"));

                // Name of the storage volume the song lives on
                String volume = path.replace("/storage/", "");

                if (volume.contains("/")) volume = volume.substring(0, volume.indexOf("/"));

                String fileName = new File(song.path).getName();

                // Stays null until a way to write the song is found; null after both attempts
                // means the write error toast.
                FileOutputStream outStream = null;

                // Storage-tree grants are looked for only from Lollipop on; earlier versions go
                // straight to the plain file stream.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // Look for a persisted tree permission covering the volume
                    List<UriPermission> uriPermissionList = context.getContentResolver().getPersistedUriPermissions();
                    Uri persistedUri = null;

                    // The first persisted grant whose uri text contains the volume name is used,
                    // e.g. a tree uri containing 'ABCD-1234' for a song on that volume.
                    for (int i = 0; i < uriPermissionList.size(); i++) {
                        Uri uri = uriPermissionList.get(i).getUri();
                        if (uri.toString().contains(volume)) {
                            persistedUri = uri;
                            break;
                        }
                    }


                    if (persistedUri != null) {

                        // Folder of the song relative to the root of the volume
                        String relativePath = persistedUri.getLastPathSegment().split(":")[0] + "/";

                        try {
                            // E.g. last segment "ABCD-1234:" gives "ABCD-1234/", and the folder
                            // "/storage/ABCD-1234/Music/Album" becomes "Music/Album". At the
                            // volume root there is no second part, so relativePath keeps its
                            // earlier value, the only one that ends in '/'.
                            relativePath = path.split(relativePath)[1];
                        } catch (ArrayIndexOutOfBoundsException e) {
                        }

                        DocumentFile df = DocumentFile.fromTreeUri(context, persistedUri);

                        if (df != null) {

                            // Splits the relative folder into names to walk, e.g. 'Music/Album'
                            // into 'Music' and 'Album'.
                            String[] pathSplit = relativePath.split("\\/");

                            // At the volume root, relativePath still ends in '/', so the walk is
                            // skipped and df stays the tree root.
                            if (!relativePath.endsWith("/")) {
                                for (int i = 0; i < pathSplit.length; i++) {
                                    // findFile looks one level down for a child with that name;
                                    // once a folder is not found, df is null and stays null.
                                    if (df != null)
                                        df = df.findFile(pathSplit[i]);
                                }
                            }

                            // The uri is built from the volume and the folder names. For example,
                            // 'ABCD-1234', the names 'Music' and 'Album', and 'x.mp3' end in
                            // document/ABCD-1234%3AMusic%2FAlbum%2Fx.mp3, where %3A and %2F are
                            // the URL encodings of ':' and '/'.
                            if (df == null) {
                                // Build the document uri of the file by hand
                                String uriStr = "content://com.android.externalstorage.documents/tree/" + volume + "%3A/document/" + volume + "%3A";
                                for (int i = 0; i < pathSplit.length; i++) {
                                    uriStr = uriStr + pathSplit[i] + "%2F";
                                }
                                Uri fileUri = Uri.parse(uriStr + fileName);

                                df = DocumentFile.fromSingleUri(context, fileUri);

                            } else {

                                // The file is looked up in the found folder and created with an
                                // empty MIME type when missing; a null from createFile leaves df
                                // null and the plain file stream is tried.
                                DocumentFile songFile = df.findFile(fileName);

                                if (songFile == null || !songFile.exists()) {
                                    songFile = df.createFile("", fileName);
                                }

                                df = songFile;
                            }

                            if (df != null) {

                                ParcelFileDescriptor pfd;

                                // Opened in "rwt" mode so the existing document is written in
                                // place and cut to the length of the new content.
                                try {
                                    pfd = context.getContentResolver().
                                            openFileDescriptor(df.getUri(), "rwt");
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    pfd = null;
                                }

                                // A null descriptor leaves outStream null, so the plain file
                                // stream below is tried.
                                if (pfd != null) {
                                    outStream = new FileOutputStream(pfd.getFileDescriptor());
                                }
                            }


                        }
                    }
                }

                // Fallback for older versions, for no matching grant, and for a document that did
                // not open: the song is opened by its path, which truncates it.
                if (outStream == null) {
                    File f = new File(path + "/" + fileName);
                    if (!f.exists()) {
                        f.createNewFile();
                    }

                    try {
                        outStream = new FileOutputStream(f);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }


                // Streams the committed cache copy over the song in 1024-byte chunks until read
                // reports the end of the stream; closing bos flushes the last chunk into
                // outStream.
                if (outStream != null) {
                    InputStream inputStream = new BufferedInputStream(new FileInputStream(cacheFile));
                    BufferedOutputStream bos = new BufferedOutputStream(outStream);

                    byte[] buffer = new byte[1024];

                    int count;
                    while ((count = inputStream.read(buffer)) > 0) {
                        bos.write(buffer, 0, count);
                    }

                    bos.close();
                    inputStream.close();
                } else {

                    Toast.makeText(context, context.getString(R.string.ErrorWritingTags), Toast.LENGTH_SHORT).show();
                }

            } catch (CannotReadException | IOException | ReadOnlyFileException | InvalidAudioFrameException | TagException | CannotWriteException | SecurityException | NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.ErrorWritingTags), Toast.LENGTH_SHORT).show();
            }

            // The cache copy is removed both after success and after caught errors, so the next
            // save copies the original afresh.
            cacheFile.delete();

            // Asks the media scanner to read the song file again so the media store picks up the
            // new tags; the completion callback does nothing.
            MediaScannerConnection.scanFile(context, new String[]{originalFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });

            // Stores the song with its new title, album, artist and track number through
            // MusicLibrary; this also runs after a failed write.
            new MusicLibrary(context).updateSong(context, song);

            progressDialog.dismiss();

        }

    }

    /**
     * Shows the image at path as the new artwork, embeds it into the cache copy of the song, and
     * then offers to embed it into every song of the album. The cache copy is committed but left
     * in the cache; a later saveTags on this editor picks it up and writes it over the song. It
     * needs dialogView and audioFile from the constructor, and create must have run before the
     * apply-to-all choice.
     */
    public void applyArtwork(final String path){
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Same two-pass decode as in the constructor: bounds first, then a sampled decode aimed at
        // 160dp per side.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path,options);
        options.inSampleSize = AlbumArtLoader.calculateInSampleSize(options, (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 160, context.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160,context.getResources().getDisplayMetrics()));
        options.inJustDecodeBounds = false;
        options.inMutable = false;

        boolean lowMemFlag = ((MyApplication)context.getApplicationContext()).getSettings().getBoolean("LowMemArtworks");
        if(lowMemFlag){
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        }

        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        }catch (OutOfMemoryError e){
            // Retried once with half the bytes per pixel; a second OutOfMemoryError is not caught.
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            bitmap = BitmapFactory.decodeFile(path, options);
        }

        boolean success = false;

        // A path that BitmapFactory cannot decode yields null, skips embedding, and ends in the
        // read error toast below.
        if (bitmap != null) {

            ((ImageView) dialogView.findViewById(R.id.imageview_albumart)).setImageBitmap(bitmap);

            try {

                // Swaps the picture in the tag read by the constructor, deleting any earlier
                // artwork first. An unreadable image throws here into the outer catch and leaves
                // success false. This tag is replaced by the cache read below, where the picture
                // is set again.
                if(tag == null){
                    tag = audioFile.createDefaultTag();
                }

                tag.deleteArtworkField();

                Artwork artwork = ArtworkFactory.createArtworkFromFile(new File(path));
                tag.setField(artwork);

                File file = new File(song.path);

                File cacheFile = new File(context.getCacheDir().getAbsolutePath() + "/" + file.getName());
                // Write errors are caught here and reported, yet success still becomes true and
                // the album prompt appears. An IOException from copying or reading is not listed
                // here, so it goes to the outer catch and success stays false.
                try {

                    // An existing copy with that name is kept as it is, so calling applyArtwork
                    // again builds on the same copy.
                    if (cacheFile.createNewFile()) {
                        copyFile(file, cacheFile);
                    }

                    if (cacheFile.exists()) {

                        audioFile = new AudioFileIO().readFile(cacheFile);

                        tag = audioFile.getTag();

                        if (tag == null) {
                            tag = audioFile.createDefaultTag();
                        }

                        tag.deleteArtworkField();

                        Artwork copyArtwork = ArtworkFactory.createArtworkFromFile(new File(path));
                        tag.setField(copyArtwork);

                        audioFile.setTag(tag);

                        // commit changes only the cache copy, which stays in the cache for
                        // saveTags and is not streamed over the song here.
                        audioFile.commit();
                    }

                } catch (CannotWriteException | CannotReadException | ReadOnlyFileException | InvalidAudioFrameException | TagException e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.ErrorWritingTags), Toast.LENGTH_SHORT).show();
                }

                success = true;

            } catch (FieldDataInvalidException | IOException e) {
                e.printStackTrace();
            }
        }

        if (success) {
            // Offer to put the artwork into every song of the album
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.ApplyArtToAllAlbum);

            // Yes closes the prompt and the editor, then rewrites every song in the SongList table
            // that shares this album_id. It casts context to NowPlayingActivity to get its song
            // database.
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    alertDialog.dismiss();
                    final SQLiteDatabase db = ((NowPlayingActivity)context).getDbHelper().getSongDatabase();

                    String[] columns = {"_id", "path",
                            "song_name", "artist_name",
                            "album_name", "tracknum",
                            "duration_long", "duration_text",
                            "artist_id", "album_id"};

                    try {
                        // Matches album_id with LIKE against the song's albumId as text, so the
                        // rows whose album_id reads the same are found, the edited song included.
                        final Cursor cursor = db.query("SongList", columns, "album_id LIKE ? ", new String[]{"" + song.albumId}, null, null, "album_id");

                        if (cursor != null) {
                            // With no rows, the read error is shown and the method ends here
                            // without starting the task.
                            if (cursor.getCount() == 0) {
                                Toast.makeText(context, context.getString(R.string.ErrorReadingTags), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(false);

                            builder.setView(R.layout.layout_loadinanim);

                            final Dialog progressDialog = builder.create();
                            // A one-element array lets the anonymous task set the flag from its
                            // background thread and lets onPostExecute read it; any failed song
                            // sets it, and it is never reset.
                            final Boolean[] writeFailed = {false};

                            new AsyncTask<Void, Void, ArrayList<Song>>() {

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    progressDialog.show();
                                }

                                @Override
                                protected ArrayList<Song> doInBackground(Void... params) {
                                    // Runs on a worker thread; all UI work waits for
                                    // onPostExecute.
                                    return updateAll(params);
                                }

                                // Rewrites the songs one by one in cursor order, each through its
                                // own cache copy. A failure on one song sets writeFailed and moves
                                // on to the next. The returned list stays empty.
                                protected ArrayList<Song> updateAll(Void... params) {

                                    ArrayList<Song> result = new ArrayList<>();

                                    // The cursor has at least one row, checked before the task
                                    // started, so the do-while reads that row before moving on.
                                    cursor.moveToFirst();

                                    try {
                                        do {

                                            // This local song shadows the edited song field for
                                            // the rest of the loop body.
                                            Song song = MediaUtils.songFromCursor(cursor);

                                            File file = new File(song.path);

                                            File cacheFile = new File(context.getCacheDir().getAbsolutePath() + "/" + file.getName());


                                            try {
                                                // Unlike in saveTags, a copy is always made here.
                                                // createNewFile's result is ignored, and copyFile
                                                // overwrites any leftover copy with the same name,
                                                // including one that applyArtwork left for the
                                                // edited song.
                                                cacheFile.createNewFile();
                                                copyFile(file, cacheFile);

                                                // Reassigns the shared audioFile field to this
                                                // song's copy.
                                                audioFile = new AudioFileIO().readFile(cacheFile);

                                                Tag tag = audioFile.getTag();

                                                if (tag == null) {
                                                    tag = audioFile.createDefaultTag();
                                                }

                                                tag.deleteArtworkField();

                                                // path here is the image chosen for applyArtwork,
                                                // not a song path.
                                                Artwork artwork = ArtworkFactory.createArtworkFromFile(new File(path));
                                                tag.setField(artwork);

                                                audioFile.setTag(tag);

                                                audioFile.commit();

                                                // Folder of the song
                                                String songDir = song.path.substring(0, song.path.lastIndexOf("/"));

                                                // Name of the storage volume the song lives on
                                                String volume = songDir.replace("/storage/", "");

                                                if (volume.contains("/")) volume = volume.substring(0, volume.indexOf("/"));

                                                String fileName = new File(song.path).getName();

                                                // From here on the song is written back as in
                                                // saveTags: volume from the folder, the first
                                                // matching grant, the folder walk or a hand-built
                                                // uri, then the plain file stream as a fallback.
                                                FileOutputStream outStream = null;

                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                                    List<UriPermission> uriPermissionList = context.getContentResolver().getPersistedUriPermissions();
                                                    Uri persistedUri = null;

                                                    for (int i = 0; i < uriPermissionList.size(); i++) {
                                                        Uri uri = uriPermissionList.get(i).getUri();
                                                        if (uri.toString().contains(volume)) {
                                                            persistedUri = uri;
                                                            break;
                                                        }
                                                    }


                                                    if (persistedUri != null) {

                                                        // Folder of the song relative to the root of the volume
                                                        String relativePath = persistedUri.getLastPathSegment().split(":")[0] + "/";

                                                        try {
                                                            relativePath = songDir.split(relativePath)[1];
                                                        } catch (ArrayIndexOutOfBoundsException e) {
                                                        }

                                                        DocumentFile df = DocumentFile.fromTreeUri(context, persistedUri);

                                                        if (df != null) {

                                                            String[] pathSplit = relativePath.split("\\/");

                                                            if (!relativePath.endsWith("/")) {
                                                                for (int i = 0; i < pathSplit.length; i++) {
                                                                    if (df != null)
                                                                        df = df.findFile(pathSplit[i]);
                                                                }
                                                            }

                                                            if (df == null) {
                                                                // Build the document uri of the file by hand
                                                                String uriStr = "content://com.android.externalstorage.documents/tree/" + volume + "%3A/document/" + volume + "%3A";
                                                                for (int i = 0; i < pathSplit.length; i++) {
                                                                    uriStr = uriStr + pathSplit[i] + "%2F";
                                                                }
                                                                Uri fileUri = Uri.parse(uriStr + fileName);

                                                                df = DocumentFile.fromSingleUri(context, fileUri);

                                                            } else {

                                                                DocumentFile songFile = df.findFile(fileName);

                                                                if (songFile == null || !songFile.exists()) {
                                                                    songFile = df.createFile("", fileName);
                                                                }

                                                                df = songFile;
                                                            }

                                                            if (df != null) {

                                                                ParcelFileDescriptor pfd;

                                                                try {
                                                                    pfd = context.getContentResolver().
                                                                            openFileDescriptor(df.getUri(), "rwt");
                                                                } catch (FileNotFoundException e) {
                                                                    e.printStackTrace();
                                                                    pfd = null;
                                                                }

                                                                if (pfd != null) {
                                                                    outStream = new FileOutputStream(pfd.getFileDescriptor());
                                                                }
                                                            }


                                                        }
                                                    }
                                                }

                                                if (outStream == null) {
                                                    File outFile = new File(songDir + "/" + fileName);
                                                    if (!outFile.exists()) {
                                                        outFile.createNewFile();
                                                    }

                                                    try {
                                                        outStream = new FileOutputStream(outFile);
                                                    } catch (FileNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                // The same chunked stream of the cache copy over the
                                                // song as in saveTags.
                                                if (outStream != null) {
                                                    InputStream inputStream = new BufferedInputStream(new FileInputStream(cacheFile));
                                                    BufferedOutputStream bos = new BufferedOutputStream(outStream);

                                                    byte[] buffer = new byte[1024];

                                                    int count;
                                                    while ((count = inputStream.read(buffer)) > 0) {
                                                        bos.write(buffer, 0, count);
                                                    }

                                                    bos.close();
                                                    inputStream.close();
                                                } else {
                                                    // Reported in onPostExecute, a toast cannot be shown from this thread
                                                    writeFailed[0] = true;
                                                }

                                            } catch (CannotReadException | IOException | ReadOnlyFileException | InvalidAudioFrameException | TagException | CannotWriteException | SecurityException e) {
                                                e.printStackTrace();
                                                writeFailed[0] = true;
                                            }

                                            // Each copy is deleted before the next song, whether
                                            // its write failed or not.
                                            cacheFile.delete();

                                            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                                                @Override
                                                public void onScanCompleted(String path, Uri uri) {
                                                }
                                            });

                                            System.gc();

                                        } while (cursor.moveToNext());
                                    } catch (CursorIndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    }
                                    return result;
                                }

                                @Override
                                protected void onPostExecute(ArrayList<Song> result) {

                                    super.onPostExecute(result);
                                    // Runs on the UI thread after the loop: closes the progress
                                    // dialog, then the cursor and the database taken from the
                                    // activity's helper.
                                    progressDialog.dismiss();
                                    cursor.close();
                                    db.close();

                                    // One toast for the whole album, however many songs failed.
                                    if (writeFailed[0]) {

                                        Toast.makeText(context, context.getString(R.string.ErrorWritingTags), Toast.LENGTH_SHORT).show();

                                    }

                                }

                            }.execute();
                        }
                    } catch (SQLiteException e) {

                    }
                }

            });


            // No closes only the prompt; the editor dialog stays open.
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });

            builder.create().show();

        }else {
            // Reached when the image could not be decoded or could not be read as artwork.
            Toast.makeText(context, context.getString(R.string.ErrorReadingTags), Toast.LENGTH_SHORT).show();
        }
        System.gc();

    }

    /**
     * Keeps the built dialog for the handlers that dismiss the editor. AlertDialog.Builder.show()
     * also goes through create(), so the field is set either way.
     */
    @Override
    public AlertDialog create(){
        AlertDialog ad = super.create();
        setAlertDialog(ad);
        return ad;
    }

}
