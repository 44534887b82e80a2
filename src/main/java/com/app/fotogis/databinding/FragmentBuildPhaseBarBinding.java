/*
 * Typed binding for fragment_build_phase_bar. It exposes three image buttons, three text views and
 * a bindable PhotoWizardState. Each static inflate and bind overload ends in either
 * inflateInternal or the base bind with this layout id, and the overloads without a component pass
 * DataBindingUtil's default component. setState stays abstract; FragmentBuildPhaseBarBindingImpl
 * implements it by storing mState and scheduling a rebind.
 */
package com.app.fotogis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.app.fotogis.R;
import com.app.fotogis.model.PhotoWizardState;
import java.lang.Deprecated;
import java.lang.Object;

public abstract class FragmentBuildPhaseBarBinding extends ViewDataBinding {
  /**
   * The view fields are set by the subclass constructor from the views it finds in the layout.
   */
  @NonNull
  public final AppCompatImageButton buildPhaseBarLeftButton;

  @NonNull
  public final AppCompatImageButton buildPhaseBarMiddleButton;

  @NonNull
  public final AppCompatImageButton buildPhaseBarRightButton;

  @NonNull
  public final TextView textView10;

  @NonNull
  public final TextView textView5;

  @NonNull
  public final TextView textView8;

  /**
   * Stored here so getState works; only setState writes it.
   */
  @Bindable
  protected PhotoWizardState mState;

  /**
   * _localFieldCount is the number of observable fields the binding watches; the views arrive
   * already found by the subclass.
   */
  protected FragmentBuildPhaseBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageButton buildPhaseBarLeftButton, AppCompatImageButton buildPhaseBarMiddleButton,
      AppCompatImageButton buildPhaseBarRightButton, TextView textView10, TextView textView5,
      TextView textView8) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buildPhaseBarLeftButton = buildPhaseBarLeftButton;
    this.buildPhaseBarMiddleButton = buildPhaseBarMiddleButton;
    this.buildPhaseBarRightButton = buildPhaseBarRightButton;
    this.textView10 = textView10;
    this.textView5 = textView5;
    this.textView8 = textView8;
  }

  public abstract void setState(@Nullable PhotoWizardState state);

  @Nullable
  public PhotoWizardState getState() {
    return mState;
  }

  @NonNull
  public static FragmentBuildPhaseBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component, so callers need not pass one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated Use DataBindingUtil.inflate with a DataBindingComponent instead.
   */
  @NonNull
  @Deprecated
  public static FragmentBuildPhaseBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated layout is added to root; root otherwise only supplies
    // layout parameters.
    return ViewDataBinding.<FragmentBuildPhaseBarBinding>inflateInternal(inflater, R.layout.fragment_build_phase_bar, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentBuildPhaseBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated Use DataBindingUtil.inflate with a DataBindingComponent instead.
   */
  @NonNull
  @Deprecated
  public static FragmentBuildPhaseBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching.
    return ViewDataBinding.<FragmentBuildPhaseBarBinding>inflateInternal(inflater, R.layout.fragment_build_phase_bar, null, false, component);
  }

  /**
   * For a view already inflated from fragment_build_phase_bar.
   */
  public static FragmentBuildPhaseBarBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated Use DataBindingUtil.bind with a DataBindingComponent instead.
   */
  @Deprecated
  public static FragmentBuildPhaseBarBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind returns a generic binding, so the result is cast to this type.
    return (FragmentBuildPhaseBarBinding)bind(component, view, R.layout.fragment_build_phase_bar);
  }
}
