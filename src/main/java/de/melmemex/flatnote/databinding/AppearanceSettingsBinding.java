/*
 * Gives typed references to the views of the appearance settings layout, found once when the
 * binding is built, and holds an optional fragment variable. A static table gives each view
 * resource id a slot number. The constructor gets a 41-slot array from mapBindings, with the root
 * frame at slot 0, and casts each slot into its field. The dirty flags only record whether a
 * rebind is pending: invalidateAll sets them and executeBindings clears them, and no bound
 * expression writes to any view.
 */
package de.melmemex.flatnote.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.fragment.AppearanceSettingsFragment;
import de.melmemex.flatnote.view.RippleFrame;

public class AppearanceSettingsBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    /**
     * Starts with every bit set, so a rebind counts as pending even before the constructor's
     * invalidateAll narrows the flags to 0x2.
     */
    private long dirtyFlags = -1;
    @Nullable
    private AppearanceSettingsFragment fragment;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    public final ImageView fixedColorIcon;
    @NonNull
    public final LinearLayout listContainer;
    @NonNull
    public final RippleFrame artTrackRow;
    @NonNull
    public final RippleFrame chooseFixedColorRow;
    @NonNull
    public final RippleFrame colorNotificRow;
    @NonNull
    public final RippleFrame colorNotificCompatRow;
    @NonNull
    public final RippleFrame darkSkinRow;
    @NonNull
    public final RippleFrame fixedColorRow;
    @NonNull
    public final RippleFrame hideCMenuRow;
    @NonNull
    public final RippleFrame rippleFrame_landscapeCards;
    @NonNull
    public final RippleFrame landscapeCardsArtistRow;
    @NonNull
    public final RippleFrame rippleFrame_portraitCards;
    @NonNull
    public final RippleFrame portraitCardsArtistRow;
    @NonNull
    public final RippleFrame themeRow;
    @NonNull
    public final RippleFrame tintNavbarRow;
    @NonNull
    public final RippleFrame trackCounterRow;
    @NonNull
    public final RippleFrame translucentRow;
    @NonNull
    public final ScrollView scrollView;
    /**
     * The ...Switch fields are filled from the switch_ ids in VIEW_IDS. They are matched by slot
     * number, not by name.
     */
    @NonNull
    public final SwitchCompat artTrackSwitch;
    @NonNull
    public final SwitchCompat colorNotificSwitch;
    @NonNull
    public final SwitchCompat colorNotificCompatSwitch;
    @NonNull
    public final SwitchCompat darkSkinSwitch;
    @NonNull
    public final SwitchCompat fixedColorSwitch;
    @NonNull
    public final SwitchCompat hideCMenuSwitch;
    @NonNull
    public final SwitchCompat tintNavbarSwitch;
    @NonNull
    public final SwitchCompat trackCounterSwitch;
    @NonNull
    public final SwitchCompat translucentSwitch;
    @NonNull
    public final TextView textView;
    @NonNull
    public final TextView textView3;
    @NonNull
    public final TextView textView_columnsLOnlyPrem;
    @NonNull
    public final TextView columnsLOnlyPremArtistText;
    @NonNull
    public final TextView columnsPOnlyPremText;
    @NonNull
    public final TextView textView_columnsPOnlyPremArtist;
    @NonNull
    public final TextView darkSkinOnlyPremText;
    @NonNull
    public final TextView fixedColorOnlyPremText;
    @NonNull
    public final TextView landscapeCardsDescText;
    @NonNull
    public final TextView landscapeCardsDescArtistText;
    @NonNull
    public final TextView portraitCardsDescText;
    @NonNull
    public final TextView portraitCardsDescArtistText;
    @NonNull
    public final TextView translucentOnlyPremText;

    static {
        // Slots run from 1 to 40, each used once, and slot 0 is kept for the root. For example,
        // switch_darkSkin gets 6, and the constructor reads bindings[6] into darkSkinSwitch.
        VIEW_IDS.put(R.id.scrollView, 1);
        VIEW_IDS.put(R.id.listContainer, 2);
        VIEW_IDS.put(R.id.textView, 3);
        VIEW_IDS.put(R.id.rippleFrame_darkSkin, 4);
        VIEW_IDS.put(R.id.textView_darkSkinOnlyPrem, 5);
        VIEW_IDS.put(R.id.switch_darkSkin, 6);
        VIEW_IDS.put(R.id.rippleFrame_translucent, 7);
        VIEW_IDS.put(R.id.textView_translucentOnlyPrem, 8);
        VIEW_IDS.put(R.id.switch_translucent, 9);
        VIEW_IDS.put(R.id.rippleFrame_fixedColor, 10);
        VIEW_IDS.put(R.id.textView_fixedColorOnlyPrem, 11);
        VIEW_IDS.put(R.id.switch_fixedColor, 12);
        VIEW_IDS.put(R.id.rippleFrame_chooseFixedColor, 13);
        VIEW_IDS.put(R.id.imageViewFixedCol, 14);
        VIEW_IDS.put(R.id.rippleFrame_tintNavbar, 15);
        VIEW_IDS.put(R.id.switch_tintNavbar, 16);
        VIEW_IDS.put(R.id.rippleFrame_colorNotific, 17);
        VIEW_IDS.put(R.id.switch_colorNotific, 18);
        VIEW_IDS.put(R.id.rippleFrame_colorNotificCompat, 19);
        VIEW_IDS.put(R.id.switch_colorNotificCompat, 20);
        VIEW_IDS.put(R.id.textView3, 21);
        VIEW_IDS.put(R.id.rippleFrame_theme, 22);
        VIEW_IDS.put(R.id.rippleFrame_trackCounter, 23);
        VIEW_IDS.put(R.id.switch_trackCounter, 24);
        VIEW_IDS.put(R.id.rippleFrame_artTrackList, 25);
        VIEW_IDS.put(R.id.switch_artTrackList, 26);
        VIEW_IDS.put(R.id.rippleFrame_portraitCards, 27);
        VIEW_IDS.put(R.id.textView_portraitCardsDesc, 28);
        VIEW_IDS.put(R.id.textView_columnsPOnlyPrem, 29);
        VIEW_IDS.put(R.id.rippleFrame_landscapeCards, 30);
        VIEW_IDS.put(R.id.textView_landscapeCardsDesc, 31);
        VIEW_IDS.put(R.id.textView_columnsLOnlyPrem, 32);
        VIEW_IDS.put(R.id.rippleFrame_portraitCardsArtist, 33);
        VIEW_IDS.put(R.id.textView_portraitCardsDescArtist, 34);
        VIEW_IDS.put(R.id.textView_columnsPOnlyPremArtist, 35);
        VIEW_IDS.put(R.id.rippleFrame_landscapeCardsArtist, 36);
        VIEW_IDS.put(R.id.textView_landscapeCardsDescArtist, 37);
        VIEW_IDS.put(R.id.textView_columnsLOnlyPremArtist, 38);
        VIEW_IDS.put(R.id.rippleFrame_hideCMenu, 39);
        VIEW_IDS.put(R.id.switch_hideCMenu, 40);
    }

    public AppearanceSettingsBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Passes 0 as the count of observed local fields, so onFieldChange never has anything to
        // handle.
        super(bindingComponent, root, 0);
        // The size 41 is one past the highest slot, 40, so every index in VIEW_IDS falls inside
        // the returned array.
        Object[] bindings = mapBindings(bindingComponent, root, 41, INCLUDES, VIEW_IDS);
        // Each cast must match the view type in the layout, or construction fails with a
        // ClassCastException. Field names do not always follow the ids: slot 14 comes from
        // imageViewFixedCol.
        this.fixedColorIcon = (ImageView) bindings[14];
        this.listContainer = (LinearLayout) bindings[2];
        this.mboundView0 = (FrameLayout) bindings[0];
        // Clears the root's tag once mapBindings has used it to place the root at slot 0.
        this.mboundView0.setTag(null);
        // artTrackRow comes from rippleFrame_artTrackList at slot 25. Views are read by slot
        // number, so renumbering VIEW_IDS without changing these indexes binds the wrong views or
        // fails the cast.
        this.artTrackRow = (RippleFrame) bindings[25];
        this.chooseFixedColorRow = (RippleFrame) bindings[13];
        this.colorNotificRow = (RippleFrame) bindings[17];
        this.colorNotificCompatRow = (RippleFrame) bindings[19];
        this.darkSkinRow = (RippleFrame) bindings[4];
        this.fixedColorRow = (RippleFrame) bindings[10];
        this.hideCMenuRow = (RippleFrame) bindings[39];
        this.rippleFrame_landscapeCards = (RippleFrame) bindings[30];
        this.landscapeCardsArtistRow = (RippleFrame) bindings[36];
        this.rippleFrame_portraitCards = (RippleFrame) bindings[27];
        this.portraitCardsArtistRow = (RippleFrame) bindings[33];
        this.themeRow = (RippleFrame) bindings[22];
        this.tintNavbarRow = (RippleFrame) bindings[15];
        this.trackCounterRow = (RippleFrame) bindings[23];
        this.translucentRow = (RippleFrame) bindings[7];
        this.scrollView = (ScrollView) bindings[1];
        this.artTrackSwitch = (SwitchCompat) bindings[26];
        this.colorNotificSwitch = (SwitchCompat) bindings[18];
        this.colorNotificCompatSwitch = (SwitchCompat) bindings[20];
        this.darkSkinSwitch = (SwitchCompat) bindings[6];
        this.fixedColorSwitch = (SwitchCompat) bindings[12];
        this.hideCMenuSwitch = (SwitchCompat) bindings[40];
        this.tintNavbarSwitch = (SwitchCompat) bindings[16];
        this.trackCounterSwitch = (SwitchCompat) bindings[24];
        this.translucentSwitch = (SwitchCompat) bindings[9];
        this.textView = (TextView) bindings[3];
        this.textView3 = (TextView) bindings[21];
        this.textView_columnsLOnlyPrem = (TextView) bindings[32];
        // columnsLOnlyPremArtistText reads slot 38, which VIEW_IDS gives to the id
        // textView_columnsLOnlyPremArtist.
        this.columnsLOnlyPremArtistText = (TextView) bindings[38];
        this.columnsPOnlyPremText = (TextView) bindings[29];
        this.textView_columnsPOnlyPremArtist = (TextView) bindings[35];
        this.darkSkinOnlyPremText = (TextView) bindings[5];
        this.fixedColorOnlyPremText = (TextView) bindings[11];
        this.landscapeCardsDescText = (TextView) bindings[31];
        this.landscapeCardsDescArtistText = (TextView) bindings[37];
        this.portraitCardsDescText = (TextView) bindings[28];
        this.portraitCardsDescArtistText = (TextView) bindings[34];
        this.translucentOnlyPremText = (TextView) bindings[8];
        // Attaches this binding to the root view so it can be found again from that view.
        setRootTag(root);
        // Runs last, after every final field is assigned, so the rebind it requests acts on a
        // complete binding.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                // Sets only bit 0x2 and drops the all-ones start value. The lock keeps this write
                // from interleaving with the read-and-clear in executeBindings.
                dirtyFlags = 0x2L;
        }
        // Schedules executeBindings instead of running it here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until executeBindings clears the flags, and true again after
            // each invalidateAll.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 2 is accepted, and a value of another type fails the cast with
        // ClassCastException. Any other id leaves the binding unchanged and returns false.
        if (2 == variableId) {
            setFragment((AppearanceSettingsFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setFragment(@Nullable AppearanceSettingsFragment Fragment) {
        // Stores the reference only. No dirty bit is set and no rebind is requested.
        this.fragment = Fragment;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so no change is ever reported as needing a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and zeroes the flags in one locked step, so a flag set while this runs is
            // kept for the next pass. Nothing in this layout has a bound expression, so ending the
            // pending state is all this pass does.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
}
