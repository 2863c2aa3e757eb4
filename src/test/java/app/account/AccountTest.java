/*
 * Adds to AppTest the steps the account screens share: opening a drawer row and taking the
 * fragment it shows, reading the row count of a fragment's rv list, picking spinner entries, and
 * seeding ledger entries into the running server.
 */
package app.account;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.widget.Spinner;

import org.json.JSONObject;

import java.time.Duration;

import app.AppTest;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the account screens' tests: drawer rows, lists, spinners and the loading state. */
public abstract class AccountTest extends AppTest {

    /** Clicks the drawer row and returns the fragment it shows. */
    static Fragment open(Dashboard dashboard, int row) {
        click(dashboard.getWindow().getDecorView(), row);
        return shown(dashboard);
    }

    static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.rv);
    }

    static int rows(Fragment fragment) {
        return count(list(fragment));
    }

    /** Whether the loading dialog is down and the window takes touches again. */
    static boolean settled(Activity activity) {
        // Both must hold: the dialog is gone and the FLAG_NOT_TOUCHABLE bit is clear in the window
        // flags.
        return !loading()
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    /** Picks a spinner entry and lets the selection callback run. */
    static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idling 100 ms of looper time runs the selection callback before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** One ledger entry of the user, as the server writes it. */
    void ledger(String userId, String wallet, String to, String amount) throws Exception {
        // DATE_TIME is the current time in seconds, so a search from today to today includes the
        // entry; tests may change other fields on the stored object afterwards.
        server.ledger.add(new JSONObject().put("userId", userId).put("wallet", wallet).put("PAYMENT_TO", to).put("STATUS", "Success")
                .put("DATE_TIME", String.valueOf(System.currentTimeMillis() / 1000)).put("USERBALANCE", "900.00")
                .put("CREDIT_DEBIT", "DEBIT").put("TRANSFERTYPE", "PRE-PAID").put("AMOUNT", amount).put("MOBILENUMBER", "9876543210"));
    }
}
