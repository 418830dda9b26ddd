/*
 * Boots the app the way the launcher would and dumps what it shows. If the "music" system property
 * names a folder, that folder is scanned into the library first. The playback service is then
 * registered so that bindService reaches it, and the package's launch activity is built and set
 * up. Next the visible texts of its window, and of any dialog that is showing, are printed depth
 * first, along with the class of any activity the screen started. Last, the decor view is drawn
 * into target/screen.png.
 */
package de.melmemex.flatnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: `mvn -q test -Dtest=StartApp [-Dmusic=DIR]` opens the launcher activity under
 * Robolectric, prints the texts on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String music = System.getProperty("music");
        // The scan runs only when the property is given; without it the library stays as a fresh
        // install leaves it.
        if (music != null)
            TestFiles.scan(app, new File(music));
        // This has to come before the activity is set up, so that the activity's bindService call
        // finds the service's binder.
        TestFiles.playbackService();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent rather than being fixed in the code,
        // so the run follows whichever activity carries the launcher entry.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        TestFiles.await(() -> true);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // A showing dialog sits in a window of its own, not under the activity's decor view, so
        // its texts are printed as a separate pass.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Peeking leaves the intent in Robolectric's queue of started activities and only reports
        // it.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null)
            System.out.println("started: " + next.getComponent().getShortClassName());
        // The bitmap takes the size of the laid-out decor view, so it follows the screen size and
        // density that the class's qualifiers set.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static void printTexts(View v) {
        // A view that is not visible is skipped together with its whole subtree; the children of a
        // visible group are each checked on their own.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Empty TextViews print nothing, so no blank lines appear between the texts.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
