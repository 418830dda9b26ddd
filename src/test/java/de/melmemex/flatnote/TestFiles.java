/*
 * Builds the fixtures that the screen tests share. wav writes a real PCM WAV file and can tag it.
 * playbackService creates the service and registers its binder with the shadow application, so
 * every later bindService connects to that one instance. scan points the library at a folder and
 * runs the library service until its reload broadcast arrives. await pumps the main looper, where
 * background work posts its results. topListView finds the list in the newest window. Documents
 * serves a folder through DocumentsContract calls and reads its static root, which must be set
 * before any call.
 */
package de.melmemex.flatnote;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.service.MediaLibraryService;
import de.melmemex.flatnote.service.MediaPlaybackService;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test data made on the fly: tagged WAV files, a granted storage volume, and a wait for work that
 * ends on the main looper.
 */
public class TestFiles {
    /** Writes a silent mono 8 kHz 8-bit WAV of the given seconds, tagged with jaudiotagger. */
    public static File wav(File dir, String name, int seconds, String title, String artist,
                           String album, String track) throws Exception {
        // The result of mkdirs is ignored, so a folder that already exists is fine.
        dir.mkdirs();
        File f = new File(dir, name);
        // The file is mono at 8000 samples a second with one byte per sample, so 2 seconds gives
        // 16000 data bytes.
        int data = 8000 * seconds;
        // 44 bytes is the standard RIFF/WAVE header before the samples, and all WAV number fields
        // are little-endian.
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after this field: the 4-byte "WAVE", the 24-byte fmt
        // chunk and the 8-byte data header make 36, and the samples are added to that.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes());
        // This is a 16-byte fmt chunk: format 1 (PCM), 1 channel, 8000 Hz, a byte rate of 8000
        // (rate times block align), a block align of 1 and 8 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(data);
        // 8-bit PCM samples are unsigned, so 128 is the midpoint, which is silence.
        for (int i = 0; i < data; i++) b.put((byte) 128);
        FileOutputStream out = new FileOutputStream(f);
        out.write(b.array());
        out.close();
        // Tags are written only when a title is given; with a null title the file stays bare.
        if (title != null) {
            AudioFile af = AudioFileIO.read(f);
            Tag tag = af.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.TITLE, title);
            tag.setField(FieldKey.ARTIST, artist);
            tag.setField(FieldKey.ALBUM, album);
            tag.setField(FieldKey.TRACK, track);
            // The commit rewrites the file on disk, which is why the raw bytes must already be
            // written and the stream closed.
            af.commit();
        }
        return f;
    }

    /**
     * Creates the playback service as Robolectric's host and hands its binder to every
     * bindService call, as the system would.
     */
    public static MediaPlaybackService playbackService() {
        // Only onCreate runs here; the service is created but never started with startCommand.
        ServiceController<MediaPlaybackService> c = Robolectric.buildService(MediaPlaybackService.class).create();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlaybackService.class);
        // The shadow application now answers any bindService call for an intent equal to this one
        // with this binder, so the activities bind to this exact service object.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class),
                c.get().onBind(intent));
        // This is the same instance whose binder was handed out, so tests can read the playlist
        // and state that the screens changed.
        return c.get();
    }

    /**
     * Makes the folder the library (folder walk) and scans it with the app's MediaLibraryService,
     * until its reload broadcast.
     */
    public static void scan(Context context, File folder) throws Exception {
        ((MyApplication) context.getApplicationContext()).getSettings().setBoolean("IndiScan", true);
        // The library's folder list is replaced with just this one path.
        MediaUtils.saveMediaDirs(context, new ArrayList<>(Arrays.asList(folder.getAbsolutePath())));
        // A one-element array lets the anonymous receiver set a flag that the await lambda reads;
        // both run on the test thread.
        final boolean[] done = {false};
        // The receiver is registered before the service starts, so the reload broadcast cannot be
        // missed.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                done[0] = true;
            }
        }, MusicLibrary.reloadFilter);
        Robolectric.buildService(MediaLibraryService.class, new Intent()).create().startCommand(0, 1);
        // This returns only after the receiver has run, which needs the main looper to be idled;
        // after 20 seconds it throws instead.
        await(() -> done[0]);
    }

    /** The list in the newest window, e.g. an open popup menu or spinner list. */
    public static ListView topListView() throws Exception {
        // WindowManagerGlobal is a hidden framework class, so it is reached by reflection; it
        // holds the root view of every window that has been added.
        Class<?> g = Class.forName("android.view.WindowManagerGlobal");
        Object global = g.getMethod("getInstance").invoke(null);
        String[] names = (String[]) g.getMethod("getViewRootNames").invoke(global);
        // The last root name is taken as the newest window, such as a spinner's popup added after
        // the activity's window. If that window holds no ListView, the result is null.
        return listView((View) g.getMethod("getRootView", String.class).invoke(global, names[names.length - 1]));
    }

    /**
     * The search is depth first and returns the first ListView in child order, or null when there
     * is none.
     */
    private static ListView listView(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        // The ViewGroup check sits in the loop condition, so a leaf view that is not a ListView
        // ends the search at once with null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listView(((ViewGroup) v).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void await(Callable<Boolean> done) throws Exception {
        // The 20-second deadline is measured on the wall clock, not on Robolectric's scheduler
        // clock.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any idling, so a condition that is already true returns
        // at once without running the looper.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // This runs the main-looper tasks that are due now; the 10 ms sleep lets background
            // threads progress and post more work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * A storage volume over a folder, answering the DocumentFile calls as a documents provider: the
     * document "VOL:Music/one.wav" is the file Music/one.wav of the folder VOL (root), "VOL:" the
     * folder itself.
     */
    public static class Documents extends ContentProvider {
        /**
         * The field is static and shared by every instance of the provider; it must point at the
         * folder before the first query or open.
         */
        public static File root;

        private static File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            // Everything after the first colon is a path under root. For example,
            // "VOL:Music/one.wav" gives root/Music/one.wav, and "VOL:" gives an empty child, which
            // is root itself.
            return new File(root, id.substring(id.indexOf(':') + 1));
        }

        private static String id(File f) {
            // This is the inverse of file. The relativized URI of a folder ends in "/", which is
            // stripped, so root gives "VOL:" and its Music folder gives "VOL:Music".
            return root.getName() + ":" + root.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(projection);
            // A URI ending in /children lists the folder's entries; any other URI is the single
            // document. A path that does not exist adds no row, so the cursor comes back empty.
            for (File f : uri.getPath().endsWith("/children") ? file(uri).listFiles() : new File[]{file(uri)})
                if (f.exists())
                    rows.newRow().add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                            .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            return rows;
        }

        /** Creates the document that DocumentsContract.createDocument asks for. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The method and arg are not looked at, so every call is treated as a create under the
            // parent given in the extras.
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            File f = new File(file(parent), extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // createNewFile returns false for a file that already exists; that file is reused
                // and its URI is still returned.
                f.createNewFile();
            } catch (IOException e) {
                // A null bundle tells the caller that the document could not be created.
                return null;
            }
            Bundle created = new Bundle();
            // The URI is built from the parent's tree, so the new document stays under the same
            // tree as its parent.
            created.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id(f)));
            return created;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string, such as "r" or "rw", is mapped to open flags; opening a missing
            // file to read throws FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
