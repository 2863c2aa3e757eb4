/*
 * Lets the user type a complaint and send it to the server. The submit button rejects empty text
 * and a missing network; otherwise it shows a progress dialog and calls submitComplain. That
 * method posts the text together with the user id and token read from shared preferences in
 * onCreateView. On a Success reply it shows the server's message, stores and displays the returned
 * balances and opens a fresh complaint list on the back stack. A Fail reply shows the server's
 * message, and a network error shows a no-connection message.
 */
package app.complain;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ComplainSubmitFragment extends Fragment {

	View rootView;
	EditText complainInput;
	Button submitButton;
	/**
	 * Holds the text captured at click time; submitComplain reads it when building the request
	 * body.
	 */
	String complainText;
	CustomDialog progressDialog;
	RelativeLayout rootLayout;
	SharedPreferences preferences;
	String userId;
	String tokenNumber;
	String authKey;
	Dashboard dashboard;

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.complain, container, false);
		FontUtil.setDefaultFont(this.getContext(), "SERIF", "fonts/Arial Narrow.ttf");

		this.complainInput = (EditText)this.rootView.findViewById(R.id.complain);
		this.submitButton = (Button)this.rootView.findViewById(R.id.submit);
		this.progressDialog = new CustomDialog(this.getContext(), android.R.style.Theme_Translucent_NoTitleBar);
		this.rootLayout = (RelativeLayout)this.rootView.findViewById(R.id.rl);
		this.dashboard = (Dashboard)this.getActivity();
		this.dashboard.headingText.setText("Complain");
		this.dashboard.headingText.setTextSize(16f);
		preferences = this.getContext().getSharedPreferences("Mypreference",this.getContext().MODE_PRIVATE);
		userId = preferences.getString("userId", null);
		tokenNumber = preferences.getString("tokenNumber", null);
		authKey = preferences.getString("authoKey", null);

		this.submitButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The text is copied before the request, so the body carries what was in the field
				// at the moment of the click.
				complainText = complainInput.getText().toString();
				AppUtils.hideKeyboard(getActivity());
				// The check is on raw length, so text of only spaces such as " " counts as entered
				// and is sent.
				if(complainInput.getText().length() == 0) {
					ComplainSubmitFragment.this.showSnackbar("Please enter complain.");
				} else if(!AppUtils.isNetworkAvailable(getContext())) {
					ComplainSubmitFragment.this.showSnackbar("No Internet Connection");
				} else {
					// The dialog stays up until one of the request callbacks cancels it.
					progressDialog.show();
					submitComplain();
				}
			}
		});

		return this.rootView;
	}

	/**
	 * Anchored to this fragment's own root layout, and unlike the list screen's version it has no
	 * internal catch, so each caller wraps it in its own try.
	 */
	private void showSnackbar(String message) {

		Snackbar snack = Snackbar.make(this.rootLayout, "", Snackbar.LENGTH_LONG);

		Snackbar.SnackbarLayout snackbarView = (Snackbar.SnackbarLayout) snack.getView();
		TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
		textView.setVisibility(View.INVISIBLE);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View snackView = inflater.inflate(R.layout.snackbar_custom, null);

		ImageView imageView = (ImageView) snackView.findViewById(R.id.image);
		TextView textViewTop = (TextView) snackView.findViewById(R.id.tv);
		textViewTop.setText(message);
		textViewTop.setGravity(Gravity.CENTER);
		textViewTop.setTextColor(Color.WHITE);

		snackbarView.setPadding(10, 0, 0, 0);
		snackbarView.addView(snackView, 0);

		snack.show();
	}

	/**
	 * Posts {"Multi": {userId, rechargeId, complain, tokenNumber}} with the auth key in the
	 * Authentication header; rechargeId is always sent as an empty string.
	 */
	private void submitComplain() {

		JSONObject dataObject = new JSONObject();
		JSONObject singleObject = new JSONObject();
		try {
			singleObject.put("userId", userId);
			singleObject.put("rechargeId", "");
			singleObject.put("complain", complainText);
			singleObject.put("tokenNumber", tokenNumber);
			dataObject.put("Multi", singleObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Same address scheme as the list request, ending in the AddComplains resource.
		String httpAddress = this.getString(R.string.http)+this.getString(R.string.server)+"/"+this.getString(R.string.folder)+"/"+ this.getString(R.string.AddComplains);

		ANRequest.PostRequestBuilder request = AndroidNetworking.post(httpAddress);
		request.addJSONObjectBody(dataObject);
		request.addHeaders("Authentication", authKey);
		request.setTag("test");
		request.setPriority(Priority.MEDIUM);
		request.build().getAsJSONObject(new JSONObjectRequestListener() {
			@Override
			public void onResponse(JSONObject response) {
				progressDialog.cancel();
				// A reply that comes after the user left this screen has nothing left to show.
				if(!isAdded())
					return;
				try {
					// A reply without "Multi" only closes the dialog; the form stays as it was.
					if(response.has("Multi")) {
						JSONObject object = new JSONObject(response.toString());
						JSONObject multiObject = object.getJSONObject("Multi");
						String responseString = multiObject.getString("response");
						if(responseString.equals("Success")) {
							final String message = multiObject.getString("Message");
							try {
								ComplainSubmitFragment.this.showSnackbar(message);
							} catch (Exception e) {
							}  try {
								// If a balance is missing or not a number, the rest of this block
								// is skipped, including the switch to the list, so the user sees
								// the message but stays on the form.
								preferences.edit ()
										.putString ("currentBalance", multiObject.getString ("currentBalance").toString ())
										.putString ("utilityBalance", multiObject.getString ("utilityBalance").toString ())
										.commit ();
								dashboard.balanceText.setText (String.format ("%.2f", Float.parseFloat (multiObject.getString ("currentBalance").toString ())));
								dashboard.utilityBalanceText.setText (String.format ("%.2f", Float.parseFloat (multiObject.getString ("utilityBalance").toString ())));
							 ((Dashboard)ComplainSubmitFragment.this.getContext()).showFragmentWithBackStack(new ComplainListFragment());
							} catch (JSONException | NumberFormatException e) {
							}
						} else if(responseString.equals("Fail")) {
							// On Fail the server's message is shown and the typed text is kept for
							// another try.
							final String message = multiObject.getString("Message");
							try {
								ComplainSubmitFragment.this.showSnackbar(message);
							} catch (Exception e) {
							}
						}
					}
				} catch (JSONException e) {
				}
			}
			@Override
			public void onError(ANError error) {
				// On a network error the dialog closes and a message is shown. The typed text
				// stays in the field.
				progressDialog.cancel();
				try {
					ComplainSubmitFragment.this.showSnackbar("No Internet Connection");
				} catch (Exception e) {
				}
			}
		});
	}
}
