/*
 * Shows a paged list of the user's payment requests under one of two tabs, Recharge or Utility,
 * with a button that opens a form for adding a request. onCreateView resets the static page
 * counter and the list, picks the tab from the static requestType (Recharge when unset) and calls
 * fetchPaymentRequests for the first page. Each Success reply appends rows to requestList, stores
 * and shows the two balances, rebuilds the adapter through showPaymentRequests and advances
 * pageIndex. The scroll listener asks for the next page when the end of the list is in view,
 * guarded by the loading flag, while tab clicks empty the list and restart at page 0. requestType
 * is public and static, so the add form reads it to file its request under the current tab.
 */
package app.dashboard.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.report.PaymentRequestAdapter;
import app.database.CustomDialog;
import app.database.FontUtil;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.util.AppUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequestFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView;
    ImageView addRequestButton;
    Button rechargeTabButton, utilityTabButton;
    SharedPreferences preferences;
    /**
     * Read once in onCreateView; parentId decides which add-form screen the add button opens.
     */
    String userId, tokenNumber, authKey, parentId;
    LinearLayoutManager layoutManager;
    RelativeLayout loadingLayout;
    CustomDialog loadingDialog;
    Dashboard dashboard;

    /**
     * Scratch values of the scroll check, refreshed on each downward scroll.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Gate for paging. It is cleared when a scroll-triggered fetch starts and set back when its
     * reply or error arrives, so no second page is asked for while one is pending.
     */
    private boolean loading = true;
    /**
     * Static, so the page counter is shared by every instance and outlives the fragment. onCreateView resets
     * it to 0, and each tab button resets it on a switch.
     */
    static int pageIndex;
    /**
     * Scroll position saved on each scroll and restored after every adapter rebuild, so appending
     * a page keeps the user's place.
     */
    Parcelable listState;
    /**
     * Shared with the add form and kept across instances; null until the first onCreateView, which
     * sets Recharge. Each tab click overwrites it.
     */
    public static String requestType;
    /**
     * Rows gathered across pages, each a map of the reply's string fields keyed by name; emptied
     * on view creation and on each tab switch.
     */
    ArrayList<HashMap<String, String>> requestList= new ArrayList();
    /**
     * Same custom snackbar as the add form, but anchored on the activity's rootLayout, so
     * dashboard must be set first; in onCreateView it is assigned before the first call.
     */
    private void showSnackbar(final String message) {
        final Snackbar bar = Snackbar.make(dashboard.rootLayout, "", Snackbar.LENGTH_LONG);
        // Wraping parent layout of snckbar and genrating a newLayout
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) bar.getView();
        // Hide the text
        TextView textView = (TextView)
                layout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        // inflate new layout whicj is render in snackbar
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View snackbarView = inflater.inflate(R.layout.snackbar_custom, null);
        // It is used to get all view by their id's
        ImageView imageView = (ImageView) snackbarView.findViewById(R.id.image);
        TextView tv= (TextView)snackbarView.findViewById(R.id.tv);
        tv.setText(message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        // set left padding to 10 and the other sides to 0
        layout.setPadding(10,0,0,0);
        layout.addView(snackbarView, 0);
        bar.show();
    }
    /**
     * Posts userId, requestType, the current pageIndex as text and the token under Multi to the
     * PaymentRequestList endpoint. pageIndex is read now but advanced only on a Success reply, so
     * after an error or a Fail the same page is asked for on the next trigger.
     */
    private void fetchPaymentRequests(final boolean b) {
        // Example: after two successful pages pageIndex is 2, so the index sent is "2".
        int page = pageIndex;
        String pageIndexText = Integer.toString(page);
        final JSONObject data = new JSONObject();
        final JSONObject data1 = new JSONObject();
        try {
            data1.put("userId",userId);
            data1.put("requestFor",requestType);
            data1.put("index",pageIndexText);
            data1.put("tokenNumber",tokenNumber);
            data.put("Multi", data1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ANRequest.PostRequestBuilder requestBuilder = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder)
                + "/" + getString(R.string.PaymentRequestList));
        requestBuilder.addJSONObjectBody(data);
        requestBuilder.addHeaders("Authentication",authKey);
        requestBuilder.setTag("test");
        requestBuilder.setPriority(Priority.MEDIUM);
        requestBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
            // On error the loading dialog, loading row and touch block are cleared and the scroll
            // trigger re-enabled. The list and pageIndex stay as they were.
            @Override
            public void onError(ANError apiError) {
                loadingDialog.cancel();
                loadingLayout.setVisibility(View.INVISIBLE);
                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                PaymentRequestFragment.this.loading = true;

            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                try {

                    // Replies without Multi and JSON errors skip showPaymentRequests; only the
                    // loading flag is set back at the end.
                    if (jsonObject.has("Multi")) {
                        final JSONObject responseJson = new JSONObject(jsonObject.toString());
                        final JSONObject multiJson = responseJson.getJSONObject("Multi");
                        String s = multiJson.getString("response");
                        if (s.equals("Success")) {
                            // A Success reply carries this page's rows in data plus the two
                            // balances.
                            final JSONArray dataArray = multiJson.getJSONArray("data");
                            //--------shared preference
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("currentBalance", multiJson.getString("currentBalance").toString());
                            editor.putString("utilityBalance", multiJson.getString("utilityBalance").toString()).commit();
                            dashboard.balanceText.setText(String.format("%.2f",Float.parseFloat(multiJson.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText(String.format("%.2f",Float.parseFloat(multiJson.getString("utilityBalance").toString())));
                            // Each entry needs all eight keys: getString throws on a missing one,
                            // which ends the loop and skips both the redraw and the page advance.
                            for (int i = 0; i < dataArray.length(); i++) {
                                final JSONObject itemJson = dataArray.getJSONObject(i);
                                final HashMap<String, String> element = new HashMap<String, String>();
                                element.put("requestId", itemJson.getString("requestId"));
                                element.put("paymentId", itemJson.getString("paymentId"));
                                element.put("addDate", itemJson.getString("addDate"));
                                element.put("requestAmount", itemJson.getString("requestAmount"));
                                element.put("userRemark", itemJson.getString("userRemark"));
                                element.put("adminRemark", itemJson.getString("adminRemark"));
                                element.put("status", itemJson.getString("status"));
                                element.put("bankName", itemJson.getString("bankName"));
                                requestList.add(element);
                            }
                                    // The adapter is rebuilt over the whole list before pageIndex
                                    // advances, so the next fetch asks for the following page.
                                    showPaymentRequests();
                                ++pageIndex;
                        } else if (s.equals("Fail")) {
                            // A Fail reply still redraws the current list and clears the loading
                            // indicators before showing the server's Message.
                            showPaymentRequests();

                            final String string = multiJson.getString("Message");
                            try {
                                showSnackbar(string);
                            } catch (final Exception ex) {
                            }

                        }

                    }
                }
                catch (JSONException ex) {
                }
                // Set back whatever the reply held, reopening the scroll trigger.
                PaymentRequestFragment.this.loading = true;
            }
        });
    }
    /**
     * Registers the paging trigger: on a downward scroll (y > 0) with a network, when the first
     * visible position plus the visible child count reaches the item count, one fetch starts.
     * Example: 10 items, first visible 6 and 4 visible gives 6 + 4 = 10 ≥ 10, so the next page is
     * requested.
     */
    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int x, final int y) {
                // Saved on every scroll event, upward ones included, so showPaymentRequests
                // restores the latest position.
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
                if (AppUtils.isNetworkAvailable(getContext()) && y > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    if (PaymentRequestFragment.this.loading && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        // Cleared before the request so further scroll events start no second one;
                        // both callbacks of fetchPaymentRequests set it back.
                        PaymentRequestFragment.this.loading = false;
                        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        loadingLayout.setVisibility(View.VISIBLE);
                        fetchPaymentRequests(PaymentRequestFragment.this.loading);

                    }
                }
            }
        });
    }

    /**
     * Sets a new adapter over the whole requestList, then lifts the touch block, dialog and
     * loading row, and restores listState to bring back the position saved before the rebuild.
     */
    private void showPaymentRequests() {
        final PaymentRequestAdapter adapter = new PaymentRequestAdapter(getContext(),requestList);
        recyclerView.setAdapter(adapter);
        dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        loadingDialog.cancel();
        loadingLayout.setVisibility(View.INVISIBLE);
        recyclerView.getLayoutManager().onRestoreInstanceState(listState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pageIndex is static, so it is reset here: a new instance starts at page 0 even when an
        // earlier one had paged further.
        rootView = inflater.inflate(R.layout.payment_request_, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        pageIndex = 0;
        recyclerView = (RecyclerView)rootView.findViewById(R.id.rv);
        addRequestButton = (ImageView)rootView.findViewById(R.id.add_request);
        rechargeTabButton = (Button)rootView.findViewById(R.id.defaulttab);
        utilityTabButton = (Button)rootView.findViewById(R.id.utility);
        loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        loadingLayout = (RelativeLayout)rootView.findViewById(R.id.loadItemsLayout_recyclerView);
        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        authKey = preferences.getString("authoKey", null);
        parentId = preferences.getString("parentId", null);

        rechargeTabButton.setBackgroundResource(R.color.active);
        rechargeTabButton.setTextColor(getResources().getColor(R.color.white));

        // The list is an instance field and already empty on a new instance; clearing covers a
        // view created again on the same instance.
        if (requestList != null){
            requestList.clear();
        }

        dashboard= (Dashboard)getActivity();
        dashboard.headingText.setText("Payment Request");
        dashboard.headingText.setTextSize(16);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        addRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A parentId of "1" opens AddPaymentRequestFragment2, any other value opens the
                // other add form.
                if(parentId.contentEquals("1")){
                    dashboard.showFragmentWithBackStack(new AddPaymentRequestFragment2());
                }
                else {
                    dashboard.showFragmentWithBackStack(new AddPaymentRequestFragment());
                }
            }
        });


        // Without a network no first fetch runs and only the snackbar is shown; the scroll
        // listener and tab buttons are wired either way.
        if (AppUtils.isNetworkAvailable(getContext())) {
            // Because requestType is static it survives earlier visits, so coming back from the
            // add form reopens the same tab; the first visit gets Recharge.
            if (requestType == null) {
                requestType = "Recharge";
            }
            if (requestType.contentEquals("Recharge")) {
                requestType = "Recharge";

                // Dialog and touch block are set for the first page; showPaymentRequests or
                // onError removes them.
                loadingDialog.show();
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                fetchPaymentRequests(loading);
                rechargeTabButton.setBackgroundResource(R.color.active);
                rechargeTabButton.setTextColor(getResources().getColor(R.color.white));
                utilityTabButton.setBackgroundResource(R.color.white);
                utilityTabButton.setTextColor(getResources().getColor(R.color.validity));
            }
            else if (requestType.contentEquals("Utility")) {
                requestType = "Utility";

                loadingDialog.show();
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                fetchPaymentRequests(loading);
                utilityTabButton.setBackgroundResource(R.color.active);
                utilityTabButton.setTextColor(getResources().getColor(R.color.white));
                rechargeTabButton.setBackgroundResource(R.color.white);
                rechargeTabButton.setTextColor(getResources().getColor(R.color.validity));
            }
        } else {
            showSnackbar("No Internet Connection");
        }
        setupScrollListener();
        // Tab click: the colors switch at once even without a network; with one, the list is
        // emptied and page 0 of Recharge is fetched.
        rechargeTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rechargeTabButton.setBackgroundResource(R.color.active);
                rechargeTabButton.setTextColor(getResources().getColor(R.color.white));
                utilityTabButton.setBackgroundResource(R.color.white);
                utilityTabButton.setTextColor(getResources().getColor(R.color.validity));

                if (AppUtils.isNetworkAvailable(getContext())) {

                    if (requestList != null){
                        requestList.clear();
                    }
                    // Reset together with the list so paging starts over for the new tab.
                    pageIndex = 0;
                    requestType = "Recharge";
                    loadingDialog.show();
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    fetchPaymentRequests(loading);
                } else {
                    showSnackbar("No Internet Connection");
                }
            }
        });
        // Same as the Recharge tab, with Utility as the request type and the colors swapped.
        utilityTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utilityTabButton.setBackgroundResource(R.color.active);
                utilityTabButton.setTextColor(getResources().getColor(R.color.white));
                rechargeTabButton.setBackgroundResource(R.color.white);
                rechargeTabButton.setTextColor(getResources().getColor(R.color.validity));

                if (AppUtils.isNetworkAvailable(getContext())) {

                    if (requestList != null){
                        requestList.clear();
                    }
                    pageIndex = 0;
                    requestType = "Utility";
                    fetchPaymentRequests(loading);
                    loadingDialog.show();
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                } else {
                    showSnackbar("No Internet Connection");
                }
            }
        });
        return rootView;
    }
}
