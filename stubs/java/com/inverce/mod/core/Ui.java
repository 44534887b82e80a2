// Stand-in for the IM core library's Ui helpers: visibility, soft keyboard, margins.
package com.inverce.mod.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public final class Ui {

    private Ui() {
    }

    /**
     * Shows the view (VISIBLE) or hides it (GONE); returns visible.
     */
    public static boolean visible(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return visible;
    }

    public static void hideSoftInput(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Edits the margins of a view with MarginLayoutParams: Margin.on(view).bottom(v, true).done().
     */
    public static class Margin {
        private final View view;
        private final ViewGroup.MarginLayoutParams params;

        private Margin(View view) {
            this.view = view;
            ViewGroup.LayoutParams lp = view != null ? view.getLayoutParams() : null;
            params = lp instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) lp : null;
        }

        public static Margin on(View view) {
            return new Margin(view);
        }

        /**
         * @param inPixels true: value is in pixels; false: value is in dp.
         */
        public Margin bottom(int value, boolean inPixels) {
            if (params != null) params.bottomMargin = inPixels ? value : Screen.dpToPx(value);
            return this;
        }

        public void done() {
            if (params != null) view.setLayoutParams(params);
        }
    }
}
