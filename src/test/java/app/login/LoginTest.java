/*
 * Checks the Login screen against the test server. Each user type must land on its own first
 * fragment, with its balances, company name and set of visible drawer rows. Form input is checked
 * in a fixed order before the server's refusal is shown. The remember-me box restores or clears
 * the saved number and password on the next start. A stopped server gives the generic message, and
 * DatabaseManager.autoInsertUpdate keeps one row per operatorId.
 */
package app.login;

import android.database.Cursor;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import app.AppTest;
import app.complain.DashboardFragment;
import app.dashboard.info.HolidayFragment;
import app.database.DatabaseManager;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.Login.Login;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.RetailerMenuFragment;

import static app.dashboard.DashboardScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    /** The drawer rows whose visibility depends on the user's type (and bank_detail on parentId "1"). */
    static final int[] TYPE_ROWS = {R.id.ll_accreport, R.id.recharge_report, R.id.member_recharge_report, R.id.payment_req,
            R.id.send_paymnt_request, R.id.rcvd_payment_request, R.id.member_reg, R.id.member_list, R.id.operators_comm,
            R.id.operator_code, R.id.bank_detail, R.id.complain_list_ret, R.id.complaint_other, R.id.update_profile,
            R.id.change_password, R.id.logout};

    @Test
    public void eachUserTypeReachesItsDashboard() throws Exception {
        // Each row holds the mobile, password, expected first fragment class, balance, utility
        // balance, company name, and the TYPE_ROWS ids that must be visible; every TYPE_ROWS id
        // missing from that array must be hidden.
        Object[][] users = {
                {"9000000003", "ret@123", RetailerMenuFragment.class, "1000.00", "5000.00", "Gupta Mobile Shop",
                        new int[]{R.id.ll_accreport, R.id.recharge_report, R.id.payment_req, R.id.operators_comm,
                                R.id.complain_list_ret, R.id.update_profile, R.id.change_password, R.id.logout}},
                {"9000000005", "api@123", HolidayFragment.class, "10000.00", "0.00", "Rapid API Services",
                        new int[]{R.id.ll_accreport, R.id.recharge_report, R.id.operators_comm, R.id.send_paymnt_request,
                                R.id.operator_code, R.id.complain_list_ret, R.id.bank_detail, R.id.logout}},
                {"9000000002", "dist@123", DashboardFragment.class, "50000.00", "20000.00", "Sharma Distributors",
                        new int[]{R.id.ll_accreport, R.id.member_recharge_report, R.id.send_paymnt_request,
                                R.id.rcvd_payment_request, R.id.member_reg, R.id.member_list, R.id.complaint_other,
                                R.id.update_profile, R.id.change_password, R.id.bank_detail, R.id.logout}}};
        for (Object[] user : users) {
            Dashboard dashboard = login((String) user[0], (String) user[1]);
            assertEquals(user[2], shown(dashboard).getClass());
            assertEquals(user[3], text(dashboard, R.id.balance));
            assertEquals(user[4], text(dashboard, R.id.u_balance));
            assertEquals(user[5], text(dashboard, R.id.cname_tv));
            // Both strings get one digit per TYPE_ROWS entry, in its order: 1 for listed or
            // visible, 0 otherwise. One comparison then checks every row. For the retailer, the
            // expected string is 1101000010010111: ll_accreport, recharge_report and payment_req
            // give 1, 1 and 1, with member_recharge_report 0 between them, and so on.
            StringBuilder expected = new StringBuilder(), visible = new StringBuilder();
            for (int row : TYPE_ROWS) {
                boolean listed = false;
                for (int id : (int[]) user[6]) {
                    // ORs over the user's whole list, so the order of ids and any duplicates in it
                    // make no difference.
                    listed |= id == row;
                }
                expected.append(listed ? 1 : 0);
                visible.append(dashboard.findViewById(row).getVisibility() == View.VISIBLE ? 1 : 0);
            }
            // The mobile number is the assertion message, so a failure names the user whose drawer
            // is wrong.
            assertEquals((String) user[0], expected.toString(), visible.toString());
        }
        // Only the Retailer's login brings operators; they land in the local operator table.
        Cursor operators = new DatabaseManager(RuntimeEnvironment.getApplication()).rawQuery(
                "SELECT operatorName, instantPayCode, operatorCode FROM operator WHERE operatorId = ?", new String[]{"2"});
        // The three columns of operatorId 2 are joined with spaces into one string, so a single
        // assertion checks name and both codes.
        assertEquals(1, operators.getCount());
        operators.moveToFirst();
        assertEquals("Jio RJP JO", operators.getString(0) + " " + operators.getString(1) + " " + operators.getString(2));
        Cursor all = new DatabaseManager(RuntimeEnvironment.getApplication()).rawQuery("SELECT * FROM operator", null);
        // After all three logins, the local operator table holds 11 rows in total.
        assertEquals(11, all.getCount());
    }

    @Test
    public void loginChecksInputAndShowsTheServersMessage() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        View root = login.getWindow().getDecorView();
        // The checks come in this order: empty number, then nine digits instead of ten, then empty
        // password, and only then the server's refusal.
        click(root, R.id.submit_login);
        waitUntil(() -> shows(login, "Please enter Mobile number."));
        type(root, R.id.Username, "900000000");
        click(root, R.id.submit_login);
        waitUntil(() -> shows(login, "Phone no. should be of 10 digits."));
        type(root, R.id.Username, "9000000004");
        click(root, R.id.submit_login);
        waitUntil(() -> shows(login, "Please enter password."));
        type(root, R.id.pswd, "wrong");
        click(root, R.id.submit_login);
        waitUntil(() -> shows(login, "Invalid mobile number or password."));
        // No Dashboard or other activity may start after any of these refusals.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberMeBringsBackNumberAndPasswordOnNextStart() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        View root = login.getWindow().getDecorView();
        type(root, R.id.Username, "9000000004");
        type(root, R.id.pswd, "ret@456");
        // Ticking the box after typing and then logging in must make a fresh Login start with both
        // fields filled.
        click(root, R.id.remember_me);
        click(root, R.id.submit_login);
        next(login, Dashboard.class);

        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("9000000004", text(again, R.id.Username));
        assertEquals("ret@456", text(again, R.id.pswd));
        // Unticked, the next start comes back empty.
        click(again.getWindow().getDecorView(), R.id.remember_me);
        // Unticking on the second screen, without logging in again, is enough to leave the next
        // start empty.
        Login third = Robolectric.buildActivity(Login.class).setup().get();
        // Concatenating both fields checks in one assertion that each is empty.
        assertEquals("", text(third, R.id.Username) + text(third, R.id.pswd));
    }

    @Test
    public void rememberMeTickedBeforeTypingKeepsTheNumberAndPasswordThatLoggedIn() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        View root = login.getWindow().getDecorView();
        // The box is ticked before anything is typed, so the saved values must be the ones present
        // at submit, not when the box was ticked.
        click(root, R.id.remember_me);
        type(root, R.id.Username, "9000000004");
        type(root, R.id.pswd, "ret@456");
        click(root, R.id.submit_login);
        next(login, Dashboard.class);
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("9000000004 ret@456", text(again, R.id.Username) + " " + text(again, R.id.pswd));
    }

    @Test
    public void aFailedLoginRequestShowsAMessage() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        View root = login.getWindow().getDecorView();
        type(root, R.id.Username, "9000000004");
        type(root, R.id.pswd, "ret@456");
        // The form is valid before the server stops, so local checks pass and only the request
        // fails.
        server.stop();
        click(root, R.id.submit_login);
        waitUntil(() -> shows(login, "Something went wrong. Please try again."));
    }

    @Test
    public void anOperatorWithIdZeroIsUpdatedNotStoredTwice() {
        DatabaseManager database = new DatabaseManager(RuntimeEnvironment.getApplication());
        HashMap<String, String> operator = new HashMap<>();
        operator.put("operatorId", "0");
        // One map is reused, with only the name changed. Both calls match operatorId = 0, so the
        // second must update the first call's row, leaving one row named "New".
        for (String name : new String[]{"Old", "New"}) {
            operator.put("operatorName", name);
            database.autoInsertUpdate("operator", operator, "operatorId = ?", new String[]{"0"});
        }
        Cursor rows = database.rawQuery("SELECT operatorName FROM operator WHERE operatorId = ?", new String[]{"0"});
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("New", rows.getString(0));
    }
}
