/*
 * Drives the remitter registration flow of the money-transfer screens end to end. openRegistration
 * logs in, looks up REMITTER and waits for the registration form, and register fills that form and
 * submits it. Each test then answers the OTP screen in a different way: a right code, a code sent
 * after leaving the screen, replies changed with change, a stopped server, or wrong input. No
 * remitter is seeded in these tests, so index 0 of server.remitters is always the one this test
 * registered.
 */
package app.transfer;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;

import app.melterix.recharge.R;
import app.melterix.recharge.fragment.RemitterMobileFragment;
import app.melterix.recharge.fragment.RemitterOtpFragment;
import app.melterix.recharge.fragment.RemitterRegisterFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RemitterRegisterTest extends TransferBase {

    /**
     * Reads the root view once and then fills and submits it, so it must run while the
     * registration form is the shown fragment. The mobile is always REMITTER and the first name
     * always Ravi; only the surname and pincode vary, so tests can hit the form's surname and
     * pincode checks.
     */
    void register(String surname, String pincode) throws Exception {
        View root = shown(dashboard).getView();
        type(root, R.id.rem_no, REMITTER);
        type(root, R.id.rem_name, "Ravi");
        type(root, R.id.rem_sname, surname);
        type(root, R.id.rem_pin, pincode);
        click(root, R.id.submit);
    }

    /**
     * No remitter with this mobile is put on the server first, so the lookup is expected to end on
     * the registration form rather than on the beneficiary list.
     */
    void openRegistration() throws Exception {
        openTransfer("9000000004", "ret@456");
        lookUp(REMITTER);
        waitUntil(() -> shown(dashboard) instanceof RemitterRegisterFragment);
    }

    @Test
    public void registersRemitterAndConfirmsWithOtp() throws Exception {
        openRegistration();
        register("Kumar", "400001");
        waitUntil(() -> shown(dashboard) instanceof RemitterOtpFragment);
        // The surname is stored on the server already at the OTP step, before the remitter is
        // verified.
        assertEquals("Kumar", server.remitters.get(0).getString("surname"));
        // lastOtp is the code the server sent for this registration, so typing it is the right
        // answer.
        type(shown(dashboard).getView(), R.id.otp, server.lastOtp);
        click(shown(dashboard).getView(), R.id.submit_login);
        waitUntil(() -> shown(dashboard) instanceof RemitterMobileFragment);
        assertTrue(shows(dashboard, "Remitter verified successfully."));
        assertTrue(server.remitters.get(0).getBoolean("verified"));
    }

    /**
     * A validation reply that comes back only after the user has pressed back off the OTP screen.
     */
    @Test
    public void otpAnsweredAfterLeavingTheScreen() throws Exception {
        openRegistration();
        register("Kumar", "400001");
        waitUntil(() -> shown(dashboard) instanceof RemitterOtpFragment);
        Fragment screen = shown(dashboard);
        type(screen.getView(), R.id.otp, server.lastOtp);
        // The click, the back press and the wait until the old fragment has no context all happen
        // while the server's lock is held. The reply can only be written once the lock is
        // released, so it reaches a fragment that is already detached.
        synchronized (server) { // the server answers once the screen is left
            screen.getView().findViewById(R.id.submit_login).performClick();
            dashboard.onBackPressed();
            waitUntil(() -> screen.getContext() == null);
        }
        // The window's touch-blocking flag must still be cleared even though the reply landed on a
        // detached fragment; otherwise the dashboard would stay untouchable.
        waitUntil(() -> (dashboard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        // The server still verifies the remitter, while the app stays on the registration form it
        // went back to.
        assertTrue(server.remitters.get(0).getBoolean("verified"));
        assertTrue(shown(dashboard) instanceof RemitterRegisterFragment);
    }

    /** Sends a wrong OTP and checks that the screen is free again. */
    void sendOtpAndWaitForTheScreen() throws Exception {
        register("Kumar", "400001");
        waitUntil(() -> shown(dashboard) instanceof RemitterOtpFragment);
        // 000000 is a wrong code, because the codes the server sends always lie between 100000 and
        // 999999.
        type(shown(dashboard).getView(), R.id.otp, "000000");
        click(shown(dashboard).getView(), R.id.submit_login);
        // Once loading has ended, the flag must already be off, so a reply path that stops the
        // loading but leaves the window blocked fails here.
        waitUntil(() -> !loading());
        assertEquals(0, dashboard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void otpReplyOfAnotherStatusEndsTheLoad() throws Exception {
        // Every RemitterValidation reply becomes Pending, a status that is neither success nor
        // fail, and the app must still end the load for it.
        change("RemitterValidation", reply -> "{\"Multi\":{\"response\":\"Pending\",\"Message\":\"Pending.\"}}");
        openRegistration();
        sendOtpAndWaitForTheScreen();
    }

    @Test
    public void otpReplyWithoutMessageEndsTheLoad() throws Exception {
        // Only the key's case changes, so the reply has no Message field and the app has to fall
        // back to its generic text.
        change("RemitterValidation", reply -> reply.replace("Message", "message"));
        openRegistration();
        sendOtpAndWaitForTheScreen();
        assertTrue(shows(dashboard, "Something went wrong. Please try again."));
    }

    @Test
    public void otpSentWithTheServerDownIsReported() throws Exception {
        openRegistration();
        register("Kumar", "400001");
        waitUntil(() -> shown(dashboard) instanceof RemitterOtpFragment);
        // The server stops only after the OTP screen is open, so it is the validation request
        // alone that cannot connect.
        server.stop();
        type(shown(dashboard).getView(), R.id.otp, "000000");
        click(shown(dashboard).getView(), R.id.submit_login);
        waitUntil(() -> !loading());
        assertTrue(shows(dashboard, "Something went wrong. Please try again."));
    }

    @Test
    public void checksAndServerFailuresAreShown() throws Exception {
        openRegistration();
        register("", "400001");
        waitUntil(() -> shows(dashboard, "Please enter surname."));
        register("Kumar", "4000");
        waitUntil(() -> shows(dashboard, "Please enter a valid 6 digit pincode."));
        // Both a blank surname and a 4 digit pincode are refused before any request is made, which
        // the still-empty remitters list proves.
        assertTrue(server.remitters.isEmpty());
        register("Kumar", "400001");
        waitUntil(() -> shown(dashboard) instanceof RemitterOtpFragment);
        type(shown(dashboard).getView(), R.id.otp, "000000");
        click(shown(dashboard).getView(), R.id.submit_login);
        waitUntil(() -> shows(dashboard, "Invalid OTP."));
        // A wrong code keeps the user on the OTP screen and leaves the stored remitter unverified.
        assertTrue(shown(dashboard) instanceof RemitterOtpFragment);
        assertFalse(server.remitters.get(0).getBoolean("verified"));
    }
}
