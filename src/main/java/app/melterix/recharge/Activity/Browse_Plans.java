/*
 * Shows an operator's recharge plans, grouped into tappable plan-type labels above a fragment
 * area. onCreate reads the user credentials from shared preferences and the operator code from the
 * intent. For prepaid it first shows StateCodeFragment; otherwise it fetches plans at once with
 * circle code "-1". fetchPlans posts a JSON request and parses the reply: an object ends the
 * screen with a toast, while an array fills the static planList and planTypes and hands the types
 * to showPlanTypes. showPlanTypes builds one label per type and loads a BrowsePlansFragment for
 * the first type; tapping a label swaps in that type's fragment.
 */
package app.melterix.recharge.Activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.melterix.recharge.R;

import app.database.CustomDialog;
import app.database.FontUtil;
import app.util.AppUtils;
import app.adapter.recharge.StateCodeAdapter;
import app.melterix.recharge.fragment.BrowsePlansFragment;
import app.melterix.recharge.fragment.StateCodeFragment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Browse_Plans extends AppCompatActivity {
    RelativeLayout backButton;
    CustomDialog progressDialog;
    /**
     * Static, so the lists outlive any one activity instance. Each response clears both before
     * refilling. Each map holds the string fields of one plan from the response array.
     */
    public static ArrayList<HashMap<String, String>> planList = new ArrayList<HashMap<String, String>>();
    /**
     * Distinct recharge_short_description values, kept in the order they first appear in the
     * response.
     */
    public static ArrayList<String> planTypes = new ArrayList<>();
    /**
     * Read from preferences in onCreate and null when a key is absent; planCode comes from the
     * "PlanCode" intent extra.
     */
    String userId, tokenNumber, planCode, authKey;
    public LinearLayout planTypeLayout, scrollbarLayout;
    public RelativeLayout toolbar;
    SharedPreferences preferences;

    /**
     * Replaces the frame content without a back stack entry, so Back leaves the activity instead
     * of restoring the previous fragment.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        AppUtils.hideKeyboard(this);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Same swap as replaceFragment, but recorded on the back stack, so each Back press first
     * undoes one swap before the activity closes.
     */
    public void addFragmentToBackStack(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        AppUtils.hideKeyboard(this);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out animation after the default back handling has finished or popped the
        // activity.
        overridePendingTransition(R.anim.nothing, R.anim.out_from_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse__plans);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        FontUtil.setDefaultFont(this, "SERIF", "fonts/Arial Narrow.ttf");
        backButton = (RelativeLayout) findViewById(R.id.back);
        planTypeLayout = (LinearLayout) findViewById(R.id.ll);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        scrollbarLayout = (LinearLayout) findViewById(R.id.linear_scrollbar);
        progressDialog = new CustomDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        preferences = getApplicationContext().getSharedPreferences("Mypreference", MODE_PRIVATE);
        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        authKey = preferences.getString("authoKey", null);
        planCode = getIntent().getStringExtra("PlanCode");
        // The "searchbar" extra is required: getStringExtra returns null when it is absent, and
        // contentEquals would then throw. Only the exact value "prepaid" takes the state-selection
        // path.
        if (getIntent().getStringExtra("searchbar").contentEquals("prepaid")) {
            replaceFragment(new StateCodeFragment());
        } else {
            progressDialog.show();
            // The progress dialog is shown before the request, and both onResponse and onError
            // cancel it.
            fetchPlans("-1");
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showPlanTypes(final ArrayList<String> plans) {
        // Kept as an array so every label's click listener can reach its siblings to recolor them.
        final TextView[] tv = new TextView[plans.size()];

        try {
            for (int i = 0; i < plans.size(); i++) {
                final String planType = plans.get(i);
                tv[i] = new TextView(getApplicationContext());
                tv[i].setTextColor(Color.BLACK);
                tv[i].setText(planType);
                tv[i].setTextSize(17);
                tv[i].setTag(i);
                tv[i].setTypeface(null, Typeface.BOLD);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels: 20 on the left and 10 on the right, with none above or
                // below.
                lp.setMargins(20, 0, 10, 0);
                tv[i].setLayoutParams(lp);
                planTypeLayout.addView(tv[i]);
                // A final copy of the loop index, so each anonymous listener keeps its own
                // position rather than the loop counter.
                final int index = i;
                tv[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tv[index].setTextColor(getResources().getColor(R.color.highlight));
                        // Resets every other label to black, so only the tapped label stays
                        // highlighted.
                        for (int j = 0; j < plans.size(); j++) {
                            if (j != index)
                                tv[j].setTextColor(getResources().getColor(R.color.black));
                        }
                        Bundle bundle;
                        Fragment fragment;
                        if (getIntent().getStringExtra("searchbar").contentEquals("prepaid")) {
                            bundle = new Bundle();
                            bundle.putString("type", plans.get(index));
                            bundle.putString("rtype", "prepaid");
                            fragment = new BrowsePlansFragment();
                            fragment.setArguments(bundle);
                        } else {
                            bundle = new Bundle();
                            bundle.putString("rtype", "dth");
                            bundle.putString("type", plans.get(index));
                            fragment = new BrowsePlansFragment();
                            fragment.setArguments(bundle);
                        }
                        // Each tap pushes a new fragment onto the back stack. For example, tapping
                        // three types and then pressing Back three times steps back through them
                        // before the activity closes.
                        addFragmentToBackStack(fragment);
                    }
                });
            }
            // The first type is selected by default. With an empty list, get(0) throws
            // IndexOutOfBoundsException, which the catch below swallows, so no fragment is loaded.
            final String planType = plans.get(0);
            Fragment fragment;
            if (getIntent().getStringExtra("searchbar").contentEquals("prepaid")) {
                tv[0].setTextColor(getResources().getColor(R.color.highlight));
                Bundle bundle = new Bundle();
                bundle.putString("type", planType);
                bundle.putString("rtype", "prepaid");
                fragment = new BrowsePlansFragment();
                fragment.setArguments(bundle);
            } else {
                tv[0].setTextColor(getResources().getColor(R.color.highlight));
                Bundle bundle = new Bundle();
                bundle.putString("type", planType);
                bundle.putString("rtype", "dth");
                fragment = new BrowsePlansFragment();
                fragment.setArguments(bundle);
            }
            // Uses replace without the back stack, so the default selection is not a step that
            // Back returns to.
            replaceFragment(fragment);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the body {"Multi": {userId, operator, circleCode, tokenNumber}}. The shown code passes
     * "-1" for the circle when the screen is not prepaid.
     */
    public void fetchPlans(String circleCode) {
        JSONObject mobObj = new JSONObject();
        JSONObject details = new JSONObject();
        try {
            details.put("userId", userId);
            details.put("operator", planCode);
            details.put("circleCode", circleCode);
            details.put("tokenNumber", tokenNumber);
            mobObj.put("Multi", details);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The URL joins four string resources with two slashes added between them; the auth key is
        // sent in the "Authentication" header.
        AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.PlanApi))
                .addJSONObjectBody(mobObj)
                .addHeaders("Authentication", authKey)
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String resultString) {
                        // On the prepaid path a zone dialog held statically by StateCodeAdapter is
                        // also open, so it is dismissed along with the progress dialog.
                        if (getIntent().getStringExtra("searchbar").contentEquals("prepaid")) {
                            StateCodeAdapter.zoneDialog.cancel();
                        }
                        progressDialog.cancel();
                        if (planList != null) {
                            // Clears results from any earlier request, so plans from two responses
                            // are never mixed.
                            planList.clear();
                            planTypes.clear();
                        }
                        Object json = null;
                        try {
                            // nextValue reports whether the reply is an object or an array without
                            // committing to a type. If parsing fails, json stays null, neither
                            // branch below runs, and the screen stays open with empty lists.
                            json = new JSONTokener(resultString).nextValue();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An object carries an error reply, an array carries the plans
                        if (json instanceof JSONObject) {
                            try {
                                JSONObject jsonObject = new JSONObject(resultString);
                                if (jsonObject.has("Multi")) {
                                    final JSONObject multiObject = jsonObject.getJSONObject("Multi");
                                    // A "response" of "Fail" adds a toast, but the activity
                                    // finishes whenever "Multi" is present, whatever its response
                                    // value.
                                    if (multiObject.getString("response").contentEquals("Fail")) {
                                        AppUtils.showToast(getApplicationContext(), "No Record Found", 1000);
                                    }
                                    finish();
                                }
                                // Checked independently of "Multi": the error description from the
                                // reply is shown as the toast before the activity finishes.
                                if (jsonObject.has("ipay_errorcode")) {
                                    String ipay_errordesc = jsonObject.getString("ipay_errordesc");
                                    AppUtils.showToast(getApplicationContext(), ipay_errordesc, 1000);
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (json instanceof JSONArray) {
                            try {

                                // sp_key, recharge_value, recharge_validity and both description
                                // fields are read with getString, which throws if a field is
                                // missing. That ends the loop, keeps the plans parsed so far, and
                                // skips showPlanTypes. sp_circle and recharge_talktime are
                                // optional.
                                JSONArray jsonArray = new JSONArray(resultString);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    HashMap<String, String> plan = new HashMap<String, String>();
                                    plan.put("sp_key", obj.getString("sp_key"));
                                    if (obj.has("sp_circle"))
                                        plan.put("sp_circle", obj.getString("sp_circle"));
                                    plan.put("recharge_value", obj.getString("recharge_value"));
                                    plan.put("recharge_validity", obj.getString("recharge_validity"));
                                    if (obj.has("recharge_talktime"))
                                        plan.put("recharge_talktime", obj.getString("recharge_talktime"));
                                    plan.put("recharge_short_description", obj.getString("recharge_short_description"));
                                    plan.put("recharge_description", obj.getString("recharge_description"));
                                    planList.add(plan);
                                    // Builds the tab list without duplicates. For example, short
                                    // descriptions "Topup", "Data", "Topup" give planTypes
                                    // ["Topup", "Data"], while planList holds all three plans.
                                    if (!planTypes.contains(obj.getString("recharge_short_description"))) {
                                        planTypes.add(obj.getString("recharge_short_description"));

                                    }
                                }
                                // Called only after the whole array has parsed, so the tabs
                                // reflect the complete set of types.
                                showPlanTypes(planTypes);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        // Mirrors the dialog cleanup in onResponse but keeps the activity open, so
                        // the user can go back or retry.
                        if (getIntent().getStringExtra("searchbar").contentEquals("prepaid")) {
                            StateCodeAdapter.zoneDialog.cancel();
                        }
                        progressDialog.cancel();
                        AppUtils.showToast(getApplicationContext(), "Something went wrong. Please try again.", 1000);
                    }
                });
    }

}
