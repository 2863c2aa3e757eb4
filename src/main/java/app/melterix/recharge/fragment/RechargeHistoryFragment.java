/*
 * Shows the user's recharge history as a paged list with two tabs, each loaded from its own
 * endpoint, plus a search by mobile number and pull-to-refresh. Each load starts from a tab click,
 * a refresh, a search or a scroll to the bottom, and each first blocks touches on the activity
 * window and shows a progress indicator before posting a JSON request. The reply callback fills
 * the shared rechargeList, saves and shows both balances, then calls showRechargeList, which
 * rebuilds the adapter and lifts the block. The page counter and the refreshing, searching and
 * canLoadMore flags are shared by these callbacks and decide whether a reply appends rows,
 * replaces them or is not requested at all.
 */
package app.melterix.recharge.fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.adapter.recharge.RechargeHistoryAdapter;
import app.database.CustomDialog;
import app.database.FontUtil;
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

/**
 * Every field below is set in onCreateView, and the network callbacks read them later, so no
 * request may be started before that method has run.
 */
public class RechargeHistoryFragment extends Fragment {
    View rootView;
    RecyclerView rechargeRecycler;
    RelativeLayout loadingOverlay, searchBar;
    ImageView searchIcon;
    Button defaultTab, utilityTab  ;
    EditText searchEdit;
    /**
     * Static, so every instance shares it. onCreateView, tab clicks and search set it to 0, a
     * pending refresh makes the next request use 0, and each whole page parsed adds one; after two
     * pages it is 2 and the next request sends index "2".
     */
    static int pageIndex;
    /**
     * Holds "default" or "utility". Because it is static it keeps the last chosen tab, so a newly
     * created view reopens that tab, and the scroll listener reads it to pick which endpoint to
     * page.
     */
    public static String selectedTab;
    String searchNumber;
    /**
     * Saved on each scroll outside search and restored after each adapter swap, so that adding a
     * page does not send the list back to the top.
     */
    Parcelable listScrollState;
    Dashboard dashboard;
    LinearLayoutManager layoutManager;
    /**
     * These are boxed flags and onCreateView sets both to false before any use. refreshing makes
     * the next request start at page 0 and makes its reply clear the list first; searching stops
     * the scroll listener from paging.
     */
    Boolean refreshing, searching;
    /**
     * Scratch values, recomputed on each downward scroll to test whether the last item is on
     * screen.
     */
    int visibleItemCount, totalItemCount, firstVisibleItem;
    SharedPreferences prefs;
    /**
     * Read once from preferences; userId and tokenNumber go into every request body and authKey
     * into the Authentication header.
     */
    String userId, tokenNumber, authKey;
    CustomDialog progressDialog;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Stops page loads from overlapping. The scroll listener clears it before it fires a request,
     * and the response and error callbacks of both fetch methods set it back.
     */
    private boolean canLoadMore = true;

    /**
     * The one list behind every adapter this screen builds. Pages are appended to it, while
     * refreshes, tab switches and search replies clear it; each row is a map of eight string
     * fields copied from a reply row.
     */
    ArrayList<HashMap<String, String>> rechargeList = new ArrayList<>();

    /**
     * Builds a long Snackbar on the dashboard's root layout with empty text, hides its own text
     * view and puts a custom inflated layout in front carrying the message, centred and white. It
     * needs dashboard, which onCreateView sets before its first call here.
     */
    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(dashboard.rootLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView tv = (TextView) layout.findViewById(R.id.snackbar_text);
        tv.setVisibility(View.INVISIBLE);
        View snackView = LayoutInflater.from(getContext()).inflate(R.layout.snackbar_custom, null);
        ImageView image = (ImageView) snackView.findViewById(R.id.image);
        TextView textView = (TextView) snackView.findViewById(R.id.tv);
        textView.setText(message);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        layout.setPadding(10, 0, 0, 0);
        layout.addView(snackView, 0);
        snackbar.show();
    }

    /**
     * Requests one page of the default tab and appends it to rechargeList. The index sent is
     * pageIndex, or 0 while a refresh is pending. The caller must already have blocked touches and
     * shown the dialog or the overlay, because only the response or error callback undoes them.
     */
    private void fetchRechargeHistory(boolean canLoadMore) {
        // A full-list load ends search mode at once, so the scroll listener may page again.
        searching = false;
        if (refreshing) {
            pageIndex = 0;
        }
        String index = Integer.toString(pageIndex);
        JSONObject mainRequest = new JSONObject();
        JSONObject json;
        json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("index", index);
            json.put("tokenNumber", tokenNumber);
            // The fields are nested under a "Multi" key, for example
            // {"Multi":{"userId":…,"index":"0","tokenNumber":…}}, and the reply is read from the
            // same wrapper.
            mainRequest.put("Multi", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Joins the http and server resources directly, then the folder and endpoint resources,
        // each after a slash.
        String url = getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.RechargeHistory);
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(url);
        request.addJSONObjectBody(mainRequest);
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                // A pending refresh clears the old rows only when a reply arrives, so they stay
                // listed during the request. The flag is dropped here so that later pages append.
                if (refreshing) {
                    refreshing = false;
                    if (rechargeList != null) {
                        rechargeList.clear();
                    }
                }

                try {
                    if (response.has("Multi")) {
                        String status;
                        JSONObject Multi = new JSONObject(response.toString()).getJSONObject("Multi");
                        status = Multi.getString("response");
                        // Only the exact strings "Success" and "Fail" are handled; any other
                        // status changes nothing but canLoadMore below.
                        if (status.equals("Success")) {
                            JSONArray data = Multi.getJSONArray("data");
                            // The balances are written with commit, which is synchronous, before
                            // they are formatted, so a balance that then fails to parse is still
                            // stored as received.
                            prefs.edit()
                                    .putString("currentBalance", Multi.getString("currentBalance").toString())
                                    .putString("utilityBalance", Multi.getString("utilityBalance").toString())
                                    .commit();
                            // Shows each balance with two decimals, so "1234.5" becomes "1234.50".
                            // A non-numeric value throws NumberFormatException before any row is
                            // added, and the catch below then redraws the current rows.
                            dashboard.balanceText.setText(String.format("%.2f", (Float.parseFloat(Multi.getString("currentBalance").toString()))));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", (Float.parseFloat(Multi.getString("utilityBalance").toString()))));
                            // A row missing any of the eight fields throws JSONException in the
                            // middle of the loop. The earlier rows of that page stay in the list
                            // and pageIndex is not advanced, so the next scroll asks for the same
                            // page again.
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject recharge = data.getJSONObject(i);
                                HashMap<String, String> reChargeData = new HashMap<>();
                                reChargeData.put("rechargeId", recharge.getString("rechargeId"));
                                reChargeData.put("userRcId", recharge.getString("userRcId"));
                                reChargeData.put("addDate", recharge.getString("addDate"));
                                reChargeData.put("mobileNumber", recharge.getString("mobileNumber"));
                                reChargeData.put("rechargeAmount",recharge.getString("rechargeAmount"));
                                reChargeData.put("operatorNumber", recharge.getString("operatorNumber"));
                                reChargeData.put("status", recharge.getString("status"));
                                reChargeData.put("operatorName", recharge.getString("operatorName"));
                                rechargeList.add(reChargeData);
                            }

                            // Also with no rows, so the dialog and touch block always end.
                            if (rechargeList != null) {
                                showRechargeList();
                            }
                            // Advanced only after the whole page parsed, so the next scroll
                            // requests the following page.
                            pageIndex++;

                        } else {
                            // On "Fail" the current rows are redrawn to end the load, then the
                            // server's Message is shown; a missing Message is ignored.
                            if (status.equals("Fail")) {
                                showRechargeList();
                                try {
                                    String msg = Multi.getString("Message");
                                    showSnackbar(msg);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }

                } catch (JSONException | NumberFormatException e) {
                    // Ends the load and shows the rows already held, as on "Fail".
                    showRechargeList();
                }

                // Runs after every parsed or unparsed response, including "Fail", unknown statuses
                // and JSON errors, so the scroll listener can ask for the next page again. The
                // error callback restores it as well.
                RechargeHistoryFragment.this.canLoadMore = true;
            }

            @Override
            public void onError(ANError error) {
                // On a network or HTTP error the list is left as it is, while the dialog, the
                // window touch block and the paging overlay are cleared. pageIndex does not
                // change, so the next try asks for the same page.
                progressDialog.cancel();
                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loadingOverlay.setVisibility(View.INVISIBLE);
                RechargeHistoryFragment.this.canLoadMore = true;
            }
        });
    }

    /**
     * Same flow as fetchRechargeHistory but against the utility endpoint; the two differ only in
     * the URL and in the reply field copied into operatorName.
     */
    private void fetchUtilityHistory(boolean canLoadMore) {
        searching = false;
        if (refreshing) {
            pageIndex = 0;
        }
        String index = Integer.toString(pageIndex);

        JSONObject mainRequest = new JSONObject();
        JSONObject json;
        json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("index", index);
            json.put("tokenNumber", tokenNumber);
            mainRequest.put("Multi", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url =  getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.UtilityRechargeHistory);

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(url);
        request.addJSONObjectBody(mainRequest);
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                if (refreshing) {
                    refreshing = false;
                    if (rechargeList != null) {
                        rechargeList.clear();
                    }
                }


                try {

                    if (response.has("Multi")) {
                        JSONObject Multi = new JSONObject(response.toString()).getJSONObject("Multi");
                        String status = Multi.getString("response");
                        if (status.equals("Success")) {
                            JSONArray data = Multi.getJSONArray("data");
                            prefs.edit()
                                    .putString("currentBalance", Multi.getString("currentBalance").toString())
                                    .putString("utilityBalance", Multi.getString("utilityBalance").toString())
                                    .commit();
                            dashboard.balanceText.setText(String.format("%.2f", (Float.parseFloat(Multi.getString("currentBalance").toString()))));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", (Float.parseFloat(Multi.getString("utilityBalance").toString()))));
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject recharge = data.getJSONObject(i);
                                HashMap<String, String> reChargeData = new HashMap<>();
                                reChargeData.put("rechargeId", recharge.getString("rechargeId"));
                                reChargeData.put("userRcId", recharge.getString("userRcId"));
                                reChargeData.put("addDate", recharge.getString("addDate"));
                                reChargeData.put("mobileNumber", recharge.getString("mobileNumber"));
                                reChargeData.put("rechargeAmount",recharge.getString("rechargeAmount"));
                                reChargeData.put("operatorNumber", recharge.getString("operatorNumber"));
                                reChargeData.put("status", recharge.getString("status"));
                                // Utility rows carry serviceName, which is stored under
                                // operatorName so that rows from both tabs have the same keys.
                                reChargeData.put("operatorName", recharge.getString("serviceName"));
                                rechargeList.add(reChargeData);
                            }

                            if (rechargeList != null) {
                                showRechargeList();
                            }
                            pageIndex++;

                        } else {
                            if (status.equals("Fail")) {
                                showRechargeList();
                                try {
                                    String msg = Multi.getString("Message");
                                    showSnackbar(msg);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }

                } catch (JSONException | NumberFormatException e) {
                    showRechargeList();
                }

                // The field is named through the outer class because this method's parameter
                // canLoadMore hides it here.
                RechargeHistoryFragment.this.canLoadMore = true;
            }

            @Override
            public void onError(ANError error) {
                progressDialog.cancel();
                                    dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loadingOverlay.setVisibility(View.INVISIBLE);
                RechargeHistoryFragment.this.canLoadMore = true;
            }
        });

    }

    // Loads the next page of recharge history once the list is scrolled to its end
    private void setupScrollListener() {
        // Ignores upward or idle scrolls (y not above 0), any scroll while searching or offline,
        // and any scroll while a page is still loading.
        rechargeRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int x, int y) {
                if (!searching) {
                    // Saved before the paging checks, so scrolls that load nothing still update
                    // the restore point that showRechargeList uses.
                    listScrollState = recyclerView.getLayoutManager().onSaveInstanceState();
                    if (AppUtils.isNetworkAvailable(getContext()) && (y > 0)) {
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        if (canLoadMore) {
                            // Fires once the last item is on screen. With 20 items, first visible
                            // position 15 and 5 children, 15 + 5 = 20 is at least 20, so the next
                            // page is requested; at first visible position 14, 19 is below 20 and
                            // nothing loads.
                            if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                                // Cleared before the request so that the scroll events that follow
                                // cannot start a second load.
                                canLoadMore = false;
                                // While the window is not touchable, taps and further drags are
                                // dropped until the page arrives.
                                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                // Paging shows the inline overlay instead of the dialog;
                                // showRechargeList and the error callbacks hide it.
                                loadingOverlay.setVisibility(View.VISIBLE);
                                // Any tab other than "utility" pages the default endpoint.
                                if (selectedTab.contentEquals("utility")) {
                                    fetchUtilityHistory(canLoadMore);
                                } else {
                                    fetchRechargeHistory(canLoadMore);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * This is the common end of a load. It swaps in the adapter, lifts the touch block and hides
     * both progress indicators, so every successful path that started a load must reach it or
     * reach the error callback. The activity is reached through dashboard, as a reply may come
     * after the user left this screen.
     */
    private void showRechargeList() {
        // A new adapter over the same list is attached on every call, which resets the scroll
        // position.
        RechargeHistoryAdapter adapter = new RechargeHistoryAdapter(getContext(), rechargeList);
        rechargeRecycler.setAdapter(adapter);
        dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressDialog.cancel();
        loadingOverlay.setVisibility(View.INVISIBLE);
        // Restored after the adapter swap, so the list keeps the place saved on the last scroll.
        rechargeRecycler.getLayoutManager().onRestoreInstanceState(listScrollState);
    }

    /**
     * Looks up rows for one mobile number and replaces the list with them, without paging and
     * without touching pageIndex. Callers set searching beforehand, so the scroll listener will
     * not append pages under the results.
     */
    private void searchRecharge(String mobileNumber) {
        JSONObject mainRequest = new JSONObject();
        JSONObject json;
        json = new JSONObject();
        try {
            json.put("userId", userId);
            // The body carries mobileNumber where the page loads send an index.
            json.put("mobileNumber", mobileNumber);
            json.put("tokenNumber", tokenNumber);
            mainRequest.put("Multi", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url =  getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.SearchRecharge);
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(url);
        request.addJSONObjectBody(mainRequest);
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);

        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                // Cancels the dialog and lifts the touch block; search does not show the paging
                // overlay, so no overlay is hidden here.
                progressDialog.cancel();
                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            @Override
            public void onResponse(JSONObject response) {

                // Cleared on every reply before parsing, so a "Fail" reply redraws an empty list.
                if (rechargeList != null) {
                    rechargeList.clear();
                }

                try {

                    JSONObject Multi;
                    if (response.has("Multi")) {
                        Multi = new JSONObject(response.toString()).getJSONObject("Multi");
                        String status = Multi.getString("response");
                        if (status.equals("Success")) {
                            JSONArray data = Multi.getJSONArray("data");
                            prefs.edit()
                                    .putString("currentBalance", Multi.getString("currentBalance").toString())
                                    .putString("utilityBalance", Multi.getString("utilityBalance").toString())
                                    .commit();
                            // Unlike the page loads, balances are shown as received after a fixed
                            // prefix and are not parsed to two decimals, so no
                            // NumberFormatException can arise and only JSONException is caught
                            // below.
                            dashboard.balanceText.setText("\u20B9 "+ Multi.getString("currentBalance").toString());
                            dashboard.utilityBalanceText.setText("\u20B9 "+ Multi.getString("utilityBalance").toString());
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject recharge = data.getJSONObject(i);
                                HashMap<String, String> reChargeData = new HashMap<>();
                                reChargeData.put("rechargeId", recharge.getString("rechargeId"));
                                reChargeData.put("userRcId", recharge.getString("userRcId"));
                                reChargeData.put("addDate", recharge.getString("addDate"));
                                reChargeData.put("mobileNumber", recharge.getString("mobileNumber"));
                                reChargeData.put("rechargeAmount",recharge.getString("rechargeAmount"));
                                reChargeData.put("operatorNumber", recharge.getString("operatorNumber"));
                                reChargeData.put("status", recharge.getString("status"));
                                reChargeData.put("operatorName", recharge.getString("operatorName"));
                                rechargeList.add(reChargeData);

                            }

                            if (rechargeList != null) {
                                showRechargeList();
                            }

                        } else if (status.equals("Fail")) {
                            showRechargeList();
                            try {
                                String msg = Multi.getString("Message");
                                showSnackbar(msg);
                            } catch (Exception ignored) {
                            }
                        }
                    }

                } catch (JSONException e) {
                    // A malformed reply or row ends the search, showing the rows parsed before the
                    // error.
                    showRechargeList();
                }
            }
        });
    }

    /**
     * Inflates the layout, binds the views, reads credentials, starts the first load for the
     * remembered tab, and then wires the tabs, search, refresh and scroll listener. The listeners
     * are set even when the first load is skipped for lack of a network.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recharge_history, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        // pageIndex is static and may still hold the count from an earlier instance, so each new
        // view starts again at page 0.
        pageIndex = 0;

        searchEdit = (EditText)rootView.findViewById(R.id.searchview);
        rechargeRecycler = (RecyclerView)rootView.findViewById(R.id.rv);
        progressDialog = new CustomDialog(getContext(),android.R.style.Theme_Translucent_NoTitleBar);
        loadingOverlay = (RelativeLayout) rootView.findViewById(R.id.loadItemsLayout_recyclerView);
        RelativeLayout rl = (RelativeLayout)rootView.findViewById(R.id.rl);
        searchBar = (RelativeLayout) rootView.findViewById(R.id.search_bar);
        searchIcon = (ImageView)rootView.findViewById(R.id.search_icon);
        defaultTab = (Button)rootView.findViewById(R.id.defaulttab);
        utilityTab = (Button)rootView.findViewById(R.id.utility);
        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);

        searching = false;

        // Must be set before the first showSnackbar or load, because both use the dashboard's
        // views and window.
        dashboard = (Dashboard) getActivity();
        defaultTab.setBackgroundResource(R.color.active);
        defaultTab.setTextColor(getResources().getColor(R.color.white));

        // The same preferences file later receives the balances from each successful reply.
        prefs = getContext().getSharedPreferences("Mypreference", getContext().MODE_PRIVATE);
        userId = prefs.getString("userId", null);
        tokenNumber = prefs.getString("tokenNumber", null);
        authKey = prefs.getString("authoKey",null);

        refreshing = false;
        if (rechargeList != null) {
            rechargeList.clear();
        }
        dashboard.headingText.setText("Recharge History");
        dashboard.headingText.setTextSize(16);

        layoutManager = new LinearLayoutManager(getContext());
        rechargeRecycler.setLayoutManager(layoutManager);



        // Starts a load only when online; offline, the list stays empty and a snackbar is shown
        // instead.
        if (AppUtils.isNetworkAvailable(getContext())) {
            // A null tab means none has been chosen yet, so the default tab opens; any value other
            // than "default" or "utility" starts no load.
            if(selectedTab == null){
                selectedTab = "default";
            }
            if (selectedTab.contentEquals("default")) {
                selectedTab = "default";
                // The dialog and touch block are set before the request because the reply or error
                // callback is what removes them.
                progressDialog.show();
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                fetchRechargeHistory(canLoadMore);

                defaultTab.setBackgroundResource(R.color.active);
                defaultTab.setTextColor(getResources().getColor(R.color.white));
                utilityTab.setBackgroundResource(R.color.white);
                utilityTab.setTextColor(getResources().getColor(R.color.validity));
            } else if (selectedTab.contentEquals("utility")) {
                selectedTab = "utility";
                progressDialog.show();
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                fetchUtilityHistory(canLoadMore);
                utilityTab.setBackgroundResource(R.color.active);
                utilityTab.setTextColor(getResources().getColor(R.color.white));
                defaultTab.setBackgroundResource(R.color.white);
                defaultTab.setTextColor(getResources().getColor(R.color.validity));
            }
        } else {
            showSnackbar("No Internet Connection");
        }

        // Shows the search bar, clears the rows, restarts at page 0 and reloads the default tab.
        defaultTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchBar.setVisibility(View.VISIBLE);
                defaultTab.setBackgroundResource(R.color.active);
                defaultTab.setTextColor(getResources().getColor(R.color.white));
                utilityTab.setBackgroundResource(R.color.white);
                utilityTab.setTextColor(getResources().getColor(R.color.validity));

                if (AppUtils.isNetworkAvailable(getContext())) {
                    if (rechargeList != null) {
                        rechargeList.clear();
                    }
                    pageIndex = 0;
                    selectedTab = "default";
                    progressDialog.show();
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    fetchRechargeHistory(canLoadMore);
                } else {
                    showSnackbar("No Internet Connection");
                }
            }
        });
        // Hides the search bar, so search is offered only on the default tab.
        utilityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBar.setVisibility(View.GONE);
                utilityTab.setBackgroundResource(R.color.active);
                utilityTab.setTextColor(getResources().getColor(R.color.white));
                defaultTab.setBackgroundResource(R.color.white);
                defaultTab.setTextColor(getResources().getColor(R.color.validity));

                if (AppUtils.isNetworkAvailable(getContext())) {
                    if (rechargeList != null) {
                        rechargeList.clear();
                        // Redraws the emptied list at once. That call also cancels the dialog and
                        // lifts the touch block, so it has to run before both are set again below.
                        showRechargeList();
                    }
                    pageIndex = 0;
                    selectedTab = "utility";
                    progressDialog.show();
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    fetchUtilityHistory(canLoadMore);
                } else {
                    showSnackbar("No Internet Connection");
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AppUtils.hideKeyboard(getActivity());
                    searchNumber = searchEdit.getText().toString();
                    // Accepts 6 to 18 characters inclusive: "12345" (5) gets a snackbar, while
                    // "9876543210" (10) is searched. Only the length is checked, not which
                    // characters are used.
                    if ((searchNumber.length() >= 6) && ((searchNumber.length() <= 18))) {
                        // Once set, this stops the scroll listener from paging until the
                        // tab's full list is loaded again.
                        searching = true;
                        progressDialog.show();
                        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        pageIndex = 0;
                        searchRecharge(searchNumber);

                    } else {
                        try {
                            showSnackbar("Please enter a valid number.");
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Returning false leaves the action unconsumed, so the editor's own handling still
                // runs.
                return false;
            }
        });

        // Applies the same length check and starts the same search as the keyboard's search
        // action, for taps on the icon.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                searchNumber = searchEdit.getText().toString();
                if ((searchNumber.length() >= 6) && ((searchNumber.length() <= 18))) {
                    searching = true;
                    progressDialog.show();
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    pageIndex = 0;
                    searchRecharge(searchNumber);

                } else {
                    try {
                        showSnackbar("Please enter a valid number.");
                    } catch (Exception ignored) {
                    }
                }
            }
        });


        swipeRefresh.setColorSchemeResources(R.color.color_app);
        // Reloads page 0 of the current tab; the old rows are cleared only when the reply arrives.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                // Emptying the search box shows that the reloaded list is the full tab and not
                // search results.
                searchEdit.setText("");

                if (AppUtils.isNetworkAvailable(getContext())) {

                    if(selectedTab == null){
                        selectedTab = "default";
                    }

                    if (selectedTab.contentEquals("default")) {
                        selectedTab = "default";
                        progressDialog.show();
                        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        fetchRechargeHistory(canLoadMore);
                    } else if (selectedTab.contentEquals("utility")) {
                        selectedTab = "utility";
                        progressDialog.show();
                        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        fetchUtilityHistory(canLoadMore);
                    } else {
                        return;
                    }
                } else {
                    showSnackbar("No Internet Connection");
                }

                // Stops the swipe spinner at once; the dialog shown above marks the load until its
                // reply.
                swipeRefresh.setRefreshing(false);
            }
        });
        // Registered last, after layoutManager is set, because the listener reads that manager on
        // each scroll.
        setupScrollListener();
        return rootView;
    }
}
