/*
 * Base class for the app's Robolectric tests. Before each test it starts a RechargeServer seeded
 * from the same JSON file, on the port written in the app's server string, and after the test it
 * stops that server. Helpers drive the UI by typing, clicking and idling the main looper.
 * waitUntil polls a condition while both the looper and real time move on, because replies arrive
 * asynchronously. change and scrollToEndOnceOffline replace or restart the server during a test,
 * so code must read the server field again rather than keep an older reference.
 */
package app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.UnaryOperator;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.Login.Login;
import app.melterix.recharge.R;
import app.stub.server.RechargeServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric against the stand-in server, started afresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Tests read the requests this server has recorded and may stop it; change() replaces the
     * instance, so an earlier reference goes stale.
     */
    protected RechargeServer server;

    @Before
    public void startServer() throws Exception {
        server = new RechargeServer("stubs/server/seed.json").start(port());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The port of the app's server string. */
    protected static int port() {
        String address = RuntimeEnvironment.getApplication().getString(R.string.server);
        // Parses the text after the first colon, so "host:8080" gives 8080; the port must be the
        // only text after that colon.
        return Integer.parseInt(address.substring(address.indexOf(':') + 1));
    }

    /** Starts the server afresh, each reply of the endpoint passed through the change. */
    protected void change(String endpoint, UnaryOperator<String> change) throws Exception {
        // The old server is stopped first so the new one can take the same port the app calls.
        server.stop();
        server = new RechargeServer("stubs/server/seed.json") {
            @Override
            public synchronized String handle(String name, String body, String auth) {
                // The change receives the reply already built from the seed data; replies of every
                // other endpoint pass through unchanged.
                String reply = super.handle(name, body, auth);
                return name.equals(endpoint) ? change.apply(reply) : reply;
            }
        }.start(port());
    }

    /** Scrolls to the end while the server is down and, once the app has taken the failure, with it up again: the next page is asked for again. */
    protected void scrollToEndOnceOffline(RecyclerView list, Callable<Boolean> failed) throws Exception {
        server.stop();
        scrollToEnd(list);
        // The caller's condition signals that the app has handled the failure, for example that
        // its loading state has ended.
        waitUntil(failed);
        server.start(port());
        // Scrolling back to the top first makes the second scrollToEnd a real move to the end;
        // from the end, a further scroll down would not move the list.
        layOut(list).scrollBy(0, -100000);
        scrollToEnd(list);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the main-looper tasks due within the next 10 ms, so callbacks the app has
            // posted run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Sleeping lets real time pass for work that is not on the main looper, such as the
            // server's replies.
            Thread.sleep(10);
        }
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a shown text view of the activity's window or of its latest dialog contains the text. */
    protected static boolean shows(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return contains(activity.getWindow().getDecorView(), text)
                || (dialog != null && dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text));
    }

    private static boolean contains(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, because this check comes before the
        // recursion into children.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The activity that the given one started last, created and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // A one-element array, because the lambda may capture only effectively final locals but
        // can still write into one.
        final Intent[] started = new Intent[1];
        // Each getNextStartedActivity call removes the intent it returns, so an intent consumed
        // here is not seen again by a later call.
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!started[0].getComponent().getClassName().equals(type.getName())) {
            fail("started " + started[0].getComponent().getClassName());
        }
        // Robolectric does not launch started activities on its own, so the activity is built here
        // from the recorded intent, which keeps its extras.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Logs in from the launcher activity and returns the Dashboard it opens. */
    protected static Dashboard login(String mobile, String password) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        View root = login.getWindow().getDecorView();
        type(root, R.id.Username, mobile);
        type(root, R.id.pswd, password);
        click(root, R.id.submit_login);
        return next(login, Dashboard.class);
    }

    /** Lays the list out at a phone's size, so that its rows exist. */
    protected static RecyclerView layOut(RecyclerView list) {
        // Both specs are EXACTLY, so the list measures 480 by 800 whatever its content; the list
        // is returned so calls can be chained.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    protected static View row(RecyclerView list, int position) {
        // The first layout pass gives the list a size; the second carries out the requested
        // scroll, so the holder at that position is bound.
        layOut(list).scrollToPosition(position);
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static int count(RecyclerView list) {
        // A missing list or adapter counts as zero rows, so waits can poll before the fragment has
        // set its adapter.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Scrolls the list down to its end, as a user reaching the last row, which asks for the next page. */
    protected static void scrollToEnd(RecyclerView list) {
        layOut(list).scrollBy(0, 100000);
    }

    /** Whether the latest dialog shown, a screen's loading dialog, is still up. */
    protected static boolean loading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Taps the date field and confirms the picker on the day it opens with (today). */
    protected static void pickToday(View root, int field) {
        click(root, field);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Fragment shown(Dashboard dashboard) {
        // Idling first commits pending fragment transactions, so the lookup in the frame finds the
        // fragment that was just shown.
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.frame);
    }
}
