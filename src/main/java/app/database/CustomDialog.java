package app.database;

import android.app.Dialog;
import android.content.Context;

import app.melterix.recharge.R;

/**
 * Dialog whose content comes from the custom_dialog layout, with the caller's theme resource
 * applied.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int android_style_theme_translucent_no_title_bar) {
        super(context, android_style_theme_translucent_no_title_bar);

        // If inflating the layout throws, the exception is dropped and the dialog is left with no
        // content view.
        try {
            setContentView(R.layout.custom_dialog);
        } catch (Exception e) {
        }
    }
}
