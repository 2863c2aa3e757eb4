/*
 * Tests OTP verification of beneficiaries from the list. A beneficiary added through the server
 * starts with status "0" and an OTP already sent, and the row's Verify or Resend button opens the
 * shared OtpDialog. The tests cover cancel, the right code, empty and wrong codes, a stopped
 * server, and reuse of the dialog after it was used to ask for a transfer amount. After each
 * outcome they check both the stored status and which row buttons are visible.
 */
package app.transfer;

import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import app.adapter.recharge.BeneficiaryAdapter;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class VerifyBeneficiaryTest extends TransferBase {

    /** Adds an unverified beneficiary through the server, which sends its OTP, and opens the list. */
    void openListWithNewBeneficiary() throws Exception {
        JSONObject rem = remitter(REMITTER);
        openTransfer("9000000004", "ret@456");
        // User 4 is taken to be the retailer that has just logged in, so its token number and auth
        // key are the fresh ones the server accepts.
        JSONObject user = server.users.get("4");
        // Calls handle directly instead of going over HTTP, so the beneficiary and its OTP in
        // lastOtp exist before the list first loads.
        server.handle("BeneficiaryRegistration", new JSONObject().put("Multi", new JSONObject().put("userId", "4")
                .put("tokenNumber", user.getString("tokenNumber")).put("remitterId", rem.getString("id"))
                .put("beneficiaryName", "Anil Verma").put("accountNumber", "123456789012").put("ifsc", "SBIN0005678"))
                .toString(), user.getString("authoKey"));
        openList(REMITTER);
    }

    @Test
    public void verifiesWithOtpAndTheRowStaysVerifiedWhenBoundAgain() throws Exception {
        openListWithNewBeneficiary();
        click(row(0), R.id.Verify);
        assertEquals("Enter OTP", otpDialogHeading());
        click(dialog(BeneficiaryAdapter.OtpDialog.class), R.id.cancel);
        assertNull(dialog(BeneficiaryAdapter.OtpDialog.class));
        click(row(0), R.id.Verify);
        enter(server.lastOtp);
        waitUntil(() -> shows(dashboard, "Beneficiary verified successfully."));
        assertEquals("1", server.beneficiaries.get(0).getString("status"));
        assertTrue(visible(row(0), R.id.Transfer));
        ((RecyclerView) shown(dashboard).getView().findViewById(R.id.rv)).getAdapter().notifyItemChanged(0);
        // After row 0 is bound again, it must still show Transfer and hide Verify, so the verified
        // state has to survive a rebind and not only live in the views changed on success.
        assertTrue(visible(row(0), R.id.Transfer));
        assertFalse(visible(row(0), R.id.Verify));
    }

    @Test
    public void aFailedVerificationShowsAMessage() throws Exception {
        openListWithNewBeneficiary();
        click(row(0), R.id.Verify);
        otpDialogHeading();
        // The server stops once the dialog is open, so only the verify request fails to connect.
        server.stop();
        enter("123456");
        // Here the expected text is the no-connection message, not the generic failure shown on
        // the remitter OTP screen.
        waitUntil(() -> !loading() && shows(dashboard, "No Internet Connection."));
    }

    @Test
    public void emptyAndWrongOtpsAreShown() throws Exception {
        openListWithNewBeneficiary();
        click(row(0), R.id.Verify);
        enter("");
        // The empty code is refused, and the dialog must stay open, because the next enter types
        // into it again.
        waitUntil(() -> shows(dashboard, "Please enter OTP"));
        enter("000000");
        waitUntil(() -> shows(dashboard, "Invalid OTP."));
        // A wrong code leaves the status at "0", and the row keeps offering Verify.
        assertEquals("0", server.beneficiaries.get(0).getString("status"));
        assertTrue(visible(row(0), R.id.Verify));
    }

    @Test
    public void resendsTheOtpUnderAnOtpHeadingAfterATransferPrompt() throws Exception {
        JSONObject rem = remitter(REMITTER);
        beneficiary(rem, "B1", "1", "987654321098", "HDFC0000456");
        // B1 is verified and B2 is not, so row 0 offers Transfer and row 1 offers Resend.
        beneficiary(rem, "B2", "0", "123456789012", "SBIN0005678");
        openTransfer("9000000004", "ret@456");
        openList(REMITTER);
        click(row(0), R.id.Transfer);
        // Transfer opens the same OtpDialog class with an amount heading, so the next steps check
        // that its heading switches back to Enter OTP when it is reused.
        assertEquals("Enter some amount", otpDialogHeading());
        click(dialog(BeneficiaryAdapter.OtpDialog.class), R.id.cancel);
        click(row(1), R.id.Resend);
        assertEquals("Enter OTP", otpDialogHeading());
        assertTrue(shows(dashboard, "OTP sent to the remitter's mobile number."));
        click(dialog(BeneficiaryAdapter.OtpDialog.class), R.id.cancel);
        assertNull(dialog(BeneficiaryAdapter.OtpDialog.class));
        // A second resend sends a new code, and lastOtp then holds that newest one, which is the
        // code typed next.
        click(row(1), R.id.Resend);
        waitUntil(() -> dialog(BeneficiaryAdapter.OtpDialog.class) != null);
        enter(server.lastOtp);
        waitUntil(() -> shows(dashboard, "Beneficiary verified successfully."));
        assertEquals("1", server.beneficiaries.get(1).getString("status"));
        assertTrue(visible(row(1), R.id.Transfer));
    }
}
