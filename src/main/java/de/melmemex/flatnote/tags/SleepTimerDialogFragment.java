/*
 * Opens a time picker and starts the playback service's sleep timer with the chosen hour and
 * minute values. The service comes from newInstance, or, for a fragment rebuilt by the system,
 * from the NowPlayingActivity that hosts it.
 */
package de.melmemex.flatnote.tags;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.NowPlayingActivity;
import de.melmemex.flatnote.service.MediaPlaybackService;

public class SleepTimerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public static SleepTimerDialogFragment newInstance(MediaPlaybackService mediaPlaybackService) {
        SleepTimerDialogFragment fragment = new SleepTimerDialogFragment();
        fragment.playbackService = mediaPlaybackService;
        return fragment;
    }

    /**
     * Set only through newInstance, so a fragment rebuilt by the system starts with null here.
     */
    private MediaPlaybackService playbackService;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The picker starts at 0:00 in 24-hour mode, and this fragment is the callback that
        // receives the choice.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, 0, 0, true);
        dialog.setTitle(getString(R.string.sleepTimerDialogTitle));
        dialog.setMessage(getString(R.string.sleepTimerCancelHint));
        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // The picked values are passed unchanged. Built again by the system (after a rotation),
        // the fragment has no service from newInstance and takes the activity's.
        if (playbackService == null) playbackService = ((NowPlayingActivity) getActivity()).getPlaybackService();
        playbackService.startSleepTimer(hourOfDay, minute);
    }
}
