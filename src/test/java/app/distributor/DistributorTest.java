/*
 * Base for the distributor's screen tests. home() logs in and stores the Dashboard, which tile,
 * drawer, untouchable, rows and leaveBeforeTheReply all read, so each test calls home() before
 * using them. Some helpers drive the app's views. call and signIn skip the app and talk to the
 * test server as another user, to seed data. The timing helpers rely on the server being a
 * monitor: a test that holds synchronized(server) keeps the app's request waiting, so it can act
 * while that request is in flight.
 */
package app.distributor;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import app.AppTest;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;

/** The distributor's screens: logged in as the seeded Distributor 9000000002, whose member is Retailer 9000000003. */
public abstract class DistributorTest extends AppTest {

    /**
     * Set by home() and null until then, so every helper that reads the window needs home() first.
     */
    protected Dashboard dashboard;

    /** Logs in as the distributor: the Dashboard with its home screen. */
    protected Dashboard home() throws Exception {
        return dashboard = login("9000000002", "dist@123");
    }

    /** Clicks a tile of the home screen and returns the screen it shows. */
    protected Fragment tile(int id) throws Exception {
        // Searches the whole decor view by id, so the same call reaches views outside the current
        // fragment, such as the drawer's rows.
        click(dashboard.getWindow().getDecorView(), id);
        return shown(dashboard);
    }

    /** Opens the drawer, clicks one of its rows and returns the screen it shows. */
    protected Fragment drawer(int id) throws Exception {
        click(dashboard.getWindow().getDecorView(), R.id.menu_ll);
        return tile(id);
    }

    /** Calls the server as a user, as the app would: the Multi body with the user's session, from key/value pairs. */
    protected JSONObject call(String userId, String endpoint, String... keysAndValues) throws Exception {
        JSONObject user = server.users.get(userId);
        // userId and tokenNumber go in first, and JSONObject.put replaces a key, so a pair in
        // keysAndValues with the same key overrides them. For example, call("3", "X", "amount",
        // "10") sends {"Multi":{"userId":"3","tokenNumber":…,"amount":"10"}}. An odd number of
        // varargs throws on the last key.
        JSONObject multi = new JSONObject().put("userId", userId).put("tokenNumber", user.optString("tokenNumber"));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            multi.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        String reply = server.handle(endpoint, new JSONObject().put("Multi", multi).toString(), user.optString("authoKey"));
        // The reply must wrap its fields in a Multi object, or getJSONObject throws.
        return new JSONObject(reply).getJSONObject("Multi");
    }

    /** Signs a user in on the server (not in the app), so that call(..) can act for them. */
    protected void signIn(String userId) throws Exception {
        JSONObject user = server.users.get(userId);
        // No auth key is sent here, unlike call(); call() then reads the session from the same
        // users entry.
        server.handle("AppLogin", new JSONObject().put("Multi", new JSONObject().put("mobileNumber", user.getString("mobileNumber"))
                .put("password", user.getString("password"))).toString(), null);
    }

    protected boolean untouchable() {
        // True while the window has FLAG_NOT_TOUCHABLE; tests check that it is cleared once a load
        // or a left screen's reply is done.
        return (dashboard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    /** The screen's list laid out, with its rows, or null while it has no adapter. */
    protected RecyclerView rows(Fragment screen) {
        RecyclerView list = screen.getView().findViewById(R.id.rv);
        // Laid out first, so that its child views exist before rows are counted or read.
        layOut(list);
        return list.getAdapter() == null ? null : list;
    }

    /** Scrolls the list down to its end, as a user reaching the last row, which asks for the next page. */
    protected void scrollDown(Fragment screen) {
        scrollToEnd(rows(screen));
    }

    /** Scrolls to the end while the server is down, then, with it up again, scrolls back there: the next page is asked for again. */
    protected void scrollDownOnceOffline(Fragment screen) throws Exception {
        // The loading footer going hidden marks the end of the failed page request, so the helper
        // knows when to scroll again.
        scrollToEndOnceOffline(rows(screen), () -> screen.getView().findViewById(R.id.loadItemsLayout_recyclerView).getVisibility() != View.VISIBLE);
    }

    /** Waits until a request of the app waits for the server, which the caller holds (synchronized on it). */
    protected static void waitForARequest() throws Exception {
        // A thread is BLOCKED only while it waits for a monitor, here the server the caller holds.
        // The thread is matched by its name.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("HTTP-Dispatcher") && t.getState() == Thread.State.BLOCKED));
    }

    /** Clicks the view with the server held and leaves the screen before the reply, as a user would: Back closes the loading dialog, Back again the screen. */
    protected void leaveBeforeTheReply(View root, int id) throws Exception {
        synchronized (server) {
            click(root, id);
            // Cancelling the dialog stands for the first Back and onBackPressed for the second.
            // Both happen before the lock is released, so the reply can only arrive after the
            // screen is gone.
            ShadowDialog.getLatestDialog().cancel();
            dashboard.onBackPressed();
            shown(dashboard);
        }
    }

    /** Lets the replies already on their way arrive. */
    protected static void settle() throws Exception {
        // There is no event to wait for, so it waits a fixed 500 ms through waitUntil.
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }
}
