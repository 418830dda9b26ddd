/*
 * Shows an editor for the lyrics tag of one song's audio file and writes the edited text back into
 * that file. The constructor reads the title and lyrics tags into the inflated layout and wires
 * two search buttons that open LyricsSearchDialogFragment. saveLyrics takes the lyrics field text,
 * commits it into a copy in the app cache directory, and then streams that copy over the original.
 * The write goes through a persisted storage tree permission that matches the song's volume, or
 * through a plain file stream when none can be opened.
 */
package de.melmemex.flatnote.tags;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.NowPlayingActivity;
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
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class LyricsEditorDialog extends AlertDialog.Builder {

    private Song song;

    private Context context;

    /**
     * Kept so saveLyrics can read the lyrics field after construction.
     */
    private View layoutView;

    /**
     * The constructor fills audioFile and tag from the song's own file, and saveLyrics overwrites
     * both with the cache copy it edits. Both stay null if the first read throws.
     */
    private AudioFile audioFile;

    private Tag tag;

    public LyricsEditorDialog(@NonNull Context context, Song song) {
        super(context);
        this.song = song;
        this.context = context;


        layoutView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_lyrics, null);
        setView(layoutView);

        // Both buttons cast the context to NowPlayingActivity to reach its fragment manager, so
        // this dialog must be built with that activity. Query types 0 and 1 select the two cases
        // of LyricsSearchDialogFragment.
        layoutView.findViewById(R.id.button_searchGoogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LyricsSearchDialogFragment.newInstance(0, song).show(((NowPlayingActivity) LyricsEditorDialog.this.context).getSupportFragmentManager(), "lyricsDialog");
            }
        });
        layoutView.findViewById(R.id.button_searchWiki).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LyricsSearchDialogFragment.newInstance(1, song).show(((NowPlayingActivity) LyricsEditorDialog.this.context).getSupportFragmentManager(), "lyricsDialog");
            }
        });

        // A read failure only shows a toast. The dialog is still built, with the title and lyrics
        // fields as the layout provides them.
        try {
            audioFile = new AudioFileIO().readFile(new File(song.path));
            tag = audioFile.getTag();
            // A file without a tag gets a default tag, so the reads below have a tag to query.
            if (tag == null)
                tag = audioFile.createDefaultTag();

            TextView textView = (TextView) layoutView.findViewById(R.id.textView_title);
            textView.setText(tag.getFirst(FieldKey.TITLE));

            AppCompatEditText editText = (AppCompatEditText) layoutView.findViewById(R.id.editText_lyrics);
            editText.setText(tag.getFirst(FieldKey.LYRICS));

        } catch (CannotReadException | IOException | ReadOnlyFileException | InvalidAudioFrameException | TagException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.ErrorReadingTags), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Copies src into dst with one channel transfer from offset 0 over the whole source size. dst
     * is created or truncated when its output stream opens.
     */
    private void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    /**
     * The tag is not committed to the original directly. It is committed into a cache copy, and
     * the copy's bytes then replace the original through the first output that opens. Any tag or
     * I/O error, or a SecurityException from the content resolver, ends in the ErrorWritingTags
     * toast.
     */
    public void saveLyrics() {
        File original = new File(song.path);
        File temp = new File(context.getCacheDir().getAbsolutePath() + "/" + original.getName());

        try {
            // createNewFile returns true only if no cache file of that name existed, so the copy
            // runs only for a new cache file, and an existing one is edited as it stands.
            if (temp.createNewFile())
                copyFile(original, temp);

            if (temp.exists()) {
                audioFile = new AudioFileIO().readFile(temp);
                tag = audioFile.getTag();
                if (tag == null)
                    tag = audioFile.createDefaultTag();

                AppCompatEditText editText = (AppCompatEditText) layoutView.findViewById(R.id.editText_lyrics);
                tag.setField(FieldKey.LYRICS, editText.getText() + "");
                audioFile.setTag(tag);
                audioFile.commit();
            }

            // Example: for /storage/ABCD-1234/Music/Sub/a.mp3, dirPath is
            // /storage/ABCD-1234/Music/Sub, basePath is ABCD-1234 (the first segment after
            // /storage/) and fileName is a.mp3.
            String dirPath = song.path.substring(0, song.path.lastIndexOf("/"));
            String basePath = dirPath.replace("/storage/", "");
            if (basePath.contains("/"))
                basePath = basePath.substring(0, basePath.indexOf("/"));
            String fileName = original.getName();


            FileOutputStream out = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Takes the first persisted permission whose URI text contains basePath. With no
                // match, uri stays null and the file fallback is used.
                List<UriPermission> uris = context.getContentResolver().getPersistedUriPermissions();
                Uri uri = null;
                for (int i = 0; i < uris.size(); i++) {
                    if (uris.get(i).getUri().toString().contains(basePath)) {
                        uri = uris.get(i).getUri();
                        break;
                    }
                }
                if (uri != null) {
                    // treeId is the part of the tree URI's last segment before the colon, plus a
                    // slash. For a last segment ABCD-1234:Music it is ABCD-1234/, and splitting
                    // the example dirPath on it gives docId Music/Sub, the folder path inside the
                    // volume.
                    String treeId = uri.getLastPathSegment().split(":")[0] + "/";
                    String docId = treeId;
                    try {
                        docId = dirPath.split(treeId)[1];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        //No Subfolders, usually writing in the root
                    }

                    DocumentFile file = DocumentFile.fromTreeUri(context, uri);
                    // Stays true when the document URI is built by hand below, because that URI
                    // already points at the song itself and not at its folder.
                    boolean newFile = true;

                    if (file != null) {
                        // There is one findFile per segment, e.g. "Music/Sub" gives Music, then
                        // Sub. A miss leaves file null. In the volume root the tree root is kept.
                        String[] subFolders = docId.split("\\/");
                        if (!docId.equals(treeId)) {
                            //Get last subfolder
                            for (int i = 0; i < subFolders.length; i++) {
                                if (file != null)
                                    file = file.findFile(subFolders[i]);
                            }
                        }

                        if (file == null) {
                            //Build the document Uri of the file manually
                            String otherUriString = "content://com.android.externalstorage.documents/tree/" + basePath + "%3A/document/" + basePath + "%3A";
                            for (int i = 0; i < subFolders.length; i++) {
                                otherUriString += subFolders[i] + "%2F";
                            }
                            otherUriString += fileName;
                            uri = Uri.parse(otherUriString);
                            file = DocumentFile.fromSingleUri(context, uri);
                        } else
                            //The folder was found, the file still has to be looked up in it
                            newFile = false;
                        if (file != null) {
                            if (!newFile) {
                                //Find the file in the folder or create it if it doesnt exist
                                DocumentFile songFile = file.findFile(fileName);
                                if (songFile == null || !songFile.exists()) {
                                    songFile = file.createFile("", fileName);
                                }
                                file = songFile;
                            }
                            if (file != null) {
                                ParcelFileDescriptor pfd = null;
                                try {
                                    // Opened in "rwt" mode, so a shorter new content leaves no old
                                    // bytes behind. If opening fails, out stays null and the file
                                    // fallback below is tried.
                                    pfd = context.getContentResolver().openFileDescriptor(file.getUri(), "rwt");
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                if (pfd != null)
                                    out = new FileOutputStream(pfd.getFileDescriptor());
                            }
                        }
                    }
                }
            }
            // Reached when the device is older than Lollipop, no permission matched, a lookup
            // returned null or the descriptor could not be opened.
            if (out == null) {
                //Fallback
                File destination = new File(dirPath + "/" + fileName);
                if (!destination.exists())
                    destination.createNewFile();
                try {
                    out = new FileOutputStream(destination);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                // Streams the edited cache copy over the destination in blocks of up to 1024
                // bytes. read returns -1 at end of file, which ends the loop.
                final InputStream input = new BufferedInputStream(new FileInputStream(temp));
                final BufferedOutputStream output = new BufferedOutputStream(out);
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                }
                output.close();
                input.close();
            } else
                Toast.makeText(context, context.getString(R.string.ErrorWritingTags), Toast.LENGTH_SHORT).show();

        } catch (CannotReadException | IOException | ReadOnlyFileException | InvalidAudioFrameException | TagException | CannotWriteException | SecurityException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.ErrorWritingTags), Toast.LENGTH_SHORT).show();
        }

        // Runs after both the success path and the error path, so the cache copy is removed after
        // every save that returns normally.
        temp.delete();

    }
}
