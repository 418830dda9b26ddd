/*
 * Loads album cover bitmaps for a Song, either from the picture embedded in its audio file or from
 * image files in the song's folder, and falls back to AlbumArtDownloader when the DownloadMissing
 * setting allows it. It also offers helpers that blur, darken, lighten, square or center-crop
 * bitmaps. Every loader first reads only the image bounds, passes them to calculateInSampleSize,
 * then decodes at the reduced size. Settings read from MyApplication decide HQ sizing, folder
 * preference, folder searching and the lower-memory ARGB_4444 format. A missing context, missing
 * art or an OutOfMemoryError during decoding ends in a null result.
 */
package de.melmemex.flatnote.art;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.db.Song;

import java.io.File;
import java.io.IOException;

public class AlbumArtLoader {

    /**
     * Doubles the factor while half the height or half the width, divided by it, still exceeds the
     * request. Example: a 2000x1500 image for a 300x300 request gives halves 1000 and 750; factor
     * 2 leaves 500 and 375, factor 4 leaves 250 and 187, so 4 is returned and the decode is
     * 500x375. An image already within the request, or unknown bounds of -1, returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    || (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Blurs a copy reduced to 40% of each side, so a 500x500 input comes back as a 200x200 blurred
     * bitmap, and the fixed radius covers a larger share of the smaller picture. RenderScript
     * objects hold native memory, which is why all four are destroyed before returning. Null input
     * returns null.
     */
    public static Bitmap blurBitmap(Context context, Bitmap original) {
        if (original == null) {
            return null;
        }

        // Shrink the bitmap before blurring
        int width = Math.round(original.getWidth() * 0.4f);
        int height = Math.round(original.getHeight() * 0.4f);
        original = Bitmap.createScaledBitmap(original, width, height, false);

// Create another bitmap that will hold the results of the filter.
        Bitmap blurredBitmap = Bitmap.createBitmap(original);

// Create the Renderscript instance that will do the work.
        RenderScript rs = RenderScript.create(context);

//Load up an instance of the specific script that we want to use.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

// Allocate memory for Renderscript to work with
        Allocation input = Allocation.createFromBitmap(rs, original);
        Allocation output = Allocation.createFromBitmap(rs, blurredBitmap);

//Set the blur radius
        script.setRadius(7.5f);

        script.setInput(input);

//Start the ScriptIntrinisicBlur
        script.forEach(output);

//Copy the output to the blurred bitmap
        output.copyTo(blurredBitmap);

// Free the native memory of this blur
        input.destroy();
        output.destroy();
        script.destroy();
        rs.destroy();

        return blurredBitmap;
    }

    /**
     * Draws artwork stretched onto a new size-by-size bitmap. The canvas matrix scales around the
     * centre and the bitmap is drawn with its own centre at that pivot, so after scaling it spans
     * the whole square. Example: 400x200 art with size 300 gives scales 0.75 and 1.5 and offset
     * (-50, 50), and the drawn box -50..350 by 50..250 maps to 0..300 on both axes. Non-square art
     * is distorted, not cropped.
     */
    private static Bitmap scaleToSquare(Context context, Bitmap artwork, int size){
        if (artwork == null){
            return null;
        }

        Bitmap extendedArtwork = null;

        try{
            // ARGB_8888 is used unless LowMemArtworks is set or there is no context, in which case
            // ARGB_4444 halves the memory per pixel.
            extendedArtwork = Bitmap.createBitmap(size, size, (context != null
                    && !((MyApplication)context.getApplicationContext()).getSettings().getBoolean("LowMemArtworks")
                    ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444));
        }catch (OutOfMemoryError oom){
            // Fuck this image!
            System.gc();
            return null;
        }

        float scaleX = size / (float)artwork.getWidth();
        float scaleY = size / (float)artwork.getHeight();
        float pivotX = size/2f;
        float pivotY = size/2f;

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(extendedArtwork);
        canvas.setMatrix(matrix);

        float offsetX = pivotX - (artwork.getWidth()/2);
        float offsetY = pivotY - (artwork.getHeight()/2);

        canvas.drawBitmap(artwork, offsetX, offsetY, new Paint(Paint.FILTER_BITMAP_FLAG));

        return extendedArtwork;
    }

    /**
     * The embedded picture is used first, unless PreferFolders and SearchFolders are both set;
     * then folder art is tried first and the embedded picture only when none is found. When the
     * file has no embedded picture, findFolderArt decides, and it may download. The result keeps
     * the image's aspect ratio and is only downsampled by powers of two, so it can be larger than
     * width by height.
     */
    public static Bitmap loadAlbumArt(Context context, Song song, int width, int height){
        if (context == null) {
            return null;
        }

        if (!((MyApplication)context.getApplicationContext()).getSettings().getBoolean("AlbumArtHQ")){
            // Without AlbumArtHQ the target shrinks by 1.75, and the compound assignment truncates
            // back to int, so 500 becomes 285.
            width /= 1.75f;
            height /= 1.75f;
        }

        if (((MyApplication)context.getApplicationContext()).getSettings().getBoolean("PreferFolders")
                && ((MyApplication)context.getApplicationContext()).getSettings().getBoolean("SearchFolders")) {
            Bitmap folderArt = findFolderArt(context, song, width, height);

            if (folderArt != null) {
                return folderArt;
            }
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        byte[] songImage = null;
        // With this flag the first decode only fills outWidth and outHeight and allocates no
        // pixels.
        opt.inJustDecodeBounds = true;

        if (song.path != null) {
            // IllegalArgumentException must be caught before its superclass RuntimeException or
            // the code would not compile; other runtime failures from the retriever are dropped
            // and leave songImage null.
            try {
                retriever.setDataSource(song.path);
                songImage = retriever.getEmbeddedPicture();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            } catch (RuntimeException re) {
            }
        }

        // Released before the branch below so the retriever is freed whether or not a picture was
        // found.
        try { retriever.release(); } catch (IOException e) { } // declared since API 29

        if (songImage == null || songImage.length == 0){
            return findFolderArt(context, song, width, height);
        }

        BitmapFactory.decodeByteArray(songImage, 0, songImage.length, opt);

        // The sample size comes from the bounds just read. inJustDecodeBounds must then be
        // cleared, or the second decode would again return no bitmap.
        opt.inSampleSize = calculateInSampleSize(opt, width, height);
        opt.inJustDecodeBounds = false;
        opt.inMutable = false;

        // LowMemArtworks asks for ARGB_4444, two bytes per pixel instead of four.
        if (((MyApplication)context.getApplicationContext()).getSettings().getBoolean("LowMemArtworks")) {
            opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
        }

        try {
            return BitmapFactory.decodeByteArray(songImage, 0, songImage.length, opt);
        }catch (OutOfMemoryError oom){
            // what now..
            System.gc();
            return null;
        }
    }

    /**
     * Decodes an image file with the same HQ scaling, bounds pass and LowMemArtworks format as
     * loadAlbumArt. A missing or unreadable file leaves the bounds at -1, so the sample size stays
     * 1 and the final decode returns null, which callers treat as absent art.
     */
    public static Bitmap loadAlbumArtFile(Context context, String artPath, int width, int height){
        if (context == null) {
            return null;
        }

        if (!((MyApplication)context.getApplicationContext()).getSettings().getBoolean("AlbumArtHQ")){
            width /= 1.75f;
            height /= 1.75f;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();

        opt.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(artPath, opt);

        opt.inSampleSize = calculateInSampleSize(opt, width, height);
        opt.inJustDecodeBounds = false;
        opt.inMutable = false;

        if (((MyApplication)context.getApplicationContext()).getSettings().getBoolean("LowMemArtworks")) {
            opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
        }

        return BitmapFactory.decodeFile(artPath, opt);
    }

    /**
     * Draws bm onto itself through a LightingColorFilter that multiplies each colour channel by
     * 0x3F/0xFF, about a quarter, so a channel of 200 becomes about 49. bm must be mutable because
     * a Canvas cannot wrap an immutable bitmap, and the same object is returned.
     */
    public static Bitmap darkenBitmap(Bitmap bm) {
        if (bm == null) {
            return null;
        }

        Canvas canvas = new Canvas(bm);

        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(0xFF3F3F3F, 0));
        canvas.drawBitmap(bm, new Matrix(), paint);

        return bm;
    }

    /**
     * Looks for art next to the song's file. If only DownloadMissing is set, it checks for the
     * files the downloader saves and otherwise downloads. If SearchFolders is set, it picks the
     * widest matching image over 100 pixels and falls back to a download when DownloadMissing
     * allows. Returns null when neither setting is on, the song has no path, or the folder lists
     * no files.
     */
    private static Bitmap findFolderArt(Context context, Song song, int width, int height){
        if (song.path == null) {
            return null;
        }

        if (context == null) {
            return null;
        }

        if (!((MyApplication)context.getApplicationContext()).getSettings().getBoolean("SearchFolders")
                && !((MyApplication)context.getApplicationContext()).getSettings().getBoolean("DownloadMissing")) {
            return null;
        }

        String songPath = song.path;

        // The folder is everything before the last slash, so "/music/a/b.mp3" gives "/music/a".
        String dir = songPath.substring(0, songPath.lastIndexOf("/"));

        // listFiles returns null when the path is not a readable directory.
        File[] files = new File(dir).listFiles();

        // An emptied folder (the song's file gone too) has no art either
        if (files == null || files.length == 0) {
            Log.e("ALBUM_ART_LOADER", "No files in songPath.. WTF?!");
            return null;
        }

        // Widths are kept per file index, and entries that are never examined stay 0.
        int[] widths = new int[files.length];

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Each candidate is only bounds-decoded, so opt.outWidth gives its width without loading
        // pixels; a file that fails to decode yields -1.
        opt.inJustDecodeBounds = true;

        if (!((MyApplication)context.getApplicationContext()).getSettings().getBoolean("SearchFolders")
                && ((MyApplication)context.getApplicationContext()).getSettings().getBoolean("DownloadMissing")){
            // Named as AlbumArtDownloader saves it
            String mixName = (song.artist + " - " + song.album).replaceAll("/", " ");
            // The -small variant is checked before the full-size one. Slashes become spaces so a
            // name such as "AC/DC" cannot add a path segment.
            File mixedSmall = new File(dir + "/" + mixName + "-small.png");

            if (mixedSmall.exists()){
                Bitmap mixBitmap = loadAlbumArtFile(context, dir + "/" + mixName + "-small.png", width, height);

                if (mixBitmap == null) {
                    return AlbumArtDownloader.downloadAlbumArt(context, song, width);
                }

                return mixBitmap;
            }

            File mixedLarge = new File(dir + "/" + mixName + ".png");

            if (mixedLarge.exists()) {
                Bitmap mixBitmap = loadAlbumArtFile(context, dir + "/" + mixName + ".png", width, height);

                if (mixBitmap == null) {
                    return AlbumArtDownloader.downloadAlbumArt(context, song, width);
                }

                return mixBitmap;
            }

            return AlbumArtDownloader.downloadAlbumArt(context, song, width);
        }

        // Index 0 starts as the choice. widths[0] stays 0 unless the first file itself matches, so
        // the check after the loop rejects it when nothing qualified.
        int foundImgIndex = 0;

        for (int i = 0; i < files.length; i++){
            File file = files[i];

            String fileLowerCase = file.getName().toLowerCase();

            // Extension and keyword tests are substring matches on the lower-cased name. The album
            // name is compared with all whitespace removed on both sides, so "Abbey Road.jpg"
            // matches the album "Abbey Road".
            if (fileLowerCase.contains(".jpg") || fileLowerCase.contains(".png") || fileLowerCase.contains(".bmp")){
                if (fileLowerCase.contains("folder") ||
                        fileLowerCase.contains("album") ||
                        fileLowerCase.contains("cover") ||
                        fileLowerCase.contains("front") ||
                        fileLowerCase.replaceAll("\\s", "").contains(song.album.toLowerCase().replaceAll("\\s", ""))){
                    // Names containing "back" are skipped even when another keyword matches, as in
                    // "cover back.jpg".
                    if (fileLowerCase.contains("back")){
                        continue;
                    }

                    BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
                    widths[i] = opt.outWidth;

                    // Keeps the widest candidate over 100 pixels: with cover.jpg at 600 and
                    // folder.png at 300, cover.jpg wins in either listing order.
                    if (widths[i] > 100 && widths[i] > widths[foundImgIndex]){
                        foundImgIndex = i;
                    }
                }
            }
        }

        String songImageName = files[foundImgIndex].getAbsolutePath();
        if (widths[foundImgIndex] > 100) {
            Bitmap bmp = loadAlbumArtFile(context, songImageName, width, height);

            // An image that qualified but fails to decode still falls back to a download when
            // DownloadMissing is on.
            if (bmp == null && ((MyApplication)context.getApplicationContext()).getSettings().getBoolean("DownloadMissing")){
                bmp = AlbumArtDownloader.downloadAlbumArt(context, song, width);
            }

            return bmp;
        }else{
            // Download it!
            if (((MyApplication)context.getApplicationContext()).getSettings().getBoolean("DownloadMissing")){
                return AlbumArtDownloader.downloadAlbumArt(context, song, width);
            }
        }

        return null;
    }

    /**
     * Uses the same search order as loadAlbumArt, but each result goes through scaleToSquare, so
     * the returned bitmap is width by width and height only affects the sample size. When
     * preferred folder art is missing, scaleToSquare returns null and the embedded picture is
     * tried next.
     */
    public static Bitmap loadAlbumArtScaled(Context context, Song song, int width, int height){
        if (context == null) {
            return null;
        }

        if (!((MyApplication)context.getApplicationContext()).getSettings().getBoolean("AlbumArtHQ")){
            width /= 1.75f;
            height /= 1.75f;
        }

        // Try a folder image first
        if (((MyApplication)context.getApplicationContext()).getSettings().getBoolean("PreferFolders")
                && ((MyApplication)context.getApplicationContext()).getSettings().getBoolean("SearchFolders")) {
            Bitmap folderArt = findFolderArt(context, song, width, height);
            Bitmap generatedArt = scaleToSquare(context, folderArt, width);
            if (generatedArt != null) {
                return generatedArt;
            }
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        byte[] songImage = null;

        opt.inJustDecodeBounds = true;

        if (song.path != null) {
            try {
                retriever.setDataSource(song.path);
                songImage = retriever.getEmbeddedPicture();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            } catch (RuntimeException re) {
            } catch (OutOfMemoryError oom){
                // An OutOfMemoryError while reading the embedded picture leaves songImage null, so
                // the folder search below runs instead.
                System.gc();
            }
        }

        try { retriever.release(); } catch (IOException e) { } // declared since API 29

        if (songImage == null || songImage.length == 0){
            Bitmap foundArt = findFolderArt(context, song, width, height);

            return scaleToSquare(context, foundArt, width);
        }

        BitmapFactory.decodeByteArray(songImage, 0, songImage.length, opt);

        opt.inSampleSize = calculateInSampleSize(opt, width, height);
        opt.inJustDecodeBounds = false;
        opt.inMutable = false;


        if (((MyApplication)context.getApplicationContext()).getSettings().getBoolean("LowMemArtworks")) {
            opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
        }

        Bitmap originalResult = null;

        System.gc();

        try {
            originalResult = BitmapFactory.decodeByteArray(songImage, 0, songImage.length, opt);

            return scaleToSquare(context, originalResult, width);
        }catch (OutOfMemoryError oom){
            // you're killin me really
            System.gc();
            return null;
        }
    }

    /**
     * Multiplies the channels by 1 and adds 0x3F to each, clamped at 255, so 100 becomes 163 and
     * 200 becomes 255. Like darkenBitmap, it draws in place and needs a mutable bitmap.
     */
    public static Bitmap lightenBitmap(Bitmap bm) {
        if (bm == null) {
            return null;
        }

        Canvas canvas = new Canvas(bm);

        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x3F3F3F));
        canvas.drawBitmap(bm, new Matrix(), paint);

        return bm;
    }

    /**
     * Takes height before width. Scales source to cover the new size, centres it and crops the
     * overflow. Example: 400x200 into 100x100 gives scales 0.25 and 0.5; 0.5 yields a 200x100
     * image placed at left -50, so 50 pixels are cut from each side. The result uses source's
     * pixel config.
     */
    public static Bitmap centerCropBitmap(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }
}
