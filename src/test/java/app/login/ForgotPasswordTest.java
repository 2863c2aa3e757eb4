/*
 * Drives the forgot-password flow against the test server inherited from AppTest. requestOtp walks
 * from Login's forgot link through Forgot_password to the otp screen. submit fills that screen's
 * password fields and code. The tests check that the server's latest OTP changes user "4"'s stored
 * password so it can log in, that three wrong codes return to Forgot_password with "ret@456" kept,
 * and that a stopped server shows the generic message for either request.
 */
package app.login;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.AppTest;
import app.melterix.recharge.Login.Forgot_password;
import app.melterix.recharge.Login.Login;
import app.melterix.recharge.Login.otp;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;

public class ForgotPasswordTest extends AppTest {

    /** From Login's link, asks the server for an OTP for the number and returns the otp screen it opens. */
    private otp requestOtp(String mobile) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        click(login.getWindow().getDecorView(), R.id.forgot_pswd);
        Forgot_password forgot = next(login, Forgot_password.class);
        type(forgot.getWindow().getDecorView(), R.id.mobile, mobile);
        click(forgot.getWindow().getDecorView(), R.id.submit);
        return next(forgot, otp.class);
    }

    /**
     * The same password goes into both fields, so only the code decides whether the change
     * succeeds.
     */
    private static void submit(otp screen, String password, String code) {
        View root = screen.getWindow().getDecorView();
        type(root, R.id.password, password);
        type(root, R.id.password_confirm, password);
        type(root, R.id.otp, code);
        click(root, R.id.submit);
    }

    @Test
    public void theServersOtpSetsANewPasswordThatLogsIn() throws Exception {
        otp screen = requestOtp("9000000004");
        submit(screen, "new@456", server.lastOtp);
        next(screen, Login.class);
        assertEquals("new@456", server.users.get("4").getString("password"));
        login("9000000004", "new@456");
    }

    @Test
    public void aThirdWrongOtpGoesBackToForgotPassword() throws Exception {
        otp screen = requestOtp("9000000004");
        // Picks a code sure to differ from the issued one: if the server issued 111111, 222222 is
        // sent, otherwise 111111.
        String wrong = server.lastOtp.equals("111111") ? "222222" : "111111";
        submit(screen, "new@456", wrong);
        // Waiting for the first refusal makes sure the server answered before the next two tries;
        // after the third, the screen must start Forgot_password.
        waitUntil(() -> shows(screen, "Invalid OTP."));
        submit(screen, "new@456", wrong);
        submit(screen, "new@456", wrong);
        next(screen, Forgot_password.class);
        assertEquals("ret@456", server.users.get("4").getString("password"));
    }

    @Test
    public void aFailedOtpRequestShowsAMessage() throws Exception {
        Forgot_password forgot = Robolectric.buildActivity(Forgot_password.class).setup().get();
        type(forgot.getWindow().getDecorView(), R.id.mobile, "9000000004");
        // The server is stopped after typing but before submit, so only the OTP request itself
        // fails.
        server.stop();
        click(forgot.getWindow().getDecorView(), R.id.submit);
        waitUntil(() -> shows(forgot, "Something went wrong. Please try again."));
    }

    @Test
    public void aFailedNewPasswordRequestShowsAMessage() throws Exception {
        otp screen = requestOtp("9000000004");
        server.stop();
        submit(screen, "new@456", "123456");
        waitUntil(() -> shows(screen, "Something went wrong. Please try again."));
    }
}
