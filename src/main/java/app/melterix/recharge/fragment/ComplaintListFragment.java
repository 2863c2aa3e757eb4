/*
 * Shows the user's complaints as a paged list that grows as the user scrolls. onCreateView resets
 * the page index and the list, reads the user id, token and auth key from shared preferences, and
 * requests page 0 behind a full-screen dialog. Each successful reply appends its rows to the
 * complaints list, rebuilds the adapter over that list, restores the saved scroll position and
 * advances the page index. The scroll listener asks for the next page once the last loaded item is
 * on screen. The loading flag stops a new scroll-triggered request until the previous one has
 * answered. The same reply also refreshes both balances in shared preferences and on the Dashboard
 * header.
 */
package app.melterix.recharge.fragment;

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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.adapter.recharge.ComplaintAdapter;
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

public class ComplaintListFragment extends Fragment
{
    View rootView;
    Dashboard dashboard;
    SharedPreferences prefs;
    RecyclerView recyclerView;
    RelativeLayout progressLayout;
    String userId, tokenNumber, authKey;
    LinearLayoutManager layoutManager;
    CustomDialog progressDialog;
    // Page index sent with the next request
    static int pageIndex;
    /**
     * True means a scroll to the end may start a fetch. The scroll listener sets it false just
     * before requesting, and both reply callbacks set it back to true. It starts true so the first
     * end-of-list scroll is allowed.
     */
    private boolean loading = true;
    /**
     * Layout manager state captured on every scroll callback and reapplied after each adapter
     * rebuild, so appending a page keeps the list where the user was instead of jumping back to
     * the top.
     */
    Parcelable scrollState;
    /**
     * Filled from the layout manager on each downward scroll and used in the test firstVisible +
     * visibleCount >= totalCount.
     */
    int  firstVisible, visibleCount, totalCount;
    /**
     * The list outlives the view, so it is emptied at the start of onCreateView. Each page is appended to it,
     * and the whole list is handed to a new adapter every time.
     */
    ArrayList<HashMap<String,String>> complaints = new ArrayList<HashMap<String,String>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.complaint_list_retailer, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        // The index is static, so it would otherwise keep the count from an earlier instance of
        // this screen. Resetting it makes the first request ask for page 0.
        pageIndex = 0;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        progressDialog = new CustomDialog(getContext(),android.R.style.Theme_Translucent_NoTitleBar);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.loadItemsLayout_recyclerView);
        prefs = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        // Credentials saved under these preference keys; a missing key leaves the field null.
        userId = prefs.getString("userId", null);
        tokenNumber = prefs.getString("tokenNumber", null);
        authKey = prefs.getString("authoKey", null);

        if(complaints != null) // clear previously loaded complaints
            complaints.clear();

        // The cast requires the host activity to be Dashboard; its heading, root layout and
        // balance views are used throughout this class.
        dashboard = ((Dashboard)getActivity());
        dashboard.headingText.setText("Complain");
        dashboard.headingText.setTextSize(16.0F);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Without a network only a message is shown and no page is requested here.
        if(AppUtils.isNetworkAvailable(getContext()))
        {
            progressDialog.show();
            fetchComplaints(loading);
        }

        else
            showSnackbar("No Internet Connection");

        // Registered whatever the network result, so later scrolling can still load pages.
        setupScrollListener();
        return rootView;
    }

    private void showSnackbar(String message){

        // Anchored to the Dashboard's root layout, so the message appears over the whole activity
        // rather than only this fragment.
        final Snackbar snackBar = Snackbar.make(dashboard.rootLayout,"", Snackbar.LENGTH_LONG);
        // The built-in text view is hidden and a custom layout is inserted at index 0, so the
        // message appears only in the custom view's text.
        FrameLayout snackBarView = (Snackbar.SnackbarLayout) snackBar.getView();
        ((TextView) snackBarView.findViewById(R.id.snackbar_text)).setVisibility(View.INVISIBLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.snackbar_custom, null);
        ImageView iv = (ImageView) view.findViewById(R.id.image);
        TextView tv = (TextView) view.findViewById(R.id.tv);
        tv.setText(message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        snackBarView.setPadding(10, 0, 0, 0);
        snackBarView.addView(view, 0);
        snackBar.show();
    }

    /**
     * Posts the current page index with the user id and token, wrapped under a Multi key, with the
     * auth key in an Authentication header. The reply arrives asynchronously in the listener
     * below.
     */
    private void fetchComplaints(final boolean isLoading)
    {
        // The index is sent as a string; for example, page 2 is sent as "2".
        String index = Integer.toString(pageIndex);
        JSONObject send_objectMAIN = new JSONObject();
        JSONObject send_object = new JSONObject();
        try
        {
            send_object.put("userId",userId);
            send_object.put("index",index);
            send_object.put("tokenNumber",tokenNumber);
            send_objectMAIN.put("Multi",send_object);
        }catch (JSONException e1)
        {e1.printStackTrace();}

        // The URL is four string resources joined as http + server + "/" + folder + "/" +
        // endpoint.
        ANRequest.PostRequestBuilder jsonObjectRequest = AndroidNetworking.post(getString(R.string.http)+ getString(R.string.server)
                +"/"+ getString(R.string.folder) + "/" + getString(R.string.Complains));
        jsonObjectRequest.addJSONObjectBody(send_objectMAIN);
        jsonObjectRequest.addHeaders("Authentication",authKey);
        jsonObjectRequest.setTag("test");
        jsonObjectRequest.setPriority(Priority.MEDIUM);

        jsonObjectRequest.build().getAsJSONObject(new JSONObjectRequestListener()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // Both progress indicators are hidden on any reply. This covers the first request,
                // started from onCreateView with the dialog, and later requests started by
                // scrolling with the footer layout.
                progressDialog.cancel();
                progressLayout.setVisibility(View.INVISIBLE);
                try
                {
                    if(response.has("Multi"))
                    {
                        // Re-parses the reply into a fresh JSONObject before Multi is read from
                        // it.
                        response = new JSONObject(response.toString());
                        JSONObject multi = response.getJSONObject("Multi");
                        String responseType = multi.getString("response");

                        if(responseType.equals("Success"))
                        {
                            JSONArray array = multi.getJSONArray("data");
                            // Balances are written with commit, which saves synchronously, and
                            // then shown to two decimals; for example, "1234.5" is shown as
                            // "1234.50". A non-numeric balance throws NumberFormatException before
                            // the loop, so no rows of this page are added and the index is not
                            // advanced.
                            prefs.edit()
                                    .putString("currentBalance", multi.getString("currentBalance").toString())
                                    .putString("utilityBalance", multi.getString("utilityBalance").toString())
                                    .commit();
                            dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(multi.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(multi.getString("utilityBalance").toString())));

                            JSONObject responseObject;
                            HashMap<String,String> map;
                            // Each row is copied into a map of eight string fields. getString
                            // throws if a key is absent, which ends the loop with the earlier rows
                            // of this page already appended.
                            for(int i = 0; i < array.length(); i++)
                            {
                                responseObject = array.getJSONObject(i);
                                map = new HashMap<>();
                                map.put("complainId",responseObject.getString("complainId"));
                                map.put("rechargeId",responseObject.getString("rechargeId"));
                                map.put("solveBy",responseObject.getString("solveBy"));
                                map.put("complain",responseObject.getString("complain"));
                                map.put("status",responseObject.getString("status"));
                                map.put("adminRemark",responseObject.getString("adminRemark"));
                                map.put("addDate",responseObject.getString("addDate"));
                                map.put("solveDate",responseObject.getString("solveDate"));
                                complaints.add(map);
                            }

                            // An empty page leaves the current adapter in place, but the page
                            // index still advances.
                            if(complaints.size() > 0)
                                showComplaints();

                            // The index advances only on Success. After a Fail reply, a parse
                            // error or a network error, the next scroll requests the same page
                            // again.
                            pageIndex = pageIndex + 1;
                        }
                        else if(responseType.equals("Fail"))
                        {
                            // The Fail text comes from the Message key. The try guards
                            // showSnackbar, which inflates with the fragment's context and can
                            // throw once the fragment has left its activity.
                            String message = multi.getString("Message");
                            try
                            {
                                showSnackbar(message);
                            }
                            catch (Exception e)
                            {}
                        }
                    }
                }
                catch (JSONException | NumberFormatException e)
                {}
                // Reset after any reply that reaches this handler, whatever its response type and
                // even when parsing failed. The error callback below resets it as well.
                loading = true;
            }

            @Override
            public void onError(ANError error)
            {
                // A network failure hides the indicators and re-arms scroll loading without
                // showing a message. The page index stays the same.
                progressDialog.cancel();
                progressLayout.setVisibility(View.INVISIBLE);
                loading = true;
            }

        });
    }

    private void setupScrollListener()
    {
        // Load the next page when the end of the list is reached
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            // Runs for every scroll step, so the saved state is the latest position when a page
            // arrives and showComplaints restores it.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Save current scroll state
                scrollState = recyclerView.getLayoutManager().onSaveInstanceState();
                if (AppUtils.isNetworkAvailable(getContext()))
                {
                    if (dy > 0)
                    {// only when scrolling toward the end of the list
                        // For example, with 20 items loaded, first visible position 14 and 6
                        // children on screen, 14 + 6 = 20 >= 20, so the next page is requested.
                        visibleCount = layoutManager.getChildCount();
                        totalCount  = layoutManager.getItemCount();
                        firstVisible = layoutManager.findFirstVisibleItemPosition();
                        // Checked before the position test, so while a scroll-triggered request is
                        // pending, further scrolling starts no new one.
                        if (loading)
                        {
                            if ((firstVisible + visibleCount) >= totalCount)
                            {
                                loading = false;
                                // Later pages show only the footer layout. The full-screen dialog
                                // is used only for the first load in onCreateView.
                                progressLayout.setVisibility(View.VISIBLE);
                                fetchComplaints(loading);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a new adapter over the same growing list each time instead of updating the old one.
     * Restoring the saved layout state afterwards keeps the rebuild from resetting the position.
     */
    private void showComplaints()
    {
        ComplaintAdapter adapter = new ComplaintAdapter(getContext() , complaints);
        recyclerView.setAdapter(adapter);

        // Restore previous scroll state
        recyclerView.getLayoutManager().onRestoreInstanceState(scrollState);
    }
}
