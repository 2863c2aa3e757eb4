package app.dashboard.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.database.CustomDialog;
import app.database.FontUtil;
import app.util.AppUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMoneyFragment extends Fragment {

    /**
     * Three preset-amount tiles, plus rootLayout, the fragment's own root, which anchors the plain
     * "no UPI app" snackbar.
     */
    RelativeLayout amount1000Layout, amount1500Layout, amount2000Layout, rootLayout;

    View rootView;

    EditText amountInput;

    Button submitButton;

    CustomDialog progressDialog;

    /**
     * Request code for the chooser started in requestUpiPayment; the payment result comes back
     * tagged with this value.
     */
    public static int upiRequestCode = 1;

    /**
     * Set on every submit click; being static, it outlives this fragment and is shared by all
     * instances.
     */
    public static String enteredAmount;

    /**
     * Read once in onCreateView; a missing key gives null, and org.json's put with a null value
     * leaves that key out of the request body.
     */
    String userId, tokenNumber, authKey;

    SharedPreferences preferences;

    Dashboard dashboard;

    /**
     * Anchors on the host Dashboard's rootLayout, so dashboard must already be assigned in
     * onCreateView; the snackbar's own text is empty and the inflated custom view carries the
     * message.
     */
    private void showSnackbar(String msg) {
        Snackbar snckbar = Snackbar
                .make( dashboard.rootLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snckbar.getView();

        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View snackView = mInflater.inflate(R.layout.snackbar_custom, null);
        ImageView img = (ImageView) snackView.findViewById(R.id.image);
        TextView tv = (TextView) snackView.findViewById(R.id.tv);

        tv.setText(msg);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);

        snackbarLayout.setPadding(10, 0, 0, 0);
        // Index 0 places the custom view ahead of the snackbar's built-in children.
        snackbarLayout.addView(snackView, 0);
        snckbar.show();
    }

    /**
     * The caller shows progressDialog first, and both callbacks cancel it. Body shape:
     * {"Multi":{"userId":..,"amount":..,"tokenNumber":..}}; the URL is http + server + "/" +
     * folder + "/" + GenerateUpiToken from string resources.
     */
    private void requestUpiPayment(String amount) {

        JSONObject request = new JSONObject();
        JSONObject Multi = new JSONObject();
        try {
            Multi.put("userId", userId);
            Multi.put("amount",amount);
            Multi.put("tokenNumber", tokenNumber);
            request.put("Multi", Multi);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/"
                + getString(R.string.folder) + "/" + getString(R.string.GenerateUpiToken));
        apiRequest.addJSONObjectBody(request);
        apiRequest.addHeaders("Authentication", authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);
        // The request runs asynchronously, so the fragment may be detached by the time a callback
        // fires; hence the isAdded checks before touching context or views.
        apiRequest.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                progressDialog.cancel();
                if (isAdded()) showSnackbar("Something went wrong. Please try again.");
            }

            @Override
            public void onResponse(JSONObject response) {
                progressDialog.cancel();
                // Once detached, getContext() returns null and getString cannot be used, so the
                // reply is dropped after closing the dialog.
                if (!isAdded()) return;
                try {
                    if (response.has("Multi")) {
                        JSONObject jsonObj = new JSONObject(response.toString());
                        JSONObject multiJson = jsonObj.getJSONObject("Multi");
                        String responseStr = multiJson.getString("response");
                        // The match is exact and case-sensitive; a reply with any other value, or
                        // with no "Multi" key, closes the dialog and shows nothing.
                        if (responseStr.contentEquals("Success")) {

                            List<Intent> targetedIntents = new ArrayList<Intent>();

                            String orderId = multiJson.getString("OrderId");

                            // commit writes synchronously, so the order id is stored before the
                            // payment app is launched and is available when its result returns.
                            preferences.edit()
                                    .putString("oid", orderId)
                                    .commit();

                            // The payee is fixed, and the amount is passed exactly as the user
                            // typed it.
                            String uriText = buildUpiUri("merchant@examplebank","Example Merchant"
                                    , amount,"INR",orderId);

                            Uri uri = new Uri.Builder()
                                    .scheme("upi")
                                    .authority("pay")
                                    .build();

                            Intent _intent = new Intent();
                            _intent.setAction(Intent.ACTION_VIEW);
                            _intent.setData(uri);

                            PackageManager packageManager = getContext().getPackageManager();
                            // MATCH_DEFAULT_ONLY keeps only activities that accept
                            // CATEGORY_DEFAULT, the ones an implicit start could reach.
                            List<ResolveInfo> list = packageManager.queryIntentActivities(_intent, PackageManager.MATCH_DEFAULT_ONLY);

                            for (ResolveInfo info : list) {
                                String title = String.valueOf(info.activityInfo.loadLabel(packageManager));

                                // offer only Google Pay and PhonePe
                                if( info.activityInfo.applicationInfo.packageName.toLowerCase()
                                        .contains(".nbu.paisa.user")
                                        ||
                                        info.activityInfo.applicationInfo.packageName.toLowerCase()
                                                .contains("phonepe") ) {

                                    // Setting both the component and the package makes each intent
                                    // open exactly that matched activity.
                                    Intent intent = new Intent();

                                    intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name));
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(uriText));
                                    intent.setPackage(info.activityInfo.applicationInfo.packageName);

                                    targetedIntents.add(intent);

                                }
                            }
                            // The first intent becomes the chooser's main target and the rest go
                            // in EXTRA_INITIAL_INTENTS. Removing index 0 keeps it from being
                            // listed twice: with two matches both appear, with one only that app.
                            if (targetedIntents.size() > 0) {

                                Intent chooserIntent = Intent.createChooser(targetedIntents.remove(0), "Choose app to share");
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new Parcelable[]{}));
                                startActivityForResult(chooserIntent, upiRequestCode);

                            } else {
                                Snackbar.make( rootLayout, "You don't have any UPI app.", Snackbar.LENGTH_SHORT).show();
                            }
                        } else if(responseStr.contentEquals("Fail")) {
                            // A reply without "Message" throws JSONException and falls through to
                            // the generic message at the catch.
                            String message = multiJson.getString("Message");
                            showSnackbar(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showSnackbar("Something went wrong. Please try again.");
                }
            }
        });
    }

    private String buildUpiUri(
            String pa,
            String pn,
            String am,
            String cu,
            String tr) {
        String uriString = String.format(
                "upi://pay?pa=%s&pn=%s&tr=%s&am=%s&cu=%s",
                pa,
                pn,
                tr,
                am,
                cu);

        // The replace runs over the whole string, so a space in any value becomes '+'.
        return uriString.replace(" ", "+");
    }

    @Override
    public View onCreateView( LayoutInflater layoutInflater,  ViewGroup viewGroup, @Nullable Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.add_money,viewGroup,false);

        FontUtil.setDefaultFont(getContext(), "SERIF","fonts/Arial Narrow.ttf");

        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl);

        amount1000Layout = rootView.findViewById(R.id.rl1);
        amount1500Layout = rootView.findViewById(R.id.rl2);
        amount2000Layout = rootView.findViewById(R.id.rl3);

        submitButton = rootView.findViewById(R.id.submit);
        amountInput = rootView.findViewById(R.id.amount);

        progressDialog = new CustomDialog(getContext(),
                android.R.style.Theme_Translucent_NoTitleBar);

        // The cast requires the host activity to be a Dashboard; its heading is retitled for this
        // screen.
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Add Money");
        dashboard.headingText.setTextSize(16);

        // Same store and key names as the other dashboard fragments, including "authoKey" as
        // spelled.
        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);

        userId = preferences.getString("userId",null);
        tokenNumber = preferences.getString("tokenNumber",null);
        authKey = preferences.getString("authoKey",null);

        amount1000Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection moves the cursor to the end of the text, e.g. position 4 after "1000".
                amountInput.setText("1000");
                amountInput.setSelection(amountInput.getText().length());
            }
        });

        amount1500Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountInput.setText("1500");
                amountInput.setSelection(amountInput.getText().length());
            }
        });

        amount2000Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountInput.setText("2000");
                amountInput.setSelection(amountInput.getText().length());
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.hideKeyboard(getActivity());
                String errorMessage;
                enteredAmount = amountInput.getText().toString();

                // The only local check is that the field is not empty; text such as "0" is sent as
                // typed.
                if(enteredAmount.length() == 0) {
                    errorMessage = "Please enter some amount.";
                    showSnackbar(errorMessage);
                    return;
                } else {
                    Boolean checkNetwork = AppUtils.isNetworkAvailable( getContext() );

                    if (!checkNetwork) {
                        errorMessage = "No Internet Connection.";
                        showSnackbar(errorMessage);
                        return;
                    }

                    // The dialog is shown before the request and is cancelled in either callback.
                    progressDialog.show();
                    requestUpiPayment(enteredAmount);
                }
            }
        });

        return rootView;

    }
}
