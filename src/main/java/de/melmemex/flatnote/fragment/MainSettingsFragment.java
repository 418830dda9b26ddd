/*
 * Builds the top settings menu. onCreateView inflates the data-bound layout, gives it this
 * fragment, applies the stored colors and hides the upgrade row for premium users. The public open
 * methods swap in sub-screens through the host SettingsActivity, showLanguageDialog stores a
 * locale code and recreates the activity, and openPlusStoreListing opens a store page. Colors
 * follow the same store-then-apply scheme as the appearance screen: setColors or onColorChanged
 * only record them before the view exists, and onCreateView applies them.
 */
package de.melmemex.flatnote.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.SettingsActivity;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.databinding.FragmentSettingsMainBinding;
import de.melmemex.flatnote.view.RippleFrame;

import java.util.ArrayList;

public class MainSettingsFragment extends Fragment implements ColorListener {

    private FragmentSettingsMainBinding binding;

    private int accentColor;
    /**
     * Ripple color for the menu rows; setColors records it and onCreateView applies it.
     */
    private int primaryColor;

    public static MainSettingsFragment newInstance() {
        return new MainSettingsFragment();
    }

    /**
     * Passes the colors
     *
     * @param primary primary theme color
     * @param accent  accent theme color (this is useless in MainSettingsFragment)
     */
    public void setColors(int primary, int accent) {
        this.primaryColor = primary;
        // Kept only so it can be passed back into onColorChanged; nothing here draws with the
        // accent.
        this.accentColor = accent;
    }

    @Override
    public void onColorChanged(int primary, int accent, boolean animate) {
        // A null binding means the view does not exist yet, so the colors are kept for
        // onCreateView; afterwards only the ripples of listContainer's direct children are
        // recolored.
        if (binding != null && binding.listContainer != null) {
            LinearLayout listContainer = binding.listContainer;
            for (int i = 0; i < listContainer.getChildCount(); i++) {
                if (listContainer.getChildAt(i) instanceof RippleFrame) {
                    ((RippleFrame) listContainer.getChildAt(i)).setRippleColor(primary);
                }
            }
        } else {
            setColors(primary, accent);
        }
    }

    /**
     * Each open method casts the host to SettingsActivity and passes it a fresh sub-screen
     * instance.
     */
    public void openAppearanceSettings() {
        ((SettingsActivity) getActivity()).showFragment(AppearanceSettingsFragment.newInstance());
    }

    public void openAboutSettings() {
        ((SettingsActivity) getActivity()).showFragment(AboutFragment.newInstance());
    }

    public void openPlaybackSettings() {
        ((SettingsActivity) getActivity()).showFragment(SettingsPlaybackFragment.newInstance());
    }

    public void openAlbumArtSettings() {
        ((SettingsActivity) getActivity()).showFragment(SettingsAlbumArtFragment.newInstance());
    }

    public void openMediaLibrarySettings() {
        ((SettingsActivity) getActivity()).showFragment(SettingsMediaLibFragment.newInstance());
    }

    public void openVariousSettings() {
        ((SettingsActivity) getActivity()).showFragment(SettingsVariousFragment.newInstance());
    }

    /**
     * Shows the language selection dialog
     */
    public void showLanguageDialog() {
        CharSequence[] items = {getString(R.string.localeAuto), getString(R.string.localeEnglish), getString(R.string.localeGerman)};
        String locale = ((MyApplication) getActivity().getApplication()).getSettings().getString("Locale");
        // Maps the stored code to the row to preselect; a code that matches no case keeps 0, the
        // automatic entry.
        int selected = 0;
        switch (locale) {
            case "": //auto
                selected = 0;
                break;
            case "en": //English
                selected = 1;
                break;
            case "de": //German
                selected = 2;
                break;
        }
        // Holds exactly one index, the current choice; each tap clears it and adds the new index,
        // so OK reads position 0.
        final ArrayList selection = new ArrayList<Integer>();
        selection.add(selected);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.SettingsLanguage));
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                selection.clear();
                selection.add(item);
            }
        });
        // OK maps the index back to a locale code in the same order as items, saves it, and
        // recreates the activity through a 1 ms post so the dialog callback finishes first.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            /* Locale */
                switch ((int) selection.get(0)) {
                    case 0:
                        ((MyApplication) getActivity().getApplication()).getSettings().setString("Locale", "");
                        break;
                    case 1:
                        ((MyApplication) getActivity().getApplication()).getSettings().setString("Locale", "en");
                        break;
                    case 2:
                        ((MyApplication) getActivity().getApplication()).getSettings().setString("Locale", "de");
                        break;
                }

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        getActivity().recreate();
                    }
                }, 1);

            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Set after show; tapping outside the dialog closes it without saving, the same as cancel.
        dialog.setCanceledOnTouchOutside(true);
    }

    public void openPlusStoreListing() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // NO_HISTORY keeps the opened page out of the back stack; NEW_DOCUMENT together with
        // MULTIPLE_TASK starts it as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=de.melmemex.flatnote.plus"));
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings_main, container, false);
        View view = binding.getRoot();

        binding.setFragment(this);

        // Applies the colors setColors recorded before the view existed; the binding is now set,
        // so this call takes the recolor branch.
        onColorChanged(primaryColor, accentColor, false);

        ((SettingsActivity) getActivity()).getToolbar().setSubtitle("");

        // Premium users don't see getPlusRow.
        if (MediaUtils.isPremium(getContext())) {
            binding.getPlusRow.setVisibility(View.GONE);
        }

        return view;
    }
}
