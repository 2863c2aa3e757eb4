/*
 * Shows a paged list of transfer records in two tabs, default and utility, each loaded from its
 * own server endpoint into the shared transferList. onCreateView reads the user's identifiers from
 * shared preferences, selects the default tab and requests page 0. A tab click resets pageIndex
 * and transferList, then requests page 0 of that tab's list. Each successful reply appends its
 * rows, stores and shows both balances on the Dashboard activity, redraws through updateList and
 * advances pageIndex. A scroll listener asks for the next page when the last item comes into view,
 * and canLoadMore stops a second scroll-triggered request while one is pending.
 */
package app.complain;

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

import app.adapter.request.TransferReportAdapter;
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

public class TransferReportFragment extends Fragment {

    RecyclerView recyclerView;
    View rootView;
    LinearLayoutManager layoutManager;
    /**
     * Static, so it is shared by every instance of this fragment. It is reset to 0 on view
     * creation and on each tab click, sent as the "index" string and increased by one after each
     * successful page.
     */
    static int pageIndex;
    SharedPreferences preferences;
    String userId, tokenNumber,authKey;
    ArrayList<HashMap<String, String>> transferList = new ArrayList<>();

    Dashboard dashboard;
    RelativeLayout loadingLayout;
    Button defaultTabButton ,utilityTabButton;
    CustomDialog loadingDialog;
    /**
     * Holds "default" or "utility". It picks which fetch method the scroll listener calls, and
     * each reply handler drops its reply unless this still names its own tab.
     */
    public static String transferType;
    /**
     * Refreshed from the layout manager on each downward scroll and read only in that same check.
     */
    int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * False while a scroll-triggered request is pending. Either callback of that request sets it
     * back to true.
     */
    private boolean canLoadMore = true;

    /**
     * Layout manager state saved on each scroll event, so updateList can put the list back where
     * the user was.
     */
    Parcelable listState;

    public TransferReportFragment() {
    }

    /**
     * Builds a long snackbar on dashboard.rootLayout and shows the message in a custom layout,
     * centred in white. It needs dashboard, which onCreateView assigns before its first call here.
     */
    private void showSnackbar(String s) {

        Snackbar snackbar = Snackbar.make(dashboard.rootLayout,"",Snackbar.LENGTH_LONG);

        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
        // INVISIBLE hides the stock message text but keeps its space, so only the custom view's
        // text shows.
        textView.setVisibility(View.INVISIBLE);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View snackView = inflater.inflate(R.layout.snackbar_custom,null);

        ImageView imageView = snackView.findViewById(R.id.image);

        TextView tv = snackView.findViewById(R.id.tv);
        tv.setText(s);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);

        snackbarLayout.setPadding(10,0,0,0);
        // Index 0 places the custom view ahead of the snackbar's own children.
        snackbarLayout.addView(snackView,0);
        snackbar.show();
    }

    /**
     * Posts {"Multi":{"userId","index","tokenNumber"}} with index taken from pageIndex as a
     * string, so pageIndex 2 sends "2". The reply arrives later on the listener below.
     */
    private void fetchTransferList(final boolean page) {

        String indexString = Integer.toString(pageIndex);

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObject1 = new JSONObject();
        try {

            jsonObject1.put("userId", userId);
            jsonObject1.put("index", indexString);
            jsonObject1.put("tokenNumber", tokenNumber);

            jsonObject.put("Multi", jsonObject1);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL is four string resources joined as protocol plus server, then folder and the
        // list endpoint, separated by slashes.
        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(getString(R.string.http)+getString(R.string.server)+"/"+getString(R.string.folder)+"/"+getString(R.string.TransferList));
        apiRequest.addJSONObjectBody(jsonObject);
        // authKey is read from preferences under "authoKey" and sent in the Authentication header.
        apiRequest.addHeaders("Authentication",authKey);
        // The utility request uses the same tag.
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);
        apiRequest.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                String responseStatus;
                // A page answered after the switch to the other tab belongs to neither list.
                if (!transferType.contentEquals("default"))
                    return;
                try {
                    // A reply without a Multi key leaves the list and the views unchanged here.
                    if (response.has("Multi")) {
                        JSONObject jsonObject1 = new JSONObject(response.toString());
                        JSONObject jsonObject = jsonObject1.getJSONObject("Multi");
                        responseStatus = jsonObject.getString("response");
                        // Only "Success" and "Fail" are acted on. Any other status only re-enables
                        // paging below.
                        if(responseStatus.equals("Success"))
                        {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");

                            // commit writes both balance strings synchronously, before any parsing
                            // that could still fail.
                            preferences.edit().putString("currentBalance",jsonObject.getString("currentBalance").toString())
                                    .putString("utilityBalance",jsonObject.getString("utilityBalance").toString()).commit();

                            // Balances are shown to two decimals, so "1234.5" becomes "1234.50". A
                            // non-numeric value throws NumberFormatException, which is caught
                            // below, so that page adds no rows and pageIndex stays unchanged,
                            // though the preferences were already written.
                            dashboard.balanceText.setText(String.format("%.2f",Float.parseFloat(jsonObject.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText(String.format("%.2f",Float.parseFloat(jsonObject.getString("utilityBalance").toString())));

                            // Each row keeps only four string fields. A missing field throws
                            // JSONException and abandons the rest of the page: rows already added
                            // stay in transferList, but updateList is not called and pageIndex is
                            // not advanced.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("transferAmount", object.getString("transferAmount"));
                                map.put("companyName", object.getString("companyName"));
                                map.put("mobileNumber", object.getString("mobileNumber"));
                                map.put("addDate", object.getString("addDate"));

                                transferList.add(map);
                            }


                                // The page counter moves on even when data is empty. For example,
                                // page 0 with 10 rows grows the list from 0 to 10 and pageIndex
                                // from 0 to 1.
                                updateList();
                            pageIndex++;


                        }
                        else if(responseStatus.equals("Fail"))
                        {
                            // Clears the loading states and redraws the unchanged list before the
                            // message is shown.
                            updateList();
                            String returnMessage = jsonObject.getString("Message");
                            // failures while showing the message are ignored
                            try {
                                showSnackbar(returnMessage);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (JSONException | NumberFormatException e) {

                }
                // Re-enables scroll paging after any response of this tab, including ones that
                // failed to parse.
                canLoadMore = true;
            }

            @Override
            public void onError(ANError error) {
                // Undoes the touch block and hides the loading views so the screen stays usable
                // after a network error, and lets the next scroll ask for the page again.
                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loadingDialog.cancel();
                loadingLayout.setVisibility(View.INVISIBLE);
                canLoadMore = true;
            }

        });

    }
    /**
     * Works like fetchTransferList but calls the UtilityTransferList endpoint and fills the same
     * transferList. Its replies are kept only while transferType is "utility".
     */
    private void fetchUtilityTransferList(final boolean page) {

        String indexString = Integer.toString(pageIndex);

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObject1 = new JSONObject();
        try {

            jsonObject1.put("userId", userId);
            jsonObject1.put("index", indexString);
            jsonObject1.put("tokenNumber", tokenNumber);

            jsonObject.put("Multi", jsonObject1);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(getString(R.string.http)+getString(R.string.server)+"/"+getString(R.string.folder)+"/"+getString(R.string.UtilityTransferList));
        apiRequest.addJSONObjectBody(jsonObject);
        apiRequest.addHeaders("Authentication",authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);
        apiRequest.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                String responseStatus;
                // A reply that arrives after a switch to the default tab is dropped.
                if (!transferType.contentEquals("utility"))
                    return;
                try {
                    if (response.has("Multi")) {
                        JSONObject jsonObject1 = new JSONObject(response.toString());
                        JSONObject jsonObject = jsonObject1.getJSONObject("Multi");
                        responseStatus = jsonObject.getString("response");
                        if(responseStatus.equals("Success"))
                        {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");

                            preferences.edit().putString("currentBalance",jsonObject.getString("currentBalance").toString())
                                    .putString("utilityBalance",jsonObject.getString("utilityBalance").toString()).commit();

                            dashboard.balanceText.setText(String.format("%.2f",Float.parseFloat(jsonObject.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText(String.format("%.2f",Float.parseFloat(jsonObject.getString("utilityBalance").toString())));

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("transferAmount", object.getString("transferAmount"));
                                map.put("companyName", object.getString("companyName"));
                                map.put("mobileNumber", object.getString("mobileNumber"));
                                map.put("addDate", object.getString("addDate"));

                                transferList.add(map);
                            }


                                updateList();
                            pageIndex++;


                        }
                        else if(responseStatus.equals("Fail"))
                        {
                            updateList();
                            String returnMessage = jsonObject.getString("Message");
                            // failures while showing the message are ignored
                            try {
                                showSnackbar(returnMessage);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (JSONException | NumberFormatException e) {

                }
                // Set after any reply of this tab, including ones that failed to parse.
                canLoadMore = true;
            }

            @Override
            public void onError(ANError error) {
                // Same recovery as the default list's error handler, so a failed utility request
                // does not leave the screen blocked.
                loadingDialog.cancel();
                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                canLoadMore = true;
            }

        });

    }

    /**
     * Called once from onCreateView. The listener stays attached to recyclerView for the life of
     * this view.
     */
    private void attachScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Saved on every scroll event, even when no page is requested.
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
                // Without a network no page is requested and canLoadMore is left as it is.
                boolean internetStatus = AppUtils.isNetworkAvailable(getContext());
                if (internetStatus) {
                    if (dy > 0) //check for scroll down
                    {
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                        if (canLoadMore) {
                            // True when the last item is on screen. For example, 5 children
                            // visible from position 15 with 20 items gives 5 + 15 >= 20, so the
                            // next page is requested.
                            if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                                // Cleared before the request so further scroll events do not start
                                // a second load. The reply or error callback sets it back to true.
                                canLoadMore = false;
                                loadingLayout.setVisibility(View.VISIBLE);
                                if(transferType.contentEquals("default")){
                                    fetchTransferList(canLoadMore);

                                }else if(transferType.contentEquals("utility")){
                                    fetchUtilityTransferList(canLoadMore);
                                }

                            }
                        }
                    }
                }
            }


        });
    }

    /**
     * Replaces the adapter with one over the whole transferList and ends every loading state. The
     * saved position is restored last, because setting a new adapter resets the scroll. The
     * activity is reached through dashboard, as a reply may come after the user left this screen.
     */
    private void updateList() {
        TransferReportAdapter adapter = new TransferReportAdapter(getContext(), transferList);
        recyclerView.setAdapter(adapter);
        dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        loadingDialog.cancel();
        loadingLayout.setVisibility(View.INVISIBLE);
        recyclerView.getLayoutManager().onRestoreInstanceState(listState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, resets the static paging state, reads credentials, styles the
        // default tab and starts the first load.
        rootView = inflater.inflate(R.layout.transfer_request_other, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        // Both fields are static and outlive an earlier view, so they are reset here before any
        // request reads them.
        pageIndex=0;
        transferType = "default";
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        defaultTabButton = rootView.findViewById(R.id.defaulttab);
        utilityTabButton = rootView.findViewById(R.id.utility);


        loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loadItemsLayout_recyclerView);

        // Missing keys give null. Under org.json, putting null removes the key, so that field is
        // left out of the request body.
        preferences = getContext().getSharedPreferences("Mypreference",Context.MODE_PRIVATE);
        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        authKey = preferences.getString("authoKey",null);

        // transferList is set at its declaration, so this clears rows left from an earlier view of
        // the same instance.
        if(transferList!=null)
        {transferList.clear();}

        // The hosting activity must be a Dashboard, or this cast throws ClassCastException. Its
        // views are used by every reply handler.
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Transfer Report");
        dashboard.headingText.setTextSize(16);

        defaultTabButton.setBackgroundResource(R.color.active);
        defaultTabButton.setTextColor(getResources().getColor(R.color.white));

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Without a network only the snackbar is shown and the list stays empty until a tab is
        // tapped or a scroll triggers a load.
        Boolean status = AppUtils.isNetworkAvailable(getContext());

        if(status)
        {
            loadingDialog.show();
            // The dialog shown just before this is closed by updateList or onError once the
            // request ends.
            fetchTransferList(canLoadMore);

        }
        else {
            showSnackbar("No Internet Connection");
        }

        defaultTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resets the paging state and redraws the empty list before the tab styles change
                // and page 0 is requested.
                transferType="default";
                pageIndex=0;
                if(transferList!=null)
                {transferList.clear();}
                updateList();
                defaultTabButton.setBackgroundResource(R.color.active);
                defaultTabButton.setTextColor(getResources().getColor(R.color.white));
                utilityTabButton.setBackgroundResource(R.color.white);
                utilityTabButton.setTextColor(getResources().getColor(R.color.validity));

                Boolean status = AppUtils.isNetworkAvailable(getContext());

                if(status)
                {
                    loadingDialog.show();
                    fetchTransferList(canLoadMore);
                }
                else {
                    showSnackbar("No Internet Connection");
                }

            }
        });
        utilityTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same reset as the default tab, except that updateList is not called before the
                // request.
                transferType="utility";
                pageIndex=0;
                utilityTabButton.setBackgroundResource(R.color.active);
                utilityTabButton.setTextColor(getResources().getColor(R.color.white));
                defaultTabButton.setBackgroundResource(R.color.white);
                defaultTabButton.setTextColor(getResources().getColor(R.color.validity));

                if(transferList!=null)
                {transferList.clear();}

                Boolean status = AppUtils.isNetworkAvailable(getContext());

                if(status)
                {
                    loadingDialog.show();
                    fetchUtilityTransferList(canLoadMore);
                }
                else {
                    showSnackbar("No Internet Connection");
                }

            }
        });



        // Attached after the first request starts. Scroll events reach it only once the list has
        // been laid out.
        attachScrollListener();

        // The returned root view holds every view this fragment found with findViewById.
        return rootView;

    }

}
