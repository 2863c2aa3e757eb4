/*
 * Tests the drawer's information screens against the server's seed data: bank details, margin
 * rates, contact, feedback, the API user's holidays home and operator codes. Each test logs in,
 * opens a screen and waits for rows, texts or recorded feedback. Several tests check what happens
 * when saved preferences are missing, when the screen is left before an answer arrives, or when
 * the server is down.
 */
package app.account;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;

import app.dashboard.fragments.BankDetailsFragment;
import app.dashboard.fragments.CommissionRateFragment;
import app.dashboard.fragments.ContactUsFragment;
import app.dashboard.fragments.FeedbackFragment;
import app.dashboard.info.HolidayFragment;
import app.dashboard.info.OperatorCodeFragment;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InfoScreensTest extends AccountTest {

    /** The fragment shown after Back, once its list has loaded again. */
    static Fragment back(Dashboard dashboard) throws Exception {
        dashboard.onBackPressed();
        Fragment fragment = shown(dashboard);
        // Waits for the reloaded rows and for the loading state to end, so the caller's count is
        // the final one.
        waitUntil(() -> rows(fragment) > 0 && settled(dashboard));
        return fragment;
    }

    @Test
    public void bankDetailsOfTheAdminsAccounts() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        Fragment banks = open(dashboard, R.id.bank_detail);
        assertTrue(banks instanceof BankDetailsFragment);
        // Counted without waiting: the rows come from the bank and account arrays saved in
        // preferences at login, as the test that removes those arrays shows.
        assertEquals(2, rows(banks));
        // The row texts may be bound after the count is known, hence the wait before the first
        // text check.
        waitUntil(() -> shows(dashboard, "50100012345678"));
        assertTrue(shows(dashboard, "State Bank of India"));
        assertTrue(shows(dashboard, "SBIN0001234"));
    }

    @Test
    public void marginRates() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        Fragment rates = open(dashboard, R.id.commission_rate);
        assertTrue(rates instanceof CommissionRateFragment);
        assertEquals("Margin Rate", dashboard.headingText.getText().toString());
        // The seven rate rows come from the seed data.
        waitUntil(() -> rows(rates) == 7 && settled(dashboard));
        waitUntil(() -> shows(dashboard, "2.5%"));
        assertTrue(shows(dashboard, "Airtel"));
    }

    @Test
    public void contactUs() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        assertTrue(open(dashboard, R.id.contactus) instanceof ContactUsFragment);
        assertEquals("Contact Us", dashboard.headingText.getText().toString());
    }

    @Test
    public void feedbackIsRecordedByTheServer() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        Fragment feedback = open(dashboard, R.id.feedback);
        assertTrue(feedback instanceof FeedbackFragment);
        View form = feedback.getView();
        click(form, R.id.submit);
        // An empty form is refused before anything is sent.
        assertTrue(shows(dashboard, "Please enter your feedback."));

        type(form, R.id.feedback, "Quick recharges, thanks");
        click(form, R.id.submit);
        // The server records each feedback it receives; one entry plus a settled screen means the
        // request completed.
        waitUntil(() -> server.feedback.size() == 1 && settled(dashboard));
        // userId 3 is the user this login maps to in the seed data.
        assertEquals("3", server.feedback.get(0).getString("userId"));
        assertEquals("Quick recharges, thanks", server.feedback.get(0).getString("message"));
        waitUntil(() -> shows(dashboard, "Thankyou for your feedback."));
    }

    @Test
    public void apiUsersHomeShowsTheHolidays() throws Exception {
        Dashboard dashboard = login("9000000005", "api@123");
        Fragment home = shown(dashboard);
        // For this user the dashboard opens on the holiday screen without any drawer click.
        assertTrue(home instanceof HolidayFragment);
        // There are four flipper children, one per holiday saved at login.
        assertEquals(4, ((ViewFlipper) home.getView().findViewById(R.id.viewflipper)).getChildCount());
        assertTrue(shows(dashboard, "Republic Day: bank transfers are not processed."));
    }

    @Test
    public void operatorCodesListNameServiceAndCode() throws Exception {
        Dashboard dashboard = login("9000000005", "api@123");
        Fragment codes = open(dashboard, R.id.operator_code);
        assertTrue(codes instanceof OperatorCodeFragment);
        waitUntil(() -> rows(codes) == 11 && settled(dashboard));
        RecyclerView list = list(codes);
        // The count can be right before the first row is bound, so the test waits for that row's
        // holder.
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Airtel", ((TextView) row.findViewById(R.id.operator_name)).getText().toString());
        assertEquals("PRE-PAID", ((TextView) row.findViewById(R.id.service)).getText().toString());
        assertEquals("AT", ((TextView) row.findViewById(R.id.code)).getText().toString());
    }

    @Test
    public void listsAreNotDoubledWhenShownAgain() throws Exception {
        Dashboard dashboard = login("9000000005", "api@123");
        Fragment rates = open(dashboard, R.id.commission_rate);
        waitUntil(() -> rows(rates) == 7 && settled(dashboard));
        Fragment codes = open(dashboard, R.id.operator_code);
        waitUntil(() -> rows(codes) == 11 && settled(dashboard));
        open(dashboard, R.id.contactus);

        // Each Back returns to a screen that reloads its list; the counts must equal the first
        // load's counts, not double them.
        assertEquals(11, rows(back(dashboard)));
        assertEquals(7, rows(back(dashboard)));
    }

    @Test
    public void bankDetailsBeforeTheBanksAreSaved() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        // Removing the saved arrays leaves the screen with no rows instead of a failure.
        dashboard.getSharedPreferences("Mypreference", 0).edit().remove("bank_array").remove("acc_array").commit();
        assertEquals(0, rows(open(dashboard, R.id.bank_detail)));
    }

    @Test
    public void holidaysBeforeTheyAreSaved() throws Exception {
        Dashboard dashboard = login("9000000005", "api@123");
        dashboard.getSharedPreferences("Mypreference", 0).edit().remove("holiday_array").commit();
        // Shown directly on the back stack, so the screen reads the preferences after the array
        // was removed.
        dashboard.showFragmentWithBackStack(new HolidayFragment());
        assertEquals(0, ((ViewFlipper) shown(dashboard).getView().findViewById(R.id.viewflipper)).getChildCount());
    }

    @Test
    public void feedbackAnsweredAfterTheScreenIsLeft() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        View form = open(dashboard, R.id.feedback).getView();
        type(form, R.id.feedback, "Quick recharges");
        // performClick without idling, so the answer is still pending when the fragment is popped;
        // the wait then checks that it still arrives and that the loading state ends.
        form.findViewById(R.id.submit).performClick();
        dashboard.getSupportFragmentManager().popBackStackImmediate();
        waitUntil(() -> server.feedback.size() == 1 && settled(dashboard));
    }

    @Test
    public void operatorCodesThatCannotLoadAreReported() throws Exception {
        Dashboard dashboard = login("9000000005", "api@123");
        // The server is stopped before the screen opens, so the first list request fails.
        server.stop();
        open(dashboard, R.id.operator_code);
        waitUntil(() -> shows(dashboard, "No Internet Connection.") && settled(dashboard));
    }

    @Test
    public void marginRatesThatCannotLoadAreReported() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        server.stop();
        open(dashboard, R.id.commission_rate);
        waitUntil(() -> shows(dashboard, "No Internet Connection.") && settled(dashboard));
    }

    @Test
    public void feedbackWithTheServerDownIsReported() throws Exception {
        Dashboard dashboard = login("9000000003", "ret@123");
        View form = open(dashboard, R.id.feedback).getView();
        type(form, R.id.feedback, "Quick recharges");
        // The server is stopped after typing, so only the submit fails.
        server.stop();
        click(form, R.id.submit);
        waitUntil(() -> shows(dashboard, "No Internet Connection.") && settled(dashboard));
    }
}
