/*
 * Shows an about screen inside the settings activity as rows that open a changelog dialog, a
 * translator credits dialog and a licenses dialog, and one row that sends a fixed web address to
 * whichever app handles ACTION_VIEW. onCreateView inflates the bound layout, sets the toolbar
 * subtitle and calls setListeners, which wires the rows and ends by applying the cached color.
 * onColorChanged always caches the color and tint, but recolors the list container's rows and text
 * only once the binding exists.
 */
package de.melmemex.flatnote.fragment;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.SettingsActivity;
import de.melmemex.flatnote.databinding.FragmentAboutBinding;
import de.melmemex.flatnote.view.RippleFrame;

public class AboutFragment extends Fragment implements ColorListener {

    /**
     * Last values given to onColorChanged; tint is only kept so setListeners can pass it back into
     * onColorChanged.
     */
    private int color, tint;
    private FragmentAboutBinding binding;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    private void setListeners() {
        binding.rippleVersion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is the AboutVersion string followed by a fixed literal; the OK button
                // has no listener, so tapping it only dismisses the dialog.
                new AlertDialog.Builder(v.getContext())
                        .setTitle(getString(R.string.AboutVersion) + " 1.2.5")
                        .setMessage(getString(R.string.changelog))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });

        binding.rippleDev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        binding.rippleCommunity.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with a web URI lets the system choose the app; startActivity throws
                // ActivityNotFoundException if no app can handle it.
                Intent joinCommunityIntent = new Intent(Intent.ACTION_VIEW);
                joinCommunityIntent.setData(Uri.parse("https://community.example/"));
                startActivity(joinCommunityIntent);
            }
        });

        binding.rippleTranslate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.AboutTranslators))
                        .setMessage(getString(R.string.translateCredits))
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            }
        });

        binding.rippleLicenses.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog d = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.AboutLicenses))
                        .setView(R.layout.webview_dialog)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                d.show();
                // The lookup must come after show(), because a layout given to setView is only
                // inflated when the dialog is shown; before that findViewById returns null.
                WebView wv = d.findViewById(R.id.webView);
                wv.loadUrl("file:///android_asset/open_source_licenses.html");
            }
        });

        // Replays the cached color now that binding exists, since a color delivered before
        // onCreateView was only stored.
        onColorChanged(color, tint, false);
    }


    @Override
    public void onColorChanged(int color, int tint, boolean animate) {
        this.color = color;
        this.tint = tint;


        // The fields are written before this guard so a call made before the view exists is not
        // lost; setListeners applies it later.
        if(binding == null || binding.listContainer == null) return;


        LinearLayout container = binding.listContainer;
        // Only direct children of the container are touched: RippleFrame rows get the ripple color
        // and TextView children the text color, while views nested inside a row keep theirs.
        for(int i = 0; i < container.getChildCount(); i++) {
            if(container.getChildAt(i) instanceof RippleFrame) {
                ((RippleFrame) container.getChildAt(i)).setRippleColor(color);
            }

            if(container.getChildAt(i) instanceof TextView) {
                ((TextView)container.getChildAt(i)).setTextColor(color);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings_about, container, false);
        View v = binding.getRoot();

        // The hosting activity must be a SettingsActivity, or the toolbar cast that follows throws
        // ClassCastException.
        binding.setFragment(this);

        ((SettingsActivity) getActivity()).getToolbar().setSubtitle(R.string.SettingsAbout);

        // setListeners must run after binding is assigned, because it dereferences binding and its
        // closing onColorChanged call returns early while binding is null.
        setListeners();

        return v;
    }
}
