/*
 * Binds the media library settings layout. Its 15 slots (root plus 14 ids) are resolved once in
 * the constructor into final fields; several field names differ from their layout ids, e.g. id
 * textView becomes titleText and onlyInPlusNomedia becomes onlyInPlusNomediaLabel. The fragment
 * variable set through setVariable is only stored. The dirty flags go from -1L at construction to
 * 2L on invalidateAll and to 0 in executeBindings, which drives hasPendingBindings.
 */
package de.melmemex.flatnote.databinding;

import android.databinding.DataBindingComponent;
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
import de.melmemex.flatnote.fragment.SettingsMediaLibFragment;
import de.melmemex.flatnote.view.RippleFrame;

public class MediaLibSettingsBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    /**
     * Slot numbers must agree with the casts below: rippleFrame_rescan is slot 14, read as
     * bindings[14] into a RippleFrame, and the array size 15 leaves room for exactly slots 0 to
     * 14.
     */
    private static final SparseIntArray viewIdsMap;

    static {
        viewIdsMap = new SparseIntArray();
        viewIdsMap.put(R.id.scrollView, 1);
        viewIdsMap.put(R.id.listContainer, 2);
        viewIdsMap.put(R.id.rippleFrame_libDirs, 3);
        viewIdsMap.put(R.id.rippleFrame_directories, 4);
        viewIdsMap.put(R.id.onlyInPlus, 5);
        viewIdsMap.put(R.id.switch_directories, 6);
        viewIdsMap.put(R.id.rippleFrame_reorder, 7);
        viewIdsMap.put(R.id.textView, 8);
        viewIdsMap.put(R.id.rippleFrame_indi, 9);
        viewIdsMap.put(R.id.switch_indi, 10);
        viewIdsMap.put(R.id.rippleFrame_ignoreNomedia, 11);
        viewIdsMap.put(R.id.onlyInPlusNomedia, 12);
        viewIdsMap.put(R.id.switch_ignoreNomedia, 13);
        viewIdsMap.put(R.id.rippleFrame_rescan, 14);
    }

    // views
    @NonNull
    public final LinearLayout listContainer;
    @NonNull
    public final TextView onlyInPlusLabel;
    @NonNull
    public final TextView onlyInPlusNomediaLabel;
    @NonNull
    public final RippleFrame directoriesFrame;
    @NonNull
    public final RippleFrame ignoreNomediaFrame;
    @NonNull
    public final RippleFrame indiFrame;
    // variables
    @Nullable
    private SettingsMediaLibFragment mFragment;
    @NonNull
    public final RippleFrame libDirsFrame;
    @NonNull
    public final RippleFrame reorderFrame;
    @NonNull
    public final RippleFrame rescanFrame;
    @NonNull
    public final ScrollView scrollView;
    @NonNull
    public final SwitchCompat directoriesSwitch;
    @NonNull
    public final SwitchCompat ignoreNomediaSwitch;
    @NonNull
    public final SwitchCompat indiSwitch;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    public final TextView titleText;
    /**
     * All bits set, so the binding reports pending work until the first executeBindings.
     */
    private long mDirtyFlags = -1L;

    public MediaLibSettingsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Registers no observable fields, which leaves onFieldChange nothing to handle.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 15, includedLayouts, viewIdsMap);
        this.listContainer = (LinearLayout) bindings[2];
        this.mboundView0 = (FrameLayout) bindings[0];
        // The root's layout tag has served to locate slot 0 and is cleared before setRootTag
        // stores this binding there.
        this.mboundView0.setTag(null);
        this.onlyInPlusLabel = (TextView) bindings[5];
        this.onlyInPlusNomediaLabel = (TextView) bindings[12];
        this.directoriesFrame = (RippleFrame) bindings[4];
        this.ignoreNomediaFrame = (RippleFrame) bindings[11];
        this.indiFrame = (RippleFrame) bindings[9];
        this.libDirsFrame = (RippleFrame) bindings[3];
        this.reorderFrame = (RippleFrame) bindings[7];
        this.rescanFrame = (RippleFrame) bindings[14];
        this.scrollView = (ScrollView) bindings[1];
        this.directoriesSwitch = (SwitchCompat) bindings[6];
        this.ignoreNomediaSwitch = (SwitchCompat) bindings[13];
        this.indiSwitch = (SwitchCompat) bindings[10];
        this.titleText = (TextView) bindings[8];
        setRootTag(root);
        // Schedules the first executeBindings run through requestRebind.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Flag writes and reads share this lock with hasPendingBindings and executeBindings.
            mDirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // 2 is the binding variable id of the fragment
        if (2 == variableId) {
            setFragment((SettingsMediaLibFragment) variable);
        } else {
            // Unknown ids are left alone and reported with false so a generic caller can tell the
            // variable was not taken. A non-null id 2 value of another type throws on the cast.
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Keeps the reference only; no rebind is requested.
     */
    public void setFragment(@Nullable SettingsMediaLibFragment Fragment) {
        this.mFragment = Fragment;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Clearing the flags is the whole effect of a rebind here, since no view is bound to
            // an expression.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
