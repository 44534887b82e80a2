/*
 * Base fragment for hosts that implement ActivityInterface. It keeps the host between onAttach and
 * onDetach so subclasses can reach it through getActions(), and hides the soft keyboard when
 * paused. Chainable helpers add typed values to the argument Bundle, creating it on first use.
 * Typed getters fall back to a default when no Bundle exists.
 */
package com.app.fotogis.core;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.app.fotogis.interfaces.ActivityInterface;
import com.inverce.mod.core.Log;
import com.inverce.mod.core.Ui;

public abstract class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    protected ActivityInterface activityInterface;

    public ActivityInterface getActions() {
        // Only logs; callers still receive null and must handle it.
        if (activityInterface == null) Log.d(TAG, String.format("Fragment %s accessing activity interaction when detached. Returning null", getClass().getSimpleName()));
        return activityInterface;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not an ActivityInterface fails at attach time, before any subclass code
        // can use the field.
        if (context instanceof ActivityInterface) {
            activityInterface = ((ActivityInterface) context);
        }
        else throw new IllegalStateException("Parent activity must implement proper interface");
    }

    @Override public void onDetach() {
        super.onDetach();
        activityInterface = null;
    }

    @Override public void onResume() {
        super.onResume();
        Log.w("Fragment resumed: " + getClass().getSimpleName());
    }

    @Override public void onPause() {
        super.onPause();

        // Skipped when there is no view, such as a fragment without a layout or one whose view is
        // already gone.
        if (getView() != null) {
        Ui.hideSoftInput(getView().findFocus());}
    }


    public BaseFragment addArgumentInt(String key, int obj) {
        // Reuses the existing Bundle so earlier keys survive. For example, addArgumentInt("a",
        // 1).addArgumentString("b", "x") leaves both keys in one Bundle.
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        bundle.putInt(key, obj);
        setArguments(bundle);
        return this;
    }

    public BaseFragment addArgumentLong(String key, Long obj) {
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        // putLong unboxes obj, so passing a null Long throws NullPointerException.
        bundle.putLong(key, obj);
        setArguments(bundle);
        return this;
    }

    public BaseFragment addArgumentString(String key, String obj) {
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        bundle.putString(key, obj);
        setArguments(bundle);
        return this;
    }

    public BaseFragment addArgumentBoolean(String key, boolean obj) {
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        bundle.putBoolean(key, obj);
        setArguments(bundle);
        return this;
    }

    public int getArgumentInt(String key, int defValue) {
        Bundle bundle = getArguments();
        return bundle != null ? bundle.getInt(key, defValue) : defValue;
    }

    public Long getArgumentLong(String key, Long defValue) {
        Bundle bundle = getArguments();
        // When a Bundle exists, defValue is unboxed for getLong, so a null default throws there.
        // With no Bundle, the null default is returned as is.
        return bundle != null ? Long.valueOf(bundle.getLong(key, defValue)) : defValue;
    }

    public String getArgumentString(String key, String defValue) {
        Bundle bundle = getArguments();
        return bundle != null ? bundle.getString(key, defValue) : defValue;
    }

    public boolean getArgumentBoolean(String key, boolean defValue) {
        Bundle bundle = getArguments();
        return bundle != null ? bundle.getBoolean(key, defValue) : defValue;
    }

}
