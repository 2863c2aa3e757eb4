/*
 * Closes the shared OTP dialog when cancel is pressed in the verify flow.
 */
package app.adapter.recharge;

import android.view.View;

class OtpCancelListener implements View.OnClickListener {
    final VerifyClickListener verifyListener;

    OtpCancelListener(VerifyClickListener verifyListener) {
        this.verifyListener = verifyListener;
    }

    @Override
    public void onClick(View view) {
        verifyListener.adapter.otpDialog.dismiss();
    }
}
