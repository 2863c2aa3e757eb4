/*
 * Tests the report of balance the distributor sent. It has a main tab and a utility tab, each
 * paged by ten with the newest first. Transfers are made on the server as user 2 before the report
 * opens. Other tests stall the server: a main-tab page answered after the switch to utility must
 * not be added, and a report answered after leaving must change nothing.
 */
package app.distributor;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.complain.DashboardFragment;
import app.complain.TransferReportFragment;
import app.database.CustomDialog;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TransferReportTest extends DistributorTest {

    /** Eleven transfers from the main balance, then the given number from the utility balance. */
    private void transfers(int utility) throws Exception {
        for (int i = 1; i <= 11; i++) {
            // Main amounts run from 1 to 11, so 11.00, the newest, heads page one and 1.00 is
            // alone on page two.
            call("2", "TransferBalance", "transferTo", "9000000003", "requestId", "0", "amount", String.valueOf(i), "message", "float");
        }
        for (int i = 1; i <= utility; i++) {
            // Utility amounts are 74 plus the index: 75 to 85 for eleven transfers, headed by
            // 85.00. A single transfer is 75.00.
            call("2", "UtilityBalanceTransfer", "transferTo", "9000000003", "requestId", "0", "amount", String.valueOf(74 + i), "message", "bills");
        }
    }

    @Test
    public void listsTheTransfersOfEachTabPageByPage() throws Exception {
        home();
        transfers(11);
        Fragment screen = tile(R.id.transfer_report);
        assertTrue(screen instanceof TransferReportFragment);
        waitUntil(() -> count(rows(screen)) == 10);
        assertEquals("₹ 11.00", ((TextView) rows(screen).getChildAt(0).findViewById(R.id.amount)).getText().toString());
        scrollDownOnceOffline(screen);
        waitUntil(() -> count(rows(screen)) == 11);

        click(screen.getView(), R.id.utility);
        waitUntil(() -> count(rows(screen)) == 10);
        assertEquals("₹ 85.00", ((TextView) row(rows(screen), 0).findViewById(R.id.amount)).getText().toString());
        scrollDownOnceOffline(screen);
        waitUntil(() -> count(rows(screen)) == 11);
    }

    @Test
    public void aMainPageAnsweredAfterTheSwitchToUtilityIsDropped() throws Exception {
        home();
        transfers(1);
        Fragment screen = tile(R.id.transfer_report);
        waitUntil(() -> count(rows(screen)) == 10);
        synchronized (server) {
            scrollDown(screen);
            waitForARequest();
            click(screen.getView(), R.id.utility);
        }
        waitUntil(() -> count(rows(screen)) > 0 && shows(dashboard, "75.00"));
        // Only the single 75.00 utility transfer is listed, so the late main page was not added.
        assertEquals(1, count(rows(screen)));
    }

    @Test
    public void aReportAnsweredAfterLeavingItIsLeftAlone() throws Exception {
        home();
        // The tile is clicked with the server held, so the report's first request is answered
        // after the report is gone.
        leaveBeforeTheReply(dashboard.getWindow().getDecorView(), R.id.transfer_report);
        settle();
        assertTrue(shown(dashboard) instanceof DashboardFragment);
    }

    @Test
    public void aReportWithNoTransfersClosesItsLoadingDialog() throws Exception {
        home();
        Fragment screen = tile(R.id.transfer_report);
        waitUntil(() -> !loading());
        click(screen.getView(), R.id.utility);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
        waitUntil(() -> !loading());
        // No utility transfers were made, so the list stays empty and the dialog must still close.
        assertEquals(0, count(rows(screen)));
        assertFalse(untouchable());
    }
}
