package app.dashboard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Add money. The UPI payment app is stand-in 3 of shared/PLAN.md, played here: an installed activity that
 * resolves upi://pay (in a Google Pay package, one of those the screen offers), and its answer delivered to
 * Dashboard as the activity result with a "response" extra. It answers unpaid unless a test's own call says paid.
 */
public class AddMoneyTest extends DashboardScreens {

    private static void installUpiApp() {
        // Without this registration the screen finds no payment app, which
        // addMoneyAsksForAnAmountAndAUpiApp relies on by never calling it.
        ComponentName app = new ComponentName("com.google.android.apps.nbu.paisa.user", "com.google.PayActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The DEFAULT category is added because implicit VIEW intents resolve only to filters that
        // carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("upi");
        packages.addIntentFilterForActivity(app, filter);
    }

    /** The payment hand-off to a UPI app (a chooser started for a result), or null if there is none yet. */
    private static ShadowActivity.IntentForResult handOff(Dashboard dashboard) {
        ShadowActivity.IntentForResult started;
        // getNextStartedActivityForResult consumes each entry. Non-chooser starts are discarded
        // here, and a chooser returned once cannot be found by a later call.
        while ((started = shadowOf(dashboard).getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_CHOOSER.equals(started.intent.getAction())) {
                return started;
            }
        }
        return null;
    }

    /** The upi://pay link the UPI app gets with the hand-off. */
    private static Uri link(ShadowActivity.IntentForResult handOff) {
        return ((Intent) handOff.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
    }

    /** The UPI app answers for the order it was handed: unpaid. */
    private static void upiAnswers(Dashboard dashboard, ShadowActivity.IntentForResult handOff) {
        upiAnswers(dashboard, handOff, "FAILURE");
    }

    private static void upiAnswers(Dashboard dashboard, ShadowActivity.IntentForResult handOff, String status) {
        // tr carries the order id, and both txnId and txnRef are built from it. For order 42 the
        // failure reply reads txnId=UPI42&responseCode=00&Status=FAILURE&txnRef=42.
        String order = link(handOff).getQueryParameter("tr");
        Intent answer = new Intent().putExtra("response", "txnId=UPI" + order + "&responseCode=00&Status=" + status + "&txnRef=" + order);
        // The result is delivered against the chooser intent Dashboard started, with RESULT_OK
        // even for an unpaid answer. Only the Status field carries the outcome.
        shadowOf(dashboard).receiveResult(handOff.intent, Activity.RESULT_OK, answer);
    }

    private static ShadowActivity.IntentForResult waitForHandOff(Dashboard dashboard) throws Exception {
        // A one-slot array lets the lambda keep the hand-off it found, since a lambda cannot
        // assign a local variable. Because handOff consumes what it finds, the value from the
        // successful poll must be kept.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (started[0] = handOff(dashboard)) != null);
        return started[0];
    }

    /** Asks for the first preset amount, 1000, from the retailer's home. */
    private static void submitThePresetAmount(Dashboard dashboard) throws Exception {
        // The tap goes to the addmoney tile of the fragment shown on the retailer's home, and the
        // add-money screen then becomes the shown fragment.
        click(shown(dashboard).getView(), R.id.addmoney);
        View screen = shown(dashboard).getView();
        click(screen, R.id.rl1);
        click(screen, R.id.submit);
    }

    /** Pays the first preset amount, 1000, from the retailer's home: the hand-off to the UPI app. */
    private static ShadowActivity.IntentForResult payThePresetAmount(Dashboard dashboard) throws Exception {
        submitThePresetAmount(dashboard);
        return waitForHandOff(dashboard);
    }

    private JSONObject lastOrder() {
        // The newest order is the last in server.orders. The list must be non-empty, as it is
        // after any submit that reached the server.
        return server.orders.get(server.orders.size() - 1);
    }

    @Test
    public void aPresetAmountPaidByUpiRaisesTheBalance() throws Exception {
        installUpiApp();
        Dashboard dashboard = login("9000000004", "ret@456");
        ShadowActivity.IntentForResult handOff = payThePresetAmount(dashboard);
        // am and pa are compared as one string, so a failure shows both values.
        assertEquals("1000 merchant@examplebank", link(handOff).getQueryParameter("am") + " " + link(handOff).getQueryParameter("pa"));
        upiAnswers(dashboard, handOff, "SUCCESS");
        // The shown balance must rise by the 1000 paid, to 3500.00.
        waitUntil(() -> text(dashboard, R.id.balance).equals("3500.00"));
        waitUntil(() -> shows(dashboard, "Rs 1000.00 added to your wallet."));
        assertEquals(3500.0, server.users.get("4").getDouble("currentBalance"), 0);
        assertEquals("Success", lastOrder().getString("status"));
    }

    @Test
    public void anUnpaidAnswerLeavesTheBalance() throws Exception {
        installUpiApp();
        Dashboard dashboard = login("9000000002", "dist@123");
        openDrawer(dashboard);
        // The distributor reaches add money through the drawer row rather than a home tile.
        click(dashboard.findViewById(R.id.drawer), R.id.addmoney);
        View screen = shown(dashboard).getView();
        type(screen, R.id.amount, "750");
        click(screen, R.id.submit);
        // The two-argument upiAnswers answers FAILURE, so no balance change is expected.
        upiAnswers(dashboard, waitForHandOff(dashboard));
        waitUntil(() -> shows(dashboard, "Payment failed; no amount was added."));
        assertEquals("50000.00", text(dashboard, R.id.balance));
        assertEquals(50000.0, server.users.get("2").getDouble("currentBalance"), 0);
        // The order is still recorded, with status Failure and the typed amount stored as a
        // number.
        assertEquals("Failure 750.0", lastOrder().getString("status") + " " + lastOrder().getDouble("amount"));
    }

    @Test
    public void anAnswerWithoutAResponseShowsAMessage() throws Exception {
        installUpiApp();
        Dashboard dashboard = login("9000000004", "ret@456");
        // An empty Intent carries no response extra: the case where no payment status comes back.
        shadowOf(dashboard).receiveResult(payThePresetAmount(dashboard).intent, Activity.RESULT_OK, new Intent());
        waitUntil(() -> shows(dashboard, "Payment status not received."));
    }

    @Test
    public void aFailedPaymentUpdateShowsAMessage() throws Exception {
        installUpiApp();
        Dashboard dashboard = login("9000000004", "ret@456");
        ShadowActivity.IntentForResult handOff = payThePresetAmount(dashboard);
        // The server stops after the order exists, so only the status update that follows the
        // successful answer fails.
        server.stop();
        upiAnswers(dashboard, handOff, "SUCCESS");
        waitUntil(() -> shows(dashboard, "Payment status could not be updated."));
    }

    @Test
    public void addMoneyAsksForAnAmountAndAUpiApp() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        click(shown(dashboard).getView(), R.id.addmoney);
        View screen = shown(dashboard).getView();
        // A submit with no amount gives the amount message. rl2 then picks a preset amount, and
        // with no payment app installed the screen stops at its no-app message and starts no
        // chooser.
        click(screen, R.id.submit);
        waitUntil(() -> shows(dashboard, "Please enter some amount."));
        click(screen, R.id.rl2);
        click(screen, R.id.submit);
        waitUntil(() -> shows(dashboard, "You don't have any UPI app."));
        assertNull(handOff(dashboard));
    }

    @Test
    public void anAnswerWithoutItsWrapperEndsTheLoadingState() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        // change rewrites the server's reply for GenerateUpiToken. "{}" is valid JSON but lacks
        // the wrapper object, and the loading state must still end.
        change("GenerateUpiToken", reply -> "{}");
        submitThePresetAmount(dashboard);
        waitUntil(() -> !loading());
    }

    @Test
    public void anAnswerWithoutTheOrderIdShowsAMessage() throws Exception {
        // Renaming the OrderId key keeps the reply's shape but drops the order id.
        change("GenerateUpiToken", reply -> reply.replace("OrderId", "order"));
        Dashboard dashboard = login("9000000004", "ret@456");
        submitThePresetAmount(dashboard);
        waitUntil(() -> !loading() && shows(dashboard, "Something went wrong. Please try again."));
    }

    @Test
    public void anOrderWithTheServerDownShowsAMessage() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        server.stop();
        submitThePresetAmount(dashboard);
        waitUntil(() -> !loading() && shows(dashboard, "Something went wrong. Please try again."));
    }

    @Test
    public void anOrderAnsweredAfterTheScreenIsLeftStartsNoPayment() throws Exception {
        installUpiApp();
        Dashboard dashboard = login("9000000004", "ret@456");
        click(shown(dashboard).getView(), R.id.addmoney);
        View screen = shown(dashboard).getView();
        click(screen, R.id.rl1);
        // Pressing and popping in one step means the order's reply arrives after the screen is
        // gone. The app must then start no payment, so handOff finds nothing.
        screen.findViewById(R.id.submit).performClick();
        dashboard.getSupportFragmentManager().popBackStackImmediate();
        waitUntil(() -> !loading());
        assertNull(handOff(dashboard));
    }
}
