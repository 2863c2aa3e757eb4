/*
 * Holds helpers shared by the dashboard tests. text reads a TextView's current text by id. The
 * drawer waits advance the drawer's slide by hand until it reaches the wanted state.
 */
package app.dashboard;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

import app.AppTest;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;

/** Dashboard helpers shared by this package's tests. */
public abstract class DashboardScreens extends AppTest {

    public static String text(Activity activity, int id) {
        // The view with this id must exist in the activity and be a TextView, or the lookup or the
        // cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps the menu and waits until the drawer has slid open. The drawer slides in computeScroll,
     * which a frame's draw calls; Robolectric draws no frames, so the wait calls it.
     */
    protected static void openDrawer(Dashboard dashboard) throws Exception {
        click(dashboard.getWindow().getDecorView(), R.id.menu_ll);
        waitUntil(() -> {
            // Each poll advances the slide by one step until the drawer counts as open.
            dashboard.drawerLayout.computeScroll();
            return dashboard.drawerLayout.isDrawerOpen(Gravity.START);
        });
    }

    /** Waits until the drawer has slid closed (see openDrawer). */
    protected static void drawerCloses(Dashboard dashboard) throws Exception {
        waitUntil(() -> {
            dashboard.drawerLayout.computeScroll();
            return !dashboard.drawerLayout.isDrawerVisible(Gravity.START);
        });
    }
}
