/*
 * Implements the build phase bar binding. The constructor finds the layout's views once, wraps
 * clicks on the three buttons in numbered callbacks and marks every binding dirty.
 * executeBindings, run on the next rebind, attaches those callbacks only while the all-bindings
 * flag 0x2 is set. A click reaches _internalCallbackOnClick with its number and sets the current
 * state's build phase to BEFORE, DURING or AFTER; while no state is bound, clicks do nothing. The
 * dirty flags are read and changed only while synchronized on the binding.
 */
package com.app.fotogis.databinding;
import com.app.fotogis.R;
import com.app.fotogis.BR;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.View;
@SuppressWarnings("unchecked")
public class FragmentBuildPhaseBarBindingImpl extends FragmentBuildPhaseBarBinding implements com.app.fotogis.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Each id maps to its slot in the bindings array; slot 0 is the root, so seven slots in
        // all.
        sViewsWithIds.put(R.id.build_phase_bar_left_button, 1);
        sViewsWithIds.put(R.id.textView5, 2);
        sViewsWithIds.put(R.id.build_phase_bar_middle_button, 3);
        sViewsWithIds.put(R.id.textView8, 4);
        sViewsWithIds.put(R.id.build_phase_bar_right_button, 5);
        sViewsWithIds.put(R.id.textView10, 6);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    // values
    // listeners
    // Inverse Binding Event Handlers

    public FragmentBuildPhaseBarBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 7 is the size of the bindings array: the root plus six views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentBuildPhaseBarBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observable local fields, matching the empty switch in onFieldChange.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[1]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[4]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the tag left on the root once its views have been mapped.
        this.mboundView0.setTag(null);
        // Stores this binding on the root view so it can be looked up from there later.
        setRootTag(root);
        // listeners
        mCallback1 = new com.app.fotogis.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.app.fotogis.generated.callback.OnClickListener(this, 2);
        mCallback3 = new com.app.fotogis.generated.callback.OnClickListener(this, 3);
        // Schedules the first binding, which attaches the click listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces any pending flags with the all-bindings flag. executeBindings never
                // reads the state flag 0x1, so overwriting it loses no work, and the initial
                // all-ones value is also replaced here.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set flag means a rebind is still due.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // BR.state is the id of the variable named state.
        if (BR.state == variableId) {
            setState((com.app.fotogis.model.PhotoWizardState) variable);
        }
        else {
            // Unknown ids return false so the caller knows the variable was not taken.
            variableSet = false;
        }
            return variableSet;
    }

    public void setState(@Nullable com.app.fotogis.model.PhotoWizardState State) {
        this.mState = State;
        synchronized(this) {
            // The state is read only when a button is clicked, so this flag triggers no view
            // update.
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of this binding that the state property changed.
        notifyPropertyChanged(BR.state);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        // With no observable fields, no field change ever needs a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes and clears the flags under the lock; a setState that runs during binding
            // raises flags again for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // batch finished
        if ((dirtyFlags & 0x2L) != 0) {
            // api target 1

            this.buildPhaseBarLeftButton.setOnClickListener(mCallback1);
            // The left, middle and right buttons get callbacks 1, 2 and 3.
            this.buildPhaseBarMiddleButton.setOnClickListener(mCallback2);
            this.buildPhaseBarRightButton.setOnClickListener(mCallback3);
        }
    }
    // Listener Stub Implementations
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // state
        com.app.fotogis.model.PhotoWizardState state = mState;
        // state != null
        boolean stateJavaLangObjectNull = (state) != (null);
        // With no state bound, a click is ignored.
        if (!stateJavaLangObjectNull) {
            return;
        }
        // A source id other than 1, 2 or 3 changes nothing.
        switch(sourceId) {
            case 1: {
                state.setBuildPhase(com.app.fotogis.definitions.BuildPhase.BEFORE);
                break;
            }
            case 2: {
                state.setBuildPhase(com.app.fotogis.definitions.BuildPhase.DURING);
                break;
            }
            case 3: {
                state.setBuildPhase(com.app.fotogis.definitions.BuildPhase.AFTER);
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): state
        flag 1 (0x2L): null
    flag mapping end*/
    //end
}
