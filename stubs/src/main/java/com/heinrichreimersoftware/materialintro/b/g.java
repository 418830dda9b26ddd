// Stand-in for the material-intro library: the binding of the scrollable simple slide, landscape
// (layout-land/mi_fragment_simple_slide_scrollable).
package com.heinrichreimersoftware.materialintro.b;

import android.databinding.DataBindingComponent;
import android.support.annotation.NonNull;
import android.view.View;

/** The same title and description as in {@link c}. */
public class g extends c {

    public g(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
