/*
 * Binds the fragment_build_type_bar layout, giving access to its three RecyclerViews and a
 * bindable PhotoWizardState variable. Each static inflate and bind method ends in
 * ViewDataBinding.inflateInternal or bind with R.layout.fragment_build_type_bar, and the overloads
 * without a component pass DataBindingUtil.getDefaultComponent(). setState is left to the concrete
 * binding, which stores the value that getState then returns.
 */
package com.app.fotogis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.app.fotogis.R;
import com.app.fotogis.model.PhotoWizardState;
import java.lang.Deprecated;
import java.lang.Object;

public abstract class FragmentBuildTypeBarBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView fragmentBuildTypeSelectorContainer;

  @NonNull
  public final RecyclerView fragmentBuildTypeSelectorContainer1;

  @NonNull
  public final RecyclerView fragmentBuildTypeSelectorContainer2;

  /**
   * Holds the value last passed to the concrete setState; getState only reads it, and it stays
   * null until a state is set.
   */
  @Bindable
  protected PhotoWizardState mState;

  /**
   * _localFieldCount is the number of observable fields the binding watches;
   * FragmentBuildTypeBarBindingImpl passes 0, and the three RecyclerViews come from its mapped
   * view array.
   */
  protected FragmentBuildTypeBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView fragmentBuildTypeSelectorContainer,
      RecyclerView fragmentBuildTypeSelectorContainer1,
      RecyclerView fragmentBuildTypeSelectorContainer2) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentBuildTypeSelectorContainer = fragmentBuildTypeSelectorContainer;
    this.fragmentBuildTypeSelectorContainer1 = fragmentBuildTypeSelectorContainer1;
    this.fragmentBuildTypeSelectorContainer2 = fragmentBuildTypeSelectorContainer2;
  }

  /**
   * Implemented by the concrete binding, which also receives this call from setVariable when the
   * variable id is BR.state.
   */
  public abstract void setState(@Nullable PhotoWizardState state);

  @Nullable
  public PhotoWizardState getState() {
    return mState;
  }

  /**
   * With attachToRoot true the inflated layout is added to root; with false, root only supplies
   * layout parameters for the inflated root view.
   */
  @NonNull
  public static FragmentBuildTypeBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated Use DataBindingUtil.inflate with a DataBindingComponent instead.
   */
  @NonNull
  @Deprecated
  public static FragmentBuildTypeBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentBuildTypeBarBinding>inflateInternal(inflater, R.layout.fragment_build_type_bar, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and attachToRoot false, so the root view gets no layout parameters
   * from a container until someone adds it to one.
   */
  @NonNull
  public static FragmentBuildTypeBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated Use DataBindingUtil.inflate with a DataBindingComponent instead.
   */
  @NonNull
  @Deprecated
  public static FragmentBuildTypeBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentBuildTypeBarBinding>inflateInternal(inflater, R.layout.fragment_build_type_bar, null, false, component);
  }

  /**
   * The view is expected to be the root of fragment_build_type_bar; the result is cast to this
   * binding type.
   */
  public static FragmentBuildTypeBarBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated Use DataBindingUtil.bind with a DataBindingComponent instead.
   */
  @Deprecated
  public static FragmentBuildTypeBarBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentBuildTypeBarBinding)bind(component, view, R.layout.fragment_build_type_bar);
  }
}
