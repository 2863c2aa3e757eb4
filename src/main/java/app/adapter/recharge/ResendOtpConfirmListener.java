/*
 * Handles OK after a resend the same way the verify flow does: an empty field shows a prompt;
 * otherwise the dialog closes, progress shows and verifyOtp checks the OTP for selectedId on the
 * clicked row.
 */
package app.adapter.recharge;

import android.view.View;

import app.melterix.recharge.fragment.BeneficiaryListFragment;

class ResendOtpConfirmListener implements View.OnClickListener {
    final ResendClickListener resendListener;

    ResendOtpConfirmListener(ResendClickListener resendListener) {
        this.resendListener = resendListener;
    }

    @Override
    public void onClick(View view) {
        String otp = BeneficiaryAdapter.OtpDialog.otpField.getText().toString();
        if(otp.length()==0){
            resendListener.adapter.showSnackbar("Please enter OTP",BeneficiaryListFragment.rootLayout);
        }else {
            resendListener.adapter.otpDialog.dismiss();
            resendListener.adapter.progressDialog.show();
            resendListener.adapter.verifyOtp(otp, resendListener.adapter.selectedId, resendListener.holder);
        }
    }
}
