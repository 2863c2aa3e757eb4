/*
 * Opens the shared OTP dialog as an amount prompt for one row, with its heading changed, and binds
 * its buttons to the transfer listeners. The device id is read here, at click time, and handed to
 * the confirm listener.
 */
package app.adapter.recharge;

import android.view.View;

import app.util.AppUtils;

class TransferClickListener implements View.OnClickListener {
    final BeneficiaryAdapter adapter;
    final int position;

    TransferClickListener(BeneficiaryAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        final String deviceId = AppUtils.getAndroidId(adapter.context);

        BeneficiaryAdapter.OtpDialog.headingText.setText("Enter some amount");
        adapter.otpDialog.show();
        BeneficiaryAdapter.OtpDialog.okButton.setOnClickListener(new TransferConfirmListener(this, deviceId));

        BeneficiaryAdapter.OtpDialog.cancelButton.setOnClickListener(new TransferCancelListener(this));


    }
}
