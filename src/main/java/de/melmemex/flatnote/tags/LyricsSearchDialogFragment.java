/*
 * Hosts a web view dialog that looks up lyrics for one song. newInstance stores the query type,
 * artist and title in the fragment arguments, and onCreateDialog reads them back, picks a URL by
 * type and loads it with JavaScript enabled. Type 0 opens a web search and type 1 opens the song's
 * lyrics wiki page, whose finished pages then also receive the selectLyricsScript resource. The
 * values live in the arguments, so a dialog rebuilt by the system still has them.
 */
package de.melmemex.flatnote.tags;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.db.Song;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LyricsSearchDialogFragment extends DialogFragment {

    /**
     * The query type must be 0 or 1. Any other value leaves the web view without a page.
     */
    public static LyricsSearchDialogFragment newInstance(int queryType, Song song) {
        Bundle args = new Bundle();
        args.putInt("QueryType", queryType);
        args.putString("Artist", song.artist);
        args.putString("Song", song.title);

        LyricsSearchDialogFragment fragment = new LyricsSearchDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        int type = getArguments().getInt("QueryType");
        String artist = getArguments().getString("Artist");
        String title = getArguments().getString("Song");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());



        // A missing value becomes empty, so the encoding below never receives null.
        if (artist == null) {
            artist = "";
        }
        if (title == null) {
            title = "";
        }

        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.webview_dialog, null);

        // Type 0 example: title Song A and artist Band B encode to Song+A and Band+B, because
        // URLEncoder writes spaces as plus signs. The query becomes Song+A+Band+B+lyrics.
        switch (type) {
            case 0:
                try {
                    WebView webView = (WebView) layoutView.findViewById(R.id.webView);
                    webView.setWebChromeClient(new WebChromeClient());
                    webView.setWebViewClient(new WebViewClient());
                    WebSettings settings = webView.getSettings();
                    settings.setJavaScriptEnabled(true);
                    webView.loadUrl("http://www.google.com/search?q=" + URLEncoder.encode(title, "UTF-8") + "+" + URLEncoder.encode(artist, "UTF-8") + "+lyrics");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    // Spaces become underscores before encoding, so the same song gives the page
                    // name Band_B:Song_A, with the artist first.
                    WebView webView = (WebView) layoutView.findViewById(R.id.webView);
                    webView.setWebChromeClient(new WebChromeClient());
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            try {
                                // Runs after every finished page in this web view and loads the
                                // string resource as a URL.
                                view.loadUrl(getString(R.string.selectLyricsScript));
                            } catch (IllegalStateException e) {
                                //Thrown when the fragment is no longer attached
                            }
                        }
                    });
                    WebSettings settings = webView.getSettings();
                    settings.setJavaScriptEnabled(true);
                    webView.loadUrl("http://lyrics.wikia.com/wiki/" + URLEncoder.encode(artist.replaceAll(" ", "_"), "UTF-8") + ":" + URLEncoder.encode(title.replaceAll(" ", "_"), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
        }
        builder.setView(layoutView);
        // OK only closes the dialog. Nothing is passed back to the lyrics editor.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }


}
