/*
 * Builds the media library settings screen. onCreateView inflates the layout, fetches the shared
 * Settings2 object from the application and calls setupListeners, which loads each switch from its
 * stored boolean and wires the click handlers. Tapping a row frame toggles its switch. The
 * switch's change listener writes the preference and tints the thumb with the accent colour, and
 * for the two scan options it also resets the MusicLibrary databases, broadcasts
 * MusicLibrary.reloadIntent and starts MediaLibraryService. The two options guarded by
 * MediaUtils.isPlusVersion stay disabled when it returns false, and colours from onColorChanged
 * are kept in fields until the view exists.
 */
package de.melmemex.flatnote.fragment;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import de.melmemex.flatnote.activity.LibraryDirChooserActivity;
import de.melmemex.flatnote.activity.SettingsActivity;
import de.melmemex.flatnote.art.MediaUtils;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.databinding.MediaLibSettingsBinding;
import de.melmemex.flatnote.db.MusicLibrary;
import de.melmemex.flatnote.service.MediaLibraryService;
import de.melmemex.flatnote.tags.ReorderTabsDialog;
import de.melmemex.flatnote.view.RippleFrame;

public class SettingsMediaLibFragment extends Fragment implements ColorListener
{
	/**
	 * Null until onCreateView runs; onColorChanged checks it before touching any view.
	 */
	private MediaLibSettingsBinding binding;
	private Settings2 prefs;
	/**
	 * The change listeners read accentColor when a switch turns on, so it must hold the latest
	 * value before the user touches a switch.
	 */
	private int accentColor, secondaryColor;
	
	public static SettingsMediaLibFragment newInstance()
	{
		return new SettingsMediaLibFragment();
	}

	private void setupListeners()
	{
		binding.libDirsFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opened with startActivity, so no result comes back to this fragment.
				startActivity(new Intent(getContext(), LibraryDirChooserActivity.class));
			}
		});
		
		// The stored value is applied before the change listener below is attached, so loading it
		// writes nothing back and triggers no rescan.
		binding.directoriesSwitch.setChecked(prefs.getBoolean("ShowDirectories"));
		// When isPlusVersion is false, the switch shows its stored value but is disabled and its
		// frame gets no click handler, so the value can't be changed here.
		if (MediaUtils.isPlusVersion(getContext()))
		{
			binding.onlyInPlusLabel.setVisibility(View.GONE);
			binding.directoriesFrame.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Row taps go through setChecked so that the switch's change listener does the
					// saving and tinting; the row and the switch can't disagree.
					binding.directoriesSwitch.setChecked(!binding.directoriesSwitch.isChecked());
				}
			});
			binding.directoriesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					// isChecked is read instead of the b argument; both hold the new state at this
					// point.
					prefs.setBoolean("ShowDirectories", binding.directoriesSwitch.isChecked());
					if (binding.directoriesSwitch.isChecked())
						binding.directoriesSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
					else
						binding.directoriesSwitch.getThumbDrawable().clearColorFilter();
				}
			});
		}
		else
		{
			binding.directoriesSwitch.setEnabled(false);
		}
		
		binding.reorderFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ReorderTabsDialog.newInstance(getActivity()).show(getFragmentManager(), "ReorderLibTabsFrag");
			}
		});
		
		binding.indiSwitch.setChecked(prefs.getBoolean("IndiScan"));
		// The ignore-nomedia row is visible only while IndiScan is on, both at load time here and
		// later in the listener below.
		if (binding.indiSwitch.isChecked())
			binding.ignoreNomediaFrame.setVisibility(View.VISIBLE);
		else
			binding.ignoreNomediaFrame.setVisibility(View.GONE);
		
		binding.indiFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				binding.indiSwitch.setChecked(!binding.indiSwitch.isChecked());
			}
		});
		// Unlike the directories switch, this one is wired whatever isPlusVersion returns.
		binding.indiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				prefs.setBoolean("IndiScan", binding.indiSwitch.isChecked());
				if (binding.indiSwitch.isChecked())
				{
					binding.indiSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
					binding.ignoreNomediaFrame.setVisibility(View.VISIBLE);
				}
				else
				{
					binding.indiSwitch.getThumbDrawable().clearColorFilter();
					binding.ignoreNomediaFrame.setVisibility(View.GONE);
				}
				// Databases are reset first, then the reload broadcast is sent, then
				// MediaLibraryService is started, so both the receivers and the service run after
				// the reset.
				new MusicLibrary(getActivity()).resetDatabases();
				getActivity().sendBroadcast(MusicLibrary.reloadIntent);
				getActivity().startService(new Intent(getActivity(), MediaLibraryService.class));
			}
		});
		
		// Loaded even when the switch is about to be disabled, so the stored state is still shown.
		binding.ignoreNomediaSwitch.setChecked(prefs.getBoolean("IgnoreNomedia"));
		if (MediaUtils.isPlusVersion(getContext()))
		{
			binding.onlyInPlusNomediaLabel.setVisibility(View.GONE);
			binding.ignoreNomediaFrame.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					binding.ignoreNomediaSwitch.setChecked(!binding.ignoreNomediaSwitch.isChecked());
				}
			});
			binding.ignoreNomediaSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					prefs.setBoolean("IgnoreNomedia", binding.ignoreNomediaSwitch.isChecked());
					if (binding.ignoreNomediaSwitch.isChecked())
						binding.ignoreNomediaSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
					else
						binding.ignoreNomediaSwitch.getThumbDrawable().clearColorFilter();
					new MusicLibrary(getActivity()).resetDatabases();
					getActivity().sendBroadcast(MusicLibrary.reloadIntent);
					getActivity().startService(new Intent(getActivity(), MediaLibraryService.class));
				}
			});
		}
		else
		{
			binding.ignoreNomediaSwitch.setEnabled(false);
		}
		
		binding.rescanFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A manual rescan runs the same three steps as toggling a scan option, without
				// changing any preference.
				new MusicLibrary(getActivity()).resetDatabases();
				getActivity().sendBroadcast(MusicLibrary.reloadIntent);
				getActivity().startService(new Intent(getActivity(), MediaLibraryService.class));
			}
		});
		
		// Applies colors that onColorChanged stored before the view existed, now that the views can
		// take them.
		onColorChanged(accentColor, secondaryColor, false);
	}
	
	@Override
	public void onColorChanged(int accent, int accentSec, boolean animated)
	{
		// The colours are saved before the null check, so a call that arrives before onCreateView
		// is not lost; setupListeners later repeats this call with the saved values.
		accentColor = accent;
		secondaryColor = accentSec;
		if (binding == null || binding.listContainer == null)
			return;
		LinearLayout linearLayout = binding.listContainer;
		// Only direct children of listContainer are recoloured: a RippleFrame gets the accent
		// ripple and a TextView gets accent text, while views nested inside a row are not reached.
		for (int i = 0; i < linearLayout.getChildCount(); i++)
		{
			if (linearLayout.getChildAt(i) instanceof RippleFrame)
				((RippleFrame) linearLayout.getChildAt(i)).setRippleColor(accent);
			if (linearLayout.getChildAt(i) instanceof TextView)
				((TextView) linearLayout.getChildAt(i)).setTextColor(accent);
		}
		// Only checked switches are tinted here; the thumbs of unchecked switches are left as they
		// are.
		SwitchCompat[] switches = new SwitchCompat[]{binding.directoriesSwitch, binding.indiSwitch, binding.ignoreNomediaSwitch};
		for (int i = 0; i < switches.length; i++)
		{
			if (switches[i].isChecked())
				switches[i].getThumbDrawable().setColorFilter(accent, PorterDuff.Mode.MULTIPLY);
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Inflated with attachToRoot set to false, because the fragment framework attaches the
		// returned view itself.
		binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings_media_lib, container, false);
		View view = binding.getRoot();
		binding.setFragment(this);
		
		// prefs must be set before setupListeners reads every stored value from it, and the cast
		// on the next line requires the host activity to be a SettingsActivity, or it throws
		// ClassCastException.
		prefs = ((MyApplication) getActivity().getApplication()).getSettings();
		((SettingsActivity) getActivity()).getToolbar().setSubtitle(R.string.SettingsMediaLib);
		setupListeners();
		return view;
	}
}
