package android.databinding;

import android.view.View;

/**
 * The mapper the 1.3.1 runtime creates with {@code new DataBinderMapper()}. That one instance
 * hands every call to {@link DataBinderMapperImpl}; the Impl, being a subclass, delegates nowhere.
 */
public class DataBinderMapper {
    // ViewDataBinding reads this at class init: 14 or more makes it keep bindings under
    // com.android.databinding.library.R.id.dataBinding.
    public static final int TARGET_MIN_SDK = 14;

    private final DataBinderMapper impl;

    public DataBinderMapper() {
        impl = getClass() == DataBinderMapper.class ? new DataBinderMapperImpl() : null;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        return impl == null ? null : impl.getDataBinder(bindingComponent, view, layoutId);
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return impl == null ? null : impl.getDataBinder(bindingComponent, views, layoutId);
    }

    public int getLayoutId(String tag) {
        return impl == null ? 0 : impl.getLayoutId(tag);
    }

    public String convertBrIdToString(int id) {
        return impl == null ? null : impl.convertBrIdToString(id);
    }
}
