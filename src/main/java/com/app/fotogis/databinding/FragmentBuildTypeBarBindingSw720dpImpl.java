package com.app.fotogis.databinding;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.View;
/**
 * Binding of layout-sw720dp/fragment_build_type_bar: it holds the same views as the default layout,
 * so it shares FragmentBuildTypeBarBindingImpl.
 */
public class FragmentBuildTypeBarBindingSw720dpImpl extends FragmentBuildTypeBarBindingImpl {

    public FragmentBuildTypeBarBindingSw720dpImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
