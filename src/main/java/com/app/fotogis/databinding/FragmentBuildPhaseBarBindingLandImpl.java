package com.app.fotogis.databinding;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.View;
/**
 * Binding of layout-land/fragment_build_phase_bar: it holds the same views and bindings as the
 * default layout, so it shares FragmentBuildPhaseBarBindingImpl.
 */
public class FragmentBuildPhaseBarBindingLandImpl extends FragmentBuildPhaseBarBindingImpl {

    public FragmentBuildPhaseBarBindingLandImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
