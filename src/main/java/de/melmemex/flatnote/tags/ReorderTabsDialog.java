/*
 * Shows the library tabs in a list the user reorders by dragging vertically. Each drag step is
 * forwarded to ReorderTabsAdapter.moveTab, and only the OK button persists the new order through
 * saveTabOrder; cancel leaves the saved order untouched. The list view is built by calling
 * onCreateView and onViewCreated from onCreateDialog and placed into the AlertDialog.
 */
package de.melmemex.flatnote.tags;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.adapter.ReorderTabsAdapter;

public class ReorderTabsDialog extends DialogFragment {


    private ReorderTabsAdapter adapter;
    private Context context;
    private View dialogView = null;

    /**
     * Context and adapter are kept only in fields; onCreateDialog rebuilds the adapter when an
     * instance was created without this method.
     */
    public static ReorderTabsDialog newInstance(Context context) {

        ReorderTabsDialog instance = new ReorderTabsDialog();
        instance.context = context;
        instance.adapter = new ReorderTabsAdapter(context);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.MediaLibReorderTabs)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Saving happens only here, so drags followed by cancel or an outside tap
                        // are discarded.
                        adapter.saveTabOrder();
                    }
                });

        // Built again by the system (after a rotation), the dialog has no adapter from
        // newInstance: it reads the saved order again.
        if (adapter == null) {
            context = getActivity();
            adapter = new ReorderTabsAdapter(context);
        }

        // The AlertDialog needs its content view before create(), so the fragment's own view
        // methods are called directly with no container.
        View v = onCreateView(getActivity().getLayoutInflater(), null, null);
        onViewCreated(v, null);
        builder.setView(v);

        return builder.create();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Caching the view makes repeated calls return the one inflated view, so the adapter,
        // layout manager and touch helper are attached once.
        if (dialogView == null) {
            // With a null container the inflated layout is returned unattached, ready for
            // builder.setView.
            dialogView = inflater.inflate(R.layout.dialog_change_lib_tabs, container);

            ((RecyclerView) dialogView.findViewById(R.id.recycler)).setAdapter(adapter);
            ((RecyclerView) dialogView.findViewById(R.id.recycler)).setLayoutManager(new LinearLayoutManager(context, LinearLayout.VERTICAL, false));

            new ItemTouchHelper(new TabMoveCallback()).attachToRecyclerView((RecyclerView) dialogView.findViewById(R.id.recycler));
        }
        return dialogView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private class TabMoveCallback extends ItemTouchHelper.SimpleCallback {

        public TabMoveCallback() {
            // Drag directions are up and down only, and swipe directions are 0, so rows cannot be
            // swiped away and onSwiped has nothing to do.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Returning true tells ItemTouchHelper the move was applied, so it keeps dragging from
            // the target position.
            adapter.moveTab(source.getAdapterPosition(),target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }
    }
}
