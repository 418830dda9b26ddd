/*
 * Checks the lyrics features end to end: a lyrics tag in a wav file, the player's lyrics page, the
 * web search dialog and the tag editor's lyrics editor. setUp writes two tagged files, only the
 * first with lyrics, then runs the library scan and waits for its reload broadcast. Only after
 * that does it open an album screen with both songs, which every test works from. The search tests
 * compare the URL the dialog's web view loaded last, and the helpers idle the main looper and look
 * views up by their text.
 */
package de.melmemex.flatnote.tags;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    /**
     * Set by the receiver registered in setUp once any library reload broadcast arrives.
     */
    private boolean scanned;
    private File one;
    private SongListActivity album;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The receiver must be registered before the scan starts, or a quick scan could broadcast
        // before anyone listens.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                scanned = true;
            }
        }, MusicLibrary.reloadFilter);
        File music = tmp.newFolder("Music");
        one = TestFiles.wav(music, "one.wav", 1, "One", "Alpha", "First", "1");
        File two = TestFiles.wav(music, "two.wav", 1, "Two Words", "Alpha Band", "First", "2");
        // Only one.wav gets the lyrics tag, so the two rows can show both cases.
        AudioFile af = AudioFileIO.read(one);
        af.getTag().setField(FieldKey.LYRICS, "La la la");
        af.commit();
        for (File f : new File[]{one, two})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((MyApplication) context).getSettings().setBoolean("IndiScan", true);
        MediaUtils.saveMediaDirs(context, new ArrayList<>(Arrays.asList(music.getPath())));
        Robolectric.buildService(MediaLibraryService.class, new Intent()).create().startCommand(0, 1);
        TestFiles.await(() -> scanned);
        TestFiles.playbackService();
        // Opens the album screen for album id 1, whose rows the tests click by position.
        album = Robolectric.buildActivity(SongListActivity.class, new Intent().putExtra("AlbumID", 1L)).setup().get();
        idle();
    }

    @After
    public void unpaid() throws Exception {
        Licence.setLicensed(false);
    }

    @Test
    public void playerShowsTheFileLyricsElseNoLyricsAndSearchButtonsThatLoadTheSearchPage() throws Exception {
        View player = album.getSupportFragmentManager().findFragmentByTag("PlayerFragment").getView();
        // Row 0 plays One; clicking the album art then shows the lyrics page, where views are
        // found by their text.
        list().getChildAt(0).findViewById(R.id.rippleFrame).performClick();
        idle();
        player.findViewById(R.id.albumArtSlider).performClick();
        TextView lyrics = (TextView) find(player, "La la la");
        View buttons = find(player, context.getString(R.string.searchGoogle));
        assertEquals(View.VISIBLE, lyrics.getVisibility());
        // With lyrics in the file, the row holding the search buttons stays hidden.
        assertEquals(View.GONE, ((View) buttons.getParent()).getVisibility());

        list().getChildAt(1).findViewById(R.id.rippleFrame).performClick();
        idle();
        // The same views are updated when the song changes, so the references taken for One now
        // show Two Words.
        assertEquals(context.getString(R.string.noLyrics), lyrics.getText().toString().trim());
        assertEquals(View.VISIBLE, ((View) buttons.getParent()).getVisibility());

        buttons.performClick();
        // Title and artist are joined with spaces, then spaces become '+': "Two Words Alpha Band
        // lyrics" becomes q=Two+Words+Alpha+Band+lyrics.
        assertEquals("http://www.google.com/search?q=Two+Words+Alpha+Band+lyrics", searchPage().getLastLoadedUrl());
        find(player, context.getString(R.string.searchWiki)).performClick();
        // This address is artist then title, each with spaces turned into underscores and
        // separated by a colon.
        assertEquals("http://lyrics.wikia.com/wiki/Alpha_Band:Two_Words", searchPage().getLastLoadedUrl());
        WebView wiki = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        // Finishing a page load makes the dialog load the selectLyricsScript string into the web
        // view.
        shadowOf(wiki).getWebViewClient().onPageFinished(wiki, wiki.getUrl());
        assertEquals(context.getString(R.string.selectLyricsScript), shadowOf(wiki).getLastLoadedUrl());
    }

    @Test
    public void searchForASongWithATitleButNoArtistHasTheTitle() throws Exception {
        Song song = new Song();
        song.title = "One";
        LyricsSearchDialogFragment.newInstance(0, song).show(album.getSupportFragmentManager(), "lyricsDialog");
        // With no artist the empty artist still takes its place between separators, which gives
        // the double '+' in "One++lyrics".
        assertEquals("http://www.google.com/search?q=One++lyrics", searchPage().getLastLoadedUrl());
    }

    @Test
    public void lyricsEditorOfTheTagEditorSavesTheLyricsIntoTheFile() throws Exception {
        // The tag editor is reached with the licence switched on.
        Licence.setLicensed(true);
        list().getChildAt(0).findViewById(R.id.imageButton_menu).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Scans every item of the row's popup menu and clicks the one with the edit tags id.
        for (int p = 0; p < menu.getAdapter().getCount(); p++)
            if (((MenuItem) menu.getAdapter().getItem(p)).getItemId() == R.id.menu_edit_tags)
                menu.performItemClick(null, p, 0);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_editLyrics).performClick();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("One", ((TextView) editor.findViewById(R.id.textView_title)).getText().toString());
        EditText text = (EditText) editor.findViewById(R.id.editText_lyrics);
        assertEquals("La la la", text.getText().toString());

        editor.findViewById(R.id.button_searchGoogle).performClick();
        // The editor's search uses the file's title and artist, One and Alpha.
        assertEquals("http://www.google.com/search?q=One+Alpha+lyrics", searchPage().getLastLoadedUrl());
        text.setText("Oh oh oh");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Reads the file anew, so the lyrics must have been written into the tag.
        assertEquals("Oh oh oh", AudioFileIO.read(one).getTag().getFirst(FieldKey.LYRICS));
    }

    /** The web view of the lyrics search dialog that is open now. */
    private ShadowWebView searchPage() throws Exception {
        // Idling first lets the dialog opened by the last click show its web view.
        idle();
        return shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView));
    }

    private RecyclerView list() {
        return (RecyclerView) album.findViewById(R.id.recycler);
    }

    /**
     * Depth-first search for the first TextView whose text starts with the given text; gives null
     * if none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static void idle() throws Exception {
        // Twenty rounds of idling, with 10 ms sleeps between them, give work running outside the
        // main looper time to post results before the next round.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
