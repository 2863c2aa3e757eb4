/*
 * Tests the ledger report screen. The default tab runs a date-range search that returns the whole
 * range in one answer. The utility tab loads pages of ten as the list is scrolled. ledger() seeds
 * entries into the server before login, and each test waits for the row count and for the loading
 * state to end.
 */
package app.account;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import app.dashboard.fragments.LedgerReportFragment;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LedgerReportTest extends AccountTest {

    @Test
    public void accountReportBetweenTwoPickedDates() throws Exception {
        ledger("4", "default", "Old entry", "150.00");
        // Moves the first entry to a fixed DATE_TIME outside today, so the search from today to
        // today must leave it out.
        server.ledger.get(0).put("DATE_TIME", "1700000000");
        ledger("4", "default", "Jio 9123456780", "99.00");
        Dashboard dashboard = login("9000000004", "ret@456");
        Fragment ledger = open(dashboard, R.id.ll_accreport);
        assertTrue(ledger instanceof LedgerReportFragment);
        View root = ledger.getView();

        click(root, R.id.search);
        // Searching without dates is refused with a message.
        assertTrue(shows(dashboard, "Please enter a valid date."));

        pickToday(root, R.id.from_);
        pickToday(root, R.id.to_);
        click(root, R.id.search);
        // Only the entry stamped now falls in the range, so there is one row.
        waitUntil(() -> rows(ledger) == 1 && settled(dashboard));
        assertTrue(shows(dashboard, "Jio 9123456780"));
        assertFalse(shows(dashboard, "Old entry"));
    }

    @Test
    public void searchingAgainStartsAtTheFirstPage() throws Exception {
        ledger("4", "default", "Airtel 9876543210", "150.00");
        Dashboard dashboard = login("9000000004", "ret@456");
        Fragment ledger = open(dashboard, R.id.ll_accreport);
        View root = ledger.getView();
        pickToday(root, R.id.from_);
        pickToday(root, R.id.to_);
        click(root, R.id.search);
        waitUntil(() -> rows(ledger) == 1 && settled(dashboard));

        // A second search with the same dates must replace the rows rather than append the same
        // page again, so the count stays 1.
        click(root, R.id.search);
        waitUntil(() -> settled(dashboard));
        assertEquals(1, rows(ledger));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void accountReportShowsEveryEntryOfTheRangeWithEachAmountInItsOwnColumn() throws Exception {
        // Ten debits and one credit for user 2; the credit is the eleventh entry, at index 10.
        for (int i = 1; i <= 10; i++) {
            ledger("2", "default", "Transfer " + i, "40.00");
        }
        ledger("2", "default", "Revert", "200.00");
        server.ledger.get(10).put("CREDIT_DEBIT", "CREDIT");
        Dashboard dashboard = login("9000000002", "dist@123");
        Fragment ledger = open(dashboard, R.id.ll_accreport);
        pickToday(ledger.getView(), R.id.from_);
        pickToday(ledger.getView(), R.id.to_);
        click(ledger.getView(), R.id.search);
        // All eleven rows arrive at once, more than the ten per page the utility tab uses.
        waitUntil(() -> rows(ledger) == 11 && settled(dashboard));

        // The credit row's holder is bound again to a debit row, as when the list scrolls, and back.
        RecyclerView.ViewHolder holder = layOut(list(ledger)).findViewHolderForAdapterPosition(0);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list(ledger).getAdapter();
        // Position 0 holds the credit entry; rebinding its holder to a debit must clear the credit
        // cell left from the earlier bind.
        adapter.bindViewHolder(holder, 1);
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.credit)).getText().toString());
        assertEquals("40.00", ((TextView) holder.itemView.findViewById(R.id.debit)).getText().toString());
        // Binding back to the credit must in turn clear the debit cell.
        adapter.bindViewHolder(holder, 0);
        assertEquals("200.00", ((TextView) holder.itemView.findViewById(R.id.credit)).getText().toString());
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.debit)).getText().toString());
    }

    @Test
    public void utilityTabPagesAsTheListIsScrolled() throws Exception {
        for (int i = 1; i <= 12; i++) {
            // Twelve utility entries give a first page of ten and a second page of two.
            ledger("4", "utility", "Bill " + i, "10.00");
        }
        Dashboard dashboard = login("9000000004", "ret@456");
        Fragment ledger = open(dashboard, R.id.ll_accreport);
        click(ledger.getView(), R.id.utility);
        // The date search bar is hidden on the utility tab, which loads without a search.
        assertEquals(View.GONE, ledger.getView().findViewById(R.id.searchbar).getVisibility());
        waitUntil(() -> rows(ledger) == 10 && settled(dashboard));
        // The entry added last appears on the first page.
        assertTrue(shows(dashboard, "Bill 12"));

        // Reaching the end asks for the second page, which brings the total to 12.
        scrollToEnd(list(ledger));
        waitUntil(() -> rows(ledger) == 12 && settled(dashboard));
    }

    @Test
    public void emptyUtilityReportEndsTheLoadingState() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        Fragment ledger = open(dashboard, R.id.ll_accreport);
        click(ledger.getView(), R.id.utility);
        // With no entries, the loading state must still end.
        waitUntil(() -> settled(dashboard));
        assertEquals(0, rows(ledger));
    }

    @Test
    public void aFailedUtilityPageIsAskedForAgain() throws Exception {
        for (int i = 1; i <= 12; i++) {
            ledger("4", "utility", "Bill " + i, "10.00");
        }
        Dashboard dashboard = login("9000000004", "ret@456");
        Fragment ledger = open(dashboard, R.id.ll_accreport);
        click(ledger.getView(), R.id.utility);
        waitUntil(() -> rows(ledger) == 10 && settled(dashboard));
        // The settled state signals that the failed page request was handled; after that, the page
        // must be asked for again.
        scrollToEndOnceOffline(list(ledger), () -> settled(dashboard));
        waitUntil(() -> rows(ledger) == 12 && settled(dashboard));
    }
}
