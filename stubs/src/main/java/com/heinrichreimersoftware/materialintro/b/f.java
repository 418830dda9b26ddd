// Stand-in for the material-intro library: the binding of the scrollable simple slide
// (layout/mi_fragment_simple_slide_scrollable).
package com.heinrichreimersoftware.materialintro.b;

import android.databinding.DataBindingComponent;
import android.support.annotation.NonNull;
import android.view.View;

/** The same title and description as in {@link c}. */
public class f extends c {

    public f(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
