/*
 * Tests the validate button on a beneficiary row. It first asks for confirmation in a
 * ValidateDialog. Cancel closes that dialog, and OK sends the account for checking and shows the
 * server's answer. One account is expected to be known to the server and gives the holder's name;
 * the other is not known and gives the failure text.
 */
package app.transfer;

import org.json.JSONObject;
import org.junit.Test;

import app.adapter.recharge.BeneficiaryAdapter;
import app.melterix.recharge.R;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ValidateAccountTest extends TransferBase {

    @Test
    public void validatesTheAccountAfterConfirming() throws Exception {
        beneficiary(remitter(REMITTER), "B1", "1", "123456789012", "SBIN0005678");
        openTransfer("9000000004", "ret@456");
        openList(REMITTER);
        click(row(0), R.id.validate);
        assertTrue(shows(dashboard, "Validate this account?"));
        click(dialog(BeneficiaryAdapter.ValidateDialog.class), R.id.cancel);
        assertNull(dialog(BeneficiaryAdapter.ValidateDialog.class));
        click(row(0), R.id.validate);
        click(dialog(BeneficiaryAdapter.ValidateDialog.class), R.id.ok_btn);
        waitUntil(() -> shows(dashboard, "Account verified: ANIL VERMA"));
    }

    @Test
    public void anUnknownAccountIsNotValidated() throws Exception {
        JSONObject rem = remitter(REMITTER);
        // Only the account number differs from the first test, so the failure comes from the
        // account lookup alone.
        beneficiary(rem, "B1", "1", "111111111111", "SBIN0005678");
        openTransfer("9000000004", "ret@456");
        openList(REMITTER);
        click(row(0), R.id.validate);
        assertNotNull(dialog(BeneficiaryAdapter.ValidateDialog.class));
        click(dialog(BeneficiaryAdapter.ValidateDialog.class), R.id.ok_btn);
        waitUntil(() -> shows(dashboard, "Account could not be verified."));
    }
}
