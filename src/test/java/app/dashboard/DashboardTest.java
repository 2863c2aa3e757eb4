/*
 * Checks the Dashboard shell for each kind of user: refreshing balances from the balance card,
 * logging out from the drawer, and that every visible drawer row opens its screen on the back
 * stack with Back returning to the user's home fragment. The row map is walked once per user,
 * skipping rows hidden for that user's role.
 */
package app.dashboard;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import app.complain.AddUserFragment;
import app.complain.ComplainSubmitFragment;
import app.complain.DashboardFragment;
import app.complain.MemberListFragment;
import app.complain.MemberRechargeReportFragment;
import app.complain.ReceivedPaymentFragment;
import app.dashboard.fragments.AddMoneyFragment;
import app.dashboard.fragments.BankDetailsFragment;
import app.dashboard.fragments.ChangePasswordFragment;
import app.dashboard.fragments.CommissionRateFragment;
import app.dashboard.fragments.ContactUsFragment;
import app.dashboard.fragments.FeedbackFragment;
import app.dashboard.fragments.LedgerReportFragment;
import app.dashboard.fragments.PaymentRequestFragment;
import app.dashboard.info.HolidayFragment;
import app.dashboard.info.OperatorCodeFragment;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.Login.Login;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.ComplaintListFragment;
import app.melterix.recharge.fragment.OperatorCommissionFragment;
import app.melterix.recharge.fragment.RechargeHistoryFragment;
import app.melterix.recharge.fragment.RetailerMenuFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DashboardTest extends DashboardScreens {

    @Test
    public void theBalanceCardRefreshesBothBalancesFromTheServer() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        // The server record changes after login, so the new values can only appear through the
        // refresh the tap triggers.
        server.users.get("4").put("currentBalance", 1234.5).put("utilityBalance", 77.0);
        click(dashboard.getWindow().getDecorView(), R.id.balance_layout);
        // Balances are shown with two decimals: 1234.5 becomes "1234.50" and 77.0 becomes "77.00".
        waitUntil(() -> text(dashboard, R.id.balance).equals("1234.50"));
        assertEquals("77.00", text(dashboard, R.id.u_balance));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.blnc).getVisibility());
    }

    @Test
    public void theMenuOpensTheDrawerAndLogOutReturnsToLogin() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        openDrawer(dashboard);
        click(dashboard.getWindow().getDecorView(), R.id.logout);
        // Logging out must move on to Login and finish the Dashboard.
        next(dashboard, Login.class);
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void eachDrawerRowOpensItsScreenAndBackPopsIt() throws Exception {
        // LinkedHashMap keeps the rows in insertion order, so screens open in the listed order.
        // Two rows both map to PaymentRequestFragment.
        Map<Integer, Class<?>> rows = new LinkedHashMap<>();
        rows.put(R.id.addmoney, AddMoneyFragment.class);
        rows.put(R.id.ll_accreport, LedgerReportFragment.class);
        rows.put(R.id.recharge_report, RechargeHistoryFragment.class);
        rows.put(R.id.member_recharge_report, MemberRechargeReportFragment.class);
        rows.put(R.id.payment_req, PaymentRequestFragment.class);
        rows.put(R.id.send_paymnt_request, PaymentRequestFragment.class);
        rows.put(R.id.rcvd_payment_request, ReceivedPaymentFragment.class);
        rows.put(R.id.member_reg, AddUserFragment.class);
        rows.put(R.id.member_list, MemberListFragment.class);
        rows.put(R.id.commission_rate, CommissionRateFragment.class);
        rows.put(R.id.operators_comm, OperatorCommissionFragment.class);
        rows.put(R.id.operator_code, OperatorCodeFragment.class);
        rows.put(R.id.bank_detail, BankDetailsFragment.class);
        rows.put(R.id.complain_list_ret, ComplaintListFragment.class);
        rows.put(R.id.complaint_other, ComplainSubmitFragment.class);
        // update_profile is left to its screen's job (issue 9): the profile's reply sets its city Spinner to -1, and
        // Robolectric's Spinner then calls onItemSelected(-1) where a device calls onNothingSelected.
        rows.put(R.id.change_password, ChangePasswordFragment.class);
        rows.put(R.id.contactus, ContactUsFragment.class);
        rows.put(R.id.feedback, FeedbackFragment.class);
        // Each entry holds a mobile number, a password and the home fragment class that user's
        // Dashboard shows.
        Object[][] users = {{"9000000004", "ret@456", RetailerMenuFragment.class},
                {"9000000005", "api@123", HolidayFragment.class}, {"9000000002", "dist@123", DashboardFragment.class}};
        for (Object[] user : users) {
            Dashboard dashboard = login((String) user[0], (String) user[1]);
            // The drawer's rows: the Retailer's home has a tile with the id addmoney too.
            View root = dashboard.findViewById(R.id.drawer);
            for (Map.Entry<Integer, Class<?>> row : rows.entrySet()) {
                // Rows hidden for this user are skipped, so one map can hold the rows of every
                // role.
                if (root.findViewById(row.getKey()).getVisibility() != View.VISIBLE) {
                    continue;
                }
                // The menu is tapped before each row, and the row is then clicked inside the
                // drawer view.
                click(dashboard.getWindow().getDecorView(), R.id.menu_ll);
                click(root, row.getKey());
                assertEquals(row.getValue(), shown(dashboard).getClass());
                // A single back-stack entry means the row put its screen on top of home rather
                // than replacing it.
                assertEquals(1, dashboard.getSupportFragmentManager().getBackStackEntryCount());
                // As a user would, Back is pressed once the screen's loading dialog has gone.
                waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
                dashboard.onBackPressed();
                assertEquals(user[2], shown(dashboard).getClass());
                // After Back the stack is empty again, so every row starts from the same state.
                assertEquals(0, dashboard.getSupportFragmentManager().getBackStackEntryCount());
            }
            openDrawer(dashboard);
            // home_ll must close the drawer and leave the home fragment shown. drawerCloses is
            // needed because the slide only advances when computeScroll is called.
            click(root, R.id.home_ll);
            drawerCloses(dashboard);
            assertEquals(user[2], shown(dashboard).getClass());
        }
    }
}
