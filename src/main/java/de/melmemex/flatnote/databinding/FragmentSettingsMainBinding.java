/*
 * Wires the eight rows of the main settings layout to methods on a fragment through numbered click
 * listeners. The constructor maps the views and creates one listener per number: the rows take
 * slots 1 to 8 without id entries, and three more views are found by id at slots 9 to 11. The
 * first executeBindings pass, triggered by the 0x2 bit from invalidateAll, attaches the listeners.
 * Each click then comes back to _internalCallbackOnClick, which reads the fragment at that moment
 * and dispatches by number.
 */
package de.melmemex.flatnote.databinding;

import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.fragment.MainSettingsFragment;
import de.melmemex.flatnote.view.RippleFrame;

/**
 * Binds the main settings layout. Each of the eight rows gets a click listener that forwards to a
 * method on the fragment variable.
 */
public class FragmentSettingsMainBinding extends ViewDataBinding implements OnClickListener.Listener {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    /**
     * All bits are set at start. invalidateAll replaces them with 0x2, and setFragment adds 0x1.
     */
    private long dirtyFlags = -1;
    @Nullable
    private MainSettingsFragment fragment;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    public final LinearLayout listContainer;
    @NonNull
    public final RippleFrame aboutRow;
    @NonNull
    public final RippleFrame playbackRow;
    @NonNull
    public final RippleFrame appearanceRow;
    @NonNull
    public final RippleFrame getPlusRow;
    @NonNull
    public final RippleFrame languageRow;
    @NonNull
    public final RippleFrame mediaLibRow;
    @NonNull
    public final RippleFrame albumArtRow;
    @NonNull
    public final RippleFrame variousRow;
    @NonNull
    public final ScrollView scrollView;
    @NonNull
    public final TextView titleText;
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback7;
    @Nullable
    private final android.view.View.OnClickListener mCallback8;

    static {
        VIEW_IDS.put(R.id.scrollView, 9);
        VIEW_IDS.put(R.id.listContainer, 10);
        VIEW_IDS.put(R.id.textView, 11);
    }

    public FragmentSettingsMainBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // 12 slots: the root at 0, the rows at 1 to 8, and the id-mapped views at 9 to 11.
        Object[] bindings = mapBindings(bindingComponent, root, 12, INCLUDES, VIEW_IDS);
        this.listContainer = (LinearLayout) bindings[10];
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.aboutRow = (RippleFrame) bindings[7];
        // Each row's tag is cleared after mapping, like the root's, because the binding now holds
        // the view directly.
        this.aboutRow.setTag(null);
        this.playbackRow = (RippleFrame) bindings[2];
        this.playbackRow.setTag(null);
        this.appearanceRow = (RippleFrame) bindings[1];
        this.appearanceRow.setTag(null);
        this.getPlusRow = (RippleFrame) bindings[8];
        this.getPlusRow.setTag(null);
        this.languageRow = (RippleFrame) bindings[6];
        this.languageRow.setTag(null);
        this.mediaLibRow = (RippleFrame) bindings[4];
        this.mediaLibRow.setTag(null);
        this.albumArtRow = (RippleFrame) bindings[3];
        this.albumArtRow.setTag(null);
        this.variousRow = (RippleFrame) bindings[5];
        this.variousRow.setTag(null);
        this.scrollView = (ScrollView) bindings[9];
        // titleText is slot 11, which VIEW_IDS gives to the id textView.
        this.titleText = (TextView) bindings[11];
        setRootTag(root);
        // listeners
        mCallback5 = new OnClickListener(this, 5);
        // Each listener's number is the sourceId passed to _internalCallbackOnClick. It must match
        // a case there and the row it is set on in executeBindings. For example, 1 goes on
        // appearanceRow and calls openAppearanceSettings.
        mCallback6 = new OnClickListener(this, 6);
        mCallback3 = new OnClickListener(this, 3);
        mCallback4 = new OnClickListener(this, 4);
        mCallback1 = new OnClickListener(this, 1);
        mCallback2 = new OnClickListener(this, 2);
        mCallback7 = new OnClickListener(this, 7);
        mCallback8 = new OnClickListener(this, 8);
        // Comes after the listeners are built, because the pass it requests attaches them to the
        // rows.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                // Replaces the flags with 0x2, including any pending 0x1 from setFragment. 0x2 is
                // the bit executeBindings checks before attaching listeners.
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Nonzero while either bit, or the all-ones start value, has not been consumed.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 2 selects the fragment, and a value of another type throws ClassCastException. Other
        // ids return false.
        if (2 == variableId) {
            setFragment((MainSettingsFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setFragment(@Nullable MainSettingsFragment Fragment) {
        this.fragment = Fragment;
        synchronized(this) {
            // Bit 0x1 marks the fragment as changed. executeBindings does not test it, so
            // listeners are not reattached; clicks read the field directly instead.
            dirtyFlags |= 0x1L;
        }
        // Reports property 2, the same id setVariable accepts, to any registered property
        // callbacks.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and reset under the lock, so a flag set during this pass is kept for the
            // next one.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        MainSettingsFragment fragment = this.fragment;
        // Only the 0x2 bit from invalidateAll attaches listeners, so a pass with just 0x1 sets
        // nothing. After construction the flags are 0x2, so all eight rows get their listener
        // here.
        if ((dirtyFlags & 0x2L) != 0) {

            // aboutRow gets number 7, which maps to openAboutSettings. Each row's number must
            // agree with its case in _internalCallbackOnClick.
            this.aboutRow.setOnClickListener(mCallback7);
            this.variousRow.setOnClickListener(mCallback5);
            this.albumArtRow.setOnClickListener(mCallback3);
            this.getPlusRow.setOnClickListener(mCallback8);
            this.appearanceRow.setOnClickListener(mCallback1);
            this.playbackRow.setOnClickListener(mCallback2);
            this.languageRow.setOnClickListener(mCallback6);
            this.mediaLibRow.setOnClickListener(mCallback4);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Reads the fragment when the click happens. If none is set, the click does nothing.
        MainSettingsFragment fragment = this.fragment;
        boolean fragmentJavaLangObjectNull = false;



        fragmentJavaLangObjectNull = (fragment) != (null);
        if (fragmentJavaLangObjectNull) {
            // sourceId is the number given to the listener in the constructor, and a number
            // outside 1 to 8 matches no case and does nothing. For example, a tap on languageRow
            // carries 6 and calls showLanguageDialog.
            switch(sourceId) {
                case 5: {
                    fragment.openVariousSettings();
                    break;
                }
                case 6: {
                    fragment.showLanguageDialog();
                    break;
                }
                case 3: {
                    fragment.openAlbumArtSettings();
                    break;
                }
                case 4: {
                    fragment.openMediaLibrarySettings();
                    break;
                }
                case 8: {
                    fragment.openPlusStoreListing();
                    break;
                }
                case 2: {
                    fragment.openPlaybackSettings();
                    break;
                }
                case 1: {
                    fragment.openAppearanceSettings();
                    break;
                }
                case 7: {
                    fragment.openAboutSettings();
                    break;
                }
            }
        }
    }
}
