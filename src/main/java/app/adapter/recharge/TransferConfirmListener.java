/*
 * Reads the typed amount when OK is pressed on the amount prompt; an empty field shows a prompt
 * and keeps the dialog open, otherwise the transfer is sent for this row with the device id taken
 * at click time.
 */
package app.adapter.recharge;

import android.view.View;

import app.melterix.recharge.fragment.BeneficiaryListFragment;

class TransferConfirmListener implements View.OnClickListener {
    final TransferClickListener transferListener;
    final String deviceId;

    TransferConfirmListener(TransferClickListener transferListener, String deviceId) {
        this.transferListener = transferListener;
        this.deviceId = deviceId;
    }

    @Override
    public void onClick(View view) {
        String amount = BeneficiaryAdapter.OtpDialog.otpField.getText().toString();
        if (amount.length() == 0) {
            transferListener.adapter.showSnackbar("Please enter some amount", BeneficiaryListFragment.rootLayout);
        } else {
            // The id comes from the captured position, not from an earlier click's selectedId, and
            // is also stored there.
            transferListener.adapter.selectedId = transferListener.adapter.beneficiaries.get(transferListener.position).get("id");
            transferListener.adapter.otpDialog.dismiss();
            transferListener.adapter.progressDialog.show();
            transferListener.adapter.transferToBeneficiary(amount, deviceId, transferListener.adapter.selectedId);
        }
    }
}
