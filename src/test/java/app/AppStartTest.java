/*
 * Checks that the package's launch intent names the Login activity, and that Login, built from
 * that intent, shows its credential fields and its submit, sign-up, forgot-password and
 * remember-me controls.
 */
package app;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.melterix.recharge.Login.Login;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;

public class AppStartTest extends AppTest {

    @Test
    public void launcherStartsLoginWithItsFieldsAndButtons() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("app.melterix.recharge");
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its layout exists before
        // the views are looked up.
        Login login = Robolectric.buildActivity(Login.class, launch).setup().get();
        for (int id : new int[]{R.id.Username, R.id.pswd, R.id.submit_login, R.id.signup, R.id.forgot_pswd, R.id.remember_me}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
    }
}
