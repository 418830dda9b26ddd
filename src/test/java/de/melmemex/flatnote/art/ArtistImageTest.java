/*
 * Tests the artist image on ArtistDetailActivity. setUp serves Alpha.png, 640 wide, from a
 * MusicWebService and points both token URLs and the search URL at it. It zeroes the static token
 * expiries of ArtistImageFetcher and AlbumArtDownloader, scans one Alpha WAV and looks up the
 * artist's id in the ArtistList table for the opening Intent. The test opens the screen twice,
 * first to fetch the image into the app cache and then to see it shown. Finally it drives the
 * toolbar menu to replace the image and then delete it.
 */
package de.melmemex.flatnote.art;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.activity.ArtistDetailActivity;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.stubs.MusicWebService;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static de.melmemex.flatnote.art.AlbumArtDownloadTest.image;
import static de.melmemex.flatnote.art.AlbumArtDownloadTest.network;
import static de.melmemex.flatnote.art.AlbumArtDownloadTest.width;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtistImageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private MusicWebService service;
    private Intent open;

    @Before
    public void setUp() throws Exception {
        File web = tmp.newFolder("web");
        // The service file is named after the artist alone.
        image(new File(web, "Alpha.png"), 640);
        service = new MusicWebService(web, 0);
        Settings2 settings = ((MyApplication) context).getSettings();
        settings.setString("ArtistImageTokenUrl", service.tokenUrl());
        settings.setString("AlbumArtTokenUrl", service.tokenUrl());
        settings.setString("ArtSearchUrl", service.searchUrl());
        // a fresh start of the app: no token from another test's stand-in
        ReflectionHelpers.setStaticField(ArtistImageFetcher.class, "tokenExpiryTime", 0L);
        ReflectionHelpers.setStaticField(AlbumArtDownloader.class, "tokenExpiry", 0L);
        network(ConnectivityManager.TYPE_WIFI);

        File music = tmp.newFolder("Music");
        TestFiles.wav(music, "one.wav", 1, "One", "Alpha", "First", "1");
        TestFiles.scan(context, music);
        // The artist's row id is read after the scan, and ArtistDetailActivity receives it in the
        // ArtistID extra.
        Cursor c = new MusicLibrary(context).getSongDatabase().query("ArtistList", new String[]{"_id"},
                "artist_name = ?", new String[]{"Alpha"}, null, null, null);
        c.moveToFirst();
        open = new Intent(context, ArtistDetailActivity.class).putExtra("ArtistID", c.getLong(0));
        c.close();
        TestFiles.playbackService();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** The width of the bitmap the artist screen shows once its posted update ran (0: none yet). */
    private static int shown(Activity activity) {
        // Runs main-looper tasks due within the next 100 ms, so a posted image update is applied
        // before the view is read. TestFiles.await calls this repeatedly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ImageView view = activity.findViewById(R.id.imageView_toolbarArtistImage);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void imageIsFetchedIntoTheCacheShownNextTimeAndTheMenuChangesAndDeletesIt() throws Exception {
        File cached = new File(context.getCacheDir(), "ArtistImages/Alpha.png");
        File small = new File(context.getCacheDir(), "ArtistImages/Alpha-small.png");
        Robolectric.buildActivity(ArtistDetailActivity.class, open).setup();
        // The first opening only fetches: the full 640-pixel file lands in ArtistImages under the
        // cache dir, named after the artist.
        TestFiles.await(() -> width(cached) == 640);

        final ArtistDetailActivity activity = Robolectric.buildActivity(ArtistDetailActivity.class, open).setup().get();
        // The second opening shows the cached image 320 wide, half the width of the file.
        TestFiles.await(() -> shown(activity) == 320);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_change_artist_image, 0);
        // The change action starts an ACTION_PICK for a result; the shadow hands back that Intent
        // so a result can be delivered to it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = tmp.newFile("picked.png");
        image(picked, 200);
        // The picked 200-pixel image replaces the cached file at its own width, and the small file
        // is rewritten at the app bar height in pixels.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(200, width(cached));
        assertEquals(context.getResources().getDimensionPixelSize(R.dimen.app_bar_height), width(small));

        // Delete removes both the full and the small file.
        toolbar.getMenu().performIdentifierAction(R.id.menu_delete_artist_image, 0);
        assertFalse(cached.exists());
        assertFalse(small.exists());
    }
}
