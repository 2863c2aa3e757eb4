/*
 * Drives the retailer's edit-profile and change-password screens through a logged-in Dashboard and
 * checks each outcome in two places: on screen, through shown messages and the fragment left in
 * front, and on the server, through the stored user record. Inherited helpers do the logging in,
 * tapping, typing and waiting. profile is the shared first step: it waits for the form's
 * asynchronous load before any test edits it. The server-down tests stop the server only after
 * login, so the one call under test is the one that fails.
 */
package app.account;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import app.dashboard.fragments.ChangePasswordFragment;
import app.dashboard.fragments.EditProfileFragment;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.RetailerMenuFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ProfileTest extends AccountTest {

    /** Opens the profile of retailer 9000000003 and waits until it is loaded with its state and city. */
    static View profile(Dashboard dashboard) throws Exception {
        Fragment profile = open(dashboard, R.id.update_profile);
        // The fragment must be the profile editor, or the view lookups below would find the wrong
        // widgets or none.
        assertTrue(profile instanceof EditProfileFragment);
        View form = profile.getView();
        Spinner city = form.findViewById(R.id.city);
        // The city Spinner is only filled once the profile reply has arrived, so the expected city
        // serves as the signal that the load is done. The state and text fields below are then
        // read without further waiting.
        waitUntil(() -> city.getSelectedItem() != null && city.getSelectedItem().toString().equals("Dwarka") && settled(dashboard));
        assertEquals("Delhi", ((Spinner) form.findViewById(R.id.state)).getSelectedItem().toString());
        assertEquals("Gupta Mobile Shop", ((EditText) form.findViewById(R.id.fname)).getText().toString());
        assertEquals("9000000013", ((EditText) form.findViewById(R.id.mobile)).getText().toString());
        return form;
    }

    @Test
    public void profileLoadsAndAChangeIsSaved() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        View form = profile(dashboard);
        // Position 0 is a different city from the loaded one. The saved record then shows cityId
        // and stateId "1", so the save sends the ids of the entries selected at submit time.
        pick((Spinner) form.findViewById(R.id.city), 0);
        type(form, R.id.address, "9 Ring Road");
        click(form, R.id.submit);

        // user is the server's own record for id 3, so the lambda below rereads it as the save
        // arrives.
        JSONObject user = server.users.get("3");
        waitUntil(() -> user.getString("address").equals("9 Ring Road") && settled(dashboard));
        assertEquals("1", user.getString("cityId"));
        assertEquals("1", user.getString("stateId"));
        // The email field was not touched, so its loaded value must be sent back unchanged.
        assertEquals("gupta@example.com", user.getString("emailId"));
        waitUntil(() -> shows(dashboard, "Profile updated successfully."));
        assertTrue(shown(dashboard) instanceof RetailerMenuFragment);
    }

    @Test
    public void profileInputChecks() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        View form = profile(dashboard);
        // Five digits fail the 10-digit rule.
        type(form, R.id.mobile, "98765");
        click(form, R.id.submit);
        waitUntil(() -> shows(dashboard, "Mobile no. should be of 10 digits."));
        // Clearing the mobile moves the failing input to the email, which has no dot after the at
        // sign.
        type(form, R.id.mobile, "");
        type(form, R.id.mail_id, "gupta@example");
        click(form, R.id.submit);
        waitUntil(() -> shows(dashboard, "Invalid email address."));
        // The stored email is still the loaded one after both refused submits.
        assertEquals("gupta@example.com", server.users.get("3").getString("emailId"));
    }

    @Test
    public void newPasswordThenLogsIn() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        Fragment password = open(dashboard, R.id.change_password);
        assertTrue(password instanceof ChangePasswordFragment);
        View form = password.getView();
        type(form, R.id.oldP, "ret@456");
        type(form, R.id.newP, "fresh@789");
        type(form, R.id.confirmP, "fresh@789");
        click(form, R.id.submit);
        // The password is read from the server record, so the change is known to be stored before
        // the second login below.
        waitUntil(() -> server.users.get("4").getString("password").equals("fresh@789") && settled(dashboard));
        waitUntil(() -> shows(dashboard, "Password updated successfully."));

        // A fresh login with the new password must succeed.
        assertNotNull(login("9000000004", "fresh@789"));
    }

    @Test
    public void passwordChecksAndAWrongOldPassword() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        View form = open(dashboard, R.id.change_password).getView();
        type(form, R.id.oldP, "wrong@1");
        type(form, R.id.newP, "fresh@789");
        type(form, R.id.confirmP, "fresh@780");
        click(form, R.id.submit);
        // The mismatched confirmation is refused at once, with no wait, so this check runs before
        // any request.
        assertTrue(shows(dashboard, "Password do not matched."));

        type(form, R.id.confirmP, "fresh@789");
        click(form, R.id.submit);
        // With matching new passwords the request goes out and the wrong old password is refused.
        // The stored password stays the same.
        waitUntil(() -> shows(dashboard, "Old password is wrong.") && settled(dashboard));
        assertEquals("ret@456", server.users.get("4").getString("password"));
    }

    @Test
    public void anEmailWithACapitalSubdomainIsSaved() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        View form = profile(dashboard);
        // The address has capitals, a digit and a hyphen in the domain, and a two-letter last
        // part. It must be accepted and stored exactly as typed, with its case kept.
        type(form, R.id.mail_id, "Gupta@Mail-2.Example.IN");
        click(form, R.id.submit);
        waitUntil(() -> server.users.get("3").getString("emailId").equals("Gupta@Mail-2.Example.IN") && settled(dashboard));
    }

    @Test
    public void passwordAnsweredAfterTheScreenIsLeft() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        View form = open(dashboard, R.id.change_password).getView();
        type(form, R.id.oldP, "ret@456");
        type(form, R.id.newP, "fresh@789");
        type(form, R.id.confirmP, "fresh@789");
        // The button is pressed and the screen popped in one step, so the reply reaches a fragment
        // that is no longer shown. The save must still land, and the app must settle without
        // failing.
        form.findViewById(R.id.submit).performClick();
        dashboard.getSupportFragmentManager().popBackStackImmediate();
        waitUntil(() -> server.users.get("4").getString("password").equals("fresh@789") && settled(dashboard));
    }

    @Test
    public void aProfileThatCannotLoadIsReported() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        // Stopping the server before the screen opens makes the profile load itself fail.
        server.stop();
        open(dashboard, R.id.update_profile);
        waitUntil(() -> shows(dashboard, "No Internet Connection.") && settled(dashboard));
    }

    @Test
    public void aProfileSavedWithTheServerDownIsReported() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        View form = profile(dashboard);
        // Here the load succeeds first, and only the save fails.
        server.stop();
        click(form, R.id.submit);
        waitUntil(() -> shows(dashboard, "No Internet Connection.") && settled(dashboard));
    }

    @Test
    public void aPasswordChangeWithTheServerDownIsReported() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        View form = open(dashboard, R.id.change_password).getView();
        type(form, R.id.oldP, "ret@456");
        type(form, R.id.newP, "fresh@789");
        type(form, R.id.confirmP, "fresh@789");
        // The fields already pass the local checks, so the failure comes from the request.
        server.stop();
        click(form, R.id.submit);
        waitUntil(() -> shows(dashboard, "No Internet Connection.") && settled(dashboard));
    }
}
