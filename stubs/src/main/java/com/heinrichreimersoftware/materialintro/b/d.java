// Stand-in for the material-intro library: the binding of the landscape simple slide
// (layout-land/mi_fragment_simple_slide).
package com.heinrichreimersoftware.materialintro.b;

import android.databinding.DataBindingComponent;
import android.support.annotation.NonNull;
import android.view.View;

/** The same title and description as in {@link c}. */
public class d extends c {

    public d(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
