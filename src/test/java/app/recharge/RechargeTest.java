/*
 * Base class of the recharge screen tests. It adds to AppTest's login, server and wait helpers the
 * steps these screens share: opening a tile, picking an operator, reading text, and seeding
 * recharges straight on the server without the UI. It also resets the static history tab before
 * each test so tests do not depend on their order.
 */
package app.recharge;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;

import app.AppTest;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.RechargeHistoryFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the Retailer's recharge screens. */
public abstract class RechargeTest extends AppTest {

    @Before
    public void defaultTab() {
        // The history's tab is static and would carry over from an earlier test.
        RechargeHistoryFragment.selectedTab = null;
    }

    /** Logs in and clicks a tile of the home screen or a row of the drawer. */
    protected static Dashboard open(String mobile, String password, int id) throws Exception {
        Dashboard dashboard = login(mobile, password);
        shown(dashboard); // adds the home screen, whose tiles are clicked
        click(dashboard.getWindow().getDecorView(), id);
        return dashboard;
    }

    protected static View view(Dashboard dashboard) {
        // Returns the current fragment's root view. The fragment changes as the app moves between
        // screens, so callers fetch the view again after each navigation.
        return shown(dashboard).getView();
    }

    /** Picks the spinner's row, as a user's tap does, and waits until it shows that operator. */
    protected static void pick(View root, int position, String name) throws Exception {
        Spinner spinner = root.findViewById(R.id.operator);
        // setSelection alone does not prove that the row has been drawn. The wait checks the shown
        // label, and the main looper is then drained so that pending callbacks have run before the
        // form is filled.
        spinner.setSelection(position);
        waitUntil(() -> spinner.getSelectedView() != null && text(spinner.getSelectedView(), R.id.textView).equals(name));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks the server, as the logged-in user's app does, and checks that it answers Success. */
    protected void call(String userId, String endpoint, JSONObject multi) throws Exception {
        JSONObject user = server.users.get(userId);
        // The request carries userId and tokenNumber inside Multi and the authoKey beside it.
        // These are taken from the server's own record of that user, so no login through the UI is
        // needed.
        multi.put("userId", userId).put("tokenNumber", user.getString("tokenNumber"));
        assertEquals("Success", new JSONObject(server.handle(endpoint, new JSONObject().put("Multi", multi).toString(),
                user.getString("authoKey"))).getJSONObject("Multi").getString("response"));
    }

    protected void recharge(String userId, String operatorId, String number, String amount) throws Exception {
        // Seeds one recharge. For example, recharge("4", "1", "9800000010", "10") records it for
        // user 4 under operator 1.
        call(userId, "OperatorRecharge", new JSONObject().put("operator", operatorId).put("mobileNumber", number).put("amount", amount));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
