/*
 * Shows a number picker in an alert dialog and reports the chosen value to a ValueListener.
 * newRangeInstance serves callers that bring their own bounds and start value. newInstance edits
 * the album card count setting for landscape or portrait: the start value is read from the app
 * settings, and the new value is written back before the listener is called. The options live in
 * plain fields and not in arguments, so onCreate closes an instance rebuilt by the system.
 */
package de.melmemex.flatnote.tags;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;

public class NumberPickerDialogFragment extends AppCompatDialogFragment {

    /**
     * The bounds and the start value go to the picker unchanged.
     */
    public static NumberPickerDialogFragment newRangeInstance(ValueListener listener, int min, int max, int current) {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        fragment.useRange = true;
        fragment.listener = listener;
        fragment.minValue = min;
        fragment.maxValue = max;
        fragment.value = current;
        return fragment;
    }

    public static NumberPickerDialogFragment newInstance(boolean landscape, ValueListener listener) {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        fragment.landscape = landscape;
        fragment.listener = listener;
        return fragment;
    }

    private boolean landscape;

    private boolean useRange = false;
    private int minValue = 0;
    private int maxValue = 0;
    private int value = 0;

    private ValueListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built again by the system (after a rotation), the picker has neither the listener nor
        // the range of its caller: it closes.
        if (listener == null) dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_numberpicker, null);
        final NumberPicker picker = (NumberPicker) layoutView.findViewById(R.id.numberPicker);
        // Blocking descendant focus keeps the picker's text field from taking focus, so values are
        // changed by scrolling and not by typing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        if (useRange) {
            picker.setMinValue(minValue);
            picker.setMaxValue(maxValue);
            picker.setValue(value);
        } else {
            // Settings mode allows 1 to 10 cards in landscape and 1 to 5 in portrait.
            picker.setMinValue(1);
            if (landscape) {
                picker.setMaxValue(10);
                picker.setValue(((MyApplication) getActivity().getApplication()).getSettings().getInteger("AlbumCardsLandscape"));
            } else {
                picker.setMaxValue(5);
                picker.setValue(((MyApplication) getActivity().getApplication()).getSettings().getInteger("AlbumCardsPortrait"));
            }
        }


        builder.setView(layoutView);
        // Cancel only closes the dialog. The listener is not called and no setting changes.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // In settings mode the value is saved first, so a listener that reads the setting
                // sees the new value. Range mode only hands the value to the listener.
                if (!useRange) {
                    if (landscape)
                        ((MyApplication) getActivity().getApplication()).getSettings().setInteger("AlbumCardsLandscape", picker.getValue());
                    else
                        ((MyApplication) getActivity().getApplication()).getSettings().setInteger("AlbumCardsPortrait", picker.getValue());
                }
                listener.onValueSelected(picker.getValue());
            }
        });
        return builder.create();
    }

    public interface ValueListener {
        void onValueSelected(int value);
    }

}
