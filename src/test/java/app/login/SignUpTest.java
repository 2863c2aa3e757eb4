/*
 * Covers registration through Sign_up, reached from Login's signup link. fill opens the screen,
 * sets both spinners by position and types the form, and the tests then submit it. A good sign-up
 * must open Login and store an account with the chosen type, name, password and commission type
 * that can then log in. Position 0 of the type spinner is refused locally, an already registered
 * number is refused by the server, and a stopped server shows the generic message.
 */
package app.login;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.AppTest;
import app.melterix.recharge.Login.Login;
import app.melterix.recharge.Login.Sign_up;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTest {

    /** Opens Sign_up from Login and fills its form; the spinners take the given positions. */
    private static Sign_up fill(String name, String mobile, String password, int userType, int commissionType) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        click(login.getWindow().getDecorView(), R.id.signup);
        Sign_up signUp = next(login, Sign_up.class);
        View root = signUp.getWindow().getDecorView();
        ((Spinner) root.findViewById(R.id.userType)).setSelection(userType);
        ((Spinner) root.findViewById(R.id.commissionType)).setSelection(commissionType);
        // Runs the work queued on the main looper so the spinner selections take effect before
        // typing and submitting.
        shadowOf(Looper.getMainLooper()).idle();
        type(root, R.id.name, name);
        type(root, R.id.mobile, mobile);
        type(root, R.id.password, password);
        type(root, R.id.password_confirm, password);
        return signUp;
    }

    @Test
    public void signUpMakesAnAccountThenOpensLogin() throws Exception {
        Sign_up signUp = fill("Kumar Telecom", "9000000099", "new@123", 1, 2);
        click(signUp.getWindow().getDecorView(), R.id.submit);
        next(signUp, Login.class);
        JSONObject made = null;
        // Scans every server user for the new mobile. made stays null if none was created, and the
        // next assertion then fails.
        for (JSONObject u : server.users.values()) {
            made = u.getString("mobileNumber").equals("9000000099") ? u : made;
        }
        // Position 1 of userType is stored as "Retailer", and position 2 of commissionType as "2".
        assertEquals("Retailer Kumar Telecom new@123 2", made.getString("userType") + " " + made.getString("companyName")
                + " " + made.getString("password") + " " + made.getString("commissionType"));
        login("9000000099", "new@123");
    }

    @Test
    public void signUpAsksForATypeAndShowsTheServersRefusal() throws Exception {
        Sign_up signUp = fill("Kumar Telecom", "9000000004", "new@123", 0, 1);
        View root = signUp.getWindow().getDecorView();
        click(root, R.id.submit);
        waitUntil(() -> shows(signUp, "Select user type."));
        ((Spinner) root.findViewById(R.id.userType)).setSelection(2);
        // Lets the new type selection take effect before the second submit.
        shadowOf(Looper.getMainLooper()).idle();
        click(root, R.id.submit);
        waitUntil(() -> shows(signUp, "This mobile number is already registered."));
        assertNull(shadowOf(signUp).getNextStartedActivity());
        // The server's user count stays at 4, so the refused sign-up added no account.
        assertEquals(4, server.users.size());
    }

    @Test
    public void aFailedSignUpRequestShowsAMessage() throws Exception {
        Sign_up signUp = fill("Kumar Telecom", "9000000099", "new@123", 1, 2);
        server.stop();
        click(signUp.getWindow().getDecorView(), R.id.submit);
        waitUntil(() -> shows(signUp, "Something went wrong. Please try again."));
    }
}
