/*
 * Starts OTP verification for one row: stores its id as selectedId and opens the shared OTP dialog
 * at once, with no request first, then rebinds the dialog's buttons to the verify cancel and
 * confirm listeners.
 */
package app.adapter.recharge;

import android.view.View;

class VerifyClickListener implements View.OnClickListener {
    final BeneficiaryAdapter adapter;
    final int position;
    final BeneficiaryAdapter.BeneficiaryViewHolder holder;

    VerifyClickListener(BeneficiaryAdapter adapter, int position, BeneficiaryAdapter.BeneficiaryViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {

        adapter.selectedId = adapter.beneficiaries.get(position).get("id");
        adapter.otpDialog.show();
        BeneficiaryAdapter.OtpDialog.headingText.setText("Enter OTP");

        BeneficiaryAdapter.OtpDialog.okButton.setOnClickListener(new OtpConfirmListener(this));

        BeneficiaryAdapter.OtpDialog.cancelButton.setOnClickListener(new OtpCancelListener(this));
    }


}
