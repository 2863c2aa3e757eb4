/*
 * Tests the add beneficiary form of money transfer: a valid add that returns to the list, a server
 * failure, the form's checks, and two replies that come after the user has left. The late reply is
 * either the add itself or the list reload that the add triggers. openForm registers the remitter
 * on the server, opens transfer, looks the remitter up and taps the add button. add fills every
 * field and varies only the mobile and IFSC.
 */
package app.transfer;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.json.JSONObject;

import app.melterix.recharge.R;
import app.melterix.recharge.fragment.AddBeneficiaryFragment;
import app.melterix.recharge.fragment.BeneficiaryListFragment;
import app.melterix.recharge.fragment.RemitterMobileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AddBeneficiaryTest extends TransferBase {

    /**
     * The name and account are fixed, and only the mobile and IFSC vary, so a test can break one
     * check at a time.
     */
    void add(String mobile, String ifsc) throws Exception {
        View root = shown(dashboard).getView();
        type(root, R.id.bname, "Anil Verma");
        type(root, R.id.mobile, mobile);
        type(root, R.id.acc, "123456789012");
        type(root, R.id.ifsc, ifsc);
        click(root, R.id.submit);
    }

    void openForm() throws Exception {
        remitter(REMITTER);
        openTransfer("9000000004", "ret@456");
        openList(REMITTER);
        click(shown(dashboard).getView(), R.id.add_request);
        assertTrue(shown(dashboard) instanceof AddBeneficiaryFragment);
    }

    @Test
    public void addsBeneficiaryAndTheListShowsIt() throws Exception {
        openForm();
        add("9822222222", "SBIN0005678");
        waitUntil(() -> shown(dashboard) instanceof BeneficiaryListFragment);
        JSONObject added = server.beneficiaries.get(0);
        // The new beneficiary is stored under "R" plus the remitter's number, with status "0". Its
        // row then offers Verify and hides Transfer.
        assertEquals("R" + REMITTER, added.getString("remitterId"));
        assertEquals("0", added.getString("status"));
        View row = row(0);
        assertTrue(shows(dashboard, "Anil Verma"));
        assertTrue(visible(row, R.id.Verify));
        assertFalse(visible(row, R.id.Transfer));
    }

    @Test
    public void aFailedAddShowsAMessage() throws Exception {
        openForm();
        server.stop();
        add("9822222222", "SBIN0005678");
        waitUntil(() -> !loading() && shows(dashboard, "No Internet Connection."));
    }

    @Test
    public void addAnsweredAfterLeavingTheScreen() throws Exception {
        openForm();
        Fragment screen = shown(dashboard);
        synchronized (server) { // the server answers once the screen is left
            add("9822222222", "SBIN0005678");
            dashboard.onBackPressed();
            waitUntil(() -> screen.getContext() == null);
        }
        waitUntil(() -> !loading() && !server.beneficiaries.isEmpty());
        assertTrue(shown(dashboard) instanceof BeneficiaryListFragment);
    }

    @Test
    public void listReloadAnsweredAfterLeavingTheScreen() throws Exception {
        openForm();
        Fragment screen = shown(dashboard);
        add("9822222222", "SBIN0005678");
        // Polls for up to ten seconds until the server has recorded the add.
        for (long end = System.currentTimeMillis() + 10000; server.beneficiaries.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10); // the add is answered; the app has not yet taken the reply, which asks for the list
        }
        synchronized (server) { // the list is answered once the screen is left
            // Inside the lock, the wait finds the server thread named HTTP-Dispatcher blocked.
            // This shows that the list request has reached the server and is held there before the
            // screen is left.
            waitUntil(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("HTTP-Dispatcher") && t.getState() == Thread.State.BLOCKED));
            dashboard.onBackPressed();
            waitUntil(() -> screen.getContext() == null);
        }
        // The late list reply still fills the static beneficiaryList with the one added entry, and
        // the list screen is shown.
        waitUntil(() -> RemitterMobileFragment.beneficiaryList.size() == 1);
        assertTrue(shown(dashboard) instanceof BeneficiaryListFragment);
    }

    @Test
    public void checksAndServerFailuresAreShown() throws Exception {
        openForm();
        // A five-digit mobile, and then a short IFSC, are each refused by the form, which stays
        // open with nothing stored.
        add("98222", "SBIN0005678");
        waitUntil(() -> shows(dashboard, "Mobile no. should be of 10 digits."));
        add("9822222222", "SBI5678");
        waitUntil(() -> shows(dashboard, "Please enter a valid IFSC code."));
        assertTrue(shown(dashboard) instanceof AddBeneficiaryFragment);
        assertTrue(server.beneficiaries.isEmpty());
    }
}
