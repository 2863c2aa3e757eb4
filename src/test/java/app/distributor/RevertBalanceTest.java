/*
 * Tests taking balance back from a member with the revert form. The form opens from its home tile
 * or from a member's row, and reverts from the main balance on the default tab or from the utility
 * balance. Results are read from server.users and from the Dashboard's balance texts. From the
 * asserted numbers, distributor 2 starts with 50000 main and 20000 utility, and member 3 with 1000
 * and 5000.
 */
package app.distributor;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.complain.DashboardFragment;
import app.complain.RevertBalanceFragment;
import app.database.CustomDialog;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RevertBalanceTest extends DistributorTest {

    private void revert(View form, int tab, String amount) throws Exception {
        click(form, tab);
        type(form, R.id.amount, amount);
        click(form, R.id.submit);
        // A successful revert returns the app to home, which every caller waits for.
        waitUntil(() -> shown(dashboard) instanceof DashboardFragment);
    }

    @Test
    public void revertsFromTheMainAndTheUtilityBalance() throws Exception {
        home();
        View form = tile(R.id.revert).getView();
        type(form, R.id.mobile, "9000000003");
        revert(form, R.id.defaulttab, "400");
        assertEquals(50400, server.users.get("2").getDouble("currentBalance"), 0);
        // Reverting 400: the distributor goes from 50000 to 50400 and the member from 1000 to 600.
        assertEquals(600, server.users.get("3").getDouble("currentBalance"), 0);
        assertEquals("50400.00", dashboard.balanceText.getText().toString());
        assertTrue(shows(dashboard, "Rs 400.00 reverted from Gupta Mobile Shop."));

        form = tile(R.id.revert).getView();
        type(form, R.id.mobile, "9000000003");
        revert(form, R.id.utility, "1000");
        // Reverting 1000 utility: the distributor goes from 20000 to 21000 and the member from
        // 5000 to 4000.
        assertEquals(21000, server.users.get("2").getDouble("utilityBalance"), 0);
        assertEquals(4000, server.users.get("3").getDouble("utilityBalance"), 0);
        assertEquals("21000.00", dashboard.utilityBalanceText.getText().toString());
    }

    @Test
    public void aMembersRevertButtonRevertsFromThatMember() throws Exception {
        home();
        Fragment members = drawer(R.id.member_list);
        waitUntil(() -> rows(members) != null);
        click(rows(members).getChildAt(0), R.id.revert);
        Fragment screen = shown(dashboard);
        assertTrue(screen instanceof RevertBalanceFragment);
        EditText mobile = screen.getView().findViewById(R.id.mobile);
        assertEquals("9000000003", mobile.getText().toString());
        // The number comes from the row and is locked, so this revert can only go to that member.
        assertFalse(mobile.isEnabled());
        revert(screen.getView(), R.id.defaulttab, "100");
        assertEquals(900, server.users.get("3").getDouble("currentBalance"), 0);
    }

    @Test
    public void aUtilityRevertWithAnotherStatusClosesItsDialog() throws Exception {
        home();
        View form = tile(R.id.revert).getView();
        click(form, R.id.utility);
        type(form, R.id.mobile, "9000000003");
        type(form, R.id.amount, "100");
        // change() rewrites this endpoint's reply to a Pending response, and the loading dialog
        // must still close.
        change("UtilityBalanceRevert", reply -> "{\"Multi\":{\"response\":\"Pending\",\"Message\":\"Your request is being processed.\"}}");
        click(form, R.id.submit);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
        waitUntil(() -> !loading());
    }

    @Test
    public void aRevertAnsweredAfterLeavingItsScreenIsLeftAlone() throws Exception {
        home();
        View form = tile(R.id.revert).getView();
        type(form, R.id.mobile, "9000000003");
        type(form, R.id.amount, "100");
        leaveBeforeTheReply(form, R.id.submit);
        // The revert still lands on the server though the screen is gone: 1000 less 100 leaves
        // 900.
        waitUntil(() -> server.users.get("3").getDouble("currentBalance") == 900);
        settle();
        assertTrue(shown(dashboard) instanceof DashboardFragment);
    }

    @Test
    public void checksTheFieldsAndShowsTheServersRefusal() throws Exception {
        home();
        View form = tile(R.id.revert).getView();
        type(form, R.id.mobile, "9000000003");
        click(form, R.id.submit);
        assertTrue(shows(dashboard, "Please enter some amount."));
        // An empty amount was caught first; with the amount given, an empty mobile is caught next.
        type(form, R.id.mobile, "");
        type(form, R.id.amount, "100");
        click(form, R.id.submit);
        waitUntil(() -> shows(dashboard, "Please enter mobile number."));
        type(form, R.id.mobile, "9000000003");
        type(form, R.id.amount, "2000");
        click(form, R.id.submit);
        waitUntil(() -> shows(dashboard, "The member's balance is too low."));
        // 2000 is more than member 3's 1000, so the server refuses and the balance stays
        // unchanged.
        assertEquals(1000, server.users.get("3").getDouble("currentBalance"), 0);
    }

    @Test
    public void aRevertWithTheServerDownIsReported() throws Exception {
        home();
        View form = tile(R.id.revert).getView();
        click(form, R.id.defaulttab);
        type(form, R.id.mobile, "9000000003");
        type(form, R.id.amount, "100");
        server.stop();
        click(form, R.id.submit);
        waitUntil(() -> shows(dashboard, "No Internet Connection") && !loading());
    }
}
