/*
 * Lets a Spinner hold several choices at once. A tap opens a multi-choice AlertDialog that toggles
 * a private flag array, one flag per item. Whichever way the dialog closes, onCancel redraws the
 * summary and hands the flags to the listener. setItems must supply the items and the flags before
 * the first tap, since the summary and the dialog both index the flags by item position.
 */
package com.app.fotogis.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.app.fotogis.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner that picks several items. A tap opens a multi-choice dialog; when it closes the listener
 * gets the checks indexed like the items, and the spinner shows the chosen names or, with none
 * chosen, the label given to setItems.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    private List<String> items = new ArrayList<>();
    /**
     * Empty until setItems replaces it. showSelection reads one flag per item, so the array needs
     * at least items.size() entries.
     */
    private boolean[] selected = new boolean[0];
    private String allText;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the item's position in the dialog list. Nothing reaches the listener until the
        // dialog closes.
        selected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // OK, back and a tap outside all end here, so the listener fires once per close with the
        // final flags. It gets this array itself, not a copy.
        showSelection();
        if (listener != null) listener.onItemsSelected(selected, dialog);
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMultiChoiceItems(items.toArray(new CharSequence[0]), selected, this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel, not dismiss, so OK also runs onCancel and follows the same path as back.
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(this);
        builder.show();
        // Reports the click as handled, so Spinner's own dropdown is never opened.
        return true;
    }

    public void setItems(List<String> items, String allText, MultiSpinnerListener listener, boolean[] selected) {
        this.items = items;
        this.allText = allText;
        this.listener = listener;
        // A copy, so the dialog's toggles and the caller's array never change each other.
        this.selected = selected.clone();
        showSelection();
    }

    private void showSelection() {
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) chosen.add(items.get(i));
        }
        // Example: items A, B, C with flags true, false, true shows "A, C". With all flags false
        // it shows allText.
        String text = chosen.isEmpty() ? allText : TextUtils.join(", ", chosen);
        // A one-entry adapter, so the closed spinner shows the summary as its only row.
        setAdapter(new ArrayAdapter<>(getContext(), R.layout.simple_spinner_dropdown_item, new String[]{text}));
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected, DialogInterface dialog);
    }
}
