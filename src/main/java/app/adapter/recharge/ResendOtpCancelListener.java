/*
 * Closes the shared OTP dialog when cancel is pressed after an OTP resend.
 */
package app.adapter.recharge;

import android.view.View;

class ResendOtpCancelListener implements View.OnClickListener {
    final ResendClickListener resendListener;

    ResendOtpCancelListener(ResendClickListener resendListener) {
        this.resendListener = resendListener;
    }

    @Override
    public void onClick(View view) {
        resendListener.adapter.otpDialog.dismiss();
    }
}
