/*
 * Downloads an image for an artist name into the ArtistImages folder of the app cache, where
 * ArtistImageLoader later reads it. fetchArtistImage checks the Wi-Fi-only setting and an
 * in-progress list, then queries the ArtSearchUrl service through fetchJson. It hands the returned
 * image list to saveArtistImage, which picks one by size and streams it to a file. Each request
 * carries a bearer token that refreshAccessToken fetches from ArtistImageTokenUrl and keeps in
 * static fields until shortly before it expires; all this state is static and shared by every
 * caller.
 */
package de.melmemex.flatnote.art;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import de.melmemex.flatnote.MyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistImageFetcher {
    /**
     * The bearer token sent with each request; it is replaced only after a successful token fetch.
     */
    private static String accessToken = "";
    /**
     * Epoch milliseconds after which refreshAccessToken fetches a new token; the starting 0 forces
     * a fetch on first use.
     */
    private static long tokenExpiryTime = 0;

    /**
     * Artist names whose fetch is under way, so a second call for the same name returns null at
     * once instead of starting another download.
     */
    private static ArrayList<String> activeRequests = new ArrayList<>();

    /**
     * Always returns null, and the downloaded image becomes visible through ArtistImageLoader on a
     * later load. Returns early with no network access when artistName is null, when
     * DownloadWifiOnly is set and there is no active network or it is mobile, or when the name is
     * already being fetched.
     */
    public static Bitmap fetchArtistImage(Context context, String artistName, int width){
        if (artistName == null) {
            return null;
        }

        if (((MyApplication)context.getApplicationContext()).getSettings().getBoolean("DownloadWifiOnly")) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork == null || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE ||
                    activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE_DUN) {
                return null;
            }
        }

        if (activeRequests.contains(artistName)){
            return null;
        }

        // The name is removed again on both return paths below.
        activeRequests.add(artistName);

        URL endpoint = null;
        try {
            // Slashes become spaces before URL-encoding, and the query asks only for artists. If
            // building the URL fails, endpoint stays null and fetchJson returns an empty array,
            // which ends the call below.
            endpoint = new URL(((MyApplication)context.getApplicationContext()).getSettings().getString("ArtSearchUrl") + "?q="
                    + URLEncoder.encode(artistName.replaceAll("/", " "), "UTF-8")
                    + "&type=artist");
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JSONArray images = fetchJson(context, endpoint);

        if (images == null || images.length() == 0) {
            activeRequests.remove(artistName);
            return null;
        }

        // The image is only saved to the cache here
        saveArtistImage(context, artistName, images);

        activeRequests.remove(artistName);

        return null;
    }

    /**
     * With DownloadHighres it takes the first image with a side over 500 and saves it as
     * "<name>.png"; otherwise it takes the first with a side strictly between 100 and 500 and
     * saves it as "<name>-small.png", the names ArtistImageLoader looks for. Example: images of
     * 640x640, 300x300 and 64x64 give 640x640 or 300x300. With no match the first image is used.
     * Returns the written path, or null when nothing could be chosen, created or downloaded.
     */
    private static String saveArtistImage(Context context, String artistName, JSONArray images) {
        refreshAccessToken(context);

        String artistImageUrl = null;
        String fileName = "";
        if (((MyApplication)context.getApplicationContext()).getSettings().getBoolean("DownloadHighres")){
            fileName = artistName + ".png";
            for (int i = 0; i < images.length(); i++) {
                try {
                    JSONObject img = images.getJSONObject(i);

                    int height = img.getInt("height");
                    int width = img.getInt("width");

                    if (height > 500 || width > 500){
                        artistImageUrl = img.getString("url");

                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            fileName = artistName + "-small.png";
            for (int i = 0; i < images.length(); i++) {
                try {
                    JSONObject img = images.getJSONObject(i);

                    int height = img.getInt("height");
                    int width = img.getInt("width");

                    if ((height < 500 && height > 100) || (width < 500 && width > 100)){
                        artistImageUrl = img.getString("url");

                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (artistImageUrl == null){
            // fetch the first image, if there is no suitable one
            try {
                artistImageUrl = images.getJSONObject(0).getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (artistImageUrl == null){
            return null;
        }

        // Create folder and artistimage
        String artistImagePath = context.getCacheDir() + "/ArtistImages/" + fileName;

        File folder = new File(context.getCacheDir() + "/ArtistImages/");

        if (!folder.exists()) {
            folder.mkdirs();
        }

        File artistImage = new File(artistImagePath);

        // The canonical-path check rejects artist names such as "../x" that would resolve outside
        // ArtistImages.
        if (!isInsideFolder(folder, artistImage)) {
            Log.e("ARTIST_IMAGE_DOWNLOADER", "Invalid artist image file name!");
            return null;
        }

        if (!artistImage.exists()) {
            try {
                artistImage.createNewFile();
            } catch (IOException e) {
                Log.e("ARTIST_IMAGE_DOWNLOADER", "Couldn't create File!");

                if (artistImage.exists() && !artistImage.isDirectory()){
                    artistImage.delete();
                }

                return null;
            }
        }

        FileOutputStream fos = null;
        try {
            // Opening the stream truncates an existing file, so a re-download overwrites the
            // earlier image.
            fos = new FileOutputStream(artistImage);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fos == null)
            return null;

        // The token is checked again before the download, which only fetches a new one if it
        // expired since this method began.
        refreshAccessToken(context);

        URL url = null;
        try {
            url = new URL(artistImageUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedOutputStream out = new BufferedOutputStream(fos);

            byte[] buf = new byte[1024];

            int count = 0;
            // read returns -1 at the end of the stream, which ends the copy.
            while ((count = in.read(buf)) > 0)
                out.write(buf, 0, count);
            out.close();
            in.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return artistImagePath;
    }

    /**
     * Compares canonical paths, which resolve "..", and appends a trailing separator so a sibling
     * such as "ArtistImages2" does not count as inside. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the whole response and returns artists.items[0].images. A null endpoint, a network
     * error, malformed JSON or an empty items list all give an empty array, which the caller
     * treats as no result.
     */
    private static JSONArray fetchJson(Context context, URL endpoint) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        if (endpoint == null) {
            return new JSONArray();
        }

        refreshAccessToken(context);

        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) endpoint.openConnection();
            urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            int bit;
            do {
                bit = in.read();

                if (bit != -1)
                    byteArrayOutputStream.write((byte) bit);
            } while (bit != -1);

            String response = byteArrayOutputStream.toString();

            in.close();
            byteArrayOutputStream.close();

            JSONObject json = new JSONObject(response);

            return json.getJSONObject("artists").getJSONArray("items").getJSONObject(0).getJSONArray("images");
        } catch (IOException e) {
            return new JSONArray();
        } catch (JSONException e) {
            return new JSONArray();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Does nothing while the cached token is still valid. Otherwise it requests
     * ArtistImageTokenUrl without authorisation and stores access_token. Any failure keeps the
     * previous token and expiry, so the next call tries again.
     */
    private static void refreshAccessToken(Context context) {
        if (System.currentTimeMillis() < tokenExpiryTime){
            return;
        }

        URL endpoint;
        try {
            endpoint = new URL(((MyApplication)context.getApplicationContext()).getSettings().getString("ArtistImageTokenUrl"));
        } catch (MalformedURLException malEx) {
            return;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) endpoint.openConnection();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            int bit;
            do {
                bit = in.read();

                if (bit != -1)
                    byteArrayOutputStream.write((byte) bit);
            } while (bit != -1);

            String response = byteArrayOutputStream.toString();

            in.close();
            byteArrayOutputStream.close();

            JSONObject json = new JSONObject(response);

            String token = json.getString("access_token");
            long expiresIn = json.getLong("expires_in");

            // expires_in is in seconds, and multiplying by 999 instead of 1000 ends validity
            // slightly early: 3600 gives 3,596,400 ms, 3.6 s before the server's expiry.
            tokenExpiryTime = System.currentTimeMillis() + (expiresIn * 999);
            accessToken = token;
        } catch (IOException e) {
            return;
        } catch (JSONException e) {
            return;
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
