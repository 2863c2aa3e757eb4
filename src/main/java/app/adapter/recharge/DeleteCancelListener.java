/*
 * Closes the shared OTP dialog when cancel is pressed during a delete, reaching it through the
 * click listener's adapter.
 */
package app.adapter.recharge;

import android.view.View;

class DeleteCancelListener implements View.OnClickListener {
    final DeleteClickListener deleteListener;

    DeleteCancelListener(DeleteClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(View view) {
        deleteListener.adapter.otpDialog.dismiss();
    }
}
