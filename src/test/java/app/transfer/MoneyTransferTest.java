/*
 * Tests a transfer from a beneficiary row. The amount is entered in the same dialog that the OTP
 * uses, and the sum comes from the retailer's utility balance. openAmountPrompt seeds a remitter
 * with one beneficiary and opens that dialog.
 */
package app.transfer;

import org.junit.Test;

import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MoneyTransferTest extends TransferBase {

    void openAmountPrompt() throws Exception {
        beneficiary(remitter(REMITTER), "B1", "1", "123456789012", "SBIN0005678");
        openTransfer("9000000004", "ret@456");
        openList(REMITTER);
        click(row(0), R.id.Transfer);
        assertEquals("Enter some amount", otpDialogHeading());
    }

    @Test
    public void transfersAnAmountFromTheBalance() throws Exception {
        openAmountPrompt();
        enter("100");
        waitUntil(() -> shows(dashboard, "Rs 100.00 transferred to Anil Verma."));
        // 3000 less 100 leaves 2900 on both the server and the dashboard. The account number is
        // recorded as the transfer's mobileNumber.
        assertEquals(2900, server.users.get("4").getDouble("utilityBalance"), 0.001);
        assertEquals("2900.00", dashboard.utilityBalanceText.getText().toString());
        assertEquals("123456789012", server.recharges.get(0).getString("mobileNumber"));
    }

    @Test
    public void aFailedTransferShowsAMessage() throws Exception {
        openAmountPrompt();
        server.stop();
        enter("100");
        waitUntil(() -> shows(dashboard, "No Internet Connection."));
    }

    @Test
    public void emptyAmountAndInsufficientBalanceAreShown() throws Exception {
        openAmountPrompt();
        enter("");
        waitUntil(() -> shows(dashboard, "Please enter some amount"));
        // 5000 exceeds the 3000 utility balance, so the transfer is refused. The balance is
        // untouched and no transfer is recorded.
        enter("5000");
        waitUntil(() -> shows(dashboard, "Insufficient balance."));
        assertEquals(3000, server.users.get("4").getDouble("utilityBalance"), 0.001);
        assertTrue(server.recharges.isEmpty());
    }
}
