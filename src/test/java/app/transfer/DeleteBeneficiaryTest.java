/*
 * Deletes a beneficiary through its OTP dialog. Cancelling the dialog deletes nothing, while
 * entering the server's last OTP removes the beneficiary and brings up a new list screen.
 */
package app.transfer;

import android.support.v4.app.Fragment;

import org.junit.Test;

import app.adapter.recharge.BeneficiaryAdapter;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.BeneficiaryListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DeleteBeneficiaryTest extends TransferBase {

    @Test
    public void deletesWithItsOtp() throws Exception {
        beneficiary(remitter(REMITTER), "B1", "1", "123456789012", "SBIN0005678");
        openTransfer("9000000004", "ret@456");
        openList(REMITTER);
        click(row(0), R.id.Delete);
        assertEquals("Enter OTP", otpDialogHeading());
        // Cancel closes the dialog, and the beneficiary is still on the server.
        click(dialog(BeneficiaryAdapter.OtpDialog.class), R.id.cancel);
        assertNull(dialog(BeneficiaryAdapter.OtpDialog.class));
        assertEquals(1, server.beneficiaries.size());
        click(row(0), R.id.Delete);
        otpDialogHeading();
        Fragment list = shown(dashboard);
        enter(server.lastOtp);
        // A new BeneficiaryListFragment replaces the old one, so the wait compares instances, not
        // only the type.
        waitUntil(() -> shown(dashboard) != list && shown(dashboard) instanceof BeneficiaryListFragment);
        assertTrue(server.beneficiaries.isEmpty());
        assertTrue(shows(dashboard, "Beneficiary deleted successfully."));
        assertFalse(shows(dashboard, "Anil Verma"));
    }
}
