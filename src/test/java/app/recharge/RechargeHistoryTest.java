/*
 * Tests the recharge history screen: its default and utility tabs, number search, pull to refresh,
 * paging on scroll, and the complaint form reached from a row. It also checks that every way a
 * load ends, whether empty, failed or late, clears loading and the window's not-touchable flag.
 * Most tests seed recharges through call() on the server before opening the screen, so the list's
 * content and order are known: newest first, ten rows to a page. history() logs in and taps the
 * drawer's report row, and assertTouchable checks the flag.
 */
package app.recharge;

import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.ComplainFragment;
import app.melterix.recharge.fragment.RechargeHistoryFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RechargeHistoryTest extends RechargeTest {

    private Dashboard history(String mobile, String password) throws Exception {
        Dashboard dashboard = login(mobile, password);
        click(dashboard.getWindow().getDecorView(), R.id.recharge_report);
        return dashboard;
    }

    @Test
    public void tabsSearchRefreshPagingAndComplaint() throws Exception {
        login("9000000004", "ret@456");
        // Twelve recharges go under operator 1, with numbers ending 10 to 21, plus one under
        // operator 10 that only the utility tab lists. The newest, 9800000021, comes first.
        for (int i = 10; i < 22; i++) {
            recharge("4", "1", "98000000" + i, "10");
        }
        recharge("4", "10", "7000123456", "100");
        Dashboard dashboard = history("9000000004", "ret@456");
        View screen = view(dashboard);
        RecyclerView list = screen.findViewById(R.id.rv);
        waitUntil(() -> count(list) == 10 && !loading());
        assertEquals("9800000021", text(row(list, 0), R.id.number));

        type(screen, R.id.searchview, "9800000015");
        click(screen, R.id.search_icon);
        waitUntil(() -> count(list) == 1 && !loading());
        assertEquals("9800000015", text(row(list, 0), R.id.number));

        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh reloads the first page and clears the search box.
        waitUntil(() -> count(list) == 10 && !loading());
        assertEquals("", text(screen, R.id.searchview));
        // Paging goes on after a search once the full list is back.
        scrollToEnd(list);
        // Scrolling fetches the next page, which holds only the last two of the twelve operator 1
        // rows. Row 11 is the oldest, 9800000010.
        waitUntil(() -> count(list) == 12);
        assertEquals("9800000010", text(row(list, 11), R.id.number));

        click(screen, R.id.utility);
        waitUntil(() -> count(list) == 1 && !loading());
        assertEquals("GAS", text(row(list, 0), R.id.operator));
        // Utility rows hide the details button.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.Btn).getVisibility());
        // The holder is kept so that the test can check it is reset when bound again on the other
        // tab.
        RecyclerView.ViewHolder utilityRow = list.findViewHolderForAdapterPosition(0);

        click(screen, R.id.defaulttab);
        waitUntil(() -> count(list) == 10 && !loading());
        // The utility row's holder, bound again on this tab, offers the details button.
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(utilityRow, 0);
        assertEquals(View.VISIBLE, utilityRow.itemView.findViewById(R.id.Btn).getVisibility());
        View first = row(list, 0);
        first.findViewById(R.id.Btn).performClick();
        assertTrue(shown(dashboard) instanceof ComplainFragment);
        View complain = view(dashboard);
        type(complain, R.id.complain, "Recharge not received");
        click(complain, R.id.submit);
        waitUntil(() -> shown(dashboard) instanceof RechargeHistoryFragment);
        JSONObject complaint = server.complaints.get(0);
        assertEquals("Recharge not received", complaint.getString("complain"));
        // recharges.get(11) is the twelfth seeded recharge, 9800000021, which is the top row whose
        // button opened the form. This ties the complaint to the tapped recharge.
        assertEquals(server.recharges.get(11).getString("rechargeId"), complaint.getString("rechargeId"));
    }

    @Test
    public void utilityTabPagesUtilityRows() throws Exception {
        login("9000000004", "ret@456");
        // Fifteen operator 1 and twelve operator 10 recharges are seeded, so the utility tab has a
        // full first page plus two more rows.
        for (int i = 10; i < 25; i++) {
            recharge("4", "1", "98000000" + i, "10");
        }
        for (int i = 10; i < 22; i++) {
            recharge("4", "10", "70000000" + i, "10");
        }
        Dashboard dashboard = history("9000000004", "ret@456");
        View screen = view(dashboard);
        RecyclerView list = screen.findViewById(R.id.rv);
        waitUntil(() -> count(list) == 10 && !loading());
        click(screen, R.id.utility);
        // The operator check waits for the utility rows themselves, since the default tab's ten
        // rows already satisfy the count.
        waitUntil(() -> count(list) == 10 && !loading() && text(row(list, 0), R.id.operator).equals("GAS"));

        scrollToEnd(list);
        waitUntil(() -> count(list) > 10);
        assertEquals(12, count(list));
        // The second page ends with the oldest utility recharge, 7000000010.
        assertEquals("7000000010", text(row(list, 11), R.id.number));
    }

    @Test
    public void emptyRepliesEndTheLoad() throws Exception {
        // No recharges are seeded, so every load below gets an empty reply.
        Dashboard dashboard = history("9000000004", "ret@456");
        View screen = view(dashboard);
        RecyclerView list = screen.findViewById(R.id.rv);
        waitUntil(() -> !loading());
        assertTouchable(dashboard);

        click(screen, R.id.utility);
        waitUntil(() -> !loading());
        assertTouchable(dashboard);

        type(screen, R.id.searchview, "98000");
        click(screen, R.id.search_icon);
        // A five-digit search is refused at once, with no wait.
        assertTrue(shows(dashboard, "Please enter a valid number."));
        type(screen, R.id.searchview, "9811111111");
        click(screen, R.id.search_icon);
        waitUntil(() -> !loading());
        assertTouchable(dashboard);
        assertEquals(0, count(list));
    }

    /** Opens the complaint form of a recharge from the history, its text typed. */
    private Dashboard complaintFormOfARecharge() throws Exception {
        // Seeds one recharge so that the list has a single row with a complaint button for the two
        // failure tests.
        login("9000000004", "ret@456");
        recharge("4", "1", "9800000010", "10");
        Dashboard dashboard = history("9000000004", "ret@456");
        RecyclerView list = view(dashboard).findViewById(R.id.rv);
        waitUntil(() -> count(list) == 1 && !loading());
        row(list, 0).findViewById(R.id.Btn).performClick();
        type(view(dashboard), R.id.complain, "Recharge not received");
        return dashboard;
    }

    @Test
    public void complaintWithoutNetworkEndsTheLoad() throws Exception {
        Dashboard dashboard = complaintFormOfARecharge();
        // Robolectric's shadow reports no active network. The message and the cleared loading are
        // asserted with no wait.
        shadowOf(dashboard.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(view(dashboard), R.id.submit);
        assertTrue(shows(dashboard, "No Internet Connection"));
        assertFalse(loading());
    }

    @Test
    public void complaintWithTheServerDownIsReported() throws Exception {
        Dashboard dashboard = complaintFormOfARecharge();
        server.stop();
        click(view(dashboard), R.id.submit);
        waitUntil(() -> shows(dashboard, "No Internet Connection") && !loading());
    }

    @Test
    public void replyWithoutTheBalanceEndsTheLoad() throws Exception {
        change("RechargeHistory", reply -> reply.replace("currentBalance", "balance"));
        Dashboard dashboard = history("9000000004", "ret@456");
        waitUntil(() -> !loading());
        assertTouchable(dashboard);
    }

    @Test
    public void replyWithAnEmptyBalanceEndsTheLoad() throws Exception {
        // The regex empties the value of every currentBalance field, so the key stays but its
        // value is blank.
        change("RechargeHistory", reply -> reply.replaceAll("\"currentBalance\":\"[^\"]*\"", "\"currentBalance\":\"\""));
        Dashboard dashboard = history("9000000004", "ret@456");
        waitUntil(() -> !loading());
        assertTouchable(dashboard);
    }

    @Test
    public void historyAnsweredAfterLeavingItLeavesTheWindowTouchable() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        // The progress dialog is cancelled and the screen left while the server lock is held, so
        // the history reply comes after the fragment is gone. The window must still become
        // touchable, and the history must not come back.
        synchronized (server) { // the server answers once the screen is left
            click(dashboard.getWindow().getDecorView(), R.id.recharge_report);
            ShadowDialog.getLatestDialog().cancel();
            dashboard.onBackPressed();
            shown(dashboard);
        }
        waitUntil(() -> (dashboard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        assertFalse(shown(dashboard) instanceof RechargeHistoryFragment);
    }

    /**
     * FLAG_NOT_TOUCHABLE on the window blocks all taps, so a load that ends without clearing it
     * leaves the screen unusable.
     */
    private static void assertTouchable(Dashboard dashboard) {
        assertEquals(0, dashboard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
