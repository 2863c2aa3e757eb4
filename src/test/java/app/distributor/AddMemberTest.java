/*
 * Tests a distributor registering a member. The form is filled and submitted, then the server's
 * users are searched by mobile number to check the created record and that the new member can log
 * in. dashboard and helpers such as home, drawer and leaveBeforeTheReply are inherited.
 */
package app.distributor;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import app.complain.AddUserFragment;
import app.complain.DashboardFragment;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.RetailerMenuFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AddMemberTest extends DistributorTest {

    /** The server's user with this mobile number. */
    private JSONObject user(String mobile) throws Exception {
        // The search is a linear scan that returns the first user with this number, or null if
        // there is none. aMemberAddedAfterLeavingTheFormIsLeftAlone polls for a non-null result.
        for (JSONObject u : server.users.values()) {
            if (u.getString("mobileNumber").equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    /**
     * All four fields of the currently shown fragment are refilled on every call, so values from
     * an earlier call never carry over.
     */
    private View form(String name, String mobile, String address, String pin) {
        View form = shown(dashboard).getView();
        type(form, R.id.name, name);
        type(form, R.id.mobile, mobile);
        type(form, R.id.address, address);
        type(form, R.id.pin, pin);
        click(form, R.id.submit);
        return form;
    }

    @Test
    public void theServerMakesTheMemberWhoThenLogsIn() throws Exception {
        home();
        assertTrue(drawer(R.id.member_reg) instanceof AddUserFragment);
        form("Verma Telecom", "9811122233", "9 Park Street", "110005");
        waitUntil(() -> shown(dashboard) instanceof DashboardFragment);
        assertTrue(shows(dashboard, "Member added successfully."));
        JSONObject member = user("9811122233");
        assertEquals("Verma Telecom", member.getString("companyName"));
        // parentId "2" is the logged-in distributor's id, so the member is attached to the
        // distributor who created it.
        assertEquals("2", member.getString("parentId"));
        assertEquals("110005", member.getString("pincode"));
        // The password is read from the server record because the server assigned it.
        assertTrue(shown(login("9811122233", member.getString("password"))) instanceof RetailerMenuFragment);
    }

    @Test
    public void aMemberAddedAfterLeavingTheFormIsLeftAlone() throws Exception {
        home();
        drawer(R.id.member_reg);
        View form = shown(dashboard).getView();
        type(form, R.id.name, "Verma Telecom");
        type(form, R.id.mobile, "9811122233");
        type(form, R.id.address, "9 Park Street");
        type(form, R.id.pin, "110005");
        // The member must still be created on the server, and the home fragment must still be
        // shown once the reply has been handled.
        leaveBeforeTheReply(form, R.id.submit);
        waitUntil(() -> user("9811122233") != null);
        settle();
        assertTrue(shown(dashboard) instanceof DashboardFragment);
    }

    @Test
    public void checksTheFieldsAndShowsTheServersRefusal() throws Exception {
        home();
        drawer(R.id.member_reg);
        form("", "9811122233", "9 Park Street", "110005");
        // An empty name is refused at once, with no wait, before any request.
        assertTrue(shows(dashboard, "Please enter name."));
        form("Verma Telecom", "98111", "9 Park Street", "110005");
        waitUntil(() -> shows(dashboard, "Mobile no. should be of 10 digits."));
        form("Verma Telecom", "9811122233", "9 Park Street", "1100");
        waitUntil(() -> shows(dashboard, "The Pin number must be at least 6 characters in length."));
        // 9000000003 already belongs to a user, so this refusal comes from the server and the form
        // stays shown.
        form("Verma Telecom", "9000000003", "9 Park Street", "110005");
        waitUntil(() -> shows(dashboard, "This mobile number is already registered."));
        assertTrue(shown(dashboard) instanceof AddUserFragment);
    }

    @Test
    public void aMemberAddedWithTheServerDownIsReported() throws Exception {
        home();
        drawer(R.id.member_reg);
        server.stop();
        form("Verma Telecom", "9811122233", "9 Park Street", "110005");
        waitUntil(() -> shows(dashboard, "No Internet Connection") && !loading());
    }
}
