/*
 * Shows the signed-in user's complaints as a list that loads one page at a time. onCreateView
 * reads the user id, token and auth key from shared preferences and resets paging. If a network is
 * available it requests the first page, and a scroll listener asks for each next page once the
 * last row comes into view. Each Success reply stores and shows the balances, appends the page's
 * entries to the complaints list, rebuilds the adapter and advances pageIndex. The scroll listener
 * clears canLoadMore before it sends a request and both reply callbacks set it again, so scrolling
 * starts no new request while one it started is still pending.
 */
package app.complain;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.request.ComplaintAdapter;
import app.database.CustomDialog;
import app.database.FontUtil;
import app.util.AppUtils;
import app.melterix.recharge.R;
import app.melterix.recharge.Activity.Dashboard;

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

public class ComplainListFragment extends Fragment {
	View rootView;
	RecyclerView recyclerView;
	LinearLayoutManager layoutManager;
	/**
	 * Layout manager state, captured on every scroll event and reapplied after the adapter is
	 * replaced, so a newly loaded page does not jump the list back to the top.
	 */
	Parcelable listState;
	/**
	 * True when the scroll listener may request a page; set to false just before a
	 * scroll-triggered request and back to true in both onResponse and onError.
	 */
	private boolean canLoadMore = true;
	RelativeLayout loadingLayout;
	CustomDialog progressDialog;
	SharedPreferences preferences;
	String userId;
	String tokenNumber;
	String authKey;
	/**
	 * Because this is static, every instance shares the same page counter. onCreateView resets it so each new
	 * view starts from the first page.
	 */
	static int pageIndex = 0;
	/**
	 * Accumulates the rows of every page loaded so far, one map per server entry keyed by its
	 * field names; the adapter is always built over this whole list.
	 */
	ArrayList<HashMap<String,String>> complaints = new ArrayList<>();
	Dashboard dashboard;
	/**
	 * visibleCount, totalCount and firstVisible are refreshed on each downward scroll and only
	 * feed the end-of-list check there.
	 */
	int visibleCount;
	int totalCount;
	int firstVisible;
	ImageView addButton;

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.complaint_list_other, container, false);
		FontUtil.setDefaultFont(this.getContext(), "SERIF", "fonts/Arial Narrow.ttf");
		pageIndex = 0;
		this.addButton = (ImageView)this.rootView.findViewById(R.id.add_request);
		this.recyclerView = (RecyclerView)this.rootView.findViewById(R.id.rv);
		this.dashboard = (Dashboard)this.getActivity();
		this.progressDialog = new CustomDialog(this.getContext(), android.R.style.Theme_Translucent_NoTitleBar);
		RelativeLayout rootLayout = (RelativeLayout)this.rootView.findViewById(R.id.rl);
		this.loadingLayout = (RelativeLayout) this.rootView.findViewById(R.id.loadItemsLayout_recyclerView);
			preferences = this.getContext ().getSharedPreferences ("Mypreference",this.getContext().MODE_PRIVATE);
		userId = preferences.getString("userId", null);
		tokenNumber = preferences.getString("tokenNumber", null);
		authKey = preferences.getString("authoKey", null);

		// A fragment kept on the back stack keeps its fields while its view is rebuilt, so without
		// this clear the refetched first page would be appended after the rows already held.
		if(complaints != null)
		complaints.clear();

		this.dashboard = (Dashboard)this.getActivity();
		this.dashboard.headingText.setText("Complain");
		this.dashboard.headingText.setTextSize(16f);
		layoutManager = new LinearLayoutManager(this.getContext());
		this.recyclerView.setLayoutManager(layoutManager);
		// With no network no request is sent and the list stays empty; the scroll listener makes
		// the same check before paging.
		if(!AppUtils.isNetworkAvailable(this.getContext())) {
			this.showSnackbar("No Internet Connection");
		} else {
			this.progressDialog.show();
			this.fetchComplaints(canLoadMore);
		}

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				dashboard.showFragmentWithBackStack(new ComplainSubmitFragment());
			}
		});

		this.setupScrollListener();
		return this.rootView;
	}

	/**
	 * Posts {"Multi": {userId, index, tokenNumber}} with the auth key in the Authentication
	 * header, where index is the current pageIndex as a string: after two successful pages it
	 * sends "2".
	 */
	private void fetchComplaints(final boolean canLoadMore) {

		String pageNumber = Integer.toString(pageIndex);

		JSONObject dataObject = new JSONObject();
		JSONObject singleObject = new JSONObject();
		try {
			singleObject.put("userId", userId);
			singleObject.put("index", pageNumber);
			singleObject.put("tokenNumber", tokenNumber);
			dataObject.put("Multi", singleObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The endpoint is assembled from string resources as http + server + "/" + folder + "/" +
		// Complains.
		String httpAddress = this.getString(R.string.http)+this.getString(R.string.server)+"/"+this.getString(R.string.folder)+"/"+ this.getString(R.string.Complains);

		ANRequest.PostRequestBuilder request = AndroidNetworking.post(httpAddress);
		request.addJSONObjectBody(dataObject);
		request.addHeaders("Authentication", authKey);
		request.setTag("test");
		request.setPriority(Priority.MEDIUM);
		request.build().getAsJSONObject(new JSONObjectRequestListener() {
			@Override
			public void onResponse(JSONObject response) {
				progressDialog.cancel();
				loadingLayout.setVisibility(View.INVISIBLE);
				try {
					// A reply without "Multi" changes nothing beyond hiding the indicators and
					// re-enabling paging below.
					if(response.has("Multi")) {
						JSONObject object = new JSONObject(response.toString());
						JSONObject multiObject = object.getJSONObject("Multi");
						String responseString = multiObject.getString("response");
						if(responseString.equals("Success")) {
							// The balances are written with commit, which saves synchronously,
							// then shown on the dashboard to two decimals, so "125.5" appears as
							// "125.50".
							preferences.edit ()
									.putString ("currentBalance", multiObject.getString ("currentBalance").toString ())
									.putString ("utilityBalance", multiObject.getString ("utilityBalance").toString ())
									.commit ();
							ComplainListFragment.this.dashboard.balanceText.setText (String.format ("%.2f", Float.parseFloat (multiObject.getString ("currentBalance").toString ())));
							ComplainListFragment.this.dashboard.utilityBalanceText.setText (String.format ("%.2f", Float.parseFloat (multiObject.getString ("utilityBalance").toString ())));
							// Any entry missing one of these keys throws JSONException, which ends
							// the loop; entries already added stay in the list and pageIndex is
							// not advanced, so the same page is asked for again.
							JSONArray jsonArray = multiObject.getJSONArray("data");
							for(int i=0;i<jsonArray.length();i++) {
								JSONObject childObject = jsonArray.getJSONObject(i);
								HashMap<String,String> complaint = new HashMap<>();
								complaint.put("complainId",childObject.getString("complainId"));
								complaint.put("rechargeId",childObject.getString("rechargeId"));
								complaint.put("solveBy",childObject.getString("solveBy"));
								complaint.put("complain",childObject.getString("complain"));
								complaint.put("status",childObject.getString("status"));
								complaint.put("adminRemark",childObject.getString("adminRemark"));
								complaint.put("addDate",childObject.getString("addDate"));
								complaint.put("solveDate",childObject.getString("solveDate"));
								complaints.add(complaint);
							}
							// The adapter is rebuilt over the full list for each page, and
							// showComplaints restores the saved scroll position.
							if(complaints.size() > 0)
								showComplaints();
							// The page counter moves on after any Success reply, even one whose
							// data array was empty.
							pageIndex++;
						} else if(responseString.equals("Fail")) {
							final String message = multiObject.getString("Message");
							try {
								showSnackbar(message);
							} catch (Exception e) {
							} try {
								showSnackbar(message);
							} catch (Exception e) {
							}
						}
					}
				} catch (JSONException | NumberFormatException e) {
				}
				// Reached after every reply, including ones that failed to parse, so paging is
				// never left disabled by a bad response.
				ComplainListFragment.this.canLoadMore = true;
			}
			@Override
			public void onError(ANError error) {
				// Paging is re-enabled here too, so after a network error the next scroll asks
				// for the same page again.
				progressDialog.cancel();
				loadingLayout.setVisibility(View.INVISIBLE);
				ComplainListFragment.this.canLoadMore = true;
			}
		});
	}

	// Requests the next page once the list is scrolled down to its last item
	private void setupScrollListener() {
		this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				listState = recyclerView.getLayoutManager().onSaveInstanceState();
				if(AppUtils.isNetworkAvailable(ComplainListFragment.this.getContext())) {
					// Only downward scrolling can trigger a load; upward scrolls and layout passes
					// with dy of zero are ignored.
					if (dy > 0) {
						visibleCount = layoutManager.getChildCount();
						totalCount = layoutManager.getItemCount();
						firstVisible = layoutManager.findFirstVisibleItemPosition();
						if(canLoadMore) {
							// Triggers when the last row is on screen: with 5 rows visible, the
							// first at position 15 and 20 items in all, 5 + 15 >= 20 loads the
							// next page.
							if(visibleCount + firstVisible >= totalCount) {
								canLoadMore = false;
								loadingLayout.setVisibility(View.VISIBLE);
								fetchComplaints(canLoadMore);
							}
						}
					}
				}
			}
		});
	}

	private void showComplaints() {
		ComplaintAdapter complaintAdapter = new ComplaintAdapter(this.getContext(),complaints);
		this.recyclerView.setAdapter(complaintAdapter);
		this.recyclerView.getLayoutManager().onRestoreInstanceState(listState);
	}

	/**
	 * Hides the Snackbar's own text and inserts the custom layout carrying the message at index 0,
	 * anchored to the dashboard's root layout; any exception is swallowed, so a failure to show it
	 * is silent.
	 */
	private void showSnackbar(String message) {
		try {
			Snackbar snack = Snackbar.make (dashboard.rootLayout, "", Snackbar.LENGTH_LONG);

			Snackbar.SnackbarLayout snackbarView = (Snackbar.SnackbarLayout) snack.getView ();
			TextView textView = (TextView) snackbarView.findViewById (R.id.snackbar_text);
			textView.setVisibility (View.INVISIBLE);

			LayoutInflater inflater = LayoutInflater.from (getContext ());
			View snackView = inflater.inflate (R.layout.snackbar_custom, null);

			ImageView imageView = (ImageView) snackView.findViewById (R.id.image);
			TextView textViewTop = (TextView) snackView.findViewById (R.id.tv);
			textViewTop.setText (message);
			textViewTop.setGravity (Gravity.CENTER);
			textViewTop.setTextColor (Color.WHITE);

			snackbarView.setPadding (10, 0, 0, 0);
			snackbarView.addView (snackView, 0);

			snack.show ();
		} catch(Exception e) {}
	}
}
