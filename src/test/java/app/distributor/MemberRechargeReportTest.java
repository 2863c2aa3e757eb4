/*
 * Tests the member recharge report. A search needs a from date, a to date and a valid mobile
 * number. It lists that member's recharges on the default tab, or electricity payments on the
 * utility tab, ten per page with the newest first. memberRecharges() makes the data on the server
 * as member 3, who must sign in first, before the distributor logs in. Other tests stall the
 * server to check that a reply meant for a left tab or screen is ignored.
 */
package app.distributor;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.complain.DashboardFragment;
import java.util.ArrayList;

import app.adapter.request.RechargeReportAdapter;
import app.complain.MemberRechargeReportFragment;
import app.database.CustomDialog;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MemberRechargeReportTest extends DistributorTest {

    private static void search(View form, String mobile) {
        // Both dates are today, which covers the recharges made earlier in the same test.
        pickToday(form, R.id.from_);
        pickToday(form, R.id.to_);
        type(form, R.id.searchview, mobile);
        click(form, R.id.search_icon);
    }

    /** Member 9000000003 recharges eleven mobiles, then pays the given number of electricity bills. */
    private void memberRecharges(int bills) throws Exception {
        signIn("3");
        for (int i = 1; i <= 11; i++) {
            // %02d pads the index, so the eleventh number is 9876543211, which heads the list
            // because the newest comes first.
            call("3", "OperatorRecharge", "operator", "1", "mobileNumber", String.format("98765432%02d", i), "amount", "10");
        }
        for (int i = 1; i <= bills; i++) {
            // Operator 8 payments are the ones the utility tab lists. Their numbers run from
            // 150012301 to 150012311.
            call("3", "OperatorRecharge", "operator", "8", "mobileNumber", String.format("1500123%02d", i), "amount", "50");
        }
    }

    @Test
    public void findsTheMembersRechargesOfEachTabByDateAndNumberPageByPage() throws Exception {
        memberRecharges(11);
        home();
        Fragment screen = drawer(R.id.member_recharge_report);
        assertTrue(screen instanceof MemberRechargeReportFragment);
        search(screen.getView(), "9000000003");
        waitUntil(() -> count(rows(screen)) == 10);
        // Another report adapter, as for a second list, leaves this list's rows in place.
        new RechargeReportAdapter(dashboard, new ArrayList<>());
        assertEquals(10, count(rows(screen)));
        assertEquals("9876543211", ((TextView) rows(screen).getChildAt(0).findViewById(R.id.number)).getText().toString());
        scrollDownOnceOffline(screen);
        waitUntil(() -> count(rows(screen)) == 11);

        click(screen.getView(), R.id.utility);
        // Switching tabs empties the list at once, before any new search.
        assertEquals(0, count(rows(screen)));
        search(screen.getView(), "9000000003");
        waitUntil(() -> count(rows(screen)) == 10);
        assertEquals("150012311", ((TextView) row(rows(screen), 0).findViewById(R.id.number)).getText().toString());
        scrollDownOnceOffline(screen);
        waitUntil(() -> count(rows(screen)) == 11);
    }

    @Test
    public void aRechargePageAnsweredAfterTheSwitchToUtilityIsDropped() throws Exception {
        memberRecharges(1);
        home();
        Fragment screen = drawer(R.id.member_recharge_report);
        search(screen.getView(), "9000000003");
        waitUntil(() -> count(rows(screen)) == 10);
        // Holding the server keeps the page-two request waiting, so the tab switch and the new
        // search happen while it is in flight.
        synchronized (server) {
            scrollDown(screen);
            waitForARequest();
            click(screen.getView(), R.id.utility);
            search(screen.getView(), "9000000003");
        }
        waitUntil(() -> count(rows(screen)) > 0 && shows(dashboard, "ELECTRICITY"));
        // memberRecharges(1) made one electricity payment, so a single row means the late recharge
        // page was not added.
        assertEquals(1, count(rows(screen)));
    }

    @Test
    public void aSearchAnsweredAfterLeavingTheReportIsLeftAlone() throws Exception {
        home();
        View form = drawer(R.id.member_recharge_report).getView();
        pickToday(form, R.id.from_);
        pickToday(form, R.id.to_);
        type(form, R.id.searchview, "9000000003");
        // Dates and number are valid, so the click does send a request, whose late reply must
        // leave the home screen in place.
        leaveBeforeTheReply(form, R.id.search_icon);
        settle();
        assertTrue(shown(dashboard) instanceof DashboardFragment);
    }

    @Test
    public void checksTheSearchAndClosesItsDialogWhenNothingIsFound() throws Exception {
        home();
        View form = drawer(R.id.member_recharge_report).getView();
        type(form, R.id.searchview, "9000000003");
        click(form, R.id.search_icon);
        // The number is valid but no dates are picked, so the date check refuses the search.
        assertTrue(shows(dashboard, "Please enter a valid date."));
        search(form, "900000");
        // Six digits fail the number check.
        waitUntil(() -> shows(dashboard, "Please enter a valid mobile number."));
        search(form, "9000000003");
        // Member 3 made no recharges in this test, so the CustomDialog opens and must close on an
        // empty result, on both tabs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
        waitUntil(() -> !loading());
        click(form, R.id.utility);
        search(form, "9000000003");
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
        waitUntil(() -> !loading());
    }
}
