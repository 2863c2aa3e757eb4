package app.distributor;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.complain.TransferReportFragment;
import app.database.CustomDialog;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TransferReportTest extends DistributorTest {

    @Test
    public void listsTheTransfersOfEachTabPageByPage() throws Exception {
        home();
        for (int i = 1; i <= 11; i++) {
            call("2", "TransferBalance", "transferTo", "9000000003", "requestId", "0", "amount", String.valueOf(i), "message", "float");
        }
        call("2", "UtilityBalanceTransfer", "transferTo", "9000000003", "requestId", "0", "amount", "75", "message", "bills");
        Fragment screen = tile(R.id.transfer_report);
        assertTrue(screen instanceof TransferReportFragment);
        waitUntil(() -> count(rows(screen)) == 10);
        assertEquals("₹ 11.00", ((TextView) rows(screen).getChildAt(0).findViewById(R.id.amount)).getText().toString());
        scrollDown(screen);
        waitUntil(() -> count(rows(screen)) == 11);

        click(screen.getView(), R.id.utility);
        waitUntil(() -> count(rows(screen)) == 1);
        assertTrue(shows(dashboard, "75.00"));
    }

    @Test
    public void aReportWithNoTransfersClosesItsLoadingDialog() throws Exception {
        home();
        Fragment screen = tile(R.id.transfer_report);
        waitUntil(() -> !loading());
        click(screen.getView(), R.id.utility);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
        waitUntil(() -> !loading());
        assertEquals(0, count(rows(screen)));
        assertFalse(untouchable());
    }
}
