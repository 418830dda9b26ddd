/*
 * Plays a looping fade on the slrImage view of a tutorial page. After a 6 s wait the image fades
 * from opaque to clear over one second; each time the animation ends it reverses direction and
 * restarts after 3 s. onDestroyView stops the loop.
 */
package de.melmemex.flatnote.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.databinding.TutorialFragmentSwipeBinding;

public class SwipeTutorialFragment extends Fragment
{
	private TutorialFragmentSwipeBinding binding;
	private ValueAnimator alphaAnimator;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		binding = DataBindingUtil.inflate(inflater, R.layout.tutorial_fragment_swipe, container, false);
		View view = binding.getRoot();
		binding.setFragment(this);
		alphaAnimator = new ValueAnimator();
		alphaAnimator.setDuration(1000);
		alphaAnimator.setStartDelay(6000);
		// Runs from full alpha 1 to 0; the end listener picks the next direction from the alpha
		// this leaves behind.
		alphaAnimator.setFloatValues(1, 0);
		alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				binding.slrImage.setAlpha((float) animation.getAnimatedValue());
			}
		});
		alphaAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// fade in and out alternately
				if (binding.slrImage.getAlpha() < 0.1f)
					alphaAnimator.setFloatValues(0, 1);
				else
					alphaAnimator.setFloatValues(1, 0);
				// An alpha below 0.1 counts as faded out, so after 1→0 the next run is 0→1, then
				// 1→0 again. From the second run on, the 3 s pause replaces the first 6 s delay.
				alphaAnimator.setStartDelay(3000);
				alphaAnimator.start();
			}
			
			@Override
			public void onAnimationCancel(Animator animation)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}
		});
		// Started once here; the end listener keeps it running until onDestroyView removes the
		// listeners.
		alphaAnimator.start();
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		// The listener goes first: cancel ends the animation, and its end would start it again.
		alphaAnimator.removeAllListeners();
		alphaAnimator.cancel();
		super.onDestroyView();
	}
}
