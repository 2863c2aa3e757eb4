/*
 * Shows a paged list of received payment requests of one of two kinds, "Recharge" or "Utility",
 * picked with two tab buttons. onCreateView reads the user's credentials from shared preferences,
 * resets paging and asks for the first page; each tab click clears the list, sets pageIndex to
 * zero and fetches again for the new requestType. fetchPayments posts the user, kind and page
 * index, and on "Success" appends the returned rows to receivedList, refreshes the dashboard
 * balances, redraws through showList and advances pageIndex. A scroll listener requests the next
 * page when the last row comes into view, with canLoadMore keeping scroll fetches from
 * overlapping. While a request runs the window ignores touches and a spinner or loading row is
 * shown; showList and the error path undo both.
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

import app.adapter.request.ReceivedRequestAdapter;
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

public class ReceivedPaymentFragment extends Fragment {

    View rootView;
    /**
     * Rows gathered across all fetched pages of the current kind. Each map holds the eleven string
     * fields copied from one response entry, under the same key names as the JSON. It is emptied
     * on view creation and on every tab switch.
     */
    ArrayList<HashMap<String, String>>receivedList = new ArrayList<HashMap<String, String>>();
    SharedPreferences preferences;
    Dashboard dashboard;
    RecyclerView recyclerView;
    String userId, tokenNumber, authKey;
    /**
     * Static, so it is shared by every instance of this fragment. It is sent as the "index" field
     * and grows by one only after a "Success" reply. For example, the first fetch sends "0" and a
     * successful reply makes it 1, so the next scroll sends "1".
     */
    static int pageIndex;
    /**
     * Recomputed from layoutManager on each downward scroll and used only to test whether the last
     * row is visible.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Gates scroll paging. It is cleared before a scroll-triggered fetch and set again after any
     * HTTP response, even one that fails to parse, and after a failed request.
     */
    private boolean canLoadMore = true;
    Button utilityTabButton, defaultTabButton;
    RelativeLayout loadingLayout;
    /**
     * Static, so it outlives a single view and decides which tab onCreateView opens with. A null
     * value is treated as "Recharge".
     */
    public static String requestType;
    CustomDialog progressDialog;
    LinearLayoutManager layoutManager;
    /**
     * Layout manager state taken on every scroll event and given back by showList once it has set
     * a new adapter.
     */
    Parcelable listState;
    /**
     * Hides the snackbar's own text and puts a custom layout with the message, centred and white,
     * in its place at index 0. It is anchored on dashboard.rootLayout, so dashboard must already
     * be set.
     */
    private void showSnackbar(String msg) {
        Snackbar snackbar = Snackbar.make(dashboard.rootLayout, "", Snackbar.LENGTH_LONG);
        TextView textView = (TextView)  ((Snackbar.SnackbarLayout) snackbar.getView()).findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        View snackview = LayoutInflater.from(getContext()).inflate(R.layout.snackbar_custom, null);
        ImageView imageView = snackview.findViewById(R.id.image);
        TextView tv = snackview.findViewById(R.id.tv);
        tv.setText(msg);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        snackbarLayout.setPadding(10, 0, 0, 0);

        //add the custom view to the snackbarLayout
        snackbarLayout.addView(snackview, 0);
        snackbar.show();
    }
    /**
     * Sends {"Multi": {userId, requestFor, index, tokenNumber}} to a URL made from string
     * resources as http + server + "/" + folder + "/" + ReceivedPaymentList, with authKey in the
     * "Authentication" header. The reply is handled later on the callback.
     */
    private  void fetchPayments(boolean loadMore){
        String mPageIndex=Integer.toString(pageIndex);
        JSONObject jsonObject = new JSONObject();
        JSONObject single = new JSONObject();
        // A JSONException while building the body is only printed, and the request still goes out
        // with whatever was put before it. A null userId or tokenNumber leaves that key out, since
        // JSONObject.put drops a key whose value is null.
        try
        {
            single.put("userId", userId);
            single.put("requestFor", requestType);
            single.put("index", mPageIndex);
            single.put("tokenNumber", tokenNumber);
            jsonObject.put("Multi", single);
        }catch (JSONException e){
            e.printStackTrace();
        }

        ANRequest request = AndroidNetworking.post(getString(R.string.http)+getString(R.string.server)+"/"+getString(R.string.folder)+"/"+ getString(R.string.ReceivedPaymentList))
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authentication", authKey)
                .setTag("test")
                .setPriority(Priority.MEDIUM).build();
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError anError) {
                // On a failed request the spinner and loading row are dismissed and touch input is
                // re-enabled, but the list is left unchanged. The next scroll asks for the page
                // again.
                progressDialog.cancel();
                loadingLayout.setVisibility(View.INVISIBLE);
                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                canLoadMore=true;

            }

            @Override
            public void onResponse(JSONObject response) {
                try
                {
                    // A reply without a "Multi" object changes nothing except canLoadMore.
                    if (response.has("Multi")){
                        JSONObject responseObject = new JSONObject(response.toString());
                        JSONObject responseMulti=responseObject.getJSONObject("Multi");
                        String responseStatus = responseMulti.getString("response");
                        if (responseStatus.equals("Success")){
                            // Both balances are stored as strings and then shown with two
                            // decimals, so "1234.5" becomes "1234.50".
                            preferences.edit().putString("currentBalance", responseMulti.getString("currentBalance").toString()).putString("utilityBalance", responseMulti.getString("utilityBalance").toString()).commit();
                            dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(responseMulti.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(responseMulti.getString("utilityBalance").toString())));
                            // Every entry must carry all eleven keys. If one is missing, getString
                            // throws and the remaining entries are skipped, along with showList
                            // and the page increment. Rows added before the bad entry stay in the
                            // list.
                            JSONArray list = responseMulti.getJSONArray("data");
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject responseData = list.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("requestId", responseData.getString("requestId"));
                                map.put("paymentId", responseData.getString("paymentId"));
                                map.put("addDate", responseData.getString("addDate"));
                                map.put("requestAmount", responseData.getString("requestAmount"));
                                map.put("userRemark", responseData.getString("userRemark"));
                                map.put("adminRemark", responseData.getString("adminRemark"));
                                map.put("status", responseData.getString("status"));
                                map.put("bankName", responseData.getString("bankName"));
                                map.put("senderName", responseData.getString("senderName"));
                                map.put("userId", responseData.getString("userId"));
                                map.put("mobileNumber", responseData.getString("mobileNumber"));
                                receivedList.add(map);
                            }
                                // A failure while redrawing is swallowed, so pageIndex still
                                // advances past the rows already added.
                                try {
                                    showList();
                                }catch (Exception e){

                                }
                            // The index moves on only here, so a page whose reply was not
                            // "Success" is requested again on the next scroll.
                            pageIndex=pageIndex+1;

                        }else if(responseStatus.equals("Fail")){
                            // Redrawing with the unchanged list also dismisses the spinner,
                            // re-enables touch and hides the loading row before the server's
                            // "Message" is shown.
                            showList();
                            String responseMessage = responseMulti.getString("Message");
                            try {
                                showSnackbar(responseMessage);
                            }catch (Exception e){

                            }
                        }
                    }
                }catch (JSONException e){

                }
                // Reached after every reply that got to onResponse, including ones that failed to
                // parse, so scrolling can trigger a fetch again.
                canLoadMore=true;

            }
        });

    }
    // loads the next page when the list is scrolled to its end
    private void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Saved on every scroll, upward ones too, so showList restores the position the
                // user last reached.
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
                // Only downward scrolls on a connected device can start a fetch.
                if (AppUtils.isNetworkAvailable(getContext()) && dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount =layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    if (canLoadMore){
                        // For example, with the first visible row at position 7, 3 rows on screen
                        // and 10 items, 7 + 3 = 10 >= 10, so the next page is requested.
                        if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                            // Cleared before the fetch so the scroll events that follow during the
                            // request don't start another one.
                            canLoadMore = false;
                            loadingLayout.setVisibility(View.VISIBLE);
                            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            fetchPayments(canLoadMore);
                        }

                    }
                }
            }
        });
    }
    private void showList() {
        // A new adapter is built over the whole accumulated list each time, which resets the
        // scroll position. The saved state is therefore restored afterwards. The activity is
        // reached through dashboard, as a reply may come after the user left this screen.
        ReceivedRequestAdapter receivedRequestAdapter = new ReceivedRequestAdapter(dashboard, receivedList);
        // Setting a fresh adapter on every call means the whole list is rebound. Appending a page
        // therefore costs as much as showing all rows so far.
        recyclerView.setAdapter(receivedRequestAdapter);
        dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressDialog.cancel();
        loadingLayout.setVisibility(View.INVISIBLE);
        recyclerView.getLayoutManager().onRestoreInstanceState(listState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Several fields are set here that fetchPayments and showList depend on: progressDialog,
        // loadingLayout, preferences and dashboard.
        rootView = inflater.inflate(R.layout.receivedpayment_request_other, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        // Reset because the static counter would otherwise keep the page reached by an earlier
        // instance.
        pageIndex=0;
        recyclerView=(RecyclerView)rootView.findViewById(R.id.rv);
        ImageView imageView=(ImageView)rootView.findViewById(R.id.add_request);
        progressDialog=new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        RelativeLayout layout = rootView.findViewById(R.id.rl);
        defaultTabButton=(Button)rootView.findViewById(R.id.defaulttab);
        utilityTabButton=(Button)rootView.findViewById(R.id.utility);
        loadingLayout=rootView.findViewById(R.id.loadItemsLayout_recyclerView);
        defaultTabButton.setBackgroundResource(R.color.active);
        defaultTabButton.setTextColor(getResources().getColor(R.color.white));
         // Credentials come from the "Mypreference" file under the keys "userId", "tokenNumber"
         // and "authoKey". Any missing key reads as null.
         preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        authKey = preferences.getString("authoKey", null);
        // The host activity must be a Dashboard. Its heading, balance texts, window and root
        // layout are all used directly.
        dashboard = (Dashboard)getActivity();
        dashboard.headingText.setText("Received Request");
        dashboard.headingText.setTextSize(16.0f);
        // The list is a field of the fragment, so a view recreated for the same instance would
        // otherwise still hold the old rows.
        if (this.receivedList != null) {
            this.receivedList.clear();
        }
        layoutManager=new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // With no network only the snackbar is shown, and the list stays empty until a tab is
        // tapped.
        if (AppUtils.isNetworkAvailable(getContext())){
            if (requestType==null){
                requestType="Recharge";
            }
            // The first page is fetched and the matching tab is highlighted. A requestType other
            // than these two names fetches nothing.
            if (requestType.contentEquals("Recharge")){
                requestType="Recharge";
                progressDialog.show();
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                fetchPayments(canLoadMore);
                defaultTabButton.setBackgroundResource(R.color.active);
                defaultTabButton.setTextColor(getResources().getColor(R.color.white));
                utilityTabButton.setBackgroundResource(R.color.white);
                utilityTabButton.setTextColor(getResources().getColor(R.color.validity));
            }
            else if (requestType.contentEquals("Utility")){
                requestType="Utility";
                progressDialog.show();
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                fetchPayments(canLoadMore);
                utilityTabButton.setBackgroundResource(R.color.active);
                utilityTabButton.setTextColor(getResources().getColor(R.color.white));
                defaultTabButton.setBackgroundResource(R.color.white);
                defaultTabButton.setTextColor(getResources().getColor(R.color.validity));
            }
        }else {
            showSnackbar("No Internet Connection");
        }

        // The colours change even when offline. The list and page index are reset before the fetch
        // so the new kind starts from page 0 with no rows from the old one.
        defaultTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                defaultTabButton.setBackgroundResource(R.color.active);
                defaultTabButton.setTextColor(getResources().getColor(R.color.white));
                utilityTabButton.setBackgroundResource(R.color.white);
                utilityTabButton.setTextColor(getResources().getColor(R.color.validity));
                if (AppUtils.isNetworkAvailable(getContext())){
                    if (receivedList!=null){
                        receivedList.clear();
                    }
                    pageIndex=0;
                    requestType="Recharge";
                    progressDialog.show();
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    fetchPayments(canLoadMore);
                }else {
                    showSnackbar("No Internet Connection");
                }

            }

        });
        utilityTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utilityTabButton.setBackgroundResource(R.color.active);
                utilityTabButton.setTextColor(getResources().getColor(R.color.white));
                defaultTabButton.setBackgroundResource(R.color.white);
                defaultTabButton.setTextColor(getResources().getColor(R.color.validity));
                if (AppUtils.isNetworkAvailable(getContext())){
                    if (receivedList!=null){
                        receivedList.clear();
                    }
                    pageIndex=0;
                    requestType="Utility";
                    progressDialog.show();
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    fetchPayments(canLoadMore);
                }else {
                    showSnackbar("No Internet Connection");
                }

            }
        });
        // Added last, after the layout manager is set, because the listener reads its counts.
        addScrollListener();
        return rootView;
    }
}
