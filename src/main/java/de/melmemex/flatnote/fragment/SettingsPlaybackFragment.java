/*
 * Builds the playback settings screen from seven switches, each bound to one boolean key in the
 * shared Settings2 object. onCreateView inflates the layout, fetches the settings and runs
 * setupListeners, which loads every switch and lets a tap on its row frame toggle it. It also
 * attaches a change listener to each switch that saves the new value and tints or clears the
 * thumb. The headset and Bluetooth start options also start HeadsetMicroService when they are
 * turned on. Accent colours arrive through onColorChanged or setPendingColors, are held in fields
 * while there is no view, and are painted at the end of setupListeners.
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
import de.melmemex.flatnote.activity.SettingsActivity;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.databinding.FragmentSettingsPlaybackBinding;
import de.melmemex.flatnote.service.HeadsetMicroService;
import de.melmemex.flatnote.view.RippleFrame;

public class SettingsPlaybackFragment extends Fragment implements ColorListener
{
	/**
	 * Null before onCreateView; onColorChanged uses this to decide between only storing the
	 * colours and also painting them.
	 */
	private FragmentSettingsPlaybackBinding binding;
	private Settings2 prefs;
	/**
	 * Each change listener tints with accentColor when its switch turns on, so the field must
	 * already hold the current accent.
	 */
	private int accentColor, secondaryColor;
	
	public static SettingsPlaybackFragment newInstance()
	{
		return new SettingsPlaybackFragment();
	}

	private void setupListeners()
	{
		// Each setChecked from prefs runs before the matching listener is attached, so loading the
		// screen writes no values and starts no service.
		binding.gaplessSwitch.setChecked(prefs.getBoolean("GaplessPlayback"));
		binding.gaplessFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Row taps go through setChecked, so the change listener below does the saving and
				// the switch and its row stay in step.
				binding.gaplessSwitch.setChecked(!binding.gaplessSwitch.isChecked());
			}
		});
		binding.gaplessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				// The stored value and the thumb tint both follow isChecked, which equals b here.
				prefs.setBoolean("GaplessPlayback", binding.gaplessSwitch.isChecked());
				if (binding.gaplessSwitch.isChecked())
					binding.gaplessSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
				else
					binding.gaplessSwitch.getThumbDrawable().clearColorFilter();
			}
		});
		
		binding.trackresetSwitch.setChecked(prefs.getBoolean("BackResets"));
		binding.trackresetFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				binding.trackresetSwitch.setChecked(!binding.trackresetSwitch.isChecked());
			}
		});
		binding.trackresetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				prefs.setBoolean("BackResets", binding.trackresetSwitch.isChecked());
				if (binding.trackresetSwitch.isChecked())
					binding.trackresetSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
				else
					binding.trackresetSwitch.getThumbDrawable().clearColorFilter();
			}
		});
		
		binding.screenOnSwitch.setChecked(prefs.getBoolean("KeepScreenOn"));
		binding.screenOnFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				binding.screenOnSwitch.setChecked(!binding.screenOnSwitch.isChecked());
			}
		});
		binding.screenOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				prefs.setBoolean("KeepScreenOn", binding.screenOnSwitch.isChecked());
				if (binding.screenOnSwitch.isChecked())
					binding.screenOnSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
				else
					binding.screenOnSwitch.getThumbDrawable().clearColorFilter();
			}
		});
		
		// The same load, tap and listen pattern as above, plus a service start in the listener.
		binding.startHspSwitch.setChecked(prefs.getBoolean("StartOnHeadSetPlug"));
		binding.startHspFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				binding.startHspSwitch.setChecked(!binding.startHspSwitch.isChecked());
			}
		});
		binding.startHspSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				prefs.setBoolean("StartOnHeadSetPlug", binding.startHspSwitch.isChecked());
				if (binding.startHspSwitch.isChecked())
				{
					binding.startHspSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
					// HeadsetMicroService is started as soon as the option turns on; turning it
					// off only saves false and clears the tint, with no call to the service.
					getActivity().startService(new Intent(getActivity(), HeadsetMicroService.class));
				}
				else
				{
					binding.startHspSwitch.getThumbDrawable().clearColorFilter();
				}
			}
		});
		
		binding.startBtpSwitch.setChecked(prefs.getBoolean("StartOnBtConnect"));
		binding.startBtpFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				binding.startBtpSwitch.setChecked(!binding.startBtpSwitch.isChecked());
			}
		});
		binding.startBtpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				prefs.setBoolean("StartOnBtConnect", binding.startBtpSwitch.isChecked());
				if (binding.startBtpSwitch.isChecked())
				{
					binding.startBtpSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
					// This is the same service as the headset option, so turning on either option
					// starts it; Android allows startService on a running service and delivers the
					// new start to it again.
					getActivity().startService(new Intent(getActivity(), HeadsetMicroService.class));
				}
				else
				{
					binding.startBtpSwitch.getThumbDrawable().clearColorFilter();
				}
			}
		});
		
		
		binding.sleepTimerSwitch.setChecked(prefs.getBoolean("SleepTimerFinishPlaying"));
		binding.sleepTimerFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				binding.sleepTimerSwitch.setChecked(!binding.sleepTimerSwitch.isChecked());
			}
		});
		binding.sleepTimerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				prefs.setBoolean("SleepTimerFinishPlaying", binding.sleepTimerSwitch.isChecked());
				if (binding.sleepTimerSwitch.isChecked())
					binding.sleepTimerSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
				else
					binding.sleepTimerSwitch.getThumbDrawable().clearColorFilter();
			}
		});
		
		binding.scrobblSwitch.setChecked(prefs.getBoolean("NotifyExternal"));
		binding.scrobblFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				binding.scrobblSwitch.setChecked(!binding.scrobblSwitch.isChecked());
			}
		});
		binding.scrobblSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				prefs.setBoolean("NotifyExternal", binding.scrobblSwitch.isChecked());
				if (binding.scrobblSwitch.isChecked())
					binding.scrobblSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
				else
					binding.scrobblSwitch.getThumbDrawable().clearColorFilter();
			}
		});
		
		// Paints the colours held while the view was missing, now that every switch carries its
		// stored state.
		onColorChanged(accentColor, secondaryColor, false);
	}
	
	/**
	 * Only records the colours; nothing is repainted until onColorChanged runs while a view is
	 * present.
	 */
	public void setPendingColors(int accent, int accentSec)
	{
		accentColor = accent;
		secondaryColor = accentSec;
	}
	
	@Override
	public void onColorChanged(int accent, int accentSec, boolean animated)
	{
		// Before the view is inflated the colors are only kept; they are painted later by the
		// onColorChanged call at the end of setupListeners.
		if (binding == null || binding.listContainer == null)
		{
			setPendingColors(accent, accentSec);
			return;
		}
		// Reached only when the view exists, so the fields are set here as well as in the
		// early-return branch.
		accentColor = accent;
		secondaryColor = accentSec;
		LinearLayout linearLayout = binding.listContainer;
		// Only direct children of listContainer are reached: a RippleFrame gets the accent ripple
		// and a TextView gets accent text.
		for (int i = 0; i < linearLayout.getChildCount(); i++)
		{
			if (linearLayout.getChildAt(i) instanceof RippleFrame)
				((RippleFrame) linearLayout.getChildAt(i)).setRippleColor(accentColor);
			if (linearLayout.getChildAt(i) instanceof TextView)
				((TextView) linearLayout.getChildAt(i)).setTextColor(accentColor);
		}
		// Lists all seven switches; a switch added to the layout must be added here, or its thumb
		// won't be tinted on a colour change.
		SwitchCompat[] switches = new SwitchCompat[]{binding.gaplessSwitch, binding.trackresetSwitch, binding.screenOnSwitch,
				binding.startHspSwitch, binding.startBtpSwitch, binding.sleepTimerSwitch, binding.scrobblSwitch};
		for (int i = 0; i < switches.length; i++)
		{
			// Unchecked thumbs are skipped; a thumb's filter is cleared by its change listener
			// when the switch turns off.
			if (switches[i].isChecked())
				switches[i].getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Inflated with attachToRoot set to false, because the fragment framework attaches the
		// returned view itself.
		binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings_playback, container, false);
		View view = binding.getRoot();
		binding.setFragment(this);
		
		// prefs must exist before setupListeners reads from it, and the cast on the next line
		// requires a SettingsActivity host.
		prefs = ((MyApplication) getActivity().getApplication()).getSettings();
		((SettingsActivity) getActivity()).getToolbar().setSubtitle(R.string.SettingsPlayback);
		setupListeners();
		return view;
	}
}
