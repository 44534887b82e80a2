// Stand-in for cn.hzw.doodle.dialog.DialogController (Doodle library, not served): the text input dialog
// (layout stubs/res/layout/doodle_input_text_dialog.xml).
package cn.hzw.doodle.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.app.fotogis.R;

public class DialogController {

    /**
     * Shows the dialog with text filled in. The enter button hands the typed text to enterClick as the
     * view's tag; both buttons close the dialog.
     */
    public static Dialog showInputTextDialog(Activity activity, String text, final View.OnClickListener enterClick,
                                             final View.OnClickListener cancelClick) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.doodle_input_text_dialog);
        final EditText editText = dialog.findViewById(R.id.doodle_selectable_edit);
        if (text != null) {
            editText.setText(text);
            editText.setSelection(text.length());
        }
        dialog.findViewById(R.id.doodle_text_enter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                v.setTag(editText.getText().toString());
                if (enterClick != null) {
                    enterClick.onClick(v);
                }
            }
        });
        dialog.findViewById(R.id.doodle_text_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelClick != null) {
                    cancelClick.onClick(v);
                }
            }
        });
        dialog.show();
        return dialog;
    }
}
