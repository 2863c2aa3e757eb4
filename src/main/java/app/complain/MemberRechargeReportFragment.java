/*
 * Shows a paged, searchable recharge history for one mobile number and date range, in two tabs
 * that post to different server endpoints. A search from the icon or the keyboard clears the
 * accumulated list, resets the page index and posts page zero, and scrolling to the end of the
 * list posts the next page. Each successful reply appends its rows to the shared list, stores and
 * displays the two balances, and rebuilds the adapter through showResults. The static tabType and
 * pageIndex and the canLoadMore latch tie the scroll listener, the tab buttons and the reply
 * handlers together, and a reply is dropped when tabType no longer names its tab.
 */
package app.complain;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.request.RechargeReportAdapter;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberRechargeReportFragment extends Fragment
{
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    Dashboard dashboard;
    /**
     * Layout manager state saved on every scroll event and restored after each adapter rebuild, so
     * that appending a page leaves the user where they were.
     */
    Parcelable scrollState;
    CustomDialog loadingDialog;

    View rootView;
    /**
     * Page number sent as "index". It is reset to 0 on each search and tab switch and advances
     * only after a Success reply. Being static, it is shared by every instance of this fragment.
     */
    static int pageIndex;
    /**
     * Either "default" or "utility" in the shown code. It picks which fetch method runs, and each
     * reply handler compares against it to discard replies for a tab no longer shown.
     */
    public static String tabType;
    EditText fromDateField;
    EditText toDateField;
    ImageView searchIcon;
    EditText searchField;
    /**
     * Search text taken on the last search attempt; scroll paging reuses it, so later edits to the
     * field do not affect further pages until the next search.
     */
    String mobileNumber;
    Button utilityTabButton, defaultTabButton;

    /**
     * These three are refreshed on each downward scroll and only feed the end-of-list test.
     */
    int visibleItemCount;
    int firstVisibleItem;
    int totalItemCount;
    /**
     * True while no page request is in flight; the scroll listener clears it and every reply or
     * error of the active tab sets it again.
     */
    private boolean canLoadMore = true;
    RelativeLayout loadingLayout;

    SharedPreferences preferences;
    String userId, tokenNumber, authKey;
    /**
     * Rows of every page loaded for the current search, in arrival order. Each map has the keys
     * addDate, mobileNumber, rechargeAmount, status, companyName, operatorName and operatorNumber,
     * which the adapter reads.
     */
    ArrayList<HashMap<String, String>> rechargeHistory = new ArrayList<>();

    /**
     * Hides the stock snackbar text and inserts the inflated snackbar_custom view at index 0 with
     * the message centred in white. It is anchored to dashboard.rootLayout, and every caller wraps
     * it in a try/catch that ignores any exception.
     */
    private void showSnackbar(String message)
    {
        Snackbar snackbar = Snackbar.make(dashboard.rootLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout snackBarView =  (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.snackbar_custom, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        TextView tv = (TextView)view.findViewById(R.id.tv);
        tv.setText(message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        snackBarView.setPadding(10, 0, 0, 0);
        snackBarView.addView(view, 0);
        snackbar.show();
    }

    // Loads the next page once the list has been scrolled to its end.
    private void setupScrollListener()
    {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Saved before the network and direction checks, so upward scrolls and offline
                // scrolls also update the position that showResults restores.
                scrollState = recyclerView.getLayoutManager().onSaveInstanceState();

                // Offline, the event is ignored and the latch is left as it was, so paging resumes
                // on a later scroll once the network returns.
                Boolean connection = AppUtils.isNetworkAvailable(getContext());
                if (connection)
                {
                    // Only downward scrolls (dy > 0) can trigger a load.
                    if (dy > 0)
                    {
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                        if (canLoadMore)
                        {
                            // Example: 10 visible children starting at position 40 in a list of 50
                            // gives 40 + 10 >= 50, so the next page is requested.
                            if (firstVisibleItem + visibleItemCount >= totalItemCount)
                            {
                                // The latch is cleared before the request goes out, so more scroll
                                // events cannot start a second request for the same page. The
                                // request's reply or error sets it back to true.
                                canLoadMore = false;
                                loadingLayout.setVisibility(View.VISIBLE);

                                if (tabType.contentEquals("default"))
                                    fetchDefaultHistory(mobileNumber);
                                else if (tabType.contentEquals("utility"))
                                    fetchUtilityHistory(mobileNumber);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a new adapter over the whole accumulated list, not just the newest page. It also
     * unblocks touches, dismisses the loading dialog and hides the footer spinner. Every path that
     * ends a load relies on this, including an empty list after a tab switch. The activity is
     * reached through dashboard, as a reply may come after the user left this screen.
     */
    private void showResults()
    {
        RechargeReportAdapter adapter = new RechargeReportAdapter(getContext(), rechargeHistory);
        recyclerView.setAdapter(adapter);

        dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        loadingDialog.cancel();
        loadingLayout.setVisibility(View.INVISIBLE);

        // Puts the list back at the position last saved by the scroll listener after setAdapter
        // replaced the adapter.
        recyclerView.getLayoutManager().onRestoreInstanceState(scrollState);
    }

    /**
     * Posts one page request for the "default" tab. The body wraps userId, the number, both date
     * texts as they appear in the fields, the page index as a string and tokenNumber under the key
     * "Multi", and authKey goes in the Authentication header. The method returns at once; rows
     * arrive later on the listener.
     */
    private void fetchDefaultHistory(String mobileNumber)
    {
        // pageIndex advances only in a Success reply, so this is the page after the last one
        // received.
        String index = Integer.toString(pageIndex);
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObject1 = new JSONObject();

        try
        {
            jsonObject1.put("userId", userId);
            jsonObject1.put("mobileNumber", mobileNumber);
            jsonObject1.put("fromDate", fromDateField.getText().toString());
            jsonObject1.put("toDate", toDateField.getText().toString());
            jsonObject1.put("index", index);
            jsonObject1.put("tokenNumber", tokenNumber);
            jsonObject.put("Multi", jsonObject1);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The URL joins four string resources; only the last one differs between the two tabs.
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.MemberRechargeHistory));
        request.addJSONObjectBody(jsonObject);
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);

        request.build().getAsJSONObject(new JSONObjectRequestListener()
        {
            @Override
            public void onError(ANError error)
            {
                // Undoes what starting a load did: the dialog, the touch block and the footer
                // spinner. Since pageIndex was not advanced, the next scroll to the end asks for
                // the same page again.
                loadingDialog.cancel();
                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                canLoadMore = true;
            }

            @Override
            public void onResponse(JSONObject jsonObject)
            {
                // A page answered after the switch to the other tab belongs to neither list.
                if (!tabType.contentEquals("default"))
                    return;
                try
                {
                    if (jsonObject.has("Multi"))
                    {
                        // A reply with no "Multi" key, or with a response other than Success or
                        // Fail, changes nothing here apart from the latch reset at the end.
                        JSONObject jsonObject1 = new JSONObject(jsonObject.toString()).getJSONObject("Multi");
                        String responseStatus = jsonObject1.getString("response");

                        if (responseStatus.equals("Success"))
                        {
                            JSONArray jsonArray = jsonObject1.getJSONArray("data");

                            String currentBalance = jsonObject1.getString("currentBalance");
                            String utilityBalance = jsonObject1.getString("utilityBalance");
                            // commit writes the two balances synchronously, before the dashboard
                            // texts are updated.
                            preferences.edit().putString("currentBalance", currentBalance).putString("utilityBalance", utilityBalance).commit();

                            // Both balances are shown with two decimals, so a reply value of
                            // "1234.5" displays as 1234.50. A value that is not a number throws
                            // NumberFormatException, caught below, so no rows of this reply are
                            // added and pageIndex stays.
                            dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(jsonObject1.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(jsonObject1.getString("utilityBalance").toString())));

                            // A missing key in any row throws JSONException midway; rows added
                            // before it stay in rechargeHistory but showResults and the index
                            // increment are skipped for this reply.
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject jsonObject2 = jsonArray.getJSONObject(i);

                                HashMap<String, String> keyValues = new HashMap<>();
                                keyValues.put("addDate", jsonObject2.getString("addDate"));
                                keyValues.put("mobileNumber", jsonObject2.getString("mobileNumber"));
                                keyValues.put("rechargeAmount", jsonObject2.getString("rechargeAmount"));
                                keyValues.put("status", jsonObject2.getString("status"));
                                keyValues.put("companyName", jsonObject2.getString("companyName"));
                                keyValues.put("operatorName", jsonObject2.getString("operatorName"));
                                keyValues.put("status", jsonObject2.getString("status"));
                                keyValues.put("operatorNumber", jsonObject2.getString("operatorNumber"));
                                rechargeHistory.add(keyValues);
                            }

                                // Called even when the data array is empty, since it is also what
                                // ends the loading state.
                                showResults();

                            // Incremented after the rebuild, and also for an empty page.
                            pageIndex++;
                        }
                        else if (responseStatus.equals("Fail"))
                        {
                            // On Fail the list is rebuilt as it stands, which ends the loading
                            // state; pageIndex is not advanced, so a later scroll asks for the
                            // same page.
                            showResults();
                            // Read after showResults, so a missing "Message" key still leaves the
                            // loading state cleared, but no snackbar is shown.
                            String msg = jsonObject1.getString("Message");

                            try
                            { showSnackbar(msg); }
                            catch (Exception ex)
                            {}
                        }
                    }
                }
                catch (JSONException | NumberFormatException e)
                {}
                // Reached after any reply of this tab, including one that failed to parse. This
                // re-enables scroll paging, as the error callback does.
                canLoadMore = true;
            }
        });
    }

    /**
     * Same request and reply handling as fetchDefaultHistory, except for the endpoint resource,
     * the tab it checks against and the field mapped to operatorName.
     */
    private void fetchUtilityHistory(String mobileNumber)
    {
        String index = Integer.toString(pageIndex);
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObject1 = new JSONObject();

        try
        {
            jsonObject1.put("userId", userId);
            jsonObject1.put("mobileNumber", mobileNumber);
            jsonObject1.put("fromDate", fromDateField.getText().toString());
            jsonObject1.put("toDate", toDateField.getText().toString());
            jsonObject1.put("index", index);
            jsonObject1.put("tokenNumber", tokenNumber);
            jsonObject.put("Multi", jsonObject1);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.UtilityMemberRechargeHistory));
        request.addJSONObjectBody(jsonObject);
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);

        request.build().getAsJSONObject(new JSONObjectRequestListener()
        {
            @Override
            public void onError(ANError error)
            {
                loadingDialog.cancel();
                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                canLoadMore = true;
            }

            @Override
            public void onResponse(JSONObject jsonObject)
            {
                // Same guard as the default tab: a reply that arrives after switching away is
                // dropped, leaving the new tab's list untouched.
                if (!tabType.contentEquals("utility"))
                    return;
                try
                {
                    if (jsonObject.has("Multi"))
                    {
                        JSONObject jsonObject1 = new JSONObject(jsonObject.toString()).getJSONObject("Multi");
                        String responseStatus = jsonObject1.getString("response");

                        if (responseStatus.equals("Success"))
                        {
                            JSONArray jsonArray = jsonObject1.getJSONArray("data");

                            String currentBalance = jsonObject1.getString("currentBalance");
                            String utilityBalance = jsonObject1.getString("utilityBalance");
                            preferences.edit().putString("currentBalance", currentBalance).putString("utilityBalance", utilityBalance).commit();


                            dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(jsonObject1.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(jsonObject1.getString("utilityBalance").toString())));

                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject jsonObject2 = jsonArray.getJSONObject(i);

                                HashMap<String, String> keyValues = new HashMap<>();
                                keyValues.put("addDate", jsonObject2.getString("addDate"));
                                keyValues.put("mobileNumber", jsonObject2.getString("mobileNumber"));
                                keyValues.put("rechargeAmount", jsonObject2.getString("rechargeAmount"));
                                keyValues.put("status", jsonObject2.getString("status"));
                                keyValues.put("companyName", jsonObject2.getString("companyName"));
                                // The utility reply names this field "serviceName"; storing it
                                // under operatorName lets one adapter display rows from both tabs.
                                keyValues.put("operatorName", jsonObject2.getString("serviceName"));
                                keyValues.put("status", jsonObject2.getString("status"));
                                keyValues.put("operatorNumber", jsonObject2.getString("operatorNumber"));
                                rechargeHistory.add(keyValues);
                            }

                                showResults();

                            pageIndex++;
                        }
                        else if (responseStatus.equals("Fail"))
                        {
                            showResults();
                            String msg = jsonObject1.getString("Message");

                            try
                            { showSnackbar(msg); }
                            catch (Exception ex)
                            {}
                        }
                    }
                }
                catch (JSONException | NumberFormatException e)
                {

                }
                // Reached after any reply of this tab, parsed or not, as in the default handler.
                canLoadMore = true;
            }
        });
    }


    /**
     * Locale.US keeps the digits ASCII. A picked day 5 with month index 2 (Calendar months start
     * at 0) shows as "05-03-" followed by the four-digit year. This text is what the fetch methods
     * send as fromDate.
     */
    private void updateFromDate(Calendar myCalendar)
    {
        String myFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        fromDateField.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Same format as updateFromDate; the field text is sent unchanged as toDate.
     */
    private void updateToDate(Calendar myCalendar)
    {
        String myFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        toDateField.setText(sdf.format(myCalendar.getTime()));
    }


    /**
     * Builds the view, resets the shared paging state, reads the stored credentials and attaches
     * every listener. The Dashboard heading and balance views are updated from here and from the
     * reply handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.member_recharge_report, container, false);

        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");

        // Both are static and outlive a view, so each new view starts on page 0 of the default
        // tab.
        pageIndex = 0;
        tabType = "default";

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        fromDateField = (EditText) rootView.findViewById(R.id.from_);
        toDateField = (EditText) rootView.findViewById(R.id.to_);
        searchIcon = (ImageView) rootView.findViewById(R.id.search_icon);
        searchField = (EditText) rootView.findViewById(R.id.searchview);
        defaultTabButton = (Button) rootView.findViewById(R.id.defaulttab);
        utilityTabButton = (Button) rootView.findViewById(R.id.utility);
        loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loadItemsLayout_recyclerView);


        // The host activity is cast to Dashboard, so this fragment only works inside that
        // activity.
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Member Recharge Report");
        dashboard.headingText.setTextSize(16.0f);
        defaultTabButton.setBackgroundResource(R.color.active);
        defaultTabButton.setTextColor(getResources().getColor(R.color.white));

        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);

        // Read once per view creation; a credential changed in preferences later is not seen until
        // the view is rebuilt.
        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        authKey = preferences.getString("authoKey", null);

        // The list belongs to the fragment instance, not the view, so rows from an earlier view
        // are dropped here.
        if (rechargeHistory != null)
            rechargeHistory.clear();

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Both calendars start at the current date and keep the last date picked, so reopening a
        // picker starts from the earlier choice.
        final Calendar fromCalendar = Calendar.getInstance();
        final Calendar toCalendar = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                fromCalendar.set(Calendar.YEAR, year);
                fromCalendar.set(Calendar.MONTH, monthOfYear);
                fromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateFromDate(fromCalendar);
            }
        };

        final  DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                toCalendar.set(Calendar.YEAR, year);
                toCalendar.set(Calendar.MONTH, monthOfYear);
                toCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateToDate(toCalendar);
            }
        };

        fromDateField.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppUtils.hideKeyboard(getActivity());
                // The picker opens on the date held in fromCalendar, and its listener writes both
                // the calendar and the field.
                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), fromDateListener, fromCalendar.get(Calendar.YEAR), fromCalendar.get(Calendar.MONTH), fromCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        toDateField.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppUtils.hideKeyboard(getActivity());
                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), toDateListener, toCalendar.get(Calendar.YEAR), toCalendar.get(Calendar.MONTH), toCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        // The keyboard's search action runs the same steps as a tap on the search icon.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // Cleared before validation, so even a rejected search empties the stored
                    // rows.
                    if (rechargeHistory != null)
                        rechargeHistory.clear();

                    AppUtils.hideKeyboard(getActivity());

                    mobileNumber = searchField.getText().toString();

                    // Both date fields must be non-empty; their text is not otherwise checked
                    // here.
                    if (fromDateField.getText().toString().length() != 0 && toDateField.getText().toString().length() != 0)
                    {
                        // Only the length is checked: any text of 10 or more characters passes,
                        // while "98765" is rejected with a snackbar.
                        if (mobileNumber.length() >= 10)
                        {
                            // The dialog stays up until showResults or the error callback cancels
                            // it.
                            loadingDialog.show();
                            pageIndex = 0;

                            if (tabType.contentEquals("default"))
                                fetchDefaultHistory(mobileNumber);
                            else if (tabType.contentEquals("utility"))
                                fetchUtilityHistory(mobileNumber);
                        }
                        else
                        {
                            try
                            { showSnackbar("Please enter a valid mobile number."); }
                            catch (Exception ex)
                            {}
                        }
                    }
                    else
                    {
                        try
                        { showSnackbar("Please enter a valid date."); }
                        catch (Exception ex)
                        {}
                    }
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });

        // Runs the same validation and first-page request as the keyboard search action.
        searchIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (rechargeHistory != null)
                    rechargeHistory.clear();

                AppUtils.hideKeyboard(getActivity());

                mobileNumber = searchField.getText().toString();

                if (fromDateField.getText().toString().length() != 0 && toDateField.getText().toString().length() != 0)
                {
                    if (mobileNumber.length() >= 10)
                    {
                        loadingDialog.show();
                        pageIndex = 0;

                        if (tabType.contentEquals("default"))
                            fetchDefaultHistory(mobileNumber);
                        else if (tabType.contentEquals("utility"))
                            fetchUtilityHistory(mobileNumber);
                    }
                    else
                    {
                        try
                        { showSnackbar("Please enter a valid mobile number."); }
                        catch (Exception ex)
                        {}
                    }
                }
                else
                {
                    try
                    { showSnackbar("Please enter a valid date."); }
                    catch (Exception ex)
                    {}
                }
            }
        });

        // Switches to the default tab, clears the three input fields and rebuilds the list empty.
        // A reply still pending for the utility tab is then discarded by its tab check.
        defaultTabButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tabType = "default";
                pageIndex = 0;

                fromDateField.setText("");
                toDateField.setText("");
                searchField.setText("");

                if (rechargeHistory != null)
                    rechargeHistory.clear();

                // With the list just emptied this shows no rows and also clears any loading
                // dialog, touch block or footer left from the other tab.
                showResults();

                defaultTabButton.setBackgroundResource(R.color.active);
                defaultTabButton.setTextColor(getResources().getColor(R.color.white));

                utilityTabButton.setBackgroundResource(R.color.white);
                utilityTabButton.setTextColor(getResources().getColor(R.color.validity));
            }
        });

        // Mirror of the default tab button for the utility tab; the colours are swapped before the
        // list is emptied rather than after.
        utilityTabButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tabType = "utility";
                pageIndex = 0;

                fromDateField.setText("");
                toDateField.setText("");
                searchField.setText("");

                utilityTabButton.setBackgroundResource(R.color.active);
                utilityTabButton.setTextColor(getResources().getColor(R.color.white));

                defaultTabButton.setBackgroundResource(R.color.white);
                defaultTabButton.setTextColor(getResources().getColor(R.color.validity));

                if (rechargeHistory != null)
                    rechargeHistory.clear();

                showResults();
            }
        });

        // Attached once per view creation, after the layout manager is set, since the listener
        // reads layoutManager.
        setupScrollListener();

        return rootView;
    }
}
