/*
 * Shows album art settings as rows of switches, each bound to a boolean key in the app's Settings2
 * object, plus two rows that open dialogs for downloaded artwork. onCreateView takes the settings
 * from MyApplication and calls setListeners, which loads each switch from its key, makes a row tap
 * toggle its switch, makes a switch change save its key and tint the thumb, then applies the
 * cached color. PreferFolders and BlurAlbumArtLockscreen can be changed only when
 * MediaUtils.isPremium is true; otherwise their switches are disabled and their premium notice
 * stays visible. onColorChanged stores the colors when called before the view exists and otherwise
 * recolors the rows and checked switches.
 */
package de.melmemex.flatnote.fragment;

import android.databinding.DataBindingUtil;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.SettingsActivity;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.databinding.FragmentSettingsAlbumartBinding;
import de.melmemex.flatnote.tags.AlbumArtDialogs.AlbumArtChooserDialog;
import de.melmemex.flatnote.tags.AlbumArtDialogs.DeleteAlbumArtDialog;
import de.melmemex.flatnote.view.RippleFrame;

public class SettingsAlbumArtFragment extends Fragment implements ColorListener {

    /**
     * Assigned in onCreateView before setListeners, which reads and writes it right away.
     */
    private Settings2 settings;
    /**
     * Latest colors, held until a view exists to apply them; every listener tints thumbs with the
     * color current at tap time.
     */
    private int color, tint;
    private FragmentSettingsAlbumartBinding binding;

    public static SettingsAlbumArtFragment newInstance() {
        return new SettingsAlbumArtFragment();
    }


    private void setListeners() {
        // Each switch is set from its stored value before its listener is attached, so loading
        // does not write the key back or tint the thumb; the tint comes from the onColorChanged
        // call at the end.
        binding.searchFoldersSwitch.setChecked(settings.getBoolean("SearchFolders"));
        binding.searchFoldersRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row toggles the switch, which fires the change listener
                // below; the row never writes the setting itself.
                binding.searchFoldersSwitch.setChecked(!binding.searchFoldersSwitch.isChecked());
            }
        });
        binding.searchFoldersSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // isChecked here matches the callback's boolean argument, since the listener runs
                // after the state changed; the thumb is tinted when checked and its filter cleared
                // when not.
                settings.setBoolean("SearchFolders", binding.searchFoldersSwitch.isChecked());

                if(binding.searchFoldersSwitch.isChecked()) {
                    binding.searchFoldersSwitch.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                } else {
                    binding.searchFoldersSwitch.getThumbDrawable().clearColorFilter();
                }
            }
        });

        binding.preferFoldersSwitch.setChecked(settings.getBoolean("PreferFolders"));
        // Without premium the switch shows its stored value but is disabled, its row gets no click
        // listener and it gets no change listener, so this screen never writes PreferFolders.
        if(!MediaUtils.isPremium(getContext())) {
            binding.preferFoldersSwitch.setEnabled(false);
        } else {
            binding.preferFoldersRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                binding.preferFoldersSwitch.setChecked(!binding.preferFoldersSwitch.isChecked());
                }
            });
            binding.preferFoldersSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    settings.setBoolean("PreferFolders", binding.preferFoldersSwitch.isChecked());

                    if(binding.preferFoldersSwitch.isChecked()) {
                        binding.preferFoldersSwitch.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    } else {
                        binding.preferFoldersSwitch.getThumbDrawable().clearColorFilter();
                    }
                }
            });

            // The premium notice is hidden only on this premium branch.
            binding.preferFoldersPremText.setVisibility(View.GONE);
        }

        // AlbumArtHQ follows the same load, toggle and save pattern as SearchFolders.
        binding.hqSwitch.setChecked(settings.getBoolean("AlbumArtHQ"));
        binding.hqRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.hqSwitch.setChecked(!binding.hqSwitch.isChecked());
            }
        });
        binding.hqSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.setBoolean("AlbumArtHQ", binding.hqSwitch.isChecked());
                if(binding.hqSwitch.isChecked()) {
                    binding.hqSwitch.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                } else {
                    binding.hqSwitch.getThumbDrawable().clearColorFilter();
                }
            }
        });


        // LowMemArtworks is saved independently of AlbumArtHQ; nothing here stops both from being
        // on together.
        binding.lowMemSwitch.setChecked(settings.getBoolean("LowMemArtworks"));
        binding.lowMemRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.lowMemSwitch.setChecked(!binding.lowMemSwitch.isChecked());
            }
        });
        binding.lowMemSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.setBoolean("LowMemArtworks", binding.lowMemSwitch.isChecked());

                if(binding.lowMemSwitch.isChecked()) {
                    binding.lowMemSwitch.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                } else {
                    binding.lowMemSwitch.getThumbDrawable().clearColorFilter();
                }
            }
        });

        // ForceSquared uses the same pattern with no dependency on the other keys.
        binding.forceSquareSwitch.setChecked(settings.getBoolean("ForceSquared"));
        binding.forceSquareRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.forceSquareSwitch.setChecked(!binding.forceSquareSwitch.isChecked());
            }
        });
        binding.forceSquareSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.setBoolean("ForceSquared", binding.forceSquareSwitch.isChecked());

                if(binding.forceSquareSwitch.isChecked()) {
                    binding.forceSquareSwitch.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                } else {
                    binding.forceSquareSwitch.getThumbDrawable().clearColorFilter();
                }
            }
        });

        // DownloadMissing is saved on its own; the two download switches below stay usable whether
        // it is on or off.
        binding.downloadMissingSwitch.setChecked(settings.getBoolean("DownloadMissing"));
        binding.downloadMissingRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.downloadMissingSwitch.setChecked(!binding.downloadMissingSwitch.isChecked());
            }
        });
        binding.downloadMissingSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.setBoolean("DownloadMissing", binding.downloadMissingSwitch.isChecked());

                if(binding.downloadMissingSwitch.isChecked()) {
                    binding.downloadMissingSwitch.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                } else {
                    binding.downloadMissingSwitch.getThumbDrawable().clearColorFilter();
                }
            }
        });

        // DownloadWifiOnly is not disabled or reset when DownloadMissing is off.
        binding.downloadWifiSwitch.setChecked(settings.getBoolean("DownloadWifiOnly"));
        binding.downloadWifiRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.downloadWifiSwitch.setChecked(!binding.downloadWifiSwitch.isChecked());
            }
        });
        binding.downloadWifiSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.setBoolean("DownloadWifiOnly", binding.downloadWifiSwitch.isChecked());

                if(binding.downloadWifiSwitch.isChecked()) {
                    binding.downloadWifiSwitch.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                } else {
                    binding.downloadWifiSwitch.getThumbDrawable().clearColorFilter();
                }
            }

        });

        // DownloadHighres is likewise kept independently of the other download keys.
        binding.downloadHiResSwitch.setChecked(settings.getBoolean("DownloadHighres"));
        binding.downloadHiResRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.downloadHiResSwitch.setChecked(!binding.downloadHiResSwitch.isChecked());
            }
        });
        binding.downloadHiResSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.setBoolean("DownloadHighres", binding.downloadHiResSwitch.isChecked());

                if(binding.downloadHiResSwitch.isChecked()) {
                    binding.downloadHiResSwitch.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                } else {
                    binding.downloadHiResSwitch.getThumbDrawable().clearColorFilter();
                }
            }
        });

        binding.showDownloadedRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the chooser as a dialog fragment under a fixed tag through the fragment
                // manager; the dialog manages its own content.
                new AlbumArtChooserDialog().show(getFragmentManager(), "DownloadedArtFragment");
            }
        });

        binding.deleteDownloadedRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete dialog is shown the same way under its own tag; this fragment does
                // not observe its result.
                new DeleteAlbumArtDialog().show(getFragmentManager(), "DownloadedArtDeleteFragment");
            }
        });

        // ShowAlbumArtLockscreen and BlurAlbumArtLockscreen are saved independently; the blur
        // switch does not depend on this one.
        binding.showOnLockSwitch.setChecked(settings.getBoolean("ShowAlbumArtLockscreen"));
        binding.showOnLockRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.showOnLockSwitch.setChecked(!binding.showOnLockSwitch.isChecked());
            }
        });
        binding.showOnLockSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.setBoolean("ShowAlbumArtLockscreen", binding.showOnLockSwitch.isChecked());

                if(binding.showOnLockSwitch.isChecked()) {
                    binding.showOnLockSwitch.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                } else {
                    binding.showOnLockSwitch.getThumbDrawable().clearColorFilter();
                }
            }
        });

        binding.blurOnLockSwitch.setChecked(settings.getBoolean("BlurAlbumArtLockscreen"));
        // Same premium gate as PreferFolders: without premium the switch is disabled, its row and
        // switch get no listeners and its notice stays visible.
        if(!MediaUtils.isPremium(getContext())) {
            binding.blurOnLockSwitch.setEnabled(false);
        } else {
            binding.blurOnLockRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    binding.blurOnLockSwitch.setChecked(!binding.blurOnLockSwitch.isChecked());
                }
            });
            binding.blurOnLockSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    settings.setBoolean("BlurAlbumArtLockscreen", binding.blurOnLockSwitch.isChecked());

                    if(binding.blurOnLockSwitch.isChecked()) {
                        binding.blurOnLockSwitch.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    } else {
                        binding.blurOnLockSwitch.getThumbDrawable().clearColorFilter();
                    }
                }
            });

            binding.blurOnLockPremText.setVisibility(View.GONE);
        }

        // Applies the cached color to rows and checked thumbs now that every switch holds its
        // stored value.
        onColorChanged(color, tint, false);
    }

    /**
     * Only stores the colors and redraws nothing; onColorChanged falls back to it when no view
     * exists.
     */
    public void setColors(int color, int tint) {
        this.color = color;
        this.tint = tint;
    }

    @Override
    public void onColorChanged(int color, int tint, boolean animate) {
        // Before onCreateView has run, binding is null, so the colors go to setColors and
        // setListeners applies them later.
        if(binding != null && binding.listContainer != null) {
            this.color = color;
            this.tint = tint;

            LinearLayout container = binding.listContainer;
            // Direct children only: RippleFrame rows get the ripple color and TextView children
            // the text color.
            for(int i = 0; i < container.getChildCount(); i++) {
                if(container.getChildAt(i) instanceof RippleFrame) {
                    ((RippleFrame) container.getChildAt(i)).setRippleColor(color);
                }

                if(container.getChildAt(i) instanceof TextView) {
                    ((TextView)container.getChildAt(i)).setTextColor(color);
                }
            }

            // Holds the ten switches that setListeners wires; a switch left out here would keep
            // its old thumb tint after a color change.
            SwitchCompat switches[] = new SwitchCompat[] {
                    binding.searchFoldersSwitch,
                    binding.preferFoldersSwitch,
                    binding.lowMemSwitch,
                    binding.forceSquareSwitch,
                    binding.downloadMissingSwitch,
                    binding.downloadWifiSwitch,
                    binding.downloadHiResSwitch,
                    binding.showOnLockSwitch,
                    binding.blurOnLockSwitch,
                    binding.hqSwitch
            };

            for(int i = 0; i < switches.length; i++) {
                // Only checked thumbs are tinted; unchecked thumbs are left alone, matching the
                // listeners, which clear the filter when a switch is turned off.
                if(switches[i].isChecked()) {
                    switches[i].getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            }
        } else {
            setColors(color, tint);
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
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings_albumart, container, false);
        View v = binding.getRoot();

        binding.setFragment(this);
        // The application must be a MyApplication and the activity a SettingsActivity, or the
        // casts here and just below throw ClassCastException.
        settings = ((MyApplication)getActivity().getApplication()).getSettings();

        ((SettingsActivity) getActivity()).getToolbar().setSubtitle(R.string.SettingsAlbumart);

        // Runs after settings and binding are set, because it reads both immediately.
        setListeners();

        return v;
    }
}
