/*
 * Tests complaint submission and the paged complaint list for a distributor. Complaints are seeded
 * through direct server calls, then the form is driven. The list is checked through rows and
 * count, which read its RecyclerView, and scrollDownOnceOffline asks for the next page.
 */
package app.distributor;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;

import app.complain.ComplainListFragment;
import app.complain.ComplainSubmitFragment;
import app.complain.DashboardFragment;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ComplaintTest extends DistributorTest {

    @Test
    public void aSubmittedComplaintShowsInThePagedList() throws Exception {
        home();
        for (int i = 1; i <= 10; i++) {
            // Ten complaints are made directly with call as user "2", so a full first page exists
            // before the new one is added.
            call("2", "AddComplains", "rechargeId", "", "complain", "Old complaint " + i);
        }
        Fragment screen = drawer(R.id.complaint_other);
        assertTrue(screen instanceof ComplainSubmitFragment);
        View form = screen.getView();
        click(form, R.id.submit);
        assertTrue(shows(dashboard, "Please enter complain."));
        type(form, R.id.complain, "Transfer to 9000000003 not received");
        click(form, R.id.submit);
        waitUntil(() -> shown(dashboard) instanceof ComplainListFragment);
        // The new complaint is at index 0 of server.complaints, so the server keeps the newest
        // first.
        assertEquals("Transfer to 9000000003 not received", server.complaints.get(0).getString("complain"));
        Fragment list = shown(dashboard);
        // The first page shows 10 of the 11 complaints, the new one among them. Scrolling loads
        // the eleventh.
        waitUntil(() -> count(rows(list)) == 10);
        assertTrue(shows(dashboard, "Transfer to 9000000003 not received"));
        scrollDownOnceOffline(list);
        waitUntil(() -> count(rows(list)) == 11);
    }

    @Test
    public void aComplaintAnsweredAfterLeavingItsFormIsLeftAlone() throws Exception {
        home();
        View form = drawer(R.id.complaint_other).getView();
        type(form, R.id.complain, "Recharge of 9000000003 failed");
        leaveBeforeTheReply(form, R.id.submit);
        waitUntil(() -> server.complaints.size() == 1);
        settle();
        assertTrue(shown(dashboard) instanceof DashboardFragment);
    }

    @Test
    public void aSuccessWithAnEmptyBalanceStillShowsItsMessage() throws Exception {
        home();
        View form = drawer(R.id.complaint_other).getView();
        type(form, R.id.complain, "Recharge of 9000000003 failed");
        // The reply reports success with empty balance fields, and the success message must still
        // be shown.
        change("AddComplains", reply -> "{\"Multi\":{\"response\":\"Success\",\"Message\":\"Complaint registered.\",\"currentBalance\":\"\",\"utilityBalance\":\"\"}}");
        click(form, R.id.submit);
        waitUntil(() -> shows(dashboard, "Complaint registered."));
    }

    @Test
    public void anUnsolvedComplaintInASolvedOnesHolderShowsNoSolvedDate() throws Exception {
        home();
        call("2", "AddComplains", "rechargeId", "", "complain", "Solved");
        // solveDate 86400 is one day after the epoch, which the list shows as 02-01-1970.
        server.complaints.get(0).put("status", "Solved").put("solveDate", "86400");
        Fragment screen = drawer(R.id.complaint_other);
        type(screen.getView(), R.id.complain, "Unsolved");
        click(screen.getView(), R.id.submit);
        waitUntil(() -> shown(dashboard) instanceof ComplainListFragment && count(rows(shown(dashboard))) == 2);
        RecyclerView list = rows(shown(dashboard));
        // Position 1 holds the older, solved complaint, so its holder shows a solved date.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        TextView solved = holder.itemView.findViewById(R.id.solved_date);
        assertEquals("02-01-1970", solved.getText().toString().trim());
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, 0);
        assertEquals("", solved.getText().toString());
    }

    @Test
    public void aComplaintSentWithTheServerDownIsReported() throws Exception {
        home();
        View form = drawer(R.id.complaint_other).getView();
        type(form, R.id.complain, "Recharge of 9000000003 failed");
        server.stop();
        // The complaint text is already valid, so the failure comes from the request.
        click(form, R.id.submit);
        waitUntil(() -> shows(dashboard, "No Internet Connection") && !loading());
    }
}
