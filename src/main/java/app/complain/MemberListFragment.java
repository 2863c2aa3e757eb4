/*
 * Shows a paged list of members fetched from a server, and lets the user replace it with a search
 * by mobile number. onCreateView reads the stored user id, token and key from shared preferences,
 * wires the scroll listener and the two search triggers, then asks for page 0. fetchMembers
 * appends each returned member to the shared members list and rebuilds the adapter, while
 * searchMembers clears that same list and refills it. The canLoadMore flag keeps the scroll
 * listener from starting a second page request until the current one answers, and isSearching
 * turns paging off once a search begins. Successful replies also store the current and utility
 * balances and show them in the Dashboard header.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.request.UserListAdapter;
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

/**
 * Must be hosted by a Dashboard activity: onCreateView casts getActivity() to it, the replies
 * write to its balance views, and showSnackbar anchors on its rootLayout.
 */
public class MemberListFragment extends Fragment{


    View v;
    RecyclerView recyclerView;
    /**
     * Static, so every instance of this fragment shares one page counter. onCreateView resets it
     * to 0, and each successful page reply adds one: after pages 0 and 1 have loaded, the next
     * request sends "2".
     */
    static int pageIndex;
    LinearLayoutManager layoutManager;
    /**
     * The scroll listener sets this to false before calling fetchMembers, and every reply or error
     * sets it back to true, so at most one scroll-triggered page request is pending at a time.
     */
    private boolean canLoadMore = true;
    /**
     * Set to false only in onCreateView and to true when a valid search starts, so paging stays
     * off until the view is created again.
     */
    Boolean isSearching;
    Dashboard dashboard;
    CustomDialog loadingDialog;
    String userId,tokenNumber,authKey,searchText;
    SharedPreferences preferences;
    RelativeLayout loadingLayout;
    EditText searchview;
    /**
     * Read from the layout manager on each downward scroll to decide whether the last row has been
     * reached.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Saved on every scroll and reapplied in setupAdapter, so swapping in a new adapter after a
     * page keeps the scroll position instead of jumping back to the top.
     */
    Parcelable listState;

    ImageView img_searchIcon;

    public MemberListFragment() {
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater layoutInflater, android.view.ViewGroup viewGroup, android.os.Bundle bundle) {


        v = layoutInflater.inflate(R.layout.user_list,viewGroup,false);
        FontUtil.setDefaultFont(getContext(),"SERIF","fonts/Arial Narrow.ttf");
        // Page 0 must be requested first, because the shared static counter may still hold a value
        // from an earlier view.
        pageIndex =0;
        isSearching = false;
        recyclerView = (RecyclerView) v.findViewById(R.id.rv);
        img_searchIcon = (ImageView) v.findViewById(R.id.search_icon);
        searchview = (EditText) v.findViewById(R.id.searchview);
        loadingDialog= new CustomDialog(getContext(),android.R.style.Theme_Translucent_NoTitleBar);
        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rl);
        loadingLayout = (RelativeLayout) v.findViewById(R.id.loadItemsLayout_recyclerView);
        // The members list belongs to the fragment instance and outlives its view, so it is
        // emptied here to keep page 0 from being appended after old rows.
        if(members!=null)
            members.clear();
        dashboard=(Dashboard)getActivity();
        dashboard.headingText.setText("Member List");
        dashboard.headingText.setTextSize(16);
        // Keys that were never stored come back as null, and those nulls are then placed in every
        // request.
        preferences=getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = preferences.getString("userId", null);
        tokenNumber=preferences.getString("tokenNumber",null);
        authKey=preferences.getString("authoKey",null);

        layoutManager=new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Registered before the first fetch, so scrolling works as soon as rows arrive.
        setupScrollListener();


        // With no network, nothing is requested and the list stays empty.
        if(AppUtils.isNetworkAvailable(getContext()))
        {
            loadingDialog.show();
        fetchMembers(canLoadMore);
        }
        else
        {
            showSnackbar("No Internet Connection");
        }

        // Returning false leaves the keyboard's own handling of the action in place after the
        // search has been started.
        searchview.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AppUtils.hideKeyboard(getActivity());
                    searchText=searchview.getText().toString();
                    // Accepts 3 to 15 characters inclusive: "98" is rejected with the snackbar,
                    // and "98765" starts a search.
                    if(searchText.length()>=3&&searchText.length()<=15)
                    {
                        isSearching=true;
                        loadingDialog.show();
                        // With isSearching now true, any page reply still in flight returns before
                        // adding rows, so only the search results fill the list.
                        pageIndex=0;
                        searchMembers(searchText);

                    }
                    else {
                        try {
                            showSnackbar("Please enter more than three chracters.");
                        } catch (Exception e) {
                        }
                    }

                }
                return false;
            }
        });
        // Runs the same checks and search as the keyboard's search action, for users who tap the
        // icon instead.
        img_searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                searchText=searchview.getText().toString();
                if(searchText.length()>=3&&searchText.length()<=15)
                {
                    isSearching=true;
                    loadingDialog.show();
                    pageIndex=0;
                    searchMembers(searchText);
                }
                else {
                    try {
                        showSnackbar("Please enter more than three chracters.");
                    } catch (Exception e) {
                    }
                }
            }
        });

        return v;
    }

    /**
     * One list shared by both request paths and passed to every adapter that setupAdapter creates.
     */
    ArrayList<HashMap<String, String>> members =
            new ArrayList<HashMap<String, String>>();
    /**
     * Posts {"Multi":{userId,index,tokenNumber}} to the MemberList address built from four string
     * resources, and sends authKey in the Authentication header.
     */
    private void fetchMembers(final boolean canLoadMore){

        final String index= Integer.toString(pageIndex);

        JSONObject jsonObject = new JSONObject();
        JSONObject multiJsonObject = new JSONObject();
        try {
            multiJsonObject.put("userId",userId);
            multiJsonObject.put("index", index);
            multiJsonObject.put("tokenNumber", tokenNumber);
            jsonObject.put("Multi", multiJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(
                getString(R.string.http) +
                        getString(R.string.server) + "/" +
                        getString(R.string.folder) + "/" + getString(R.string.MemberList));
        apiRequest.addJSONObjectBody(jsonObject);
        apiRequest.addHeaders("Authentication",authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);

        apiRequest.build().getAsJSONObject(new JSONObjectRequestListener()
        {
            @Override
            public void onError(ANError error) {
                // handle error
                loadingDialog.cancel();
                // Hides the page-loading footer so it does not stay visible after a failed scroll
                // fetch, and lets the next scroll ask for the page again.
                loadingLayout.setVisibility(View.INVISIBLE);
                MemberListFragment.this.canLoadMore = true;
            }
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.cancel();
                loadingLayout.setVisibility(View.INVISIBLE);
                // A page answered after a search started would mix other members into its results.
                if (Boolean.TRUE.equals(isSearching))
                    return;
                try {
                    if(response.has("Multi"))
                    {   JSONObject responseObject = new JSONObject(response.toString()).getJSONObject("Multi");
                        String status = responseObject.getString("response");
                        if(status.equals("Success"))
                        {
                            // Both balances are written synchronously with commit before they are
                            // displayed.
                            preferences.edit().putString("currentBalance", responseObject.getString("currentBalance").toString())
                                    .putString("utilityBalance",responseObject.getString("utilityBalance").toString()).commit();
                            // Two decimals, so "123.4" shows as "123.40". A non-numeric balance
                            // throws NumberFormatException, which the catch below takes as well.
                            dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(responseObject.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(responseObject.getString("utilityBalance").toString())));
                            JSONArray jsonArray = responseObject.getJSONArray("data");
                            // Each entry becomes a map of six string fields. A missing field
                            // throws and ends the loop.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                HashMap<String, String> member = new HashMap<String, String>();
                                member.put("memberId",jsonObject.getString("memberId"));
                                member.put("companyName",jsonObject.getString("companyName"));
                                member.put("status", jsonObject.getString("status"));
                                member.put("currentBalance", jsonObject.getString("currentBalance"));
                                member.put("mobileNumber",jsonObject.getString("mobileNumber"));
                                member.put("addDate",jsonObject.getString("addDate"));
                                members.add(member);
                            }
                            // A new adapter is built over the whole list on every page, and the
                            // saved listState keeps the rows in place.
                            if(members.size() > 0) {
                                setupAdapter();
                            }
                            // Advances the counter only on "Success", so after a "Fail" reply or a
                            // parsing error the next scroll asks for the same page again.
                            pageIndex++;
                        }
                        else if(status.equals("Fail"))
                        {
                            String message = responseObject.getString("Message");
                            try {
                                showSnackbar(message);
                            } catch (Exception e) {
                            }
                        }

                    }

                } catch (JSONException | NumberFormatException e) {

                }
                // This runs after the catch, so the guard is restored even when parsing stops at a
                // missing key. The error callback restores it as well.
                MemberListFragment.this.canLoadMore = true;
            }
        });

    }

    /**
     * Requests the next page when the user scrolls down and the last row comes into view. For
     * example, with first=15, visible=5 and total=20, 15+5 >= 20 triggers a fetch. With first=10,
     * nothing happens.
     */
    private void setupScrollListener() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                // Captured before the network check, so the position is saved even when no page is
                // fetched.
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
                if (AppUtils.isNetworkAvailable(getContext())) {
                    // Only downward scrolls (dy > 0) count, so scrolling up never loads a page.
                    if (dy > 0)
                    {
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        // Search results come in one reply, so scrolling them loads no pages.
                        if (canLoadMore && !Boolean.TRUE.equals(isSearching))
                        {
                            if ((firstVisibleItem + visibleItemCount) >= totalItemCount)
                            {
                                canLoadMore = false;
                                loadingLayout.setVisibility(View.VISIBLE);

                                fetchMembers(canLoadMore);
                            }
                        }
                    }
                }
            }
        });
    }
    /**
     * Replaces the adapter rather than notifying the old one, then reapplies the last saved scroll
     * state.
     */
    private void setupAdapter(){
        UserListAdapter memberListAdapter = new UserListAdapter(getContext(),members,userId,tokenNumber,authKey);
        recyclerView.setAdapter(memberListAdapter);
        recyclerView.getLayoutManager().onRestoreInstanceState(listState);
    }
    /**
     * Hides the Snackbar's own text and inserts the snackbar_custom layout at index 0, showing msg
     * centred in white for the long duration.
     */
    private void showSnackbar(String msg) {

        Snackbar snackbar = Snackbar.make(dashboard.rootLayout, "", Snackbar.LENGTH_LONG);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView tv = (TextView) layout.findViewById(R.id.snackbar_text);
        tv.setVisibility(View.INVISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View snackView = inflater.inflate(R.layout.snackbar_custom, null);
        // Configure the view
        ImageView imageView = (ImageView) snackView.findViewById(R.id.image);

        TextView textViewTop = (TextView) snackView.findViewById(R.id.tv);
        textViewTop.setText(msg);
        textViewTop.setGravity(Gravity.CENTER);
        textViewTop.setTextColor(Color.WHITE);
        layout.setPadding(10, 0, 0, 0);

        layout.addView(snackView, 0);
        snackbar.show();
    }
    /**
     * Posts {"Multi":{userId,mobileNumber,tokenNumber}} to the SearchMember address with the same
     * header. The whole result arrives in one reply.
     */
    private void searchMembers(String searchText) {

        JSONObject jsonObject = new JSONObject();
        JSONObject multiJsonObject = new JSONObject();
        try {
            multiJsonObject.put("userId",userId);
            multiJsonObject.put("mobileNumber", searchText);
            multiJsonObject.put("tokenNumber", tokenNumber);
            jsonObject.put("Multi", multiJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(
                getString(R.string.http) +
                        getString(R.string.server) + "/" +
                        getString(R.string.folder) + "/" + getString(R.string.SearchMember));
        apiRequest.addJSONObjectBody(jsonObject);
        apiRequest.addHeaders("Authentication",authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);

        apiRequest.build().getAsJSONObject(new JSONObjectRequestListener()
        {
            // Every failure shows the same no-connection message and leaves the current list as it
            // is.
            @Override
            public void onError(ANError error) {
                // handle error
                loadingDialog.cancel();
                try {
                    showSnackbar("No Internet Connection");
                } catch (Exception e) {
                }
            }
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.cancel();
                loadingLayout.setVisibility(View.INVISIBLE);
                try {
                    // Search results replace the list instead of adding to it. The list is cleared
                    // and shown empty before the status is checked, so a "Fail" reply also empties
                    // it.
                    if(members!=null)
                        members.clear();
                    setupAdapter();
                    if(response.has("Multi"))
                    {    JSONObject responseObject = new JSONObject(response.toString()).getJSONObject("Multi");
                        String status = responseObject.getString("response");
                        if(status.equals("Success"))
                        {
                            preferences.edit().putString("currentBalance", responseObject.getString("currentBalance").toString())
                                    .putString("utilityBalance",responseObject.getString("utilityBalance").toString()).commit();
                            // Unlike the page reply, the balances are shown as received after a
                            // fixed prefix, without two-decimal formatting.
                            dashboard.balanceText.setText("\u20b9 "+responseObject.getString("currentBalance").toString());
                            dashboard.utilityBalanceText.setText("\u20b9 "+responseObject.getString("utilityBalance").toString());
                            JSONArray jsonArray = responseObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                HashMap<String, String> member = new HashMap<String, String>();
                                member.put("memberId",jsonObject.getString("memberId"));
                                member.put("companyName",jsonObject.getString("companyName"));
                                member.put("status", jsonObject.getString("status"));
                                member.put("currentBalance", jsonObject.getString("currentBalance"));
                                member.put("mobileNumber",jsonObject.getString("mobileNumber"));
                                member.put("addDate",jsonObject.getString("addDate"));
                                members.add(member);
                            }
                            // Rebuilds the adapter once more only when rows arrived. An empty
                            // result keeps the empty adapter set above.
                            if(members.size() > 0) {
                                setupAdapter();
                            }
                            // Also advances the shared page counter, although paging stays off
                            // while isSearching is true.
                            pageIndex++;
                        }
                        else if(status.equals("Fail"))
                        {
                            // Shows the server's Message over the list that has already been
                            // emptied.
                            String message = responseObject.getString("Message");
                            try {
                                showSnackbar(message);
                            } catch (Exception e) {
                            }
                        }

                    }

                } catch (JSONException e) {

                }
                // Restores the paging guard after any reply, although the scroll listener does not
                // page while a search is active.
                MemberListFragment.this.canLoadMore = true;
            }
        });

    }
}
