/*
 * Base key listener that runs onEnter once per Enter press and hides the soft keyboard first.
 */
package com.app.fotogis.tools;

import android.view.KeyEvent;
import android.view.View;

import com.inverce.mod.core.Ui;

public abstract class DefaultEnterListener implements View.OnKeyListener {

    public abstract void onEnter();

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down half is handled, so onEnter runs once per press. Returning true
        // consumes the event.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            Ui.hideSoftInput(v);
            onEnter();
            return true;
        }
        return false;
    }

}
