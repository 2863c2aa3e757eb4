/*
 * Handles OK in the verify flow: an empty OTP shows a prompt and leaves the dialog open; otherwise
 * the dialog closes, progress shows and verifyOtp runs for selectedId with the clicked row's
 * holder.
 */
package app.adapter.recharge;

import android.view.View;

import app.melterix.recharge.fragment.BeneficiaryListFragment;

class OtpConfirmListener implements View.OnClickListener {
    final VerifyClickListener verifyListener;

    OtpConfirmListener(VerifyClickListener verifyListener) {
        this.verifyListener = verifyListener;
    }

    @Override
    public void onClick(View view) {
        String otp = BeneficiaryAdapter.OtpDialog.otpField.getText().toString();
        if(otp.length()==0){
            verifyListener.adapter.showSnackbar("Please enter OTP",BeneficiaryListFragment.rootLayout);
        }else {
            verifyListener.adapter.otpDialog.dismiss();
            verifyListener.adapter.progressDialog.show();
            verifyListener.adapter.verifyOtp(otp, verifyListener.adapter.selectedId, verifyListener.holder);
        }

    }
}
