/*
 * Reads the OTP when the dialog's OK is pressed during a delete; an empty field only shows a
 * prompt and keeps the dialog open, otherwise the delete is sent for the adapter's selectedId, the
 * dialog closes and progress shows.
 */
package app.adapter.recharge;

import android.view.View;

import app.melterix.recharge.fragment.BeneficiaryListFragment;

class DeleteOtpConfirmListener implements View.OnClickListener {
    final DeleteClickListener deleteListener;

    DeleteOtpConfirmListener(DeleteClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(View view) {
        String otp = BeneficiaryAdapter.OtpDialog.otpField.getText().toString();
        if (otp.length() == 0) {
            deleteListener.adapter.showSnackbar("Please enter OTP", BeneficiaryListFragment.rootLayout);
        } else {
            deleteListener.adapter.deleteBeneficiary(otp, deleteListener.adapter.selectedId, deleteListener.holder);
            deleteListener.adapter.otpDialog.dismiss();
            deleteListener.adapter.progressDialog.show();
        }
    }
}
