package app.recharge;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import app.AppTest;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.RechargeHistoryFragment;

import static org.junit.Assert.assertEquals;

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
        shown(dashboard);
        click(dashboard.getWindow().getDecorView(), id);
        return dashboard;
    }

    protected static View view(Dashboard dashboard) {
        return shown(dashboard).getView();
    }

    /** Picks the spinner's row, as a user's tap does, and waits until it shows that operator. */
    protected static void pick(View root, int position, String name) throws Exception {
        Spinner spinner = root.findViewById(R.id.operator);
        spinner.setSelection(position);
        waitUntil(() -> spinner.getSelectedView() != null
                && ((TextView) spinner.getSelectedView().findViewById(R.id.textView)).getText().toString().equals(name));
    }

    protected static boolean loading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Lays the list out at a phone's size, so that its rows exist. */
    protected static RecyclerView rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    protected static View row(RecyclerView list, int position) {
        rows(list).scrollToPosition(position);
        rows(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls the list to its end, as a user's fling does. */
    protected static void scrollToEnd(RecyclerView list) {
        rows(list).scrollBy(0, 100000);
    }

    /** Has the server take a recharge for the logged-in user, as the app's screens ask it to. */
    protected void recharge(String userId, String operatorId, String number, String amount) throws Exception {
        JSONObject user = server.users.get(userId);
        JSONObject body = new JSONObject().put("Multi", new JSONObject().put("userId", userId).put("operator", operatorId)
                .put("mobileNumber", number).put("amount", amount).put("tokenNumber", user.getString("tokenNumber")));
        assertEquals("Success", new JSONObject(server.handle("OperatorRecharge", body.toString(), user.getString("authoKey")))
                .getJSONObject("Multi").getString("response"));
    }

    protected static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }
}
