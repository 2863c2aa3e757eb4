/*
 * Re-requests the verification OTP for one row: records its id as selectedId, shows progress,
 * calls resendOtp and binds the shared OTP dialog's buttons. The dialog opens only after the
 * resend succeeds, and its OK then verifies through verifyOtp.
 */
package app.adapter.recharge;

import android.view.View;

class ResendClickListener implements View.OnClickListener {
    final BeneficiaryAdapter adapter;
    final int position;
    final BeneficiaryAdapter.BeneficiaryViewHolder holder;

    ResendClickListener(BeneficiaryAdapter adapter, int position, BeneficiaryAdapter.BeneficiaryViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {

        adapter.selectedId = adapter.beneficiaries.get(position).get("id");
        adapter.progressDialog.show();
        adapter.resendOtp(adapter.selectedId);
        BeneficiaryAdapter.OtpDialog.headingText.setText("Enter OTP");

        BeneficiaryAdapter.OtpDialog.okButton.setOnClickListener(new ResendOtpConfirmListener(this));

        BeneficiaryAdapter.OtpDialog.cancelButton.setOnClickListener(new ResendOtpCancelListener(this));
    }
}
