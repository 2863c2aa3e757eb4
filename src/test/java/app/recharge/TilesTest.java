/*
 * Checks that the datacard tile opens its own form with its heading, and that each remaining tile
 * opens the placeholder screen. The test goes back to the menu between tiles so that each click
 * finds its tile on the home screen.
 */
package app.recharge;

import org.junit.Test;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.ComingSoonFragment;
import app.melterix.recharge.fragment.DatacardFragment;
import app.melterix.recharge.fragment.RetailerMenuFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TilesTest extends RechargeTest {

    @Test
    public void showOnlyTilesOpenTheirScreens() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.data_card);
        assertTrue(shown(dashboard) instanceof DatacardFragment);
        assertEquals("Datacard Recharge", dashboard.headingText.getText().toString());
        for (int tile : new int[]{R.id.aps, R.id.pan, R.id.hotel, R.id.bus, R.id.train, R.id.landline, R.id.insurance}) {
            dashboard.onBackPressed();
            assertTrue(shown(dashboard) instanceof RetailerMenuFragment);
            click(view(dashboard), tile);
            assertTrue(shown(dashboard) instanceof ComingSoonFragment);
        }
    }
}
