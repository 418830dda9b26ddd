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

/**
 * Holds direct references to the views of the appearance settings layout and an optional fragment
 * variable. No expressions are bound, so the views are driven only through the public fields.
 */
public class AppearanceSettingsBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    /**
     * Maps each layout view id to its slot in the array returned by mapBindings. Slot 0 is the
     * root and is not listed. Every slot must stay below the size passed to mapBindings.
     */
    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    /**
     * All bits are set until the constructor's invalidateAll replaces them, so pending work is
     * reported from the start.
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
    public final RippleFrame rippleFrame_artTrackList;
    @NonNull
    public final RippleFrame rippleFrame_chooseFixedColor;
    @NonNull
    public final RippleFrame rippleFrame_colorNotific;
    @NonNull
    public final RippleFrame rippleFrame_colorNotificCompat;
    @NonNull
    public final RippleFrame rippleFrame_darkSkin;
    @NonNull
    public final RippleFrame rippleFrame_fixedColor;
    @NonNull
    public final RippleFrame rippleFrame_hideCMenu;
    @NonNull
    public final RippleFrame rippleFrame_landscapeCards;
    @NonNull
    public final RippleFrame rippleFrame_landscapeCardsArtist;
    @NonNull
    public final RippleFrame rippleFrame_portraitCards;
    @NonNull
    public final RippleFrame rippleFrame_portraitCardsArtist;
    @NonNull
    public final RippleFrame rippleFrame_theme;
    @NonNull
    public final RippleFrame rippleFrame_tintNavbar;
    @NonNull
    public final RippleFrame rippleFrame_trackCounter;
    @NonNull
    public final RippleFrame rippleFrame_translucent;
    @NonNull
    public final ScrollView scrollView;
    /**
     * The switcher_ fields are filled from the switch_ ids in VIEW_IDS. They are matched by slot
     * number, not by name.
     */
    @NonNull
    public final SwitchCompat switcher_artTrackList;
    @NonNull
    public final SwitchCompat switcher_colorNotific;
    @NonNull
    public final SwitchCompat switcher_colorNotificCompat;
    @NonNull
    public final SwitchCompat switcher_darkSkin;
    @NonNull
    public final SwitchCompat switcher_fixedColor;
    @NonNull
    public final SwitchCompat switcher_hideCMenu;
    @NonNull
    public final SwitchCompat switcher_tintNavbar;
    @NonNull
    public final SwitchCompat switcher_trackCounter;
    @NonNull
    public final SwitchCompat switcher_translucent;
    @NonNull
    public final TextView textView;
    @NonNull
    public final TextView textView3;
    @NonNull
    public final TextView textView_columnsLOnlyPrem;
    @NonNull
    public final TextView textView_columnsLOnlyPremArtist;
    @NonNull
    public final TextView textView_columnsPOnlyPrem;
    @NonNull
    public final TextView textView_columnsPOnlyPremArtist;
    @NonNull
    public final TextView textView_darkSkinOnlyPrem;
    @NonNull
    public final TextView textView_fixedColorOnlyPrem;
    @NonNull
    public final TextView textView_landscapeCardsDesc;
    @NonNull
    public final TextView textView_landscapeCardsDescArtist;
    @NonNull
    public final TextView textView_portraitCardsDesc;
    @NonNull
    public final TextView textView_portraitCardsDescArtist;
    @NonNull
    public final TextView textView_translucentOnlyPrem;

    static {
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
        // This id feeds the field fixedColorIcon through slot 14.
        VIEW_IDS.put(R.id.imageViewFixedCol, 14);
        VIEW_IDS.put(R.id.rippleFrame_tintNavbar, 15);
        VIEW_IDS.put(R.id.switch_tintNavbar, 16);
        VIEW_IDS.put(R.id.rippleFrame_colorNotific, 17);
        VIEW_IDS.put(R.id.switch_colorNotific, 18);
        VIEW_IDS.put(R.id.rippleFrame_colorNotificCompat, 19);
        VIEW_IDS.put(R.id.switch_colorNotificCompat, 20);
        VIEW_IDS.put(R.id.textView3, 21);
        // Slot 22 has no switch or text view of its own, unlike most rows.
        VIEW_IDS.put(R.id.rippleFrame_theme, 22);
        VIEW_IDS.put(R.id.rippleFrame_trackCounter, 23);
        VIEW_IDS.put(R.id.switch_trackCounter, 24);
        VIEW_IDS.put(R.id.rippleFrame_artTrackList, 25);
        VIEW_IDS.put(R.id.switch_artTrackList, 26);
        // The card rows, slots 27 to 38, each pair a description with a second text view and have
        // no switch.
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
        super(bindingComponent, root, 0);
        // 41 is the slot count: the root at 0 plus the 40 mapped views. A new view needs both a
        // VIEW_IDS entry and a larger count here.
        Object[] bindings = mapBindings(bindingComponent, root, 41, INCLUDES, VIEW_IDS);
        this.fixedColorIcon = (ImageView) bindings[14];
        this.listContainer = (LinearLayout) bindings[2];
        this.mboundView0 = (FrameLayout) bindings[0];
        // Clears the binding tag on the root once mapping has used it.
        this.mboundView0.setTag(null);
        this.rippleFrame_artTrackList = (RippleFrame) bindings[25];
        this.rippleFrame_chooseFixedColor = (RippleFrame) bindings[13];
        this.rippleFrame_colorNotific = (RippleFrame) bindings[17];
        this.rippleFrame_colorNotificCompat = (RippleFrame) bindings[19];
        this.rippleFrame_darkSkin = (RippleFrame) bindings[4];
        this.rippleFrame_fixedColor = (RippleFrame) bindings[10];
        this.rippleFrame_hideCMenu = (RippleFrame) bindings[39];
        this.rippleFrame_landscapeCards = (RippleFrame) bindings[30];
        this.rippleFrame_landscapeCardsArtist = (RippleFrame) bindings[36];
        this.rippleFrame_portraitCards = (RippleFrame) bindings[27];
        this.rippleFrame_portraitCardsArtist = (RippleFrame) bindings[33];
        this.rippleFrame_theme = (RippleFrame) bindings[22];
        this.rippleFrame_tintNavbar = (RippleFrame) bindings[15];
        this.rippleFrame_trackCounter = (RippleFrame) bindings[23];
        this.rippleFrame_translucent = (RippleFrame) bindings[7];
        this.scrollView = (ScrollView) bindings[1];
        this.switcher_artTrackList = (SwitchCompat) bindings[26];
        this.switcher_colorNotific = (SwitchCompat) bindings[18];
        this.switcher_colorNotificCompat = (SwitchCompat) bindings[20];
        this.switcher_darkSkin = (SwitchCompat) bindings[6];
        this.switcher_fixedColor = (SwitchCompat) bindings[12];
        this.switcher_hideCMenu = (SwitchCompat) bindings[40];
        this.switcher_tintNavbar = (SwitchCompat) bindings[16];
        this.switcher_trackCounter = (SwitchCompat) bindings[24];
        this.switcher_translucent = (SwitchCompat) bindings[9];
        this.textView = (TextView) bindings[3];
        this.textView3 = (TextView) bindings[21];
        this.textView_columnsLOnlyPrem = (TextView) bindings[32];
        this.textView_columnsLOnlyPremArtist = (TextView) bindings[38];
        this.textView_columnsPOnlyPrem = (TextView) bindings[29];
        this.textView_columnsPOnlyPremArtist = (TextView) bindings[35];
        this.textView_darkSkinOnlyPrem = (TextView) bindings[5];
        this.textView_fixedColorOnlyPrem = (TextView) bindings[11];
        this.textView_landscapeCardsDesc = (TextView) bindings[31];
        this.textView_landscapeCardsDescArtist = (TextView) bindings[37];
        this.textView_portraitCardsDesc = (TextView) bindings[28];
        this.textView_portraitCardsDescArtist = (TextView) bindings[34];
        this.textView_translucentOnlyPrem = (TextView) bindings[8];
        // Stores this binding on the root view so it can be found from the view later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                // 0x2 is the full-invalidate bit, and it is the only bit this class sets.
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 2 is the fragment's variable id. Other ids return false. A non-null value of the wrong
        // type throws ClassCastException.
        if (2 == variableId) {
            setFragment((AppearanceSettingsFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Only stores the reference, with no dirty bit and no rebind, because nothing in the layout
     * reads it.
     */
    public void setFragment(@Nullable AppearanceSettingsFragment Fragment) {
        this.fragment = Fragment;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Flags are read and cleared under the lock, so a bit set meanwhile survives to the next
        // pass. Nothing is bound, so the pass only clears the pending state.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
}
