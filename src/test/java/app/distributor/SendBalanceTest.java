/*
 * Tests sending balance to a member from the transfer button of a member list row. It opens the
 * send screen with the member's number filled in and locked. One test sends 250 on the utility tab
 * and checks both server balances and the Dashboard header. The other leaves before the reply and
 * checks that the transfer still lands and the window becomes touchable again.
 */
package app.distributor;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;

import app.complain.DashboardFragment;
import app.complain.MemberListFragment;
import app.complain.SendBalanceFragment;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SendBalanceTest extends DistributorTest {

    @Test
    public void aMembersSendButtonSendsToThatMember() throws Exception {
        home();
        Fragment members = drawer(R.id.member_list);
        waitUntil(() -> rows(members) != null);
        click(rows(members).getChildAt(0), R.id.transfer);
        Fragment screen = shown(dashboard);
        assertTrue(screen instanceof SendBalanceFragment);
        View form = screen.getView();
        assertEquals("9000000003", ((android.widget.EditText) form.findViewById(R.id.mobile)).getText().toString());
        assertFalse(form.findViewById(R.id.mobile).isEnabled());
        click(form, R.id.utility);
        type(form, R.id.amount, "250");
        click(form, R.id.submit);
        waitUntil(() -> shown(dashboard) instanceof DashboardFragment);
        assertFalse(untouchable());
        assertTrue(shows(dashboard, "Rs 250.00 transferred to Gupta Mobile Shop."));
        // Utility balances start at 20000 and 5000, so sending 250 leaves 19750 and 5250.
        assertEquals(19750, server.users.get("2").getDouble("utilityBalance"), 0);
        assertEquals(5250, server.users.get("3").getDouble("utilityBalance"), 0);
        assertEquals("19750.00", dashboard.utilityBalanceText.getText().toString());
    }

    @Test
    public void aTransferAnsweredAfterLeavingItsScreenLeavesTheWindowTouchable() throws Exception {
        home();
        Fragment members = drawer(R.id.member_list);
        waitUntil(() -> rows(members) != null);
        click(rows(members).getChildAt(0), R.id.transfer);
        View form = shown(dashboard).getView();
        type(form, R.id.amount, "250");
        leaveBeforeTheReply(form, R.id.submit);
        // Back from the send screen returns to the member list it was opened from.
        assertTrue(shown(dashboard) instanceof MemberListFragment);
        waitUntil(() -> !untouchable());
        // Sent on the default tab, so from the main balance: member 3 goes from 1000 to 1250.
        assertEquals(1250, server.users.get("3").getDouble("currentBalance"), 0);
    }
}
