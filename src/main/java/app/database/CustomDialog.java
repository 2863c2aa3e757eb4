/*
 * A Dialog using the given theme with the custom_dialog layout as content; if setting the layout
 * throws, the exception is swallowed and the dialog stays empty.
 */
package app.database;

import android.app.Dialog;
import android.content.Context;

import app.melterix.recharge.R;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);

        try {
            setContentView(R.layout.custom_dialog);
        } catch (Exception e) {
        }
    }
}
