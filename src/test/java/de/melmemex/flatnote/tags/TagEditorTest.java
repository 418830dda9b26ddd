/*
 * Exercises the tag editor dialog of an album's song list on a Robolectric host. setUp writes two
 * WAV tracks under a temporary SD/Music folder and embeds a red PNG cover in the first. It scans
 * both into the library and opens the album's song list. Each test drives the UI as a user would:
 * click opens a row's popup menu and picks an item, and idle drains the main looper. Results are
 * read back with jaudiotagger, from the song database, or from the latest dialog or toast. The
 * licence is switched on inside paid tests and cleared after each one. sdCard adds a documents
 * provider rooted at SD with a persisted tree grant for the SD card tests.
 */
package de.melmemex.flatnote.tags;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.melmemex.flatnote.Licence;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.activity.SongListActivity;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.db.Song;
import de.melmemex.flatnote.service.MediaLibraryService;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    /**
     * Last intent caught by the reload receiver. It is null until the library scan broadcasts.
     * After a save in the paid test, it holds that save's broadcast, whose SingleSong extra is
     * checked against the song's row id.
     */
    private Intent reload;
    /**
     * Tracks numbered 1 and 2 of the same artist and album; only one gets an embedded cover in
     * setUp.
     */
    private File one, two;
    /**
     * Song list opened for AlbumID 1. The tests treat row 0 as track one and row 1 as track two,
     * and the paid test's title check confirms this for row 0.
     */
    private SongListActivity album;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Registered before the scan starts, so the reload broadcast that ends the scan cannot be
        // missed.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reload = intent;
            }
        }, MusicLibrary.reloadFilter);
        // The tracks lie in SD/Music so that sdCard can root its documents at SD and still find
        // them one folder down.
        File music = new File(tmp.getRoot(), "SD/Music");
        one = TestFiles.wav(music, "one.wav", 1, "One", "Alpha", "First", "1");
        two = TestFiles.wav(music, "two.wav", 1, "Two", "Alpha", "First", "2");
        // Robolectric's player needs media info registered for each data source. Here each track
        // gets a 1000 ms duration and no preparation delay.
        for (File f : new File[]{one, two})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The cover is committed into one before the scan, so both the library and the editor see
        // it.
        AudioFile af = AudioFileIO.read(one);
        af.getTag().setField(ArtworkFactory.createArtworkFromFile(png("red.png", Color.RED)));
        af.commit();
        ((MyApplication) context).getSettings().setBoolean("IndiScan", true);
        // Only the Music folder is given as a media directory, so the PNGs written to the
        // temporary root are outside it.
        MediaUtils.saveMediaDirs(context, new ArrayList<>(Arrays.asList(music.getPath())));
        // Runs the library service in the test's process: create, then one start command with
        // flags 0 and start id 1.
        Robolectric.buildService(MediaLibraryService.class, new Intent()).create().startCommand(0, 1);
        // Every test body therefore starts with reload already set by the finished scan.
        TestFiles.await(() -> reload != null);
        TestFiles.playbackService();
        // The activity is fully set up for album id 1 before the rows are bound.
        album = Robolectric.buildActivity(SongListActivity.class, new Intent().putExtra("AlbumID", 1L)).setup().get();
        // Lets the list bind its rows, so list().getChildAt works in the tests.
        idle();
    }

    /**
     * Runs even when a test fails, so a paid test never leaves the next test licensed.
     */
    @After
    public void unpaid() throws Exception {
        Licence.setLicensed(false);
    }

    @Test
    public void unpaidEditorFromMenuOrLongPressOnThePlayerArtOnlySaysItIsInPlus() throws Exception {
        click(0, R.id.menu_edit_tags);
        assertOnlyInPlus();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("One", AudioFileIO.read(one).getTag().getFirst(FieldKey.TITLE));

        // Tapping the first row brings up the PlayerFragment, whose album art slider is
        // long-pressed next.
        list().getChildAt(0).findViewById(R.id.rippleFrame).performClick();
        idle();
        View art = album.getSupportFragmentManager().findFragmentByTag("PlayerFragment").getView().findViewById(R.id.albumArtSlider);
        // Cleared so that getLatestDialog returns a dialog raised by the long press, not the one
        // left from the menu.
        ShadowDialog.reset();
        longPress(art);
        assertOnlyInPlus();
        ShadowDialog.reset();
        ((MyApplication) context).getSettings().setBoolean("LongPressTagedit", false);
        longPress(art);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void paidEditorReadsTheTagsAndCoverAndSavesTheTagsIntoTheFileAndTheLibrary() throws Exception {
        Licence.setLicensed(true);
        click(0, R.id.menu_edit_tags);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("One", field(editor, R.id.editText_title).getText().toString());
        assertEquals("Alpha", field(editor, R.id.editText_artist).getText().toString());
        assertEquals("First", field(editor, R.id.editText_album).getText().toString());
        assertEquals("1", field(editor, R.id.editText_track).getText().toString());
        // The cover is read from the editor's image view; a red pixel at 0,0 shows the embedded
        // art was loaded.
        Bitmap cover = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.imageview_albumart)).getDrawable()).getBitmap();
        assertEquals(Color.RED, cover.getPixel(0, 0));

        field(editor, R.id.editText_title).setText("Uno");
        field(editor, R.id.editText_artist).setText("Beta");
        // Album is left as "First" so the assertion below also proves that an unedited field is
        // written back unchanged.
        field(editor, R.id.editText_genre).setText("Jazz");
        field(editor, R.id.editText_year).setText("1999");
        field(editor, R.id.editText_track).setText("3");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Tag tag = AudioFileIO.read(one).getTag();
        // Expected order: title, artist, album, genre, year, track.
        assertEquals(Arrays.asList("Uno", "Beta", "First", "Jazz", "1999", "3"), Arrays.asList(tag.getFirst(FieldKey.TITLE),
                tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.ALBUM), tag.getFirst(FieldKey.GENRE),
                tag.getFirst(FieldKey.YEAR), tag.getFirst(FieldKey.TRACK)));
        // The library row is found by file path, not by the song's id.
        Cursor row = new MusicLibrary(context).getSongDatabase().rawQuery(
                "SELECT song_name, artist_name, tracknum, _id FROM SongList WHERE path = ?", new String[]{one.getPath()});
        row.moveToFirst();
        // tracknum comes back as the integer 3 from the text "3".
        assertEquals("Uno Beta 3", row.getString(0) + " " + row.getString(1) + " " + row.getInt(2));
        // The save sends its own reload broadcast carrying the row's _id. The default of -1 would
        // fail the check.
        assertEquals(row.getLong(3), reload.getLongExtra("SingleSong", -1));
        row.close();
    }

    @Test
    public void pickedImageBecomesTheCoverOfTheTrackOrOfTheWholeAlbum() throws Exception {
        Licence.setLicensed(true);
        File blue = png("blue.png", Color.BLUE);
        // pickCover works on track two, which has no cover yet.
        pickCover(blue);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.ApplyArtToAllAlbum), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Negative in the prompt applies the picked image to this track only.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The apply-to-album prompt is the latest dialog, so the editor is the one shown just
        // before it.
        AlertDialog editor = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The exact PNG bytes are embedded, with no re-encoding.
        assertArrayEquals(Files.readAllBytes(blue.toPath()), AudioFileIO.read(two).getTag().getFirstArtwork().getBinaryData());
        // Track one's cover still decodes to red, so the track-only choice left it alone.
        assertEquals(Color.RED, cover(one));

        File green = png("green.png", Color.GREEN);
        pickCover(green);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestFiles.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(Files.readAllBytes(green.toPath()), AudioFileIO.read(one).getTag().getFirstArtwork().getBinaryData());
        assertArrayEquals(Files.readAllBytes(green.toPath()), AudioFileIO.read(two).getTag().getFirstArtwork().getBinaryData());
    }

    @Test
    public void aTrackThatIsNoNumberEndsTheSaveWithTheWriteError() throws Exception {
        Licence.setLicensed(true);
        click(0, R.id.menu_edit_tags);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // "3a" is not a number, so saving the track field fails.
        field(editor, R.id.editText_track).setText("3a");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The failure ends as the write-error toast, and the editor is closed rather than left
        // open.
        assertEquals(context.getString(R.string.ErrorWritingTags), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCoverLeftByACancelledEditorGoesIntoNoOtherTrackOfTheSameFileName() throws Exception {
        Licence.setLicensed(true);
        pickCover(png("blue.png", Color.BLUE));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog cancelled = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Song other = new Song();
        // A second two.wav in another folder shares the file name of the track whose editor was
        // cancelled.
        other.path = TestFiles.wav(tmp.newFolder("Other"), "two.wav", 1, "Other", "Gamma", "Third", "1").getPath();
        // The editor is built directly for a Song that only has its path set. saveTags is then
        // called without any button click.
        TagEditorDialog editor = new TagEditorDialog(album, other);
        editor.show();
        editor.saveTags();
        // The blue image picked in the cancelled editor must not reach this file.
        assertNull(AudioFileIO.read(new File(other.path)).getTag().getFirstArtwork());
    }

    @Test
    public void onTheSdCardTheLyricsAndTagEditorsWriteTheTrackInItsFolderBelowTheCardsRoot() throws Exception {
        Licence.setLicensed(true);
        // Sets up the documents provider and grant before the editor opens.
        sdCard();
        click(0, R.id.menu_edit_tags);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // The lyrics editor opens on top of the tag editor, which stays available for the title
        // edit below.
        editor.findViewById(R.id.button_editLyrics).performClick();
        AlertDialog lyrics = (AlertDialog) ShadowDialog.getLatestDialog();
        field(lyrics, R.id.editText_lyrics).setText("Oh oh oh");
        lyrics.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Lyrics are saved to the file on their own, before the tag editor's save.
        assertEquals("Oh oh oh", AudioFileIO.read(one).getTag().getFirst(FieldKey.LYRICS));
        field(editor, R.id.editText_title).setText("Uno");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Uno", AudioFileIO.read(one).getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    public void onTheSdCardTheCoverOfTheWholeAlbumGoesIntoItsTracks() throws Exception {
        Licence.setLicensed(true);
        // Same album-wide cover flow as in the pick test, now with the SD card grant in place.
        sdCard();
        File green = png("green.png", Color.GREEN);
        pickCover(green);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestFiles.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(Files.readAllBytes(green.toPath()), AudioFileIO.read(one).getTag().getFirstArtwork().getBinaryData());
    }

    /** The cover button of the second track's editor, and the image the picker hands back. */
    private void pickCover(File image) throws Exception {
        // Row 1 is track two.
        click(1, R.id.menu_edit_tags);
        ShadowDialog.getLatestDialog().findViewById(R.id.editAlbumArtButton).performClick();
        idle();
        // The cover button must start a pick activity for result. It is answered with RESULT_OK
        // and a file Uri of the image, as a gallery would.
        ShadowActivity.IntentForResult pick = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Lets the result reach the editor, which then shows the apply-to-album prompt that
        // callers click.
        idle();
    }

    /** The write grant of the memory card's tree, the folder SD (the songs lie in SD/Music), and its documents. */
    private void sdCard() {
        // Rooted at SD, so the tracks' documents lie below the root in Music.
        TestFiles.Documents.root = new File(tmp.getRoot(), "SD");
        // Registered under the authority of the platform's external storage documents provider.
        Robolectric.buildContentProvider(TestFiles.Documents.class).create("com.android.externalstorage.documents");
        // The tree id "SD:" names the root of the SD volume. Read and write are both granted
        // persistently on that tree.
        context.getContentResolver().takePersistableUriPermission(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "SD:"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Gives the colour at 0,0 of the decoded first artwork. It is used where the cover came from
     * the setUp PNG, so a colour is compared instead of bytes.
     */
    private int cover(File file) throws Exception {
        byte[] data = AudioFileIO.read(file).getTag().getFirstArtwork().getBinaryData();
        return BitmapFactory.decodeByteArray(data, 0, data.length).getPixel(0, 0);
    }

    private void assertOnlyInPlus() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.onlyInPlus), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A missing title field proves the dialog is only the notice and not the editor layout.
        assertNull(dialog.findViewById(R.id.editText_title));
    }

    private static void longPress(View view) throws Exception {
        // Only ACTION_DOWN is sent, at 10,10, with no ACTION_UP. Advancing the looper 800 ms then
        // lets the view's long-press timeout fire.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        idle();
    }

    private RecyclerView list() {
        return (RecyclerView) album.findViewById(R.id.recycler);
    }

    private static EditText field(AlertDialog dialog, int id) {
        return (EditText) dialog.findViewById(id);
    }

    private File png(String name, int color) throws Exception {
        // A 200 by 200 bitmap of one solid colour, so any pixel, including 0,0, shows that colour.
        // The PNG quality of 100 is ignored, since PNG is lossless.
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    /** Opens the row's menu and clicks the item, as the user does. */
    private void click(int row, int itemId) throws Exception {
        list().getChildAt(row).findViewById(R.id.imageButton_menu).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The loop has no break. Every item with the id is clicked, and if none has it, nothing
        // happens and no error is raised.
        for (int p = 0; p < menu.getAdapter().getCount(); p++)
            if (((MenuItem) menu.getAdapter().getItem(p)).getItemId() == itemId)
                menu.performItemClick(null, p, 0);
        idle();
    }

    private static void idle() throws Exception {
        // About 20 rounds of draining the main looper with 10 ms sleeps in between. This gives
        // work finished on background threads time to post back and run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
