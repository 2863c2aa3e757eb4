package app.account;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.AppTest;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the account screens' tests: drawer rows, lists, spinners and the loading state. */
public abstract class AccountTest extends AppTest {

    /** Spinners report a selection after layout, as on a device, not at once inside setSelection. */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Clicks the drawer row and returns the fragment it shows. */
    static Fragment open(Dashboard dashboard, int row) {
        click(dashboard.getWindow().getDecorView(), row);
        return shown(dashboard);
    }

    static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.rv);
    }

    static int rows(Fragment fragment) {
        RecyclerView.Adapter adapter = list(fragment).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Whether the loading dialog is down and the window takes touches again. */
    static boolean settled(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog == null || !dialog.isShowing())
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    /** Lays the list out in a small window and scrolls it down to its end, as a user's swipe does. */
    static void scrollToEnd(Fragment fragment) {
        RecyclerView rv = list(fragment);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 300);
        rv.scrollBy(0, 100000);
    }

    /** Picks a spinner entry and lets the selection callback run. */
    static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** One ledger entry of the user, as the server writes it. */
    void ledger(String userId, String wallet, String to, String amount) throws Exception {
        server.ledger.add(new JSONObject().put("userId", userId).put("wallet", wallet).put("PAYMENT_TO", to).put("STATUS", "Success")
                .put("DATE_TIME", String.valueOf(System.currentTimeMillis() / 1000)).put("USERBALANCE", "900.00")
                .put("CREDIT_DEBIT", "DEBIT").put("TRANSFERTYPE", "PRE-PAID").put("AMOUNT", amount).put("MOBILENUMBER", "9876543210"));
    }
}
