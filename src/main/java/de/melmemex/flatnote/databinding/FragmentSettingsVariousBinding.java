/*
 * Maps the various settings layout into 15 slots, the root FrameLayout at 0 and fourteen views by
 * resource id, and copies them into fields that the fragment configures itself. No expressions or
 * listeners are bound, so the rebind started by invalidateAll in the constructor only clears the
 * dirty flags. The fragment variable is kept without marking anything dirty.
 */
package de.melmemex.flatnote.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.fragment.SettingsVariousFragment;

/**
 * Binding for the various settings layout. It exposes the switches, ripple frames and texts as
 * fields and can hold a SettingsVariousFragment variable.
 */
public class FragmentSettingsVariousBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts includedLayouts;
    @Nullable
    private static final android.util.SparseIntArray viewIdMap;
    static {
        includedLayouts = null;
        viewIdMap = new android.util.SparseIntArray();
        // Slot numbers are the indexes the constructor reads. For example, R.id.textView6 is slot
        // 3, which becomes swipeHeaderText, and R.id.textView7 is slot 8, which becomes
        // sortHeaderText.
        viewIdMap.put(R.id.scrollView, 1);
        viewIdMap.put(R.id.listContainer, 2);
        viewIdMap.put(R.id.textView6, 3);
        viewIdMap.put(R.id.rippleFrame_swipeToSkip, 4);
        viewIdMap.put(R.id.switch_swipeToSkip, 5);
        viewIdMap.put(R.id.rippleFrame_longpressTag, 6);
        viewIdMap.put(R.id.switch_longpressTag, 7);
        viewIdMap.put(R.id.textView7, 8);
        // Each ripple frame is followed by the text or switch inside it: rippleFrame_Recently at 9
        // pairs with text_recently at 10, and likewise 11 with 12 and 13 with 14.
        viewIdMap.put(R.id.rippleFrame_Recently, 9);
        viewIdMap.put(R.id.text_recently, 10);
        viewIdMap.put(R.id.rippleFrame_MostPlayed, 11);
        viewIdMap.put(R.id.text_played, 12);
        viewIdMap.put(R.id.rippleFrame_MostSkipped, 13);
        viewIdMap.put(R.id.text_skipped, 14);
    }
    // views
    @NonNull
    public final android.widget.LinearLayout listContainer;
    @NonNull
    private final android.widget.FrameLayout rootFrame;
    @NonNull
    public final de.melmemex.flatnote.view.RippleFrame longpressRipple;
    @NonNull
    public final de.melmemex.flatnote.view.RippleFrame mostPlayedRipple;
    @NonNull
    public final de.melmemex.flatnote.view.RippleFrame mostSkippedRipple;
    @NonNull
    public final de.melmemex.flatnote.view.RippleFrame recentlyRipple;
    @NonNull
    public final de.melmemex.flatnote.view.RippleFrame swipeToSkipRipple;
    @NonNull
    public final android.widget.ScrollView scrollView;
    @NonNull
    public final android.support.v7.widget.SwitchCompat longpressTagSwitch;
    @NonNull
    public final android.support.v7.widget.SwitchCompat swipeToSkipSwitch;
    @NonNull
    public final android.widget.TextView playedText;
    @NonNull
    public final android.widget.TextView recentlyText;
    @NonNull
    public final android.widget.TextView skippedText;
    @NonNull
    public final android.widget.TextView swipeHeaderText;
    @NonNull
    public final android.widget.TextView sortHeaderText;
    // variables
    @Nullable
    private SettingsVariousFragment fragment;

    // dirty flags of pending bindings
    private long dirtyFlags = -1;

    /**
     * Only stores the reference; it sets no flag and requests no rebind.
     */
    public void setFragment(@Nullable SettingsVariousFragment fragment) {
        this.fragment = fragment;
    }


    /**
     * Takes and clears the flags under the lock and binds nothing.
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
     * Returns false because zero observed fields are registered through super.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {

        return false;
    }

    public FragmentSettingsVariousBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {

        super(bindingComponent, root, 0);

        // 15 slots: the root at 0 and the fourteen mapped ids at 1 to 14.
        final Object[] bindings = mapBindings(bindingComponent, root, 15, includedLayouts, viewIdMap);

        this.listContainer = (android.widget.LinearLayout) bindings[2];
        this.rootFrame = (android.widget.FrameLayout) bindings[0];
        this.rootFrame.setTag(null);
        this.longpressRipple = (de.melmemex.flatnote.view.RippleFrame) bindings[6];
        this.mostPlayedRipple = (de.melmemex.flatnote.view.RippleFrame) bindings[11];
        this.mostSkippedRipple = (de.melmemex.flatnote.view.RippleFrame) bindings[13];
        this.recentlyRipple = (de.melmemex.flatnote.view.RippleFrame) bindings[9];
        this.swipeToSkipRipple = (de.melmemex.flatnote.view.RippleFrame) bindings[4];
        this.scrollView = (android.widget.ScrollView) bindings[1];
        this.longpressTagSwitch = (android.support.v7.widget.SwitchCompat) bindings[7];
        this.swipeToSkipSwitch = (android.support.v7.widget.SwitchCompat) bindings[5];
        this.playedText = (android.widget.TextView) bindings[12];
        this.recentlyText = (android.widget.TextView) bindings[10];
        this.skippedText = (android.widget.TextView) bindings[14];
        this.swipeHeaderText = (android.widget.TextView) bindings[3];
        this.sortHeaderText = (android.widget.TextView) bindings[8];
        // Records this binding on the root view so it can be looked up from the view later.
        setRootTag(root);
        invalidateAll();
    }


    /**
     * Accepts variable id 2 only and returns false otherwise. A value of the wrong type throws
     * ClassCastException at the cast, and null clears the fragment.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            if (2 == variableId) {
            setFragment((SettingsVariousFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

}
