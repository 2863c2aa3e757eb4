/*
 * Tests the payment request screens: the list with its recharge and utility tabs and paging, and
 * the add form. For one retailer the form sends to the parent; for another it sends to the admin
 * along with a bank account. request() seeds entries into the server. send() fills and submits a
 * form, then waits for the list to return with the new row. parentForm() stops just before submit,
 * so a test can control when and how the server answers.
 */
package app.account;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.dashboard.fragments.AddPaymentRequestFragment;
import app.dashboard.fragments.AddPaymentRequestFragment2;
import app.dashboard.fragments.PaymentRequestFragment;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentRequestTest extends AccountTest {

    /**
     * Seeds a pending request from the user to receiver 2, dated at a fixed time; the reference id
     * serves as both the request id and the payment id.
     */
    void request(String userId, String requestFor, String referenceId) throws Exception {
        server.requests.add(new JSONObject().put("requestId", referenceId).put("userId", userId).put("receiverId", "2")
                .put("requestFor", requestFor).put("paymentId", referenceId).put("addDate", "1765000000").put("requestAmount", "100.00")
                .put("userRemark", "cash").put("adminRemark", "").put("status", "Pending").put("bankName", "HDFC Bank"));
    }

    /** Fills the add-request form, sends it and returns the list screen it goes back to. */
    static Fragment send(Dashboard dashboard, View form) throws Exception {
        type(form, R.id.ref_no, "UTR777");
        type(form, R.id.amount, "500");
        type(form, R.id.remark, "deposited");
        click(form, R.id.submit);
        // The form must hand back to the list screen, which must show exactly the new request and
        // have ended its loading state.
        waitUntil(() -> shown(dashboard) instanceof PaymentRequestFragment && rows(shown(dashboard)) == 1 && settled(dashboard));
        assertTrue(shows(dashboard, "UTR777"));
        return shown(dashboard);
    }

    @Test
    public void listHasRechargeAndUtilityTabsAndPages() throws Exception {
        for (int i = 1; i <= 12; i++) {
            // Twelve recharge requests and one utility request for user 3.
            request("3", "Recharge", "UTR" + i);
        }
        request("3", "Utility", "UTIL1");
        Dashboard dashboard = login("9000000003", "ret@123");
        Fragment list = open(dashboard, R.id.payment_req);
        assertTrue(list instanceof PaymentRequestFragment);
        // The first page holds ten rows.
        waitUntil(() -> rows(list) == 10 && settled(dashboard));
        assertTrue(shows(dashboard, "UTR1"));

        scrollToEnd(list(list));
        // Scrolling to the end loads the remaining two.
        waitUntil(() -> rows(list) == 12 && settled(dashboard));

        click(list.getView(), R.id.utility);
        // The utility tab reloads with only its one request.
        waitUntil(() -> rows(list) == 1 && settled(dashboard));
        assertTrue(shows(dashboard, "UTIL1"));
    }

    @Test
    public void aRequestTheParentRejectedShowsTheCancelIcon() throws Exception {
        request("3", "Recharge", "UTR1");
        // Status Cancel with an admin remark, which the row must show.
        server.requests.get(0).put("status", "Cancel").put("adminRemark", "not received");
        Dashboard dashboard = login("9000000003", "ret@123");
        Fragment list = open(dashboard, R.id.payment_req);
        waitUntil(() -> rows(list) == 1 && settled(dashboard));
        assertTrue(shows(dashboard, "not received"));
        ImageView icon = row(list(list), 0).findViewById(R.id.status);
        // The icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.ic_status_cancel, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyListEndsTheLoadingState() throws Exception {
        Dashboard dashboard = login("9000000002", "dist@123");
        // This user's list is reached through a different drawer row.
        Fragment list = open(dashboard, R.id.send_paymnt_request);
        waitUntil(() -> settled(dashboard));
        assertEquals(0, rows(list));
    }

    @Test
    public void requestToTheParentWithABank() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        Fragment list = open(dashboard, R.id.payment_req);
        waitUntil(() -> settled(dashboard));
        click(list.getView(), R.id.add_request);
        Fragment add = shown(dashboard);
        // This retailer's form is the parent form, which sends to receiver 2.
        assertTrue(add instanceof AddPaymentRequestFragment);
        View form = add.getView();
        click(form, R.id.submit);
        // Submitting the empty form is refused with the reference id message.
        assertTrue(shows(dashboard, "Please enter reference Id."));

        // Position 1 is the bank whose name the server must record.
        pick((Spinner) form.findViewById(R.id.bank), 1);
        send(dashboard, form);
        JSONObject sent = server.requests.get(0);
        assertEquals("3", sent.getString("userId"));
        assertEquals("2", sent.getString("receiverId"));
        assertEquals("HDFC Bank", sent.getString("bankName"));
        // The amount typed as 500 is sent with two decimals.
        assertEquals("500.00", sent.getString("requestAmount"));
        assertEquals("Recharge", sent.getString("requestFor"));
    }

    @Test
    public void requestToTheAdminWithABankAndAnAccount() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        Fragment list = open(dashboard, R.id.payment_req);
        waitUntil(() -> settled(dashboard));
        click(list.getView(), R.id.add_request);
        Fragment add = shown(dashboard);
        // The other retailer gets the admin form, which sends to receiver 1 and also asks for an
        // account.
        assertTrue(add instanceof AddPaymentRequestFragment2);
        View form = add.getView();
        pick((Spinner) form.findViewById(R.id.bank), 1);
        Spinner accounts = form.findViewById(R.id.acc);
        // The account spinner lists only the accounts of the picked bank, here a single one.
        assertEquals(1, accounts.getCount());
        assertEquals("50100012345678", accounts.getSelectedItem().toString());

        send(dashboard, form);
        JSONObject sent = server.requests.get(0);
        assertEquals("1", sent.getString("receiverId"));
        // The picked account's id is sent with the request.
        assertEquals("2", sent.getString("accountId"));
        assertEquals("HDFC Bank", sent.getString("bankName"));
    }

    @Test
    public void aBankWithoutAccountsSendsNoAccount() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        // Replaces the saved accounts with one account of bank id 1, so the bank picked here has
        // no account and the request must carry an empty accountId.
        dashboard.getSharedPreferences("Mypreference", 0).edit().putString("acc_array", "[{\"bankId\":\"1\",\"accountId\":\"1\",\"accountNumber\":\"30001234567\"}]").commit();
        Fragment list = open(dashboard, R.id.payment_req);
        waitUntil(() -> settled(dashboard));
        click(list.getView(), R.id.add_request);
        View form = shown(dashboard).getView();
        pick((Spinner) form.findViewById(R.id.bank), 1);
        send(dashboard, form);
        assertEquals("", server.requests.get(0).getString("accountId"));
    }

    @Test
    public void aFailedPageIsAskedForAgain() throws Exception {
        for (int i = 1; i <= 12; i++) {
            request("3", "Recharge", "UTR" + i);
        }
        Dashboard dashboard = login("9000000003", "ret@123");
        Fragment list = open(dashboard, R.id.payment_req);
        waitUntil(() -> rows(list) == 10 && settled(dashboard));
        // The settled state marks that the failure was handled before the server comes back.
        scrollToEndOnceOffline(list(list), () -> settled(dashboard));
        waitUntil(() -> rows(list) == 12 && settled(dashboard));
    }

    @Test
    public void anAnswerLackingItsMessageEndsTheLoadingState() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        Fragment list = open(dashboard, R.id.payment_req);
        waitUntil(() -> settled(dashboard));
        click(list.getView(), R.id.add_request);
        View form = shown(dashboard).getView();
        // Once the form is open, the admin endpoint starts answering with a bare success that
        // lacks the usual message.
        change("AddPaymentRequestToAdmin", reply -> "{\"Multi\":{\"response\":\"Success\"}}");
        type(form, R.id.ref_no, "UTR777");
        type(form, R.id.amount, "500");
        type(form, R.id.remark, "deposited");
        click(form, R.id.submit);
        waitUntil(() -> settled(dashboard));
        // Such a reply is reported, and the loading state still ends.
        assertTrue(shows(dashboard, "Something went wrong. Please check your payment requests."));
        // With the server down, the same submit gives the generic retry message instead.
        server.stop();
        click(form, R.id.submit);
        waitUntil(() -> settled(dashboard) && shows(dashboard, "Something went wrong. Please try again."));
    }

    /** Opens the add-request form of retailer 9000000003, whose parent is the distributor, with the first bank picked and the fields filled. */
    static View parentForm(Dashboard dashboard) throws Exception {
        Fragment list = open(dashboard, R.id.payment_req);
        waitUntil(() -> settled(dashboard));
        click(list.getView(), R.id.add_request);
        View form = shown(dashboard).getView();
        pick((Spinner) form.findViewById(R.id.bank), 1);
        type(form, R.id.ref_no, "UTR777");
        type(form, R.id.amount, "500");
        type(form, R.id.remark, "deposited");
        return form;
    }

    @Test
    public void theParentFormBeforeTheBanksAreSaved() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        // Removing the saved banks leaves the bank spinner empty instead of a failure.
        dashboard.getSharedPreferences("Mypreference", 0).edit().remove("bank_array").commit();
        Fragment list = open(dashboard, R.id.payment_req);
        waitUntil(() -> settled(dashboard));
        click(list.getView(), R.id.add_request);
        assertEquals(0, ((Spinner) shown(dashboard).getView().findViewById(R.id.bank)).getCount());
    }

    @Test
    public void aRequestToTheParentAnsweredAfterTheFormIsLeft() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        View form = parentForm(dashboard);
        Fragment screen = shown(dashboard);
        Dialog sending;
        // getContext() returning null shows that the form fragment has been detached before the
        // monitor is released.
        synchronized (server) { // the server answers once the form is left
            form.findViewById(R.id.submit).performClick();
            // The sending dialog is kept so the test can later check that it closed.
            sending = ShadowDialog.getLatestDialog();
            dashboard.onBackPressed();
            waitUntil(() -> screen.getContext() == null);
        }
        // The answer reaches a detached form; its dialog must still close, and the server must
        // have stored the request.
        waitUntil(() -> !sending.isShowing() && settled(dashboard));
        assertEquals(1, server.requests.size());
        // Back has returned to the list screen.
        assertTrue(shown(dashboard) instanceof PaymentRequestFragment);
    }

    @Test
    public void aRequestToTheParentWithTheServerDownIsReported() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        View form = parentForm(dashboard);
        // The server is stopped after the form is filled, so only the submit fails.
        server.stop();
        click(form, R.id.submit);
        waitUntil(() -> shows(dashboard, "No Internet Connection.") && settled(dashboard));
    }

    @Test
    public void aRequestToTheParentAnsweredWithoutTheBalancesIsReported() throws Exception {
        // Set before login so the changed server serves the whole test; renaming currentBalance
        // leaves the reply without the balance key.
        change("AddPaymentRequest", reply -> reply.replace("currentBalance", "balance"));
        Dashboard dashboard = login("9000000003", "ret@123");
        click(parentForm(dashboard), R.id.submit);
        waitUntil(() -> settled(dashboard) && shows(dashboard, "Something went wrong. Please check your payment requests."));
    }
}
