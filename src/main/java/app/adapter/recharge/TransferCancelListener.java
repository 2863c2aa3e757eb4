/*
 * Closes the shared dialog when cancel is pressed while it is asking for a transfer amount.
 */
package app.adapter.recharge;

import android.view.View;

class TransferCancelListener implements View.OnClickListener {
    final TransferClickListener transferListener;

    TransferCancelListener(TransferClickListener transferListener) {
        this.transferListener = transferListener;
    }

    @Override
    public void onClick(View view) {
        transferListener.adapter.otpDialog.dismiss();
    }
}
