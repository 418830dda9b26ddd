/*
 * Builds the miscellaneous settings screen from two boolean switches and three integer values, all
 * kept in the shared Settings2 object. onCreateView inflates the layout, fetches the settings and
 * calls setupListeners. Tapping a switch row toggles its switch, and the switch's listener saves
 * the value and tints the thumb. Tapping a number row opens a NumberPickerDialogFragment with a
 * fixed range, starting at the stored value, and the chosen number is written both to the row's
 * label and to prefs. Colours go through onColorChanged and are kept in fields until the view
 * exists.
 */
package de.melmemex.flatnote.fragment;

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
import de.melmemex.flatnote.databinding.FragmentSettingsVariousBinding;
import de.melmemex.flatnote.tags.NumberPickerDialogFragment;
import de.melmemex.flatnote.view.RippleFrame;

public class SettingsVariousFragment extends Fragment implements ColorListener
{
	/**
	 * Null until onCreateView runs; onColorChanged returns early while it is null.
	 */
	private FragmentSettingsVariousBinding binding;
	private Settings2 prefs;
	private int accentColor, secondaryColor;
	
	public static SettingsVariousFragment newInstance()
	{
		return new SettingsVariousFragment();
	}

	private void setupListeners()
	{
		// Loaded before the listener below is attached, so opening the screen doesn't write the
		// value back.
		binding.swipeToSkipSwitch.setChecked(prefs.getBoolean("SwipeToSkip"));
		binding.swipeToSkipRipple.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				binding.swipeToSkipSwitch.setChecked(!binding.swipeToSkipSwitch.isChecked());
			}
		});
		// The listener saves isChecked, which equals b here, and tints the thumb only while the
		// switch is on.
		binding.swipeToSkipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				prefs.setBoolean("SwipeToSkip", binding.swipeToSkipSwitch.isChecked());
				if (binding.swipeToSkipSwitch.isChecked())
					binding.swipeToSkipSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
				else
					binding.swipeToSkipSwitch.getThumbDrawable().clearColorFilter();
			}
		});
		
		binding.longpressTagSwitch.setChecked(prefs.getBoolean("LongPressTagedit"));
		binding.longpressRipple.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				binding.longpressTagSwitch.setChecked(!binding.longpressTagSwitch.isChecked());
			}
		});
		binding.longpressTagSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				prefs.setBoolean("LongPressTagedit", binding.longpressTagSwitch.isChecked());
				if (binding.longpressTagSwitch.isChecked())
					binding.longpressTagSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
				else
					binding.longpressTagSwitch.getThumbDrawable().clearColorFilter();
			}
		});
		
		// The "" + int turns the stored number into a string, because setText given a bare int
		// would treat it as a string resource id.
		binding.recentlyText.setText("" + prefs.getInteger("RecentlyAddedDays"));
		binding.recentlyRipple.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The picker is limited to 1..14 days and opens on the stored value; the callback
				// sets the label and prefs together so they stay equal. All three pickers share
				// the tag "Fragment".
				NumberPickerDialogFragment.newRangeInstance(new NumberPickerDialogFragment.ValueListener()
				{
					@Override
					public void onValueSelected(int number)
					{
						binding.recentlyText.setText("" + number);
						prefs.setInteger("RecentlyAddedDays", number);
					}
				}, 1, 14, prefs.getInteger("RecentlyAddedDays")).show(getFragmentManager(), "Fragment");
			}
		});
		
		binding.playedText.setText("" + prefs.getInteger("MostPlayedLimit"));
		binding.mostPlayedRipple.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same flow with a range of 10..2000: for example, picking 250 shows "250" and
				// stores 250 under MostPlayedLimit.
				NumberPickerDialogFragment.newRangeInstance(new NumberPickerDialogFragment.ValueListener()
				{
					@Override
					public void onValueSelected(int number)
					{
						binding.playedText.setText("" + number);
						prefs.setInteger("MostPlayedLimit", number);
					}
				}, 10, 2000, prefs.getInteger("MostPlayedLimit")).show(getFragmentManager(), "Fragment");
			}
		});
		
		binding.skippedText.setText("" + prefs.getInteger("MostSkippedLimit"));
		binding.mostSkippedRipple.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Uses the same 10..2000 range as the most-played limit but keeps its own key.
				NumberPickerDialogFragment.newRangeInstance(new NumberPickerDialogFragment.ValueListener()
				{
					@Override
					public void onValueSelected(int number)
					{
						binding.skippedText.setText("" + number);
						prefs.setInteger("MostSkippedLimit", number);
					}
				}, 10, 2000, prefs.getInteger("MostSkippedLimit")).show(getFragmentManager(), "Fragment");
			}
		});
		
		// Applies the stored colours now that the views exist.
		onColorChanged(accentColor, secondaryColor, false);
	}
	
	@Override
	public void onColorChanged(int accent, int accentSec, boolean animated)
	{
		// Saved before the null check, so colours sent before onCreateView are not lost.
		accentColor = accent;
		secondaryColor = accentSec;
		if (binding == null || binding.listContainer == null)
			return;
		LinearLayout linearLayout = binding.listContainer;
		// Only direct children of listContainer are recoloured, as RippleFrame ripples or TextView
		// text.
		for (int i = 0; i < linearLayout.getChildCount(); i++)
		{
			if (linearLayout.getChildAt(i) instanceof RippleFrame)
				((RippleFrame) linearLayout.getChildAt(i)).setRippleColor(accent);
			if (linearLayout.getChildAt(i) instanceof TextView)
				((TextView) linearLayout.getChildAt(i)).setTextColor(accent);
		}
		// Only the two switches get a thumb tint; the number rows take colour only through the
		// loop above.
		SwitchCompat[] switches = new SwitchCompat[]{binding.swipeToSkipSwitch, binding.longpressTagSwitch};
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
		binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings_various, container, false);
		View view = binding.getRoot();
		binding.setFragment(this);
		
		// prefs must be set before setupListeners reads every value from it, and the cast on the
		// next line requires a SettingsActivity host.
		prefs = ((MyApplication) getActivity().getApplication()).getSettings();
		((SettingsActivity) getActivity()).getToolbar().setSubtitle(R.string.SettingsVarious);
		setupListeners();
		return view;
	}
}
