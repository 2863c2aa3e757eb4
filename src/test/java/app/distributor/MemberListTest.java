/*
 * Tests the member list reached from the drawer. It pages ten rows with the newest member first,
 * searches by mobile number with a minimum length, and has a row button that deactivates and
 * activates a member. Members are added on the server as user 2 before the list opens, so the
 * first page already holds them. memberList() waits until the list has an adapter before a test
 * reads rows.
 */
package app.distributor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import app.complain.MemberListFragment;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MemberListTest extends DistributorTest {

    /** Adds members 9800000001.. to the distributor through the server's AddMember call. */
    private void addMembers(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            // %02d pads the index, so member 1 is 9800000001 and member 11 is 9800000011. All
            // share the prefix 9800000 that the searches use.
            call("2", "AddMember", "companyName", "Member " + i, "mobileNumber", String.format("98000000%02d", i), "address", "Lane " + i, "pincode", "110001");
        }
    }

    private Fragment memberList() throws Exception {
        Fragment screen = drawer(R.id.member_list);
        assertTrue(screen instanceof MemberListFragment);
        waitUntil(() -> rows(screen) != null);
        return screen;
    }

    private static String mobile(RecyclerView list, int row) {
        return ((TextView) row(list, row).findViewById(R.id.phone)).getText().toString();
    }

    private void search(Fragment screen, String text) {
        type(screen.getView(), R.id.searchview, text);
        // Typing alone does not search; the icon click sends it.
        click(screen.getView(), R.id.search_icon);
    }

    @Test
    public void listsTheMembersPageByPageAndSearchesByMobileNumber() throws Exception {
        home();
        addMembers(11);
        Fragment screen = memberList();
        // Eleven added members plus the seeded 9000000003 make twelve. Page one holds ten, with
        // the last added, 9800000011, first. Page two holds the other two, with the seeded member
        // last at position 11.
        assertEquals(10, count(rows(screen)));
        assertEquals("9800000011", mobile(rows(screen), 0));
        scrollDownOnceOffline(screen);
        waitUntil(() -> count(rows(screen)) == 12);
        assertEquals("9000000003", mobile(rows(screen), 11));

        search(screen, "90");
        // Two characters are refused with a message, and the list is left as it was.
        assertTrue(shows(dashboard, "Please enter more than three chracters."));
        search(screen, "9000000003");
        waitUntil(() -> count(rows(screen)) == 1);
        assertEquals("9000000003", mobile(rows(screen), 0));
    }

    @Test
    public void aSearchListsEveryMatchAndScrollingAppendsNoOtherMembers() throws Exception {
        home();
        addMembers(11);
        Fragment screen = memberList();
        search(screen, "9800000");
        waitUntil(() -> !loading());
        // All eleven 9800000… members match, more than a page of ten, yet they arrive in one list.
        assertEquals(11, count(rows(screen)));
        scrollDown(screen);
        // The footer stays hidden, so the end of a search result asks for no next page.
        assertNotEquals(View.VISIBLE, screen.getView().findViewById(R.id.loadItemsLayout_recyclerView).getVisibility());
        assertEquals(11, count(rows(screen)));
    }

    @Test
    public void backFromAFoundMembersScreenTheWholeListPagesAgain() throws Exception {
        home();
        addMembers(11);
        Fragment screen = memberList();
        search(screen, "9800000");
        waitUntil(() -> !loading());
        // Leaving for the transfer screen from a search result, so that Back must bring the full,
        // unsearched list back.
        click(rows(screen).getChildAt(0), R.id.transfer);
        dashboard.onBackPressed();
        // The fragment's view is rebuilt on return, hence the null check before reading rows. Ten
        // rows, then twelve after scrolling, show paging works again.
        waitUntil(() -> screen.getView() != null && count(rows(screen)) == 10);
        scrollDown(screen);
        waitUntil(() -> count(rows(screen)) == 12);
    }

    @Test
    public void aSearchThatFindsNoMemberEmptiesTheShownList() throws Exception {
        home();
        addMembers(11);
        Fragment screen = memberList();
        search(screen, "9990000");
        waitUntil(() -> !loading());
        RecyclerView list = screen.getView().findViewById(R.id.rv);
        // Scrolling well past where old rows were proves none are still laid out.
        list.scrollBy(0, 2000);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aRowsButtonDeactivatesAndActivatesTheMember() throws Exception {
        home();
        Fragment screen = memberList();
        // No members are added here, so row 0 is the seeded member 9000000003, user 3.
        Button toggle = row(rows(screen), 0).findViewById(R.id.bttn);
        assertEquals("Active", toggle.getText().toString());
        toggle.performClick();
        // Waits for both the server status and the button showing again, so the text is read after
        // the row has finished updating.
        waitUntil(() -> server.users.get("3").getString("status").equals("Cancel") && toggle.getVisibility() == View.VISIBLE);
        assertTrue(shows(dashboard, "Member deactivated."));
        assertEquals("Cancel", toggle.getText().toString());

        // Rebinding checks that the adapter's data now holds Cancel, not only the text set on the
        // clicked button.
        rows(screen).getAdapter().notifyItemChanged(0);
        Button rebound = row(rows(screen), 0).findViewById(R.id.bttn);
        assertEquals("Cancel", rebound.getText().toString());
        rebound.performClick();
        waitUntil(() -> server.users.get("3").getString("status").equals("Active"));
    }

    @Test
    public void aDeletedMembersHolderShowsTheToggleForAnActiveMember() throws Exception {
        home();
        addMembers(1);
        for (JSONObject user : server.users.values()) {
            // Marked as deleted straight in the server data. The member is found by mobile number,
            // since its user id isn't known here.
            if (user.getString("mobileNumber").equals("9800000001")) user.put("status", "Delete");
        }
        RecyclerView list = rows(memberList());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.bttn).getVisibility());
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.bttn).getVisibility());
    }

    @Test
    public void aToggleTappedWithoutNetworkStaysUsable() throws Exception {
        home();
        View row = row(rows(memberList()), 0);
        // A null active network makes the app see no connection at all.
        shadowOf((ConnectivityManager) dashboard.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(row, R.id.bttn);
        assertTrue(shows(dashboard, "No Internet Connection."));
        assertEquals(View.VISIBLE, row.findViewById(R.id.bttn).getVisibility());
        // The small loader must be gone and the button still visible, so the user can tap again.
        assertEquals(View.GONE, row.findViewById(R.id.loaderSmall).getVisibility());
    }

    @Test
    public void aSearchWithTheServerDownIsReported() throws Exception {
        home();
        Fragment screen = memberList();
        // With the server stopped the device still reports a network, so the failure comes from
        // the request itself.
        server.stop();
        search(screen, "9000000003");
        waitUntil(() -> shows(dashboard, "No Internet Connection") && !loading());
    }
}
