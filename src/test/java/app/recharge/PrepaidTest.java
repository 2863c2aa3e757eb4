/*
 * Covers the prepaid form: a recharge charged to the balance, the form's own checks, a reply that
 * lands after the screen is closed, and the plan and offer pickers that write an amount back into
 * the form. The pickers open as separate activities, found with next(). Their choice is read
 * through the static amountField of PrepaidFragment or DthFragment, and each picker activity must
 * finish after a tap. tabs and pickPlan are local helpers for the plan browser's tab strip and its
 * one-plan lists.
 */
package app.recharge;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.melterix.recharge.Activity.Browse_Plans;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.Activity.Offers;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.BrowsePlansFragment;
import app.melterix.recharge.fragment.DthFragment;
import app.melterix.recharge.fragment.PrepaidFragment;
import app.melterix.recharge.fragment.RetailerMenuFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PrepaidTest extends RechargeTest {

    @Test
    public void prepaidRechargeTakesTheAmountFromTheBalance() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.prepaid);
        View form = view(dashboard);
        pick(form, 1, "Jio");
        type(form, R.id.number, "9876543210");
        type(form, R.id.amount, "199");
        click(form, R.id.submit);

        waitUntil(() -> shown(dashboard) instanceof RetailerMenuFragment);
        // 2500 less 199 leaves 2301, and the same figure must show on screen and be stored for
        // user "4". Jio, at spinner row 1, reaches the server as operator id 2.
        assertEquals("2301.00", dashboard.balanceText.getText().toString());
        JSONObject recharge = server.recharges.get(0);
        assertEquals("2", recharge.getString("operatorId"));
        assertEquals("9876543210", recharge.getString("mobileNumber"));
        assertEquals(2301, server.users.get("4").getDouble("currentBalance"), 0);
    }

    @Test
    public void rechargeAnsweredAfterLeavingTheScreen() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.prepaid);
        View form = view(dashboard);
        pick(form, 1, "Jio");
        type(form, R.id.number, "9876543210");
        type(form, R.id.amount, "199");
        Fragment screen = shown(dashboard);
        // Submitting and pressing back while the server's lock is held means the reply comes only
        // after the form's fragment is detached, that is, once its context is null. The app must
        // then still clear loading and end on the menu.
        synchronized (server) { // the server answers once the screen is left
            form.findViewById(R.id.submit).performClick();
            dashboard.onBackPressed();
            waitUntil(() -> screen.getContext() == null);
        }
        waitUntil(() -> !loading() && !server.recharges.isEmpty());
        assertTrue(shown(dashboard) instanceof RetailerMenuFragment);
    }

    @Test
    public void checksAndServerFailures() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.prepaid);
        View form = view(dashboard);
        pick(form, 0, "Airtel");
        // The checks run in a fixed order, and each stops the submit: empty number, number not 10
        // digits, empty amount. Each message is asserted without a wait, so these checks act
        // before any request.
        click(form, R.id.submit);
        assertTrue(shows(dashboard, "Please enter your mobile number."));
        type(form, R.id.number, "98765");
        click(form, R.id.submit);
        assertTrue(shows(dashboard, "Mobile no. should be of 10 digits."));
        type(form, R.id.number, "9876543210");
        click(form, R.id.submit);
        assertTrue(shows(dashboard, "Please enter some amount."));

        // 5000 passes the form's checks but exceeds the 2500 balance. The refusal is awaited, the
        // form stays open and no recharge is recorded.
        type(form, R.id.amount, "5000");
        click(form, R.id.submit);
        waitUntil(() -> shows(dashboard, "Insufficient balance."));
        assertTrue(shown(dashboard) instanceof PrepaidFragment);
        assertTrue(server.recharges.isEmpty());
    }

    @Test
    public void browsedPlanFillsTheAmountForPrepaidAndDth() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.prepaid);
        pick(view(dashboard), 0, "Airtel");
        click(view(dashboard), R.id.browse);
        Browse_Plans plans = next(dashboard, Browse_Plans.class);
        // Row 3 of the circle list is Delhi NCR. Tapping its label loads the plan fragment into
        // the plans activity's frame.
        View circle = row(plans.findViewById(R.id.rv), 3);
        assertEquals("Delhi NCR", text(circle, R.id.state_code));
        circle.findViewById(R.id.state_code).performClick();
        waitUntil(() -> plans.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof BrowsePlansFragment);
        assertEquals("[Unlimited, Data, Talktime]", tabs(plans));
        pickPlan(plans, 2, "100");
        assertEquals("100", PrepaidFragment.amountField.getText().toString());

        // Going back returns to the home screen so the DTH tile can be opened for the second half.
        dashboard.onBackPressed();
        click(view(dashboard), R.id.dth_);
        pick(view(dashboard), 0, "Airtel Digital TV");
        click(view(dashboard), R.id.browse);
        Browse_Plans dth = next(dashboard, Browse_Plans.class);
        waitUntil(() -> dth.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof BrowsePlansFragment);
        // Only this operator's plan types, none of the prepaid screen's.
        assertEquals("[Value Pack, Long Term]", tabs(dth));
        pickPlan(dth, 1, "1050");
        assertEquals("1050", DthFragment.amountField.getText().toString());
    }

    @Test
    public void aFailedPlanRequestClosesTheDialogWithAMessage() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.prepaid);
        pick(view(dashboard), 0, "Airtel");
        click(view(dashboard), R.id.browse);
        Browse_Plans plans = next(dashboard, Browse_Plans.class);
        // The server stops only after the circle list is shown, so the call that fails is the plan
        // request itself. It must end loading and leave a toast.
        server.stop();
        row(plans.findViewById(R.id.rv), 3).findViewById(R.id.state_code).performClick();
        waitUntil(() -> !loading());
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the plan browser's tab strip, one TextView per plan type, as a bracketed list; for
     * example, three tabs give "[Unlimited, Data, Talktime]".
     */
    private static String tabs(Browse_Plans plans) {
        LinearLayout tabs = plans.findViewById(R.id.ll);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            names.append(i == 0 ? "" : ", ").append(((TextView) tabs.getChildAt(i)).getText());
        }
        return "[" + names + "]";
    }

    /** Switches to the plan type's tab and taps the amount of its only plan. */
    private static void pickPlan(Browse_Plans plans, int tab, String amount) throws Exception {
        ((LinearLayout) plans.findViewById(R.id.ll)).getChildAt(tab).performClick();
        // The wait looks up the frame's fragment again on every check and passes once that
        // fragment's view exists and its list holds exactly one plan.
        waitUntil(() -> {
            View list = plans.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
            return list != null && count((RecyclerView) list.findViewById(R.id.rv)) == 1;
        });
        RecyclerView list = plans.getSupportFragmentManager().findFragmentById(R.id.frame).getView().findViewById(R.id.rv);
        TextView button = row(list, 0).findViewById(R.id.amount);
        // The amount button shows a currency sign and a space before the number. Tapping it must
        // close the plans activity.
        assertEquals("\u20B9 " + amount, button.getText().toString());
        button.performClick();
        assertTrue(plans.isFinishing());
    }

    @Test
    public void pickedOfferFillsTheAmount() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.prepaid);
        View form = view(dashboard);
        pick(form, 0, "Airtel");
        type(form, R.id.number, "9876543210");
        click(form, R.id.our_offer);
        Offers offers = next(dashboard, Offers.class);
        RecyclerView list = offers.findViewById(R.id.rv);
        // The wait covers both offer rows. The first offer's amount, 155, is copied into the
        // prepaid form.
        waitUntil(() -> count(list) == 2);
        View offer = row(list, 0);
        assertTrue(text(offer, R.id.details).startsWith("Unlimited calls and 1GB"));
        offer.findViewById(R.id.amount).performClick();
        assertEquals("155", PrepaidFragment.amountField.getText().toString());
        assertTrue(offers.isFinishing());
    }
}
