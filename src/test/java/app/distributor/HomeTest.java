/*
 * Checks the distributor's home screen. Its holiday notices come from the list saved in
 * preferences and flip in a ViewFlipper, and each of four tiles opens its screen, from which Back
 * returns home.
 */
package app.distributor;

import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;

import app.complain.BalanceTransferFragment;
import app.complain.DashboardFragment;
import app.complain.MemberListFragment;
import app.complain.RevertBalanceFragment;
import app.complain.TransferReportFragment;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeTest extends DistributorTest {

    @Test
    public void homeShowsTheHolidayNoticesAndEachTileOpensItsScreen() throws Exception {
        home();
        assertTrue(shown(dashboard) instanceof DashboardFragment);
        ViewFlipper notices = dashboard.findViewById(R.id.viewflipper);
        // Four notices come from the seeded holidays. The second child's text ends with the Holi
        // notice after a blank line.
        assertEquals(4, notices.getChildCount());
        assertTrue(notices.isFlipping());
        assertTrue(shows(dashboard, "Republic Day: bank transfers are not processed."));
        assertTrue(((TextView) notices.getChildAt(1)).getText().toString().endsWith("\n\nHoli: payment requests are approved the next day."));

        // tiles and screens are parallel arrays: tiles[i] must open a screen of class screens[i].
        int[] tiles = {R.id.send_balance, R.id.revert, R.id.transfer_report, R.id.user_list};
        Class<?>[] screens = {BalanceTransferFragment.class, RevertBalanceFragment.class, TransferReportFragment.class, MemberListFragment.class};
        for (int i = 0; i < tiles.length; i++) {
            assertTrue(screens[i].isInstance(tile(tiles[i])));
            // Each screen's load is let finish before Back, so no reply lands on a screen already
            // left.
            waitUntil(() -> !loading());
            dashboard.onBackPressed();
            assertTrue(shown(dashboard) instanceof DashboardFragment);
        }
    }

    @Test
    public void homeBeforeTheHolidaysAreSavedShowsNoNotice() throws Exception {
        home();
        // commit() writes at once, unlike apply(), so the new DashboardFragment finds the key
        // already gone.
        dashboard.getSharedPreferences("Mypreference", 0).edit().remove("holiday_array").commit();
        dashboard.showFragmentWithBackStack(new DashboardFragment());
        assertEquals(0, ((ViewFlipper) shown(dashboard).getView().findViewById(R.id.viewflipper)).getChildCount());
    }
}
