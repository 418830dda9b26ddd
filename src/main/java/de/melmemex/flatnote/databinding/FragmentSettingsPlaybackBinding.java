/*
 * Binds the playback settings layout. The constructor resolves the inflated root into 20 view
 * slots once, through mapBindings and the id-to-slot table built in the static block, and exposes
 * them as final fields for the fragment to wire up. The only variable is the fragment, which
 * setVariable or setFragment stores. executeBindings reads no variable and only clears the dirty
 * flags that invalidateAll sets. As a result, hasPendingBindings reports true from construction
 * until the first executeBindings run.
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
import de.melmemex.flatnote.fragment.SettingsPlaybackFragment;
import de.melmemex.flatnote.view.RippleFrame;

public class FragmentSettingsPlaybackBinding extends ViewDataBinding {

    /**
     * No included layouts are bound, so mapBindings is given null for them.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    /**
     * Maps each view id of the layout to its slot in the array that mapBindings returns. The
     * numbers here must match the indices cast in the constructor: switch_scrobbl is slot 19 and
     * is read as bindings[19] into a SwitchCompat, so renumbering one side alone can make a cast
     * throw at construction.
     */
    private static final SparseIntArray viewIdsMap;

    static {
        viewIdsMap = new SparseIntArray();
        viewIdsMap.put(R.id.scrollView, 1);
        viewIdsMap.put(R.id.listContainer, 2);
        viewIdsMap.put(R.id.textView, 3);
        viewIdsMap.put(R.id.rippleFrame_gapless, 4);
        viewIdsMap.put(R.id.switch_gapless, 5);
        viewIdsMap.put(R.id.rippleFrame_trackreset, 6);
        viewIdsMap.put(R.id.switch_trackreset, 7);
        viewIdsMap.put(R.id.rippleFrame_screenOn, 8);
        viewIdsMap.put(R.id.switch_screenOn, 9);
        viewIdsMap.put(R.id.rippleFrame_startHSP, 10);
        viewIdsMap.put(R.id.switch_startHSP, 11);
        viewIdsMap.put(R.id.rippleFrame_startBTP, 12);
        viewIdsMap.put(R.id.switch_startBTP, 13);
        viewIdsMap.put(R.id.textView15, 14);
        viewIdsMap.put(R.id.rippleFrame_sleepTimer, 15);
        viewIdsMap.put(R.id.switch_sleepTimer, 16);
        viewIdsMap.put(R.id.textView16, 17);
        viewIdsMap.put(R.id.rippleFrame_scrobbl, 18);
        viewIdsMap.put(R.id.switch_scrobbl, 19);
    }

    // views
    @NonNull
    public final LinearLayout listContainer;
    @NonNull
    public final RippleFrame gaplessFrame;
    // variables
    @Nullable
    private SettingsPlaybackFragment mFragment;
    @NonNull
    public final RippleFrame screenOnFrame;
    @NonNull
    public final RippleFrame scrobblFrame;
    @NonNull
    public final RippleFrame sleepTimerFrame;
    @NonNull
    public final RippleFrame startBtpFrame;
    @NonNull
    public final RippleFrame startHspFrame;
    @NonNull
    public final RippleFrame trackresetFrame;
    @NonNull
    public final ScrollView scrollView;
    @NonNull
    public final SwitchCompat gaplessSwitch;
    @NonNull
    public final SwitchCompat screenOnSwitch;
    @NonNull
    public final SwitchCompat scrobblSwitch;
    @NonNull
    public final SwitchCompat sleepTimerSwitch;
    @NonNull
    public final SwitchCompat startBtpSwitch;
    @NonNull
    public final SwitchCompat startHspSwitch;
    @NonNull
    public final SwitchCompat trackresetSwitch;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    public final TextView textView;
    @NonNull
    public final TextView textView15;
    @NonNull
    public final TextView textView16;
    /**
     * -1L has every bit set, so a new binding counts as pending. invalidateAll narrows it to 2L
     * and executeBindings resets it to 0.
     */
    private long mDirtyFlags = -1L;

    public FragmentSettingsPlaybackBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 is the number of observable fields this binding listens to, which is why
        // onFieldChange never has a field to handle.
        super(bindingComponent, root, 0);
        // 20 is the array size: slot 0 is the tagged root and slots 1 to 19 come from viewIdsMap.
        final Object[] bindings = mapBindings(bindingComponent, root, 20, includedLayouts, viewIdsMap);
        this.listContainer = (LinearLayout) bindings[2];
        this.mboundView0 = (FrameLayout) bindings[0];
        // The root's layout tag was needed only to find slot 0; clearing it leaves the tag free
        // for setRootTag to store this binding.
        this.mboundView0.setTag(null);
        this.gaplessFrame = (RippleFrame) bindings[4];
        this.screenOnFrame = (RippleFrame) bindings[8];
        this.scrobblFrame = (RippleFrame) bindings[18];
        this.sleepTimerFrame = (RippleFrame) bindings[15];
        this.startBtpFrame = (RippleFrame) bindings[12];
        this.startHspFrame = (RippleFrame) bindings[10];
        this.trackresetFrame = (RippleFrame) bindings[6];
        this.scrollView = (ScrollView) bindings[1];
        this.gaplessSwitch = (SwitchCompat) bindings[5];
        this.screenOnSwitch = (SwitchCompat) bindings[9];
        this.scrobblSwitch = (SwitchCompat) bindings[19];
        this.sleepTimerSwitch = (SwitchCompat) bindings[16];
        this.startBtpSwitch = (SwitchCompat) bindings[13];
        this.startHspSwitch = (SwitchCompat) bindings[11];
        this.trackresetSwitch = (SwitchCompat) bindings[7];
        this.textView = (TextView) bindings[3];
        this.textView15 = (TextView) bindings[14];
        this.textView16 = (TextView) bindings[17];
        setRootTag(root);
        // Sets the dirty flag and schedules executeBindings, so a new binding runs it once after
        // construction.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads the flags under the same lock that invalidateAll and executeBindings take, so it
        // never sees a half-written long.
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
            // 2L is the only flag bit this binding sets; any non-zero value counts as pending.
            mDirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observable fields registered, there is never a change to react to.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // 2 is the binding variable id of the fragment
        if (2 == variableId) {
            setFragment((SettingsPlaybackFragment) variable);
        } else {
            // Any other id is reported with false. For id 2, null is accepted, but an object that
            // is not a SettingsPlaybackFragment throws on the cast.
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Only stores the reference: it sets no dirty flag and requests no rebind.
     */
    public void setFragment(@Nullable SettingsPlaybackFragment Fragment) {
        this.mFragment = Fragment;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Takes and clears the flags in one locked step; nothing else follows, so
            // hasPendingBindings turns false after this.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
