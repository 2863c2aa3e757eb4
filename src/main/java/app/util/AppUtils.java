/*
 * Static helpers that take a context or activity: they read the device's Android ID, hide the soft
 * keyboard, check network connectivity and show a toast.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class AppUtils {

    /**
     * Reads ANDROID_ID from Settings.Secure through the context's content resolver.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * The window token comes from the focused view, so when nothing has focus no call is made and
     * the keyboard stays as it is.
     */
    public static void hideKeyboard(Activity context) {
        // Check if no view has focus:

        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (context.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(context.getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        // True only when the active network is connected, not while it connects or has lost it.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * duration is passed straight to Toast, normally Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
