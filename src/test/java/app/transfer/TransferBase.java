/*
 * Shared setup for the money-transfer tests. Helpers put remitters and beneficiaries straight into
 * the server's lists before the app loads them, then log in, open the transfer tile, look a
 * remitter up, and reach list rows and the OTP, amount and validate dialogs. openTransfer has to
 * run first, because every UI helper reads the dashboard field that it sets. The dialog helpers
 * look only at the latest dialog, so a dialog that is closed or of another type gives null.
 */
package app.transfer;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import app.AppTest;
import app.adapter.recharge.BeneficiaryAdapter;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.BeneficiaryListFragment;

/** Opens the money-transfer tile as a retailer and puts remitters and beneficiaries in the server's state. */
abstract class TransferBase extends AppTest {

    /**
     * The remitter's mobile in every transfer test; it has ten digits, which the remitter checks
     * require.
     */
    static final String REMITTER = "9811111111";

    /**
     * Set by openTransfer and null until then.
     */
    Dashboard dashboard;

    /** Logs in and taps the home screen's money-transfer tile. */
    Dashboard openTransfer(String mobile, String password) throws Exception {
        dashboard = login(mobile, password);
        click(shown(dashboard).getView(), R.id.moneytransfer);
        return dashboard;
    }

    /**
     * Adds a remitter that is already verified straight to the server, skipping registration and
     * its OTP. Its id is R followed by the mobile, for example R9811111111, and beneficiary copies
     * that id into remitterId.
     */
    JSONObject remitter(String mobile) throws Exception {
        JSONObject rem = new JSONObject().put("id", "R" + mobile).put("mobile", mobile).put("verified", true)
                .put("name", "Ravi").put("surname", "Kumar").put("pincode", "400001");
        server.remitters.add(rem);
        return rem;
    }

    /**
     * The status is passed as text ("1" verified, "0" not). The bank is the first four characters
     * of ifsc, for example SBIN from SBIN0005678, so an ifsc shorter than four characters makes
     * substring throw.
     */
    JSONObject beneficiary(JSONObject rem, String id, String status, String account, String ifsc) throws Exception {
        JSONObject b = new JSONObject().put("id", id).put("remitterId", rem.getString("id")).put("name", "Anil Verma")
                .put("mobile", "9822222222").put("account", account).put("bank", ifsc.substring(0, 4)).put("ifsc", ifsc)
                .put("status", status).put("last_success_date", "").put("last_success_name", "")
                .put("last_success_imps", "").put("imps", "1");
        server.beneficiaries.add(b);
        return b;
    }

    /** Types the remitter's mobile on RemitterMobileFragment and submits it. */
    void lookUp(String mobile) throws Exception {
        View root = shown(dashboard).getView();
        type(root, R.id.mobile, mobile);
        click(root, R.id.submit);
    }

    /** Looks the remitter up and waits for the beneficiary list. */
    void openList(String mobile) throws Exception {
        lookUp(mobile);
        waitUntil(() -> shown(dashboard) instanceof BeneficiaryListFragment);
    }

    /** The list's row at the position, laid out. */
    View row(int position) {
        // Works only while the shown fragment has a RecyclerView with id rv, such as the
        // beneficiary list.
        return row((RecyclerView) shown(dashboard).getView().findViewById(R.id.rv), position);
    }

    static boolean visible(View root, int id) {
        // True only for VISIBLE, so INVISIBLE and GONE both count as hidden; it throws if the id
        // is not in the tree.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The root of the shown dialog of the given type, or null. */
    static View dialog(Class<? extends Dialog> type) {
        // Only the most recent dialog is checked, so an older dialog that is still showing is not
        // found.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return type.isInstance(dialog) && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Waits for the shared OTP (or amount) dialog and returns its heading. */
    String otpDialogHeading() throws Exception {
        // The wait is needed because the dialog can open only after a server reply, as happens
        // after a resend.
        waitUntil(() -> dialog(BeneficiaryAdapter.OtpDialog.class) != null);
        return ((TextView) dialog(BeneficiaryAdapter.OtpDialog.class).findViewById(R.id.heading)).getText().toString();
    }

    /** Types into the shown OTP dialog and taps OK. */
    void enter(String text) {
        // If no OtpDialog is showing, root is null and typing fails, so callers open the dialog
        // first.
        View root = dialog(BeneficiaryAdapter.OtpDialog.class);
        type(root, R.id.otp, text);
        click(root, R.id.ok_btn);
    }
}
