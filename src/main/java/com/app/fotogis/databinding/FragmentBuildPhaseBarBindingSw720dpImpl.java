package com.app.fotogis.databinding;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.View;
/**
 * Binding of layout-sw720dp/fragment_build_phase_bar: it holds the same views and bindings as the
 * default layout, so it shares FragmentBuildPhaseBarBindingImpl.
 */
public class FragmentBuildPhaseBarBindingSw720dpImpl extends FragmentBuildPhaseBarBindingImpl {

    public FragmentBuildPhaseBarBindingSw720dpImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
