/*
 * Checks that RingtoneSetter leaves the current ringtone alone when the media store returns no row
 * for the song's copy. A test provider under the media authority answers inserts with no row, and
 * a known ringtone URI is set first. After setRingtone the same URI must be read back.
 */
package de.melmemex.flatnote.art;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import de.melmemex.flatnote.TestFiles;
import de.melmemex.flatnote.db.LibraryScanTest;
import de.melmemex.flatnote.db.Song;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RingtoneSetterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aCopyTheMediaStoreTakesNoRowForLeavesTheRingtoneAsItIs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // this media store answers an insert with no row
        Robolectric.setupContentProvider(LibraryScanTest.MediaStoreProvider.class, "media");
        Uri tone = Uri.parse("content://media/external/audio/media/7");
        // The preset ringtone is the value compared after the call.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, tone);
        Song s = new Song();
        s.title = "One";
        // The song is a real WAV file without tags, so only the store's empty answer stops the
        // change.
        s.path = TestFiles.wav(tmp.getRoot(), "one.wav", 1, null, null, null, null).getPath();

        RingtoneSetter.setRingtone(context, s, RingtoneManager.TYPE_RINGTONE);
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
