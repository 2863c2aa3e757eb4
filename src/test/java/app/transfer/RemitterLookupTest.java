/*
 * Tests the first screen of money transfer: looking up a remitter by mobile, which opens its
 * beneficiary list if known or registration if not. It also covers the outlet OTP step that user
 * "3" meets first. Two tests hold the server lock while leaving the screen, so the reply lands on
 * a detached fragment.
 */
package app.transfer;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;

import app.melterix.recharge.R;
import app.melterix.recharge.fragment.OutletOtpFragment;
import app.melterix.recharge.fragment.RemitterMobileFragment;
import app.melterix.recharge.fragment.RemitterRegisterFragment;
import app.melterix.recharge.fragment.RetailerMenuFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RemitterLookupTest extends TransferBase {

    @Test
    public void knownRemitterOpensItsBeneficiaryList() throws Exception {
        // The beneficiary is seeded with status "1", so its row offers Transfer.
        beneficiary(remitter(REMITTER), "B1", "1", "123456789012", "SBIN0005678");
        openTransfer("9000000004", "ret@456");
        assertTrue(shown(dashboard) instanceof RemitterMobileFragment);
        assertTrue(shows(dashboard, "Money Transfer"));
        openList(REMITTER);
        assertTrue(shows(dashboard, "Beneficiary List"));
        assertTrue(visible(row(0), R.id.Transfer));
        assertTrue(shows(dashboard, "Anil Verma"));
        assertTrue(shows(dashboard, "123456789012"));
    }

    @Test
    public void unknownRemitterOpensRegistration() throws Exception {
        openTransfer("9000000004", "ret@456");
        // An empty number is refused with a message.
        lookUp("");
        waitUntil(() -> shows(dashboard, "Please enter mobile number."));
        lookUp(REMITTER);
        waitUntil(() -> shown(dashboard) instanceof RemitterRegisterFragment);
    }

    @Test
    public void lookupAnsweredAfterLeavingTheScreen() throws Exception {
        openTransfer("9000000004", "ret@456");
        View root = shown(dashboard).getView();
        type(root, R.id.mobile, REMITTER);
        Fragment screen = shown(dashboard);
        synchronized (server) { // the server answers once the screen is left
            root.findViewById(R.id.submit).performClick();
            dashboard.onBackPressed();
            waitUntil(() -> screen.getContext() == null);
        }
        waitUntil(() -> !loading());
        assertTrue(shown(dashboard) instanceof RetailerMenuFragment);
    }

    @Test
    public void outletOtpRegistrationComesFirstWhileOutletIdIsZero() throws Exception {
        openTransfer("9000000003", "ret@123");
        // Retailer 3 lands on the outlet OTP screen. The wait also covers the server issuing the
        // OTP that is typed next.
        waitUntil(() -> shown(dashboard) instanceof OutletOtpFragment && server.lastOtp != null);
        type(shown(dashboard).getView(), R.id.otp, server.lastOtp);
        click(shown(dashboard).getView(), R.id.submit_login);
        waitUntil(() -> shown(dashboard) instanceof RemitterMobileFragment);
        // After the OTP is submitted the server stores outlet id OUT3, and the lookup then goes on
        // as it does for other retailers.
        assertEquals("OUT3", server.users.get("3").getString("outletId"));
        lookUp(REMITTER);
        waitUntil(() -> shown(dashboard) instanceof RemitterRegisterFragment);
    }

    @Test
    public void outletOtpAnsweredAfterLeavingTheScreen() throws Exception {
        openTransfer("9000000003", "ret@123");
        waitUntil(() -> shown(dashboard) instanceof OutletOtpFragment && server.lastOtp != null);
        Fragment screen = shown(dashboard);
        type(screen.getView(), R.id.otp, server.lastOtp);
        synchronized (server) { // the server answers once the screen is left
            screen.getView().findViewById(R.id.submit_login).performClick();
            dashboard.onBackPressed();
            waitUntil(() -> screen.getContext() == null);
        }
        // The late OTP reply must still clear the not-touchable flag, or the window stays blocked.
        waitUntil(() -> (dashboard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
    }
}
