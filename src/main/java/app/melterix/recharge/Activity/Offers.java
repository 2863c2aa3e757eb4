/*
 * Fetches recharge offers for one operator and mobile number and lists them. onCreate reads the
 * user id, token and auth key from the "Mypreference" store, and the operator, number and caller
 * tag from the launching intent. It then shows the progress dialog and calls fetchOffers. On a
 * "Success" reply, fetchOffers fills the static offerList with one map per record, and
 * populateList binds that list to the RecyclerView through OffersAdapter. A "Fail" reply shows the
 * server message in a toast and closes the screen; a network error only dismisses the dialog.
 */
package app.melterix.recharge.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.adapter.recharge.OffersAdapter;
import app.database.CustomDialog;
import app.database.FontUtil;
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

public class Offers extends AppCompatActivity {

    CustomDialog progressDialog;
    SharedPreferences preferences;

    String userId, tokenNumber, authKey;
    String operatorId, mobileNumber;
    String requestFrom;

    LinearLayoutManager layoutManager;

    /**
     * Static, so the list outlives this screen and is the same list anyone reading
     * Offers.offerList sees. Every response clears it before parsing, so offers from an earlier
     * lookup never mix with new ones.
     */
    public static ArrayList<HashMap<String, String>> offerList = new ArrayList<>();

    RelativeLayout backButton;

    RecyclerView recyclerView;

    /**
     * Builds the body as {"Multi": {userId, operator, mobileNumber, tokenNumber}}. A null value
     * read from preferences or the intent leaves that key out, since org.json's put removes a name
     * whose value is null.
     */
    private void fetchOffers() {

        org.json.JSONObject jsonObject = new org.json.JSONObject();
        org.json.JSONObject obj_body_content = new JSONObject();

        try {

            obj_body_content.put("userId", userId);
            obj_body_content.put("operator", operatorId);
            obj_body_content.put("mobileNumber", mobileNumber);
            obj_body_content.put("tokenNumber", tokenNumber);
            jsonObject.put("Multi", obj_body_content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL is joined from string resources as http + server + "/" + folder + "/" +
        // RofferApi. The auth key travels in an "Authentication" header rather than in the body.
        final ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.RofferApi));
        request.addJSONObjectBody(jsonObject);
        request.addHeaders("Authentication",authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resopnse) {
                // Dismissed before any parsing, so the dialog closes on every reply, including one
                // without "Multi" or one that fails to parse.
                progressDialog.cancel();

                if (offerList != null)
                    offerList.clear();

                try {

                    if (resopnse.has("Multi")) {
                        JSONObject json = new JSONObject(resopnse.toString());

                        JSONObject mainJson = json.getJSONObject("Multi");

                        String response = mainJson.getString("response");
                        String message = mainJson.getString("Message");

                        // Only the exact strings "Success" and "Fail" are acted on. Any other
                        // value leaves the cleared list unbound and the screen open with nothing
                        // shown.
                        if (response.equals("Success")){

                            JSONArray array = mainJson.getJSONArray("records");

                            for (int i=0; i<array.length(); i++){
                                JSONObject obj = array.getJSONObject(i);

                                HashMap<String, String> map = new HashMap<>();

                                // Each record must carry both "rs" and "desc". A missing key
                                // throws JSONException, which ends the loop, so populateList is
                                // skipped and the records added so far stay in offerList without
                                // being shown.
                                String amount = obj.getString("rs");
                                String details = obj.getString("desc");

                                map.put("rs", amount);
                                map.put("desc", details);

                                offerList.add(map);

                            }

                            // A new adapter is created on each successful reply, replacing
                            // whatever the RecyclerView held.
                            populateList();
                        }else if (response.equals("Fail")){
                            AppUtils.showToast(getApplicationContext(), message, 1000);
                            finish();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError error) {
                // No message is shown on a network error; the screen stays open with an empty
                // list.
                progressDialog.cancel();
            }
        });

    }

    private void populateList(){
        OffersAdapter adapter = new OffersAdapter(this, offerList, requestFrom);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.nothing, R.anim.out_from_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);
        // The screen slides in from the right; onBackPressed plays the matching exit animation.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);

        FontUtil.setDefaultFont(this, "SERIF", "fonts/sansserif.ttf" );

        recyclerView = (RecyclerView)findViewById(R.id.rv);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        backButton = (RelativeLayout) findViewById(R.id.back);

        LinearLayout rl = (LinearLayout)findViewById(R.id.ll);
        RelativeLayout root = (RelativeLayout)findViewById(R.id.toolbar);

        LinearLayout adView = (LinearLayout)findViewById(R.id.linear_scrollbar);

        progressDialog = new CustomDialog(Offers.this, android.R.style.Theme_Translucent_NoTitleBar);

        preferences = getApplicationContext().getSharedPreferences("Mypreference", MODE_PRIVATE);

        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        authKey = preferences.getString("authoKey", null);

        operatorId = getIntent().getStringExtra("operator_id");
        mobileNumber = getIntent().getStringExtra("mobile_no");
        // requestFrom is not used here; it is passed unchanged to OffersAdapter.
        requestFrom = getIntent().getStringExtra("requestFrom");

        // Shown before the request so it covers the whole round trip; both listener callbacks
        // cancel it.
        progressDialog.show();
        fetchOffers();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() here does not call overridePendingTransition, so the custom exit
                // animation from onBackPressed is not applied.
                finish();
            }
        });



    }
}
