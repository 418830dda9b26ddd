/*
 * Shows the appearance settings screen. onCreateView inflates the data-bound layout, takes the
 * settings object from the application and calls bindSettings. bindSettings sets each switch from
 * its stored key, then wires row and switch listeners that write changes back. The dark,
 * translucent, fixed color and navigation bar options recreate the host activity so the new look
 * takes effect; the other switches only restyle their thumb. MediaUtils premium checks decide
 * which rows can be edited. Theme colors arrive through setColors or onColorChanged; before the
 * view exists they are only stored in the two color fields, and bindSettings applies them at its
 * end.
 */
package de.melmemex.flatnote.fragment;

import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.SettingsActivity;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.databinding.AppearanceSettingsBinding;
import de.melmemex.flatnote.tags.NumberPickerDialogFragment;
import de.melmemex.flatnote.view.RippleFrame;

/**
 * The host activity must be a SettingsActivity, because onCreateView casts it to reach the
 * toolbar; as a ColorListener this screen recolors its rows when the theme changes.
 */
public class AppearanceSettingsFragment extends Fragment implements ColorListener {

    /**
     * Set in onCreateView and null before that; onColorChanged checks it to decide whether to
     * apply colors now or only store them.
     */
    private AppearanceSettingsBinding binding;

    /**
     * Settings object taken from the application and assigned in onCreateView before bindSettings
     * runs, since that method reads and writes every switch key through it.
     */
    private Settings2 preferences;

    /**
     * Color used for ripples, row text and checked switch thumbs; it is filled from the first
     * argument of setColors or onColorChanged.
     */
    private int accentColor;
    /**
     * Second theme color; it is stored and passed back to onColorChanged at the end of
     * bindSettings but nothing here draws with it.
     */
    private int secondaryColor;

    public static AppearanceSettingsFragment newInstance() {
        return new AppearanceSettingsFragment();
    }

    /**
     * Loads the settings from preferences
     */
    private void bindSettings() {
        /**
         * Dark Skin
         */
        binding.darkSkinSwitch.setChecked(preferences.getBoolean("DarkSkinEnabled"));
        // The stored state is set before any listener is attached, so loading it writes nothing
        // and does not recreate the activity; attaching the listener first would save and recreate
        // on every load.
        if (MediaUtils.isPremium(getContext())) {
            binding.darkSkinRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the row flips the switch, which fires the switch listener below, so
                    // the row and the switch share one save path.
                    binding.darkSkinSwitch.setChecked(!binding.darkSkinSwitch.isChecked());
                }
            });

            binding.darkSkinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preferences.setBoolean("DarkSkinEnabled", binding.darkSkinSwitch.isChecked());
                    // Recreation is posted to the main thread queue instead of running inline, so
                    // the activity is torn down only after this listener has returned.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            getActivity().recreate();
                        }
                    }, 0);

                }
            });
            binding.darkSkinOnlyPremText.setVisibility(View.GONE);
        } else {
            // Without premium the switch shows the stored value but is disabled, no row listener
            // is set and the premium-only hint stays visible.
            binding.darkSkinSwitch.setEnabled(false);
        }

        /**
         * Translucent Skin
         */
        binding.translucentSwitch.setChecked(preferences.getBoolean("TranslucentSkinEnabled"));
        // Same pattern as the dark skin block: load the value, wire the row and switch, and
        // recreate the activity on change.
        if (MediaUtils.isPremium(getContext()) ) {
            binding.translucentRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    binding.translucentSwitch.setChecked(!binding.translucentSwitch.isChecked());
                }
            });

            binding.translucentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preferences.setBoolean("TranslucentSkinEnabled", binding.translucentSwitch.isChecked());
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            getActivity().recreate();
                        }
                    }, 0);

                }
            });
            binding.translucentOnlyPremText.setVisibility(View.GONE);
        } else {
            binding.translucentSwitch.setEnabled(false);
        }

        /**
         * Fixed Color
         */
        binding.fixedColorSwitch.setChecked(preferences.getBoolean("FixedColorEnabled"));
        if (MediaUtils.isPremium(getContext())) {
            binding.fixedColorRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    binding.fixedColorSwitch.setChecked(!binding.fixedColorSwitch.isChecked());
                }
            });

            binding.fixedColorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preferences.setBoolean("FixedColorEnabled", binding.fixedColorSwitch.isChecked());
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            getActivity().recreate();
                        }
                    }, 0);

                }
            });
            binding.fixedColorOnlyPremText.setVisibility(View.GONE);
        } else {
            binding.fixedColorSwitch.setEnabled(false);
        }

        binding.chooseFixedColorRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker is built on each tap, starting from the stored FixedColor integer;
                // a(false) and b(false) are called on it before it goes into the dialog.
                final com.rarepebble.colorpicker.ColorPickerView colorPicker = new com.rarepebble.colorpicker.ColorPickerView(getActivity());
                colorPicker.setColor(preferences.getInteger("FixedColor"));
                colorPicker.a(false);
                colorPicker.b(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(null).setView(colorPicker).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only OK stores the picker's color and recreates at once; the neutral
                        // cancel button has an empty handler, so closing the dialog leaves
                        // FixedColor unchanged.
                        preferences.setInteger("FixedColor", colorPicker.getColor());
                        getActivity().recreate();
                    }
                });
                builder.setNeutralButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.create().show();

            }
        });
        // The swatch shows the stored FixedColor as a plain color drawable.
        binding.fixedColorIcon.setImageDrawable(new ColorDrawable(preferences.getInteger("FixedColor")));

        /**
         * Tint Navigation Bar
         */
        // only shown on API21 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On older API levels the row is hidden and its switch is neither loaded nor wired, so
            // the stored TintNavigationBar value is left untouched.
            binding.tintNavbarSwitch.setChecked(preferences.getBoolean("TintNavigationBar"));
            binding.tintNavbarRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    binding.tintNavbarSwitch.setChecked(!binding.tintNavbarSwitch.isChecked());
                }
            });

            binding.tintNavbarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preferences.setBoolean("TintNavigationBar", binding.tintNavbarSwitch.isChecked());
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            getActivity().recreate();
                        }
                    }, 0);

                }
            });
        } else {
            binding.tintNavbarRow.setVisibility(View.GONE);
        }

        /**
         * Color Notification (should hide on API < 21)
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Unlike the navigation bar row, only the row is hidden here; the switch is still
            // loaded and wired below on every API level.
            binding.colorNotificRow.setVisibility(View.GONE);
        }
        binding.colorNotificSwitch.setChecked(preferences.getBoolean("ColorNotific"));
        binding.colorNotificRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.colorNotificSwitch.setChecked(!binding.colorNotificSwitch.isChecked());
            }
        });

        binding.colorNotificSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setBoolean("ColorNotific", binding.colorNotificSwitch.isChecked());
                // When checked, the thumb is tinted by multiplying with accentColor; when
                // unchecked, the filter is cleared so the default thumb returns. The compat row's
                // visibility follows this switch.
                if (binding.colorNotificSwitch.isChecked()) {
                    binding.colorNotificSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                    // Show Compat Row
                    binding.colorNotificCompatRow.setVisibility(View.VISIBLE);
                } else {
                    binding.colorNotificSwitch.getThumbDrawable().clearColorFilter();
                    // Hide Compat Row
                    binding.colorNotificCompatRow.setVisibility(View.GONE);
                }
            }
        });
        // Show Compat Row if ColorNotific is enabled
        if (preferences.getBoolean("ColorNotific")) {
            // Sets the compat row's first visibility: shown when ColorNotific is stored as true,
            // otherwise left as the layout defines it.
            binding.colorNotificCompatRow.setVisibility(View.VISIBLE);
        }

        // Color Notification Compat Mode
        binding.colorNotificCompatSwitch.setChecked(preferences.getBoolean("ColorNotificCompat"));
        binding.colorNotificCompatRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.colorNotificCompatSwitch.setChecked(!binding.colorNotificCompatSwitch.isChecked());
            }
        });
        binding.colorNotificCompatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setBoolean("ColorNotificCompat", binding.colorNotificCompatSwitch.isChecked());
                if (binding.colorNotificCompatSwitch.isChecked()) {
                    binding.colorNotificCompatSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    binding.colorNotificCompatSwitch.getThumbDrawable().clearColorFilter();
                }
            }
        });

        /**
         * Now Playing Theme
         */
        binding.themeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                final View dialogView = View.inflate(getContext(), R.layout.dialog_change_np_theme, null);
                // A one-element array lets the anonymous click listeners replace the choice while
                // the reference stays final; it starts from the stored NowPlayingTheme.
                final String[] selectedTheme = {((MyApplication) getContext().getApplicationContext()).getSettings().getString("NowPlayingTheme")};

                // Only an exact "Simple" highlights the simple preview; any other stored value
                // highlights the default one.
                if (((MyApplication) getContext().getApplicationContext()).getSettings().getString("NowPlayingTheme").equals("Simple")) {
                    dialogView.findViewById(R.id.theme_simple_fg).setBackgroundColor(accentColor);
                } else {
                    dialogView.findViewById(R.id.theme_default_fg).setBackgroundColor(accentColor);
                }

                dialogView.findViewById(R.id.theme_default).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each choice paints its own foreground with accentColor and clears the
                        // other, so exactly one preview is highlighted at a time.
                        dialogView.findViewById(R.id.theme_default_fg).setBackgroundColor(accentColor);
                        dialogView.findViewById(R.id.theme_simple_fg).setBackgroundColor(Color.TRANSPARENT);
                        selectedTheme[0] = "Default";
                    }
                });

                dialogView.findViewById(R.id.theme_simple).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogView.findViewById(R.id.theme_default_fg).setBackgroundColor(Color.TRANSPARENT);
                        dialogView.findViewById(R.id.theme_simple_fg).setBackgroundColor(accentColor);
                        selectedTheme[0] = "Simple";
                    }
                });

                builder.setView(dialogView);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK writes the last selected theme name; cancel only dismisses, so choices
                    // made inside the dialog are dropped.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MyApplication) getContext().getApplicationContext()).getSettings().setString("NowPlayingTheme", selectedTheme[0]);
                    }
                });
                builder.create().show();
            }
        });


        /**
         * Track Counter
         */
        binding.trackCounterSwitch.setChecked(preferences.getBoolean("ShowTrackCounter"));
        binding.trackCounterRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.trackCounterSwitch.setChecked(!binding.trackCounterSwitch.isChecked());
            }
        });

        binding.trackCounterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setBoolean("ShowTrackCounter", binding.trackCounterSwitch.isChecked());
                // Like the other switches that do not recreate the activity, the thumb tint is
                // updated in place here.
                if (binding.trackCounterSwitch.isChecked()) {
                    binding.trackCounterSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    binding.trackCounterSwitch.getThumbDrawable().clearColorFilter();
                }
            }
        });

        /**
         * Art Track List
         */
        binding.artTrackSwitch.setChecked(preferences.getBoolean("ShowAlbumArtTrackList"));
        binding.artTrackRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.artTrackSwitch.setChecked(!binding.artTrackSwitch.isChecked());
            }
        });
        binding.artTrackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setBoolean("ShowAlbumArtTrackList", binding.artTrackSwitch.isChecked());
                if (binding.artTrackSwitch.isChecked()) {
                    binding.artTrackSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    binding.artTrackSwitch.getThumbDrawable().clearColorFilter();
                }
            }
        });

        /**
         * Album Cards
         */
        if (MediaUtils.isPremium(getContext())) {
            // Premium only. The picker gets false for the portrait row and true for the landscape
            // row, and each callback writes the chosen value into the matching description text.
            binding.rippleFrame_portraitCards.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NumberPickerDialogFragment.newInstance(false, new NumberPickerDialogFragment.ValueListener() {
                        @Override
                        public void onValueSelected(int val) {
                            binding.portraitCardsDescText.setText(getString(R.string.AppearanceCardsLandscapeDesc, val));
                        }
                    }).show(getFragmentManager(), "NumberPickerDialogPort");
                }
            });

            binding.rippleFrame_landscapeCards.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NumberPickerDialogFragment.newInstance(true, new NumberPickerDialogFragment.ValueListener() {
                        @Override
                        public void onValueSelected(int val) {
                            binding.landscapeCardsDescText.setText(getString(R.string.AppearanceCardsLandscapeDesc, val));
                        }
                    }).show(getFragmentManager(), "NumberPickerDialogLand");
                }
            });

            binding.textView_columnsLOnlyPrem.setVisibility(View.GONE);
            binding.columnsPOnlyPremText.setVisibility(View.GONE);
        }
        // Descriptions are filled outside the premium check, so every user sees the stored
        // AlbumCards counts even when the rows do not respond to taps.
        binding.landscapeCardsDescText.setText(getString(R.string.AppearanceCardsLandscapeDesc, ((MyApplication) getActivity().getApplication()).getSettings().getInteger("AlbumCardsLandscape")));
        binding.portraitCardsDescText.setText(getString(R.string.AppearanceCardsLandscapeDesc, ((MyApplication) getActivity().getApplication()).getSettings().getInteger("AlbumCardsPortrait")));

        /**
         * Artists Cards
         */
        if (MediaUtils.isPremium(getContext())) {

            // Portrait
            binding.portraitCardsArtistRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The artist column picker receives 1, 5 and the stored ArtistCardsPortrait
                    // count; its callback updates the text and saves the value in one step.
                    NumberPickerDialogFragment.newRangeInstance(new NumberPickerDialogFragment.ValueListener() {
                        @Override
                        public void onValueSelected(int val) {
                            binding.portraitCardsDescArtistText.setText(getString(R.string.AppearanceArtistCardsPortraitDesc, val));
                            ((MyApplication) getActivity().getApplication()).getSettings().setInteger("ArtistCardsPortrait", val);
                        }
                    }, 1, 5, ((MyApplication) getActivity().getApplication()).getSettings().getInteger("ArtistCardsPortrait")).show(getFragmentManager(), "NumberPickerDialogPort");
                }
            });

            // Landscape
            binding.landscapeCardsArtistRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NumberPickerDialogFragment.newRangeInstance(new NumberPickerDialogFragment.ValueListener() {
                        @Override
                        public void onValueSelected(int val) {
                            binding.landscapeCardsDescArtistText.setText(getString(R.string.AppearanceArtistCardsLandscapeDesc, val));
                            ((MyApplication) getActivity().getApplication()).getSettings().setInteger("ArtistCardsLandscape", val);
                        }
                    }, 1, 5, ((MyApplication) getActivity().getApplication()).getSettings().getInteger("ArtistCardsLandscape")).show(getFragmentManager(), "NumberPickerDialogLand");
                }
            });

            binding.textView_columnsPOnlyPremArtist.setVisibility(View.GONE);
            binding.columnsLOnlyPremArtistText.setVisibility(View.GONE);

        }
        // Filled for all users from the stored ArtistCards values, in the same way as the album
        // rows above.
        binding.landscapeCardsDescArtistText.setText(getString(R.string.AppearanceArtistCardsLandscapeDesc, ((MyApplication) getActivity().getApplication()).getSettings().getInteger("ArtistCardsLandscape")));
        binding.portraitCardsDescArtistText.setText(getString(R.string.AppearanceArtistCardsPortraitDesc, ((MyApplication) getActivity().getApplication()).getSettings().getInteger("ArtistCardsPortrait")));

        /**
         * Hide Context Menu
         */
        binding.hideCMenuSwitch.setChecked(preferences.getBoolean("HideContextMenuButton"));
        binding.hideCMenuRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.hideCMenuSwitch.setChecked(!binding.hideCMenuSwitch.isChecked());
            }
        });
        binding.hideCMenuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setBoolean("HideContextMenuButton", binding.hideCMenuSwitch.isChecked());
                if (binding.hideCMenuSwitch.isChecked()) {
                    binding.hideCMenuSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    binding.hideCMenuSwitch.getThumbDrawable().clearColorFilter();
                }
            }
        });


        // Applies the stored colors now that every switch holds its loaded state, so checked
        // thumbs get tinted; this call must stay after the setChecked calls above.
        onColorChanged(accentColor, secondaryColor, false);
    }

    /**
     * Passes the colors
     *
     * @param primary primary theme color
     * @param accent  accent theme color
     */
    public void setColors(int primary, int accent) {
        // Only the fields change and nothing is redrawn. Example: setColors(p, a) leaves
        // accentColor at p and secondaryColor at a, and bindSettings later passes them back as
        // onColorChanged(p, a, false).
        this.accentColor = primary;
        this.secondaryColor = accent;
    }

    @Override
    public void onColorChanged(int primary, int accent, boolean animate) {
        // Before onCreateView the binding is null, so the colors are only stored for bindSettings
        // to apply; the animate flag is not read in either branch.
        if (binding != null && binding.listContainer != null) {
            this.accentColor = primary;
            this.secondaryColor = accent;
            LinearLayout listContainer = binding.listContainer;
            // Only direct children of listContainer are visited: ripple frames get the new ripple
            // color and text views get the new text color, while views nested deeper are not
            // changed.
            for (int i = 0; i < listContainer.getChildCount(); i++) {
                if (listContainer.getChildAt(i) instanceof RippleFrame) {
                    ((RippleFrame) listContainer.getChildAt(i)).setRippleColor(primary);
                }
                if (listContainer.getChildAt(i) instanceof TextView) {
                    ((TextView) listContainer.getChildAt(i)).setTextColor(primary);
                }
            }
            // Only checked switches get the multiply tint, matching what their listeners do on
            // toggle; unchecked switches keep whatever filter they already have.
            SwitchCompat[] switches = {binding.darkSkinSwitch, binding.fixedColorSwitch, binding.tintNavbarSwitch, binding.colorNotificSwitch, binding.colorNotificCompatSwitch, binding.trackCounterSwitch, binding.artTrackSwitch, binding.hideCMenuSwitch, binding.translucentSwitch};
            for (int i = 0; i < switches.length; i++) {
                if (switches[i].isChecked()) {
                    switches[i].getThumbDrawable().setColorFilter(primary, PorterDuff.Mode.MULTIPLY);
                }
            }
        } else {
            setColors(primary, accent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout, then hand this fragment to the binding so layout expressions can
        // reach it.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings_appearance, container, false);
        View view = binding.getRoot();

        binding.setFragment(this);

        // preferences must be assigned before bindSettings, whose first line reads through it.
        preferences = ((MyApplication) getActivity().getApplication()).getSettings();

        ((SettingsActivity) getActivity()).getToolbar().setSubtitle(R.string.SettingsAppearance);
        // Needs the binding and preferences set above; it runs on every view creation, including
        // after each recreate.
        bindSettings();

        return view;

    }
}
