/*
 * Shows a ledger report with two tabs and fills a RecyclerView from paged JSON POST replies. The
 * default tab needs a From and a To date picked through date dialogs, then a search tap posts them
 * to the account report endpoint. The utility tab fetches its first page at once, and scrolling
 * down to the end of the list fetches the next page. Each reply's rows become string maps in
 * reportItems, and showResults wraps that list in the adapter that matches reportType. The static
 * index and reportType, the canLoadMore flag and the saved scroll state tie the tab handlers,
 * fetches, scroll listener and showResults together.
 */
package app.dashboard.fragments;

import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.melterix.recharge.R;
import app.melterix.recharge.Activity.Dashboard;
import app.database.CustomDialog;
import app.database.FontUtil;
import app.util.AppUtils;
import app.adapter.report.AccountReportAdapter;
import app.adapter.report.UtilityReportAdapter;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LedgerReportFragment extends Fragment {

    EditText fromDateField, toDateField;
    LinearLayout searchLayout, searchBar;
    RecyclerView recyclerView;
    View rootView;
    Dashboard dashboard;
    /**
     * Holds rows from every page fetched so far, so later pages append to earlier ones. It is
     * cleared whenever a tab switch or a search restarts from page 0, and showResults hands this
     * same list to each new adapter.
     */
    ArrayList<HashMap<String, String>> reportItems = new ArrayList<>();
    LinearLayoutManager layoutManager;
    RelativeLayout loadingLayout;
    CustomDialog loadingDialog;
    /**
     * Scroll metrics written by the scroll listener just before it runs its end-of-list test.
     */
    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;
    SharedPreferences preferences;
    Button defaultTab, utilityTab;
    View tabDivider;
    /**
     * Read from preferences in onCreateView. userId and tokenNumber go in each request body, and
     * authKey goes in the Authentication header.
     */
    String userId, tokenNumber, authKey;
    /**
     * Layout manager state captured on each utility scroll event. showResults restores it after
     * setting a new adapter, so an appended page does not reset the scroll position.
     */
    Parcelable recyclerState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.account_report, container, false);

        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");

        recyclerView = rootView.findViewById(R.id.rv);
        fromDateField = rootView.findViewById(R.id.from_);
        toDateField = rootView.findViewById(R.id.to_);
        searchLayout = rootView.findViewById(R.id.search);
        searchBar = rootView.findViewById(R.id.searchbar);
        defaultTab = rootView.findViewById(R.id.defaulttab);
        utilityTab = rootView.findViewById(R.id.utility);
        tabDivider = rootView.findViewById(R.id.viewline);
        loadingLayout = rootView.findViewById(R.id.loadItemsLayout_recyclerView);
        loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        // index and reportType are static, so they outlive this view and are shared by every
        // instance. They are reset here so each new view starts on page 0 of the default tab.
        index = 0;
        reportType = "default";
        // The cast requires this fragment to be hosted by Dashboard. Its heading, balance views,
        // window and root layout are used throughout.
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Ledger Report");
        dashboard.headingText.setTextSize(16);
        defaultTab.setBackgroundResource(R.color.active);
        defaultTab.setTextColor(getResources().getColor(R.color.white));

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // authKey is read under the key "authoKey", exactly as written. Any key not yet stored
        // yields null.
        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        authKey = preferences.getString("authoKey", null);
        // reportItems is a field of the fragment instance and can survive view recreation, so
        // stale rows are dropped here.
        if (reportItems != null) reportItems.clear();

        // Both calendars start at the current time. Each one keeps the last date picked, so its
        // dialog reopens on that date.
        final Calendar fromCalendar = Calendar.getInstance();
        final Calendar toCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // monthOfYear from the picker is zero-based, like Calendar.MONTH, so it is stored
                // without adjustment.
                fromCalendar.set(Calendar.YEAR, year);
                fromCalendar.set(Calendar.MONTH, monthOfYear);
                fromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateFromDate(fromCalendar);
            }
        };
        final DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                toCalendar.set(Calendar.YEAR, year);
                toCalendar.set(Calendar.MONTH, monthOfYear);
                toCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateToDate(toCalendar);
            }
        };
        fromDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date fields are EditTexts, so the keyboard is hidden before the picker
                // dialog opens over it.
                AppUtils.hideKeyboard(getActivity());
                new DatePickerDialog(getContext(), fromDateListener,
                        fromCalendar.get(Calendar.YEAR),
                        fromCalendar.get(Calendar.MONTH),
                        fromCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        toDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                new DatePickerDialog(getContext(), toDateListener,
                        toCalendar.get(Calendar.YEAR),
                        toCalendar.get(Calendar.MONTH),
                        toCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list and page index are reset before validation, so a failed check still
                // leaves the list empty.
                if (reportItems != null) reportItems.clear();
                index = 0;
                // Only emptiness is checked. The field text is whatever the pickers wrote, in
                // dd-MM-yyyy form, and it is sent as shown.
                if (fromDateField.getText().toString().length() == 0 || toDateField.getText().toString().length() == 0) {
                    try {
                        // Any exception thrown while building the snackbar is swallowed, so a
                        // failed message never stops the click handler.
                        showSnackbar("Please enter a valid date.");
                    } catch (Exception e) {
                    }
                } else {
                    if (AppUtils.isNetworkAvailable(getContext())) {

                        // The dialog stays up until showResults or the request's onError cancels
                        // it.
                        loadingDialog.show();
                        // Passes the current canLoadMore value into fetchAccountReport's boolean
                        // parameter.
                        fetchAccountReport(canLoadMore);
                    } else {
                        showSnackbar("No Internet Connection.");
                    }
                }
            }
        });

        defaultTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the date search bar that the utility tab hides, and blanks both dates
                // so a new search is required.
                searchBar.setVisibility(View.VISIBLE);
                tabDivider.setVisibility(View.VISIBLE);
                reportType = "default";
                index = 0;
                fromDateField.setText("");
                toDateField.setText("");
                if (reportItems != null) reportItems.clear();
                // Called with an empty list, so the recycler shows an empty AccountReportAdapter
                // until the next search.
                showResults();
                defaultTab.setBackgroundResource(R.color.active);
                defaultTab.setTextColor(getResources().getColor(R.color.white));


                utilityTab.setBackgroundResource(R.color.white);
                utilityTab.setTextColor(getResources().getColor(R.color.validity));
            }
        });

        utilityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The utility request carries no dates, so the search bar and divider are hidden.
                searchBar.setVisibility(View.GONE);
                tabDivider.setVisibility(View.GONE);
                reportType = "utility";
                utilityTab.setBackgroundResource(R.color.active);
                utilityTab.setTextColor(getResources().getColor(R.color.white));

                defaultTab.setBackgroundResource(R.color.white);
                defaultTab.setTextColor(getResources().getColor(R.color.validity));
                if (reportItems != null) reportItems.clear();

                if (AppUtils.isNetworkAvailable(getContext())) {
                    index = 0;
                    reportType = "utility";
                    loadingDialog.show();
                    // FLAG_NOT_TOUCHABLE blocks all touches on the window while the first page
                    // loads. showResults or the utility onError clears it.
                    getActivity().getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    fetchUtilityReport(canLoadMore);
                } else {
                    showSnackbar("No Internet Connection");
                }
            }
        });

        setupScrollListener();
        return rootView;
    }

    /**
     * Hides the snackbar's built-in text view and inserts a custom layout at child index 0 to show
     * msg centred in white. It is anchored on the Dashboard root layout, so it needs dashboard
     * set.
     */
    private void showSnackbar(String msg) {
        Snackbar snackbar = Snackbar.make(dashboard.rootLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView tv = snackbarLayout.findViewById(R.id.snackbar_text);
        tv.setVisibility(View.INVISIBLE);
        View snackView = LayoutInflater.from(getContext()).inflate(R.layout.snackbar_custom, null);
        ImageView imageView = snackView.findViewById(R.id.image);
        TextView textView = snackView.findViewById(R.id.tv);
        textView.setText(msg);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);

        snackbarLayout.setPadding(10, 0, 0, 0);
        snackbarLayout.addView(snackView, 0);
        snackbar.show();
    }

    /**
     * Read by showResults to pick the adapter and by the scroll listener to decide whether paging
     * runs. The code here assigns only "default" or "utility".
     */
    public static String reportType;
    /**
     * Page number sent as "index" in each request. Only a Success reply advances it, so an error
     * or a Fail reply leaves the next fetch asking for the same page.
     */
    static int index;

    private void fetchAccountReport(boolean b) {
        // The page is read once, before the request is built. For example, index 2 is sent as the
        // string "2".
        final String pageIndex = Integer.toString(index);

        // The request body has the shape {"Multi": {userId, index, fromDate, toDate,
        // tokenNumber}}. A JSONException here is only printed, and the partly built body is still
        // sent.
        JSONObject jo = new JSONObject();
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("userId", userId);
            jobj.put("index", pageIndex);
            jobj.put("fromDate", fromDateField.getText().toString());
            jobj.put("toDate", toDateField.getText().toString());
            jobj.put("tokenNumber", tokenNumber);
            jo.put("Multi", jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL is built from string resources as http + server + "/" + folder + "/" + the
        // endpoint name.
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.AccountReport));
        request.addJSONObjectBody(jo);
        request.addHeaders("Authentication", authKey);
        // Both fetches share the tag "test", which lets AndroidNetworking cancel them together by
        // tag.
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);

        request.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject o) {
                        try {
                            // A reply without "Multi" changes nothing in the UI; only canLoadMore
                            // is reset below.
                            if (o.has("Multi")) {
                                JSONObject joresult = new JSONObject(o.toString());
                                JSONObject multi = joresult.getJSONObject("Multi");
                                String response = multi.getString("response");
                                if (response.equals("Success")) {
                                    JSONArray reportArray = multi.getJSONArray("result");
                                    // Balances and rows are applied only when the page has rows.
                                    // An empty page still calls showResults to close the loading
                                    // views and redraw the current list.
                                    if (reportArray.length() > 0) {
                                        // commit writes the balances to preferences synchronously,
                                        // so the values are stored before the header text is
                                        // updated.
                                        preferences.edit().putString("currentBalance", multi.getString("currentBalance").toString())
                                                .putString("utilityBalance", multi.getString("utilityBalance").toString())
                                                .commit();

                                        // Each balance string is parsed as a float and shown with
                                        // two decimals, so "1234.5" becomes "1234.50".
                                        // String.format uses the device's default locale for the
                                        // decimal separator.
                                        dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(multi.getString("currentBalance").toString())));
                                        dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(multi.getString("utilityBalance").toString())));

                                        // Each server row is copied into a map under the same
                                        // eight key names, and the map is appended after the rows
                                        // of earlier pages.
                                        for (int i = 0; i < reportArray.length(); i++) {
                                            JSONObject object = reportArray.getJSONObject(i);

                                            HashMap<String, String> reportValues = new HashMap<>();
                                            reportValues.put("PAYMENT_TO", object.getString("PAYMENT_TO"));
                                            reportValues.put("STATUS", object.getString("STATUS"));
                                            reportValues.put("DATE_TIME", object.getString("DATE_TIME"));
                                            reportValues.put("USERBALANCE", object.getString("USERBALANCE"));
                                            reportValues.put("CREDIT_DEBIT", object.getString("CREDIT_DEBIT"));
                                            reportValues.put("TRANSFERTYPE", object.getString("TRANSFERTYPE"));
                                            reportValues.put("AMOUNT", object.getString("AMOUNT"));
                                            reportValues.put("MOBILENUMBER", object.getString("MOBILENUMBER"));
                                            reportItems.add(reportValues);
                                        }
                                        if (reportItems.size() > 0) {
                                            showResults();
                                        }
                                    } else {
                                        showResults();
                                    }
                                    // The page index advances after any Success reply, including
                                    // one that returned no rows.
                                    index = index + 1;
                                } else if (response.equals("Fail")) {
                                    showResults();
                                    String msg = multi.getString("Message");
                                    try {
                                        showSnackbar(msg);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }
                        // Reset after every reply, whatever it contained, so the next scroll to
                        // the end can request another page.
                        canLoadMore = true;
                    }

                    @Override
                    public void onError(ANError anError) {
                        // On a network error the loading dialog and footer are hidden, and the
                        // list is left as it was.
                        loadingDialog.cancel();
                        loadingLayout.setVisibility(View.INVISIBLE);
                    }
                });
    }


    /**
     * Posts to the utility endpoint with only userId, index and tokenNumber in the "Multi" body,
     * with no date range.
     */
    private void fetchUtilityReport(boolean b) {
        final String pageIndex = Integer.toString(index);
        JSONObject jo = new JSONObject();
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("userId", userId);
            jobj.put("index", pageIndex);
            jobj.put("tokenNumber", tokenNumber);
            jo.put("Multi", jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.UtilityAccountReport));
        request.addJSONObjectBody(jo);
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);

        request.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject o) {
                        try {
                            if (o.has("Multi")) {
                                JSONObject joresult = new JSONObject(o.toString());
                                JSONObject multi = joresult.getJSONObject("Multi");
                                String response = multi.getString("response");
                                if (response.equals("Success")) {
                                    JSONArray reportArray = multi.getJSONArray("result");
                                    // Unlike the account fetch, balances are stored and shown on
                                    // every Success reply, even when result is empty.
                                    preferences.edit().putString("currentBalance", multi.getString("currentBalance").toString())
                                            .putString("utilityBalance", multi.getString("utilityBalance").toString())
                                            .commit();

                                    dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(multi.getString("currentBalance").toString())));
                                    dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(multi.getString("utilityBalance").toString())));

                                    for (int i = 0; i < reportArray.length(); i++) {
                                        JSONObject object = reportArray.getJSONObject(i);

                                        HashMap<String, String> reportValues = new HashMap<>();
                                        reportValues.put("PAYMENT_TO", object.getString("PAYMENT_TO"));
                                        reportValues.put("STATUS", object.getString("STATUS"));
                                        reportValues.put("DATE_TIME", object.getString("DATE_TIME"));
                                        // Server fields are renamed for the utility adapter:
                                        // USERBALANCE becomes FINAL_AMOUNT, AMOUNT becomes DEBIT
                                        // and MOBILENUMBER becomes MOBILE_NUMBER. No CREDIT_DEBIT
                                        // entry is stored.
                                        reportValues.put("FINAL_AMOUNT", object.getString("USERBALANCE"));
                                        reportValues.put("DEBIT", object.getString("AMOUNT"));
                                        reportValues.put("TRANSFERTYPE", object.getString("TRANSFERTYPE"));
                                        reportValues.put("MOBILE_NUMBER", object.getString("MOBILENUMBER"));
                                        reportItems.add(reportValues);
                                    }
                                        // Called on every Success reply, so a new adapter is built
                                        // over the whole accumulated list even when the page added
                                        // nothing.
                                        showResults();
                                    index = index + 1;
                                } else if (response.equals("Fail")) {
                                    showResults();
                                    String msg = multi.getString("Message");
                                    try {
                                        showSnackbar(msg);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }
                        canLoadMore = true;
                    }

                    @Override
                    public void onError(ANError anError) {
                        loadingDialog.cancel();
                        // Clears the touch block set before the first page or by the scroll
                        // listener, so the window accepts input again after a failure.
                        dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        loadingLayout.setVisibility(View.INVISIBLE);
                        // Reset so that a later scroll to the end retries the same page, since
                        // index was not advanced.
                        canLoadMore = true;
                    }
                });
    }

    //Recyclerview Scroll Methods
    private boolean canLoadMore = true;


    /**
     * Pages the utility list only. A fetch fires when the reportType is "utility", the network is
     * up, the scroll is downward, no request is in flight and the last item is visible. For
     * example, with 10 items, first visible position 6 and 4 children, 6 + 4 >= 10 triggers a
     * fetch.
     */
    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (reportType.contentEquals("utility")) {
                    // Saved on every utility scroll event, before the paging tests, so showResults
                    // restores the latest position after it sets a new adapter.
                    recyclerState = recyclerView.getLayoutManager().onSaveInstanceState();
                    if (AppUtils.isNetworkAvailable(getContext())) {
                        if (dy > 0) {
                            visibleItemCount = layoutManager.getChildCount();
                            totalItemCount = layoutManager.getItemCount();
                            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                            if (canLoadMore) {
                                if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                                    // Cleared before the request starts, so further scroll events
                                    // during the request cannot fire a duplicate fetch for the
                                    // same page. The reply or error callback sets it back to true.
                                    canLoadMore = false;
                                    getActivity().getWindow().setFlags(
                                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    // Shows the footer loading view under the list. showResults or
                                    // the fetch's onError hides it again.
                                    loadingLayout.setVisibility(View.VISIBLE);
                                    // Picks the fetch by reportType. The value of canLoadMore
                                    // passed in is false at this point.
                                    if (reportType.contentEquals("utility")) {
                                        fetchUtilityReport(canLoadMore);
                                    } else if (reportType.contentEquals("default")) {
                                        fetchAccountReport(canLoadMore);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    //Show Data on RecyclerView
    private void showResults() {
        // Builds a fresh adapter over the whole reportItems list on each call. If reportType is
        // neither value, it returns before the loading views or the touch block are cleared.
        RecyclerView.Adapter adapter;
        if (reportType.contentEquals("default")) {
            adapter = new AccountReportAdapter(getContext(), reportItems);
        } else if (reportType.contentEquals("utility")) {
            adapter = new UtilityReportAdapter(getContext(), reportItems);
        } else {
            return;
        }
        recyclerView.setAdapter(adapter);
        // Every path that finishes a load ends here or in onError. Both clear the touch block,
        // cancel the dialog and hide the footer.
        dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        loadingDialog.cancel();
        loadingLayout.setVisibility(View.INVISIBLE);
        // Restores the position captured by the scroll listener, so appending a page keeps the
        // user where they were instead of jumping back to the top.
        recyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
    }

    /**
     * Writes the From date as dd-MM-yyyy, with Locale.US keeping the digits ASCII. Day 5 of month
     * index 2 gives text starting "05-03-". This text is sent as fromDate unchanged.
     */
    private void updateFromDate(Calendar myCalendar) {
        String myFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        fromDateField.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Writes the To date in the same dd-MM-yyyy form. fetchAccountReport sends this text as
     * toDate.
     */
    private void updateToDate(Calendar myCalendar) {
        String myFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        toDateField.setText(sdf.format(myCalendar.getTime()));
    }
}
