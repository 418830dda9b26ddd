/*
 * Finds the views of the album-art settings layout once, in the constructor, and exposes them as
 * typed fields. A static table gives each view id a slot from 1 to 30. mapBindings returns a
 * 31-slot array with the root frame at slot 0, and each field is cast from its slot. The dirty
 * flags only mark that a rebind is pending between invalidateAll and executeBindings.
 */
package de.melmemex.flatnote.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.fragment.SettingsAlbumArtFragment;
import de.melmemex.flatnote.view.RippleFrame;

/**
 * Holds direct references to the views of the album-art settings layout and an optional fragment
 * variable. No expressions are bound, so after construction these views change only through the
 * public fields.
 */
public class FragmentSettingsAlbumartBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    /**
     * All bits are set until the constructor's invalidateAll replaces them with 0x2, so a rebind
     * is reported as pending from the start.
     */
    private long dirtyFlags = -1;
    @Nullable
    private SettingsAlbumArtFragment fragment;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    public final LinearLayout listContainer;
    @NonNull
    public final RippleFrame blurOnLockRow;
    @NonNull
    public final RippleFrame deleteDownloadedRow;
    @NonNull
    public final RippleFrame downloadHiResRow;
    @NonNull
    public final RippleFrame downloadMissingRow;
    @NonNull
    public final RippleFrame downloadWifiRow;
    @NonNull
    public final RippleFrame forceSquareRow;
    @NonNull
    public final RippleFrame hqRow;
    @NonNull
    public final RippleFrame lowMemRow;
    @NonNull
    public final RippleFrame preferFoldersRow;
    @NonNull
    public final RippleFrame searchFoldersRow;
    @NonNull
    public final RippleFrame showDownloadedRow;
    @NonNull
    public final RippleFrame showOnLockRow;
    @NonNull
    public final ScrollView scrollView;
    @NonNull
    public final SwitchCompat blurOnLockSwitch;
    @NonNull
    public final SwitchCompat downloadHiResSwitch;
    @NonNull
    public final SwitchCompat downloadMissingSwitch;
    @NonNull
    public final SwitchCompat downloadWifiSwitch;
    @NonNull
    public final SwitchCompat forceSquareSwitch;
    @NonNull
    public final SwitchCompat hqSwitch;
    @NonNull
    public final SwitchCompat lowMemSwitch;
    @NonNull
    public final SwitchCompat preferFoldersSwitch;
    @NonNull
    public final SwitchCompat searchFoldersSwitch;
    @NonNull
    public final SwitchCompat showOnLockSwitch;
    @NonNull
    public final TextView textView;
    @NonNull
    public final TextView textView16;
    @NonNull
    public final TextView textView2;
    @NonNull
    public final TextView textView3;
    @NonNull
    public final TextView blurOnLockPremText;
    @NonNull
    public final TextView preferFoldersPremText;

    static {
        // Slots 1 to 30 are each used once. Several fields are named apart from their ids; for
        // example, hqRow reads slot 10, which comes from rippleFrame_HQ.
        VIEW_IDS.put(R.id.scrollView, 1);
        VIEW_IDS.put(R.id.listContainer, 2);
        VIEW_IDS.put(R.id.textView, 3);
        VIEW_IDS.put(R.id.rippleFrame_searchFolders, 4);
        VIEW_IDS.put(R.id.textView2, 5);
        VIEW_IDS.put(R.id.switch_searchFolders, 6);
        VIEW_IDS.put(R.id.rippleFrame_preferFolders, 7);
        VIEW_IDS.put(R.id.textView_preferFolderOnlyPrem, 8);
        // The id is switch_preferFolder, and the value it stores lands in the field
        // preferFoldersSwitch. Only the slot number ties the two together.
        VIEW_IDS.put(R.id.switch_preferFolder, 9);
        VIEW_IDS.put(R.id.rippleFrame_HQ, 10);
        VIEW_IDS.put(R.id.switch_HQ, 11);
        VIEW_IDS.put(R.id.rippleFrame_lowMem, 12);
        VIEW_IDS.put(R.id.switch_lowMem, 13);
        VIEW_IDS.put(R.id.rippleFrame_forceSquare, 14);
        VIEW_IDS.put(R.id.switch_forceSquare, 15);
        VIEW_IDS.put(R.id.textView3, 16);
        VIEW_IDS.put(R.id.rippleFrame_downloadMissing, 17);
        VIEW_IDS.put(R.id.switch_downloadMissing, 18);
        VIEW_IDS.put(R.id.rippleFrame_downloadWifi, 19);
        VIEW_IDS.put(R.id.switch_downloadWifi, 20);
        VIEW_IDS.put(R.id.rippleFrame_downloadHiRes, 21);
        VIEW_IDS.put(R.id.switch_downloadHiRes, 22);
        VIEW_IDS.put(R.id.rippleFrame_showDownloaded, 23);
        VIEW_IDS.put(R.id.rippleFrame_deleteDownloaded, 24);
        VIEW_IDS.put(R.id.textView16, 25);
        VIEW_IDS.put(R.id.rippleFrame_showOnLock, 26);
        VIEW_IDS.put(R.id.switch_showOnLock, 27);
        VIEW_IDS.put(R.id.rippleFrame_blurOnLock, 28);
        VIEW_IDS.put(R.id.textView_blurOnLockOnlyPrem, 29);
        VIEW_IDS.put(R.id.switch_blurOnLock, 30);
    }

    public FragmentSettingsAlbumartBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // 31 is one more than the highest slot, 30, so every mapped index falls inside the array.
        Object[] bindings = mapBindings(bindingComponent, root, 31, INCLUDES, VIEW_IDS);
        // A cast fails with ClassCastException if the layout's view under that id has a different
        // type.
        this.listContainer = (LinearLayout) bindings[2];
        this.mboundView0 = (FrameLayout) bindings[0];
        // Clears the root's tag after mapBindings has used it to place the root at slot 0.
        this.mboundView0.setTag(null);
        this.blurOnLockRow = (RippleFrame) bindings[28];
        this.deleteDownloadedRow = (RippleFrame) bindings[24];
        this.downloadHiResRow = (RippleFrame) bindings[21];
        this.downloadMissingRow = (RippleFrame) bindings[17];
        this.downloadWifiRow = (RippleFrame) bindings[19];
        this.forceSquareRow = (RippleFrame) bindings[14];
        this.hqRow = (RippleFrame) bindings[10];
        this.lowMemRow = (RippleFrame) bindings[12];
        this.preferFoldersRow = (RippleFrame) bindings[7];
        this.searchFoldersRow = (RippleFrame) bindings[4];
        // showDownloadedRow and deleteDownloadedRow, at slots 23 and 24, have no switch in
        // VIEW_IDS, unlike most rows here.
        this.showDownloadedRow = (RippleFrame) bindings[23];
        this.showOnLockRow = (RippleFrame) bindings[26];
        this.scrollView = (ScrollView) bindings[1];
        this.blurOnLockSwitch = (SwitchCompat) bindings[30];
        this.downloadHiResSwitch = (SwitchCompat) bindings[22];
        this.downloadMissingSwitch = (SwitchCompat) bindings[18];
        this.downloadWifiSwitch = (SwitchCompat) bindings[20];
        this.forceSquareSwitch = (SwitchCompat) bindings[15];
        this.hqSwitch = (SwitchCompat) bindings[11];
        this.lowMemSwitch = (SwitchCompat) bindings[13];
        this.preferFoldersSwitch = (SwitchCompat) bindings[9];
        this.searchFoldersSwitch = (SwitchCompat) bindings[6];
        this.showOnLockSwitch = (SwitchCompat) bindings[27];
        this.textView = (TextView) bindings[3];
        this.textView16 = (TextView) bindings[25];
        this.textView2 = (TextView) bindings[5];
        this.textView3 = (TextView) bindings[16];
        this.blurOnLockPremText = (TextView) bindings[29];
        // preferFoldersPremText reads slot 8, which VIEW_IDS gives to the id
        // textView_preferFolderOnlyPrem.
        this.preferFoldersPremText = (TextView) bindings[8];
        setRootTag(root);
        // Called once every field is set, so the rebind it schedules acts on a finished binding.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                // Replaces the flags with bit 0x2 under the lock it shares with hasPendingBindings
                // and executeBindings.
                dirtyFlags = 0x2L;
        }
        // Asks for executeBindings to run later instead of running it now.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit counts as pending, including the all-ones start value.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 2 is the fragment, and a value of the wrong type throws ClassCastException. Other ids
        // return false without changing anything.
        if (2 == variableId) {
            setFragment((SettingsAlbumArtFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setFragment(@Nullable SettingsAlbumArtFragment Fragment) {
        // Only stores the reference. It neither marks the flags dirty nor requests a rebind.
        this.fragment = Fragment;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The binding was built with 0 observed fields, so there is no field change to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes and zeroes the flags in one locked step, so hasPendingBindings returns false
            // afterwards until a flag is set again.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
}
