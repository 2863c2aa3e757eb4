/*
 * Checks the retailer's complaint list and the operators' margin report against the test server.
 * complaints adds twelve complaints through call, logs in again and opens the list. The list's
 * first page holds ten rows, newest first, and scrolling fetches the other two, even when the
 * first try is made offline. The margin report totals recharges per operator between two dates,
 * and an invalid date clears its rows. A last test rebinds one view holder from a solved to an
 * unsolved complaint.
 */
package app.recharge;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.ComplaintListFragment;
import app.melterix.recharge.fragment.OperatorCommissionFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ComplaintsAndMarginTest extends RechargeTest {

    /** Twelve complaints, and their list's first page shown. */
    private Dashboard complaints() throws Exception {
        login("9000000004", "ret@456");
        for (int i = 1; i <= 12; i++) {
            call("4", "AddComplains", new JSONObject().put("complain", "Complaint " + i));
        }
        // Logging in again after the complaints exist gives the dashboard that the list is opened
        // from.
        Dashboard dashboard = login("9000000004", "ret@456");
        click(dashboard.getWindow().getDecorView(), R.id.complain_list_ret);
        assertTrue(shown(dashboard) instanceof ComplaintListFragment);
        RecyclerView list = view(dashboard).findViewById(R.id.rv);
        // Ten rows is the first page; with twelve complaints, two are left for the next page.
        waitUntil(() -> count(list) == 10 && !loading());
        return dashboard;
    }

    @Test
    public void complaintListPagesOnScroll() throws Exception {
        RecyclerView list = view(complaints()).findViewById(R.id.rv);
        // Newest first: Complaint 12 is row 0, and after paging Complaint 1 is row 11.
        assertEquals("Complaint 12", text(row(list, 0), R.id.complain));
        assertEquals("Pending", text(row(list, 0), R.id.status));

        scrollToEnd(list);
        waitUntil(() -> count(list) == 12);
        assertEquals("Complaint 1", text(row(list, 11), R.id.complain));
    }

    @Test
    public void aFailedPageIsAskedForAgain() throws Exception {
        View screen = view(complaints());
        RecyclerView list = screen.findViewById(R.id.rv);
        // The scroll happens while the server is down, and the condition waits until the load-more
        // row is hidden again. The list must still reach 12, so the failed page is requested
        // again.
        scrollToEndOnceOffline(list, () -> screen.findViewById(R.id.loadItemsLayout_recyclerView).getVisibility() != View.VISIBLE);
        waitUntil(() -> count(list) == 12);
    }

    @Test
    public void operatorsMarginBetweenTwoDates() throws Exception {
        login("9000000004", "ret@456");
        // Two recharges of 100 on operator 1 and one of 200 on operator 2 give two rows, each
        // totalling 200.00. The first row, Airtel, earns 5.00 and the second earns 4.00.
        recharge("4", "1", "9800000010", "100");
        recharge("4", "1", "9800000011", "100");
        recharge("4", "2", "9800000012", "200");
        Dashboard dashboard = login("9000000004", "ret@456");
        click(dashboard.getWindow().getDecorView(), R.id.operators_comm);
        assertTrue(shown(dashboard) instanceof OperatorCommissionFragment);
        View screen = view(dashboard);
        pickToday(screen, R.id.from_);
        pickToday(screen, R.id.to_);
        click(screen, R.id.search);
        RecyclerView list = screen.findViewById(R.id.rv);
        waitUntil(() -> list.getChildCount() == 2 && !loading());
        View airtel = list.getChildAt(0);
        assertEquals("Airtel", text(airtel, R.id.oname));
        assertEquals("200.00", text(airtel, R.id.ramount));
        assertEquals("\u20B95.00", text(airtel, R.id.camount));
        assertEquals("\u20B94.00", text(list.getChildAt(1), R.id.camount));

        // An invalid search clears the rows from the screen as well.
        type(screen, R.id.from_, "");
        // With the from date emptied, the search is refused locally with a message, and no rows
        // are left in the list.
        click(screen, R.id.search);
        assertTrue(shows(dashboard, "Please enter a valid date."));
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aFailedMarginSearchShowsAMessage() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.operators_comm);
        View screen = view(dashboard);
        pickToday(screen, R.id.from_);
        pickToday(screen, R.id.to_);
        server.stop();
        click(screen, R.id.search);
        waitUntil(() -> !loading() && shows(dashboard, "Something went wrong. Please try again."));
    }

    @Test
    public void anUnsolvedComplaintInASolvedOnesHolderShowsNoSolvedDate() throws Exception {
        login("9000000004", "ret@456");
        call("4", "AddComplains", new JSONObject().put("complain", "Unsolved"));
        call("4", "AddComplains", new JSONObject().put("complain", "Solved"));
        // The first server complaint is marked Solved with solveDate 86400, one day after the
        // epoch, which the list shows as 02-01-1970.
        server.complaints.get(0).put("status", "Solved").put("solveDate", "86400");
        Dashboard dashboard = login("9000000004", "ret@456");
        click(dashboard.getWindow().getDecorView(), R.id.complain_list_ret);
        RecyclerView list = view(dashboard).findViewById(R.id.rv);
        waitUntil(() -> count(list) == 2 && !loading());
        // The holder at position 0 shows the solved date. Binding that same holder to position 1,
        // the unsolved complaint, must blank the date instead of keeping 02-01-1970.
        RecyclerView.ViewHolder holder = layOut(list).findViewHolderForAdapterPosition(0);
        assertEquals("02-01-1970", text(holder.itemView, R.id.solved_date).trim());
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, 1);
        assertEquals("", text(holder.itemView, R.id.solved_date));
    }
}
