/*
 * Tests the list of payment requests that members send the distributor. It has Recharge and
 * Utility tabs, paging by ten with the newest first, and transfer and cancel buttons on each
 * pending row. Requests are made on the server as member 3 after signIn. A transfer goes through
 * the send balance screen, and a cancel needs a remark in RemarkDialog, whose static rootLayout
 * and remarkField the tests reach directly. Tests check the window is touchable again once a list
 * has loaded or been left.
 */
package app.distributor;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.request.ReceivedRequestAdapter.RemarkDialog;
import app.complain.DashboardFragment;
import app.complain.ReceivedPaymentFragment;
import app.complain.SendBalanceFragment;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReceivedPaymentTest extends DistributorTest {

    /** Member 9000000003 asks the distributor for balance. */
    private void request(String kind, String amount) throws Exception {
        // The referenceId is built from the amount, so requests get distinct references as long as
        // their amounts differ.
        call("3", "AddPaymentRequest", "bankId", "1", "referenceId", "UTR" + amount, "requestFor", kind, "amount", amount, "message", "please");
    }

    /**
     * The static field outlives a test in the same JVM. Without this reset, a test following one
     * that chose Utility would open on that tab.
     */
    @Before
    public void startOnTheRechargeTab() {
        ReceivedPaymentFragment.requestType = null; // the tab last chosen in an earlier run of the app
    }

    private Fragment requests() throws Exception {
        Fragment screen = drawer(R.id.rcvd_payment_request);
        assertTrue(screen instanceof ReceivedPaymentFragment);
        // Waiting for loading to end, rather than for an adapter, also covers a list with no
        // requests.
        waitUntil(() -> !loading());
        return screen;
    }

    @Test
    public void listsTheRequestsOfEachTabPageByPage() throws Exception {
        signIn("3");
        for (int i = 1; i <= 11; i++) {
            request("Recharge", String.valueOf(100 + i));
        }
        request("Utility", "700");
        home();
        Fragment screen = requests();
        // Eleven Recharge requests fill a page of ten, headed by 111, the newest. The Utility
        // request of 700 is left out.
        assertEquals(10, count(rows(screen)));
        assertTrue(shows(dashboard, "\u20B9 111.00"));
        scrollDownOnceOffline(screen);
        waitUntil(() -> count(rows(screen)) == 11);
        assertFalse(untouchable());

        click(screen.getView(), R.id.utility);
        // Only the one Utility request, 700, is listed on that tab.
        waitUntil(() -> count(rows(screen)) == 1);
        assertTrue(shows(dashboard, "\u20B9 700.00"));
    }

    @Test
    public void aRowsTransferPaysTheRequestAndItsCancelRejectsIt() throws Exception {
        signIn("3");
        request("Recharge", "300");
        request("Recharge", "200");
        home();
        Fragment screen = requests();
        // Row 1 is the 300 request, since the newest, 200, is row 0. server.requests.get(1) is
        // that same request.
        click(rows(screen).getChildAt(1), R.id.transfer);
        Fragment send = shown(dashboard);
        assertTrue(send instanceof SendBalanceFragment);
        click(send.getView(), R.id.submit);
        waitUntil(() -> shown(dashboard) instanceof DashboardFragment);
        JSONObject paid = server.requests.get(1);
        assertEquals("Success", paid.getString("status"));
        // Paying 300 takes member 3 from 1000 to 1300 and the distributor from 50000 to 49700.
        assertEquals(1300, server.users.get("3").getDouble("currentBalance"), 0);
        assertEquals(49700, server.users.get("2").getDouble("currentBalance"), 0);

        Fragment list = requests();
        click(rows(list).getChildAt(0), R.id.cancel);
        Dialog remark = ShadowDialog.getLatestDialog();
        assertTrue(remark instanceof RemarkDialog && remark.isShowing());
        click(RemarkDialog.rootLayout, R.id.ok_btn);
        // An empty remark is refused with a message.
        assertTrue(shows(dashboard, "Please enter your remarks"));
        RemarkDialog.remarkField.setText("No payment received");
        click(RemarkDialog.rootLayout, R.id.ok_btn);
        // After a cancel the app shows a new ReceivedPaymentFragment, so the test waits for both
        // the server status and the screen change.
        waitUntil(() -> server.requests.get(0).getString("status").equals("Cancel") && shown(dashboard) != list);
        assertEquals("No payment received", server.requests.get(0).getString("adminRemark"));
        assertFalse(remark.isShowing());
        waitUntil(() -> shows(dashboard, "Payment request cancelled."));
        assertTrue(shown(dashboard) instanceof ReceivedPaymentFragment);
        waitUntil(() -> !loading());
        // Row 0 is now the cancelled 200 request, so it no longer offers a cancel.
        assertEquals(View.GONE, rows(shown(dashboard)).getChildAt(0).findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void aCancelThatFailsClosesTheRemarkDialogWithAMessage() throws Exception {
        signIn("3");
        request("Recharge", "300");
        home();
        Fragment screen = requests();
        click(rows(screen).getChildAt(0), R.id.cancel);
        Dialog remark = ShadowDialog.getLatestDialog();
        RemarkDialog.remarkField.setText("No payment received");
        // The server stops after the dialog opens, so the failure comes from the cancel request
        // itself.
        server.stop();
        click(RemarkDialog.rootLayout, R.id.ok_btn);
        waitUntil(() -> !remark.isShowing() && shows(dashboard, "No Internet Connection."));
    }

    @Test
    public void aListAnsweredAfterLeavingItLeavesTheWindowTouchable() throws Exception {
        home();
        click(dashboard.getWindow().getDecorView(), R.id.menu_ll);
        // The drawer is already open, so the row is clicked directly instead of through drawer().
        leaveBeforeTheReply(dashboard.getWindow().getDecorView(), R.id.rcvd_payment_request);
        assertTrue(shown(dashboard) instanceof DashboardFragment);
        waitUntil(() -> !untouchable());
    }

    @Test
    public void aListWithNoRequestsClosesItsDialogAndLeavesTheWindowTouchable() throws Exception {
        home();
        requests();
        // No requests were made, so this checks that an empty list also clears the untouchable
        // flag.
        assertFalse(untouchable());
    }

    @Test
    public void aPendingRowShownInASettledRowsPlaceOffersItsButtons() throws Exception {
        signIn("3");
        for (int i = 1; i <= 10; i++) {
            request("Recharge", String.valueOf(100 + i));
        }
        home();
        for (int i = 0; i < 5; i++) {
            // Five of the ten requests are set to Cancel as the distributor before the list opens,
            // so pending and settled rows are mixed.
            call("2", "UpdatePaymentRequestStatus", "requestId", server.requests.get(i).getString("requestId"), "status", "Cancel", "message", "no");
        }
        Fragment screen = requests();
        RecyclerView list = rows(screen);
        // Scrolls in small steps until position 6 is the first visible row, so later rows are
        // bound into holders freed by scrolling. Position 6 is still pending and must offer both
        // buttons.
        while (((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() < 6) {
            list.scrollBy(0, 100);
        }
        View pending = list.findViewHolderForAdapterPosition(6).itemView;
        assertEquals(View.VISIBLE, pending.findViewById(R.id.transfer).getVisibility());
        assertEquals(View.VISIBLE, pending.findViewById(R.id.cancel).getVisibility());
    }
}
