/*
 * Loads a cached artist image under the file name that matches the DownloadHighres setting. On a
 * miss it runs ArtistImageFetcher synchronously to write the file, but this call still returns
 * null, so the image appears on the next load.
 */
package de.melmemex.flatnote.art;

import android.content.Context;
import android.graphics.Bitmap;

import de.melmemex.flatnote.MyApplication;

public class ArtistImageLoader {
    public static Bitmap loadArtistImage(Context context, String artistName, int width, int height){
        String artistImagePath = context.getCacheDir() + "/ArtistImages/" + artistName + ".png";

        if (!((MyApplication)context.getApplicationContext()).getSettings().getBoolean("DownloadHighres")) {
            artistImagePath = context.getCacheDir() + "/ArtistImages/" + artistName + "-small.png";
        }

        Bitmap artistImage = AlbumArtLoader.loadAlbumArtFile(context, artistImagePath, width, height);

        if (artistImage == null){
            // Download the artist image now
            ArtistImageFetcher.fetchArtistImage(context, artistName, width);
        }

        return artistImage;
    }
}
