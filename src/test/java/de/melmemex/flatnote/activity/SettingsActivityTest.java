/*
 * Tests the settings screen under Robolectric: navigation from the main page to its six sub-pages,
 * switching language, and how each sub-page stores its switches, pickers and dialogs in Settings2
 * and applies them. setUp opens one screen through an ActivityController. Tests call
 * controller.get() again after any step that recreates the screen, such as a language, dark-skin,
 * navigation-bar or colour change. Rows are found by the text they show: find() walks the view
 * tree, row() climbs to the enclosing RippleFrame, and tap() clicks that frame and lets the main
 * looper run. Rows for Plus show their hint unless a test turns the licence on, and tearDown turns
 * it off again.
 */
package de.melmemex.flatnote.activity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.service.HeadsetMicroService;
import de.melmemex.flatnote.service.MediaLibraryService;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.rarepebble.colorpicker.ColorPickerView;

import de.melmemex.flatnote.Licence;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.fragment.AboutFragment;
import de.melmemex.flatnote.fragment.AppearanceSettingsFragment;
import de.melmemex.flatnote.fragment.MainSettingsFragment;
import de.melmemex.flatnote.fragment.PlayerSimpleFragment;
import de.melmemex.flatnote.fragment.SettingsAlbumArtFragment;
import de.melmemex.flatnote.fragment.SettingsMediaLibFragment;
import de.melmemex.flatnote.fragment.SettingsPlaybackFragment;
import de.melmemex.flatnote.fragment.SettingsVariousFragment;
import de.melmemex.flatnote.view.RippleFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SettingsActivityTest {
    private Application app;
    private Settings2 settings;
    /**
     * Recreation swaps the activity, so tests read controller.get() anew rather than holding on to
     * one instance.
     */
    private ActivityController<SettingsActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = ((MyApplication) app).getSettings();
        TestFiles.playbackService();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        Licence.setLicensed(false);
    }

    private static void idle() {
        // 50 ms of virtual time, enough for the fragment transactions and dialog clicks that each
        // step posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private Fragment page() {
        // The open page is whichever fragment currently carries this tag; opening a sub-page or
        // going back replaces it.
        return controller.get().getSupportFragmentManager().findFragmentByTag("SettingsFragment");
    }

    /** The view of the open page (or dialog view) showing the text. */
    private static TextView find(View v, String text) {
        // Depth-first search in child order that returns the first TextView whose text equals the
        // given text exactly, or null when none does.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (find(((ViewGroup) v).getChildAt(i), text) != null)
                return find(((ViewGroup) v).getChildAt(i), text);
        return null;
    }

    private TextView label(String text) {
        TextView label = find(page().getView(), text);
        assertTrue(text, label != null);
        return label;
    }

    private View row(String text) {
        View v = label(text);
        // Climbs the parents to the clickable row; the label must sit inside a RippleFrame, or the
        // climb runs past the root.
        while (!(v instanceof RippleFrame))
            v = (View) v.getParent();
        return v;
    }

    /** Taps the settings row that shows the text. */
    private void tap(String text) {
        row(text).performClick();
        idle();
    }

    /** Whether the row shows the plus-only hint. */
    private boolean hinted(String text) {
        // The hint is searched only within this row, so a hint on another row cannot count.
        View hint = find(row(text), "Only in Flatnote Plus");
        return hint != null && hint.getVisibility() == View.VISIBLE;
    }

    private SwitchCompat toggle(String text) {
        // On switch rows the labelled view is the SwitchCompat itself.
        return (SwitchCompat) label(text);
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void theMainPageOpensTheSixPagesTheLanguageDialogAndThePlusListing() throws Exception {
        // The row text of each page and the fragment class it should open; the toolbar subtitle is
        // expected to repeat the row text.
        String[][] pages = {{"Appearance", AppearanceSettingsFragment.class.getName()},
                {"Playback", SettingsPlaybackFragment.class.getName()}, {"Album art", SettingsAlbumArtFragment.class.getName()},
                {"Media library", SettingsMediaLibFragment.class.getName()}, {"Various", SettingsVariousFragment.class.getName()},
                {"About", AboutFragment.class.getName()}};
        for (String[] p : pages) {
            tap(p[0]);
            assertEquals(p[1], page().getClass().getName());
            assertEquals(p[0], controller.get().getToolbar().getSubtitle().toString());
            controller.get().onBackPressed();
            idle();
            assertTrue(page() instanceof MainSettingsFragment);
        }

        tap("Get Flatnote Plus");
        // The Plus row starts an activity whose data is the listing URL.
        assertEquals("https://play.google.com/store/apps/details?id=de.melmemex.flatnote.plus",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());

        SettingsActivity before = controller.get();
        tap("Language");
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 stores "de"; the screen is recreated in German, which is why the next tap looks
        // for "Sprache".
        languages.getListView().performItemClick(null, 2, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("de", settings.getString("Locale"));
        assertNotSame(before, controller.get());
        assertEquals("Einstellungen", controller.get().getTitle().toString());

        tap("Sprache");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        // Item 0 stores an empty locale, and the title returns to English.
        assertEquals("", settings.getString("Locale"));
        assertEquals("Settings", controller.get().getTitle().toString());
    }

    @Test
    public void appearanceKeepsItsSwitchesAppliesColoursAndThemeAndLocksThePlusRows() throws Exception {
        tap("Appearance");
        // Without the licence these switches show the hint and are disabled, so tapping Dark skin
        // leaves it off.
        for (String locked : new String[]{"Dark skin", "Translucent skin", "Fixed colour"}) {
            assertTrue(locked, hinted(locked));
            assertFalse(locked, toggle(locked).isEnabled());
        }
        tap("Dark skin");
        assertFalse(settings.getBoolean("DarkSkinEnabled"));
        // The card rows accept the tap, but no number picker opens for either orientation.
        for (String locked : new String[]{"Album cards, portrait", "Album cards, landscape", "Artist cards, portrait", "Artist cards, landscape"}) {
            assertTrue(locked, hinted(locked));
            tap(locked);
        }
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("NumberPickerDialogPort"));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("NumberPickerDialogLand"));

        // The row for older devices shows only with the coloured notification on.
        assertEquals(View.GONE, row("Notification colours for older devices").getVisibility());
        tap("Coloured notification");
        assertEquals(View.VISIBLE, row("Notification colours for older devices").getVisibility());

        // Both switches start off, so one tap each turns them on.
        tap("Show the track counter");
        tap("Hide the menu buttons in lists");
        assertTrue(settings.getBoolean("ShowTrackCounter") && settings.getBoolean("HideContextMenuButton"));
        tap("Now playing theme");
        ShadowDialog.getLatestDialog().findViewById(R.id.theme_simple).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Simple", settings.getString("NowPlayingTheme"));

        SettingsActivity before = controller.get();
        // This switch recreates the screen; the recreated page still shows the other stored
        // switches as on.
        tap("Tint the navigation bar");
        assertTrue(settings.getBoolean("TintNavigationBar"));
        assertNotSame(before, controller.get());
        assertTrue(toggle("Show the track counter").isChecked());

        before = controller.get();
        tap("Choose the colour");
        // The colour picker is the first child of the dialog's custom frame.
        ViewGroup picker = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom);
        ((ColorPickerView) picker.getChildAt(0)).setColor(Color.BLUE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.BLUE, (int) settings.getInteger("FixedColor"));
        assertNotSame(before, controller.get());

        // A new screen picks its player fragment from the stored NowPlayingTheme "Simple".
        SettingsActivity fresh = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(fresh.getSupportFragmentManager().findFragmentByTag("PlayerFragment") instanceof PlayerSimpleFragment);
    }

    @Test
    public void withPlusTheDarkSkinRecreatesTheScreenAndTheCardPickersKeepTheirColumns() throws Exception {
        Licence.setLicensed(true);
        tap("Appearance");
        // With the licence on, none of the locked rows shows its hint.
        assertFalse(hinted("Dark skin") || hinted("Album cards, portrait") || hinted("Artist cards, landscape"));
        tap("Dark skin");
        assertTrue(settings.getBoolean("DarkSkinEnabled"));
        TypedValue light = new TypedValue();
        controller.get().getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        // Dark skin recreates the screen with a theme whose isLightTheme attribute resolves to 0.
        assertEquals(0, light.data);

        tap("Album cards, portrait");
        NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker);
        // Cards per row go up to 5; the row then shows the chosen count.
        assertEquals(5, picker.getMaxValue());
        picker.setValue(3);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, (int) settings.getInteger("AlbumCardsPortrait"));
        assertTrue(find(row("Album cards, portrait"), "Albums per row: 3") != null);

        tap("Artist cards, landscape");
        picker = ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker);
        picker.setValue(5);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(5, (int) settings.getInteger("ArtistCardsLandscape"));
        assertTrue(find(row("Artist cards, landscape"), "Artists per row: 5") != null);
    }

    /** Whether the service was started since the last look. */
    private boolean started(Class<?> service) {
        // Takes started-service intents off the queue until it finds a match; taken intents are
        // gone, so a later call only sees starts made after that match.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(service.getName()))
                return true;
        return false;
    }

    @Test
    public void thePlaybackAlbumArtAndVariousPagesKeepTheirValuesAndApplyThem() throws Exception {
        tap("Playback");
        // Gapless starts on and the other two start off; one tap each flips them.
        tap("Gapless playback");
        tap("Keep the screen on");
        tap("Play when headphones are plugged in");
        assertTrue(started(HeadsetMicroService.class));
        assertFalse(settings.getBoolean("GaplessPlayback"));
        assertTrue(settings.getBoolean("KeepScreenOn") && settings.getBoolean("StartOnHeadSetPlug"));
        SettingsActivity fresh = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A new screen reads KeepScreenOn and sets the window flag.
        assertTrue((fresh.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.get().onBackPressed();
        idle();

        tap("Album art");
        for (String locked : new String[]{"Prefer folder images", "Blur the album art"}) {
            assertTrue(locked, hinted(locked) && !toggle(locked).isEnabled());
        }
        tap("High quality");
        assertTrue(settings.getBoolean("AlbumArtHQ"));
        controller.get().onBackPressed();
        idle();

        tap("Various");
        tap("Swipe the album art to skip");
        assertFalse(settings.getBoolean("SwipeToSkip"));
        tap("Recently added: days");
        NumberPicker days = ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker);
        // Recently-added days go up to 14.
        assertEquals(14, days.getMaxValue());
        days.setValue(3);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, (int) settings.getInteger("RecentlyAddedDays"));
        controller.get().onBackPressed();
        idle();
        // Reopening the page shows the stored values: the switch off and the days as 3.
        tap("Various");
        assertFalse(toggle("Swipe the album art to skip").isChecked());
        assertTrue(find(page().getView(), "3") != null);
    }

    @Test
    public void theMediaLibraryPageOpensTheFoldersReordersTabsAndRescans() throws Exception {
        // A stale row, so the test can see that turning on direct scanning empties SongList.
        new MusicLibrary(app).getSongDatabase().execSQL("INSERT INTO SongList (path, song_name) VALUES (?, ?)", new Object[]{"/old.wav", "Old"});
        // Held in an array so the receiver can count the reload broadcasts.
        int[] reloads = {0};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                reloads[0]++;
            }
        }, MusicLibrary.reloadFilter);
        tap("Media library");
        assertTrue(hinted("Show the folders tab") && !toggle("Show the folders tab").isEnabled());
        tap("Library folders");
        assertEquals(LibraryDirChooserActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        tap("Scan the folders directly");
        assertTrue(settings.getBoolean("IndiScan"));
        assertTrue(started(MediaLibraryService.class));
        assertEquals(1, reloads[0]);
        assertEquals(0, DatabaseUtils.queryNumEntries(new MusicLibrary(app).getSongDatabase(), "SongList"));
        // Ignore .nomedia stays locked for Plus even after direct scanning is turned on.
        assertTrue(hinted("Ignore .nomedia files") && !toggle("Ignore .nomedia files").isEnabled());

        tap("Rescan the library");
        assertTrue(started(MediaLibraryService.class));
        // The rescan sends a second reload broadcast, which makes 2.
        assertEquals(2, reloads[0]);

        tap("Reorder tabs");
        RecyclerView tabs = ShadowDialog.getLatestDialog().findViewById(R.id.recycler);
        // Waits until the dialog has laid out its 3 tab rows.
        TestFiles.await(() -> {
            idle();
            return tabs.getChildCount() == 3;
        });
        View first = tabs.getChildAt(0);
        // Centre of the first row, taking the row to sit at the list's top-left so its own size
        // gives list coordinates.
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Held past the long-press timeout so the row starts to drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Drags 1.2 row heights down in ten steps, moving the first tab below the second.
        for (int i = 1; i <= 10; i++)
            tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + first.getHeight() * 1.2f * i / 10, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.2f, 0));
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        // After the drop the first two tabs have swapped, so slot 0 holds tab 1 and slot 1 holds
        // tab 0.
        assertEquals(1, (int) settings.getInteger("LibTab0"));
        assertEquals(0, (int) settings.getInteger("LibTab1"));
    }

    @Test
    public void theAboutPageShowsTheVersionTheLicencesAndTheCommunityLink() throws Exception {
        tap("About");
        tap("Version");
        // The dialog's text is searched from its window's decor view, because page() only covers
        // the settings page.
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Version 1.2.5") != null);
        press(AlertDialog.BUTTON_POSITIVE);
        tap("Community");
        assertEquals("https://community.example/", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        tap("Open-source licences");
        WebView licences = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        // The licences dialog loads a page from the app assets; opening the asset also checks that
        // the file is packaged.
        assertEquals("file:///android_asset/open_source_licenses.html", shadowOf(licences).getLastLoadedUrl());
        app.getAssets().open("open_source_licenses.html").close();
    }
}
