package app.login;

import org.junit.Test;

import app.AppTest;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.fragment.RetailerMenuFragment;

import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

    @Test
    public void retailerLogsIn() throws Exception {
        Dashboard dashboard = login("9000000004", "ret@456");
        assertTrue(shown(dashboard) instanceof RetailerMenuFragment);
    }
}
