/*
 * Holds the views of the equalizer layout in public fields for the activity to wire up itself: a
 * preset spinner and equalizer switch, bass boost and virtualizer seek bars with their switches
 * and value texts, and a reverb spinner. The constructor maps the tree into 21 slots, with the
 * root at 0 and twenty views found by resource id, then calls invalidateAll. No expressions or
 * listeners are bound, so executeBindings only clears the dirty flags. The EqualizerActivity
 * variable is stored without marking anything dirty.
 */
package de.melmemex.flatnote.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.EqualizerActivity;

public class EqualizerActivityBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts includedLayouts;
    @Nullable
    private static final android.util.SparseIntArray viewIdMap;
    static {
        includedLayouts = null;
        viewIdMap = new android.util.SparseIntArray();
        // Field names do not follow the resource ids. For example, R.id.textView17 is slot 2,
        // which the constructor casts to equalizerLabel, and R.id.spinner is slot 3, which becomes
        // presetSpinner. Changing a slot number here means changing the matching bindings index in
        // the constructor.
        viewIdMap.put(R.id.container, 1);
        viewIdMap.put(R.id.textView17, 2);
        viewIdMap.put(R.id.spinner, 3);
        viewIdMap.put(R.id.textView18, 4);
        viewIdMap.put(R.id.switch1, 5);
        viewIdMap.put(R.id.eq_bar_layout, 6);
        viewIdMap.put(R.id.textView19, 7);
        viewIdMap.put(R.id.seekBar_bassBoost, 8);
        viewIdMap.put(R.id.textView_bassBoost, 9);
        viewIdMap.put(R.id.switch_bassBoost, 10);
        // R.id.imageView15 at slot 11 becomes bassBoostIcon, and R.id.imageView16 at slot 16
        // becomes virtualizerIcon.
        viewIdMap.put(R.id.imageView15, 11);
        viewIdMap.put(R.id.textView21, 12);
        viewIdMap.put(R.id.seekBar_Virtualizer, 13);
        viewIdMap.put(R.id.textView_Virtualizer, 14);
        viewIdMap.put(R.id.switch_Virtualizer, 15);
        viewIdMap.put(R.id.imageView16, 16);
        viewIdMap.put(R.id.textView20, 17);
        viewIdMap.put(R.id.spinner_Reverb, 18);
        viewIdMap.put(R.id.appbar, 19);
        viewIdMap.put(R.id.toolbar, 20);
    }
    // views
    @NonNull
    public final android.support.design.widget.AppBarLayout appBar;
    @NonNull
    public final android.widget.FrameLayout container;
    @NonNull
    public final android.widget.LinearLayout eqBarLayout;
    @NonNull
    public final android.widget.ImageView bassBoostIcon;
    @NonNull
    public final android.widget.ImageView virtualizerIcon;
    @NonNull
    private final android.widget.RelativeLayout rootLayout;
    @NonNull
    public final android.support.v7.widget.AppCompatSeekBar bassBoostSeekBar;
    @NonNull
    public final android.support.v7.widget.AppCompatSeekBar virtualizerSeekBar;
    @NonNull
    public final android.support.v7.widget.AppCompatSpinner presetSpinner;
    @NonNull
    public final android.support.v7.widget.AppCompatSpinner reverbSpinner;
    @NonNull
    public final android.support.v7.widget.SwitchCompat equalizerSwitch;
    @NonNull
    public final android.support.v7.widget.SwitchCompat bassBoostSwitch;
    @NonNull
    public final android.support.v7.widget.SwitchCompat virtualizerSwitch;
    @NonNull
    public final android.widget.TextView equalizerLabel;
    @NonNull
    public final android.widget.TextView presetLabel;
    @NonNull
    public final android.widget.TextView bassBoostLabel;
    @NonNull
    public final android.widget.TextView reverbLabel;
    @NonNull
    public final android.widget.TextView virtualizerLabel;
    @NonNull
    public final android.widget.TextView bassBoostValue;
    @NonNull
    public final android.widget.TextView virtualizerValue;
    @NonNull
    public final android.support.v7.widget.Toolbar toolbar;
    // variables
    @Nullable
    private EqualizerActivity activity;

    // dirty flags of pending bindings
    private long dirtyFlags = -1;

    /**
     * Only stores the reference; it sets no flag and requests no rebind.
     */
    public void setActivity(@Nullable EqualizerActivity activity) {
        this.activity = activity;
    }


    /**
     * Takes and clears the flags in one locked step and binds nothing, so the pending state is
     * reset without touching any view.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }

    /**
     * Replaces the flags with 0x2 and requests a rebind, which only clears them again.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns false because the constructor passes 0 observed fields to super, so no field change
     * can require a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {

        return false;
    }

    public EqualizerActivityBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {

        super(bindingComponent, root, 0);

        // 21 slots: the root at 0 and the twenty mapped ids at 1 to 20. The count must be one more
        // than the highest slot in viewIdMap.
        final Object[] bindings = mapBindings(bindingComponent, root, 21, includedLayouts, viewIdMap);

        this.appBar = (android.support.design.widget.AppBarLayout) bindings[19];
        this.container = (android.widget.FrameLayout) bindings[1];
        this.eqBarLayout = (android.widget.LinearLayout) bindings[6];
        this.bassBoostIcon = (android.widget.ImageView) bindings[11];
        this.virtualizerIcon = (android.widget.ImageView) bindings[16];
        // The root is a RelativeLayout held privately; only the root's tag is cleared here, since
        // every other view is located through viewIdMap.
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.bassBoostSeekBar = (android.support.v7.widget.AppCompatSeekBar) bindings[8];
        this.virtualizerSeekBar = (android.support.v7.widget.AppCompatSeekBar) bindings[13];
        this.presetSpinner = (android.support.v7.widget.AppCompatSpinner) bindings[3];
        this.reverbSpinner = (android.support.v7.widget.AppCompatSpinner) bindings[18];
        this.equalizerSwitch = (android.support.v7.widget.SwitchCompat) bindings[5];
        this.bassBoostSwitch = (android.support.v7.widget.SwitchCompat) bindings[10];
        this.virtualizerSwitch = (android.support.v7.widget.SwitchCompat) bindings[15];
        this.equalizerLabel = (android.widget.TextView) bindings[2];
        this.presetLabel = (android.widget.TextView) bindings[4];
        this.bassBoostLabel = (android.widget.TextView) bindings[7];
        this.reverbLabel = (android.widget.TextView) bindings[17];
        this.virtualizerLabel = (android.widget.TextView) bindings[12];
        this.bassBoostValue = (android.widget.TextView) bindings[9];
        this.virtualizerValue = (android.widget.TextView) bindings[14];
        this.toolbar = (android.support.v7.widget.Toolbar) bindings[20];
        // Records this binding on the root view so it can be looked up from the view later.
        setRootTag(root);
        invalidateAll();
    }


    /**
     * Accepts variable id 2 only; any other id returns false and leaves the activity unchanged. A
     * value that is not an EqualizerActivity throws ClassCastException at the cast.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            if (2 == variableId) {
            setActivity((EqualizerActivity) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

}
