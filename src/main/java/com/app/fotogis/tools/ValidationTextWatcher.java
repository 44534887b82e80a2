/*
 * Runs a validator over an EditText's text and swaps the view's background between a valid and an
 * error drawable. The constructor validates the current text, and each edit validates again.
 */
package com.app.fotogis.tools;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.app.fotogis.R;
import com.app.fotogis.adapters.TextWatcherAdapter;
import com.inverce.mod.core.functional.IFunction;

import java.lang.ref.WeakReference;

public class ValidationTextWatcher extends TextWatcherAdapter{
    private int bgValidated;
    private int bgNotValidated;
    private IFunction<String, Boolean> validate;
    /**
     * Starts as true, so valid initial text triggers no background call and the view keeps its
     * existing background.
     */
    private boolean lastValidated = true;

    /**
     * Held weakly so the watcher does not keep the view alive; once it is collected, validation
     * still runs but nothing is redrawn.
     */
    private WeakReference<View> view;

    public ValidationTextWatcher(EditText view, int bgValidated, int bgNotValidated, IFunction<String, Boolean> validator) {
        this.bgValidated = bgValidated;
        this.bgNotValidated = bgNotValidated;
        this.validate = validator;
        this.view = new WeakReference<>(view);

        tryValidate(view.getText().toString());
    }
    public ValidationTextWatcher(EditText view, IFunction<String, Boolean> validator) {
        this(view, R.drawable.build_type_rounded_edittext, R.drawable.build_type_rounded_edittext_error, validator);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
        // Both callbacks validate the same text, so each edit runs the validator twice; the second
        // run finds no change and does nothing.
        tryValidate(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        tryValidate(s.toString());
    }

    private void tryValidate(String what) {
        boolean validated = validate.apply(what);
        // The background is only set when the result flips. If the view is gone, lastValidated
        // stays unchanged.
        if (validated != lastValidated && view.get() != null) {
            lastValidated = validated;
            if (validated) {
                view.get().setBackgroundResource(bgValidated);
            } else {
                view.get().setBackgroundResource(bgNotValidated);
            }
        }
    }
}
