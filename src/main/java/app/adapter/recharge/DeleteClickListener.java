/*
 * Starts a delete for one row: shows progress, stores the row's id as the adapter's selectedId,
 * requests a delete OTP and points the shared OTP dialog at the delete listeners.
 */
package app.adapter.recharge;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {
    final BeneficiaryAdapter adapter;
    final int position;
    final BeneficiaryAdapter.BeneficiaryViewHolder holder;

    DeleteClickListener(BeneficiaryAdapter adapter, int position, BeneficiaryAdapter.BeneficiaryViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {

        adapter.progressDialog.show();
        adapter.selectedId = adapter.beneficiaries.get(position).get("id");
        adapter.requestDeleteOtp(adapter.selectedId);
        // The request is asynchronous, so the heading and buttons are set before its response can
        // open the dialog.
        BeneficiaryAdapter.OtpDialog.headingText.setText("Enter OTP");

        BeneficiaryAdapter.OtpDialog.cancelButton.setOnClickListener(new DeleteCancelListener(this));

        BeneficiaryAdapter.OtpDialog.okButton.setOnClickListener(new DeleteOtpConfirmListener(this));
    }
}
