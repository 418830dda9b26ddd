package de.melmemex.flatnote.art;

import android.content.Context;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.db.Song;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to find and download album art from Spotify
 */
public class AlbumArtDownloader {

    private static String accessToken = "";
    private static long tokenExpiry;

    private static ArrayList<String> activeFolders = new ArrayList<>();

    /**
     * Find album art for the provided Song object via Spotify API and save it in the song's folder.
     * Only one search per folder runs at a time.
     *
     * @param context Current context
     * @param song Song object to download art for
     * @param reqWidth Unused
     * @return Always null, the image is saved to storage
     */
    public static Bitmap downloadAlbumArt(Context context, Song song, int reqWidth) {

        if ( song == null || song.artist == null || song.album == null )
            return null;

        if ( song.title == null )
            return null;

        // Check if we should only use wifi
        boolean wifiOnly = ((MyApplication)context.getApplicationContext()).getSettings().getBoolean("DownloadWifiOnly");
        if( wifiOnly ) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo= connectivityManager.getActiveNetworkInfo();
            if( networkInfo == null || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN ) {
                return null;
            }
        }

        String folder = song.path.substring(0, song.path.lastIndexOf("/"));

        // We are searching and downloading album art for this folder already!
        if(activeFolders.contains(folder)) {
            return null;
        } else {
            activeFolders.add(folder);
        }

        // Find album art using the albums in search URL of spotify
        URL url = null;

        try {
            url = new URL(((MyApplication)context.getApplicationContext()).getSettings().getString("ArtSearchUrl")+"?q=album:"+ URLEncoder.encode(song.album.replaceAll("/", " "), "UTF-8") +"+artist:"+URLEncoder.encode(song.artist.replaceAll("/", " "), "UTF-8")+"&type=album");
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JSONArray images = queryImages(context, url, song.album);

        // Use tracks if there are no albums
        if(images == null || images.length() == 0) {
            try {
                url = new URL(((MyApplication)context.getApplicationContext()).getSettings().getString("ArtSearchUrl")+"?q=track:"+ URLEncoder.encode(song.title.replaceAll("/", " "), "UTF-8") +"+artist:"+URLEncoder.encode(song.artist.replaceAll("/", " "), "UTF-8")+"&type=track");
            } catch (MalformedURLException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        images = queryImages(context, url, song.album);
        if(images==null || images.length()==0) {
            activeFolders.remove(folder);
            return null;
        }

        activeFolders.remove(folder);
        saveImage(context, song, images);

        return null;
    }

    // Save the image with the Storage Access Framework on Android 5.0 and up if a folder
    // permission was granted, else fall back to the file system
    private static String saveImage(Context context, Song song, JSONArray images) {
        String folder = song.path.substring(0, song.path.lastIndexOf("/"));
        String filename;

        String noRootFolder = folder.replace("/storage/", "");
        if(noRootFolder.contains("/"))
            noRootFolder = noRootFolder.substring(0, noRootFolder.indexOf("/"));

        String imageUrl = null;
        // A slash in a name would point into a subfolder
        filename = (song.artist+" - "+song.album).replaceAll("/", " ");

        if(((MyApplication)context.getApplicationContext()).getSettings().getBoolean("DownloadHighres")) {
            filename = filename + ".png";

            // Get the first image above 500px
            for (int x = 0; x < images.length(); x++) {
                try {
                    JSONObject image = images.getJSONObject(x);
                    int height = image.getInt("height");
                    int width = image.getInt("width");
                    if (height > 500 || width > 500) {
                        imageUrl = image.getString("url");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            filename = filename + "-small.png";

            // Get an image under 500 px but over 100 px
            for (int x = 0; x < images.length(); x++) {
                try {
                    JSONObject image = images.getJSONObject(x);
                    int height = image.getInt("height");
                    int width = image.getInt("width");
                    if ((height < 500 && height > 100) || (width < 500 && width > 100)) {
                        imageUrl = image.getString("url");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Last chance...
        if(imageUrl == null) {
            try {
                imageUrl = images.getJSONObject(0).getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(imageUrl==null)
            return null;

        // The art file has to end up inside the song's folder
        if(!isInsideFolder(folder, filename))
            return null;

        // Get the music folder, use the file system or SAF
        DocumentFile df = null;
        FileOutputStream output = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<UriPermission> uris = context.getContentResolver().getPersistedUriPermissions();
            Uri artFolderUri = null;

            for(int i = 0; i<uris.size(); i++) {
                Uri uri = uris.get(i).getUri();
                if (uri.toString().contains(noRootFolder)) {
                    artFolderUri = uri;
                    break;
                }
            }

            if(artFolderUri!=null) {
                // Folder path inside the granted tree; stays the volume prefix if it can't be split off
                String treeFolder = artFolderUri.getLastPathSegment().split(":")[0] + "/";
                try {
                    treeFolder = folder.split(treeFolder)[1];
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                df = DocumentFile.fromTreeUri(context, artFolderUri);

                // Walk down to the song's folder (a prefix that could not be split off ends in '/')
                String[] folders = treeFolder.split("\\/");
                if(!treeFolder.endsWith("/")) {
                    for(int i = 0; i<folders.length; i++) {
                        if(df == null)
                            return null;
                        df = df.findFile(folders[i]);
                    }
                }
                if(df==null)
                    return null;

                // Reuse an existing file or create a new one and grab an output stream to it
                DocumentFile newFile = df.findFile(filename);
                if(newFile == null || !newFile.exists())
                    newFile = df.createFile("",filename);

                if(newFile==null)
                    return null;

                ParcelFileDescriptor pfd = null;

                try
                {
                    pfd = context.getContentResolver().
                            openFileDescriptor(newFile.getUri(), "rw");
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }

                if(pfd != null)
                    output = new FileOutputStream(pfd.getFileDescriptor());
            }
        }

        // Still no output, fall back to file system
        if(output == null) {
            File file = new File(folder + "/" + filename);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Log.e("ALBUM_ART_DOWNLOADER", "Couldn't create File!");
                    if (file.exists() && !file.isDirectory()) {
                        file.delete();
                    }
                    return null;
                }
            }

            try {
                output = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if(output==null)
            return null;

        // Save the image
        try {
            URL u = new URL(imageUrl);
            HttpURLConnection c = (HttpURLConnection)u.openConnection();

            InputStream input = new BufferedInputStream(c.getInputStream());
            BufferedOutputStream out = new BufferedOutputStream(output);

            byte[] buffer = new byte[1024];
            int n;
            while( ( n = input.read(buffer) ) > 0 ) {
                out.write(buffer, 0, n);
            }

            out.close();
            input.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            folder = null;
        } catch (IOException e) {
            e.printStackTrace();
            folder = null;
        }

        if(folder!=null) {
            ArrayList<String> existingArts = loadDownloadedArts(context);
            if(!existingArts.contains(folder+"/"+filename)) {
                existingArts.add(folder+"/"+filename);
            }
            saveDownloadedArts(context, existingArts);
            return folder+"/"+filename;
        }

        return null;
    }

    // Check that the given file name resolves to a location below the given folder
    private static boolean isInsideFolder(String folder, String filename) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder, filename).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // Load previously downloaded album arts paths from file
    public static ArrayList<String> loadDownloadedArts(Context context) {
        ArrayList<String> downloadedArts = new ArrayList<>();
        try {
            FileInputStream fis = context.openFileInput("downloadedArts");
            ObjectInputStream is = new ObjectInputStream(fis);
            try {
                downloadedArts = (ArrayList<String>)is.readObject();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            is.close();
            fis.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return downloadedArts;
    }

    // Save previously downloaded album art paths in file
    public static void saveDownloadedArts(Context context, ArrayList<String> arts) {
        try {
            FileOutputStream fos = context.openFileOutput("downloadedArts", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(arts);
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Query spotify api with a provided URL to get a json result for certain track/album search
    private static JSONArray queryImages(Context context, URL url, String albumName) {
        // Empty result if nothing is found
        JSONArray images = new JSONArray();

        if(url==null)
            return images;

        // Get a new token if old one has expired
        refreshToken(context);

        boolean trackSearch = url.toString().contains("type=track");

        HttpURLConnection conn = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty("Authorization", "Bearer "+ accessToken);

            InputStream input = new BufferedInputStream(conn.getInputStream());
            int current;

            while ((current=input.read())!=-1) {
                baos.write((byte)current);
            }

            String jsonString = baos.toString();

            input.close();
            baos.close();

            // Take the images of the first album, or of the last found track's album
            JSONObject albums = new JSONObject(jsonString);

            if(!trackSearch) {
                albums = albums.getJSONObject("albums");
                JSONArray albumsArray = albums.getJSONArray("items");
                JSONObject album = albumsArray.getJSONObject(0);
                images = album.getJSONArray("images");
            } else {
                JSONArray tracks = albums.getJSONObject("tracks").getJSONArray("items");
                for(int i = 0; i<tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    JSONObject album = track.getJSONObject("album");
                    images = album.getJSONArray("images");
                }
            }

        } catch (IOException e) {

        } catch (JSONException e) {

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return images;
    }

    // Get new access token for api if older expired
    private static void refreshToken(Context context) {

        // Token still valid
        if(System.currentTimeMillis() < tokenExpiry) {
            return;
        }

        URL url = null;
        try {
            url = new URL(((MyApplication)context.getApplicationContext()).getSettings().getString("AlbumArtTokenUrl"));
        } catch (MalformedURLException e) {
            return;
        }

        HttpURLConnection conn = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            conn = (HttpURLConnection)url.openConnection();
            InputStream input = new BufferedInputStream(conn.getInputStream());
            int current;

            while ((current=input.read())!=-1) {
                baos.write((byte)current);
            }
            String jsonString= baos.toString();

            input.close();
            baos.close();

            JSONObject tokenObject = new JSONObject(jsonString);
            String token = tokenObject.getString("access_token");
            long expires = tokenObject.getLong("expires_in");
            tokenExpiry = System.currentTimeMillis() + (expires*999); // expire slightly before the real expiry

            accessToken = token;
        } catch (IOException e) {

        } catch (JSONException e) {

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
