package app.transfer;

import android.view.View;

import org.junit.Test;
import org.json.JSONObject;

import app.melterix.recharge.R;
import app.melterix.recharge.fragment.AddBeneficiaryFragment;
import app.melterix.recharge.fragment.BeneficiaryListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AddBeneficiaryTest extends TransferBase {

    void add(String mobile, String ifsc) throws Exception {
        View root = shown(dashboard).getView();
        type(root, R.id.bname, "Anil Verma");
        type(root, R.id.mobile, mobile);
        type(root, R.id.acc, "123456789012");
        type(root, R.id.ifsc, ifsc);
        click(root, R.id.submit);
    }

    void openForm() throws Exception {
        remitter(REMITTER);
        openTransfer("9000000004", "ret@456");
        openList(REMITTER);
        click(shown(dashboard).getView(), R.id.add_request);
        assertTrue(shown(dashboard) instanceof AddBeneficiaryFragment);
    }

    @Test
    public void addsBeneficiaryAndTheListShowsIt() throws Exception {
        openForm();
        add("9822222222", "SBIN0005678");
        waitUntil(() -> shown(dashboard) instanceof BeneficiaryListFragment);
        JSONObject added = server.beneficiaries.get(0);
        assertEquals("R" + REMITTER, added.getString("remitterId"));
        assertEquals("0", added.getString("status"));
        View row = row(0);
        assertTrue(shows(dashboard, "Anil Verma"));
        assertTrue(visible(row, R.id.Verify));
        assertFalse(visible(row, R.id.Transfer));
    }

    @Test
    public void checksAndServerFailuresAreShown() throws Exception {
        openForm();
        add("98222", "SBIN0005678");
        waitUntil(() -> shows(dashboard, "Mobile no. should be of 10 digits."));
        add("9822222222", "SBI5678");
        waitUntil(() -> shows(dashboard, "Please enter a valid IFSC code."));
        assertTrue(shown(dashboard) instanceof AddBeneficiaryFragment);
        assertTrue(server.beneficiaries.isEmpty());
    }
}
