/*
 * Shows an editable profile form inside the Dashboard activity, loads the saved profile with its
 * state and city lists from the server, and posts the edited values back. onCreateView binds the
 * views and reads the user id, token, auth key and user type from the "Mypreference" preferences.
 * When the network is available it then starts fetchProfile. fetchProfile fills the inputs and the
 * state spinner and stores every city in three parallel lists. Each state selection filters those
 * lists into the city spinner and preselects the profile's saved city. The submit button checks
 * the inputs in a fixed order and only then calls updateProfile, which sends the collected fields
 * with the spinner-selected ids and, on success, shows a menu fragment.
 */
package app.dashboard.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.database.CustomDialog;
import app.database.FontUtil;
import app.complain.DashboardFragment;
import app.melterix.recharge.fragment.RetailerMenuFragment;
import app.util.AppUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form values, server lists and spinner choices live in package-private fields shared by the
 * network callbacks and view listeners, so each callback reads whatever the latest response or
 * selection left there.
 */
public class EditProfileFragment extends Fragment {

    /**
     * companyInput is bound to R.id.fname, checked under the "first name" message and sent as
     * companyName.
     */
    EditText companyInput, lastNameInput, mobileInput, addressInput, pinInput, mailInput, panInput;
    Spinner stateSpinner, citySpinner;
    Button submitButton;
    View rootView;
    Dashboard dashboard;
    SharedPreferences preferences;
    CustomDialog loadingDialog;
    LinearLayout container;
    /**
     * userId, tokenNumber, authKey and userType are read from preferences in onCreateView and are
     * null when a key is missing.
     */
    String userId, companyName, tokenNumber, authKey, userType;
    String emailPattern, stateName, parsedCityName;
    /**
     * The submit handler copies the input text into these fields just before validation, and
     * updateProfile sends those copies rather than the live EditText contents.
     */
    String lastName, alternateNumber, address, pincode;
    String parsedStateId, parsedCityId, parsedCityStateId;
    /**
     * profileStateId and profileCityId hold the saved profile's ids used to preselect the
     * spinners, while selectedStateId and selectedCityId hold the current spinner choices that
     * updateProfile sends.
     */
    String emailId, panNumber, profileCityId, profileStateId, selectedStateId, selectedCityId;
    /**
     * Scratch values for the state listener: cityCounter counts matching cities and
     * selectedCityPosition records the 1-based position of the saved city; both are reset to zero
     * after each selection.
     */
    int cityCounter = 0, selectedCityPosition;
    /**
     * states backs the state adapter; cities is the filtered list shown by the city adapter and is
     * rebuilt on each state selection.
     */
    List<EditProfileFragment.State> states;
    List<EditProfileFragment.City> cities;
    /**
     * Parallel lists holding every city from the response, where one index refers to the same city
     * in all three: its id, its name and the id of its state.
     */
    List<String> cityIds, cityNames, cityStateIds;

    /**
     * Pairs a state id with its name; toString returns the name because ArrayAdapter shows each
     * item's toString in the spinner.
     */
    class State {
        String stateId;
        String stateName;

        public State(String stateId, String stateName) {
            this.stateId = stateId;
            this.stateName = stateName;
        }

        @Override
        public String toString() {
            return stateName;
        }
    }

    /**
     * Same role for the city spinner; only cityId is read back when a city is selected.
     */
    class City {
        String cityId;
        String cityName;

        public City(String cityId, String cityName) {
            this.cityId = cityId;
            this.cityName = cityName;
        }

        @Override
        public String toString() {
            return cityName;
        }
    }

    /**
     * Both adapters are created anew each time their lists are rebuilt rather than reused.
     */
    ArrayAdapter cityAdapter;
    ArrayAdapter stateAdapter;

    /**
     * Posts {"Multi": {userId, tokenNumber}} to the GetProfileDetails endpoint; both callbacks
     * cancel the loading dialog that onCreateView shows before calling this.
     */
    private void fetchProfile() {

        JSONObject sendObject = new JSONObject();
        JSONObject parentObject = new JSONObject();
        try {
            parentObject.put("userId", userId);
            parentObject.put("tokenNumber", tokenNumber);
            // If a preference read in onCreateView was missing, its null value makes JSONObject.put remove
            // the key, so that field is left out of the request.
            sendObject.put("Multi", parentObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL joins string resources for scheme, server, folder and endpoint name, with
        // slashes between the last three.
        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.GetProfileDetails));
        apiRequest.addJSONObjectBody(sendObject);
        apiRequest.addHeaders("Authentication", authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);
        apiRequest.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError anError) {
                // On a network error the dialog is dismissed and a message is shown.
                loadingDialog.cancel();
                try {
                    showSnackbar("No Internet Connection.");
                } catch (Exception e) {
                }
            }

            @Override
            public void onResponse(JSONObject obj) {
                loadingDialog.cancel();

                // The first response creates the five lists; a later one empties them so states
                // and cities are not appended twice.
                if (states == null && cities == null && cityIds == null && cityNames == null && cityStateIds == null) {

                    states = new ArrayList<>();
                    cities = new ArrayList<>();
                    cityNames = new ArrayList<>();
                    cityStateIds = new ArrayList<>();
                    cityIds = new ArrayList<>();
                } else {
                    states.clear();
                    cities.clear();
                    cityIds.clear();
                    cityStateIds.clear();
                    cityNames.clear();
                }

                JSONObject jsonResponse;
                try {

                    // Every reply wraps its fields in a "Multi" object whose "response" value
                    // picks the branch; a missing field throws JSONException, which ends the
                    // callback without feedback.
                    jsonResponse = new JSONObject(obj.toString()).getJSONObject("Multi");
                    String responseString = jsonResponse.getString("response");
                    String responseMessage = jsonResponse.getString("Message");
                    if (responseString.equals("Success")) {

                        // commit writes both balances synchronously, before the dashboard labels
                        // are updated.
                        preferences.edit()
                                .putString("currentBalance", jsonResponse.getString("currentBalance").toString())
                                .putString("utilityBalance", jsonResponse.getString("utilityBalance").toString())
                                .commit();

                        // Balances are shown with two decimals, for example "1234.5" becomes
                        // "1234.50". A non-numeric value throws NumberFormatException, which the
                        // catch below takes as well.
                        dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(jsonResponse.getString("currentBalance").toString())));
                        dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(jsonResponse.getString("utilityBalance").toString())));

                        JSONObject jsonProfile = jsonResponse.getJSONObject("data");

                        // The ids are kept as strings: the state id picks the state spinner
                        // position below and the city id is matched in the state listener.
                        profileStateId = jsonProfile.getString("stateId");
                        profileCityId = jsonProfile.getString("cityId");

                        companyInput.setText(jsonProfile.getString("companyName").toString());
                        lastNameInput.setText(jsonProfile.getString("lastName").toString());
                        addressInput.setText(jsonProfile.getString("address").toString());
                        pinInput.setText(jsonProfile.getString("pincode").toString());
                        mailInput.setText(jsonProfile.getString("emailId").toString());
                        panInput.setText(jsonProfile.getString("panNumber").toString());
                        // An alternate number of "0" is treated as no number, so the mobile field
                        // is left as it is in that case.
                        if (!jsonProfile.getString("alternateNumber").toString().contentEquals("0")) {
                            mobileInput.setText(jsonProfile.getString("alternateNumber").toString());
                        }

                        JSONArray stateArray;

                        //populate the cleared state list with the items in the response
                        stateArray = jsonResponse.getJSONArray("state");

                        for (int i = 0; i < stateArray.length(); i++) {
                            JSONObject stateObject = stateArray.getJSONObject(i);
                            parsedStateId = stateObject.getString("stateId");
                            stateName = stateObject.getString("stateName");
                            states.add(new EditProfileFragment.State(parsedStateId, stateName));
                        }
                    } else {
                        // Only "Fail" shows the server message; any other response value returns
                        // without feedback.
                        if (responseString.equals("Fail")) {
                            try {
                                showSnackbar(responseMessage);
                            } catch (Exception e) {
                            }
                        }
                        // Returning here skips the adapter set-up, so the spinners stay empty.
                        return;
                    }
                } catch (JSONException | NumberFormatException e) {
                    return;
                }

                // Anything thrown from here on is caught and discarded, so a bad state id or city
                // entry stops the remaining set-up.
                try {
                    stateAdapter = new ArrayAdapter<EditProfileFragment.State>(getContext(), R.layout.support_simple_spinner_dropdown_item, states);
                    stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    stateSpinner.setAdapter(stateAdapter);
                    // State ids are used as 1-based positions: stateId "5" selects index 4, so the
                    // preselection matches only when the state array is ordered by id from 1. A
                    // non-numeric id throws NumberFormatException, caught below, and the city
                    // lists then stay empty.
                    stateSpinner.setSelection(Integer.parseInt(profileStateId) - 1);

                    //populates the city lists with every city and the id of its state
                    JSONArray cityArray = jsonResponse.getJSONArray("city");

                    // Each city is appended to all three lists together, keeping the shared index
                    // that the state listener's filtering depends on.
                    for (int i = 0; i < cityArray.length(); i++) {
                        JSONObject cityObject = cityArray.getJSONObject(i);
                        parsedCityId = cityObject.getString("cityId");
                        parsedCityName = cityObject.getString("cityName");
                        parsedCityStateId = cityObject.getString("stateId");
                        cityIds.add(parsedCityId);
                        cityNames.add(parsedCityName);
                        cityStateIds.add(parsedCityStateId);
                    }
                } catch (Exception e) {

                }
            }
        });

    }

    /**
     * Builds a long Snackbar on the dashboard's root layout with empty text, hides its own text
     * view and inserts the inflated snackbar_custom view at index 0, with the message centered in
     * white. Callers wrap it in a try/catch that discards exceptions, so a failure to show the
     * message does not stop them.
     */
    private void showSnackbar(String text)

    {
        final Snackbar SnackBarContent = Snackbar.make(dashboard.rootLayout, "", Snackbar.LENGTH_LONG);
        final FrameLayout layout_The_Alert = (Snackbar.SnackbarLayout) SnackBarContent.getView();
        TextView textview_The_Message = (TextView) layout_The_Alert.findViewById(R.id.snackbar_text);
        textview_The_Message.setVisibility(View.INVISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view_Message_Success = inflater.inflate(R.layout.snackbar_custom, null);
        ImageView imageview_Icon = (ImageView) view_Message_Success.findViewById(R.id.image);
        TextView textview_message = (TextView) view_Message_Success.findViewById(R.id.tv);
        textview_message.setText(text);
        textview_message.setGravity(Gravity.CENTER);
        textview_message.setTextColor(Color.WHITE);
        // Only the left side gets 10 pixels of padding; the other sides are set to zero.
        layout_The_Alert.setPadding(10, 0, 0, 0);
        layout_The_Alert.addView(view_Message_Success, 0);
        SnackBarContent.show();
    }

    /**
     * Sends the fields copied by the submit handler plus the spinner-selected state and city ids
     * and the token; the caller shows loadingDialog first because both callbacks cancel it.
     */
    private void updateProfile() {

        JSONObject sendObject = new JSONObject();
        JSONObject parentObject = new JSONObject();
        try {
            parentObject.put("userId", userId);
            parentObject.put("companyName", companyName);
            parentObject.put("lastName", lastName);
            parentObject.put("emailId", emailId);
            parentObject.put("alternateNumber", alternateNumber);
            parentObject.put("pincode", pincode);
            parentObject.put("panNumber", panNumber);
            parentObject.put("address", address);
            parentObject.put("stateId", selectedStateId);
            parentObject.put("cityId", selectedCityId);
            parentObject.put("tokenNumber", tokenNumber);
            sendObject.put("Multi", parentObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.UpdateProfile));
        apiRequest.addJSONObjectBody(sendObject);
        apiRequest.addHeaders("Authentication", authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);
        apiRequest.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError anError) {
                loadingDialog.cancel();
                try {
                    showSnackbar("No Internet Connection.");
                } catch (Exception e) {
                }
            }

            @Override
            public void onResponse(JSONObject obj) {
                loadingDialog.cancel();
                // Returns once the fragment is detached, since the steps below use getContext and
                // the dashboard views; the dialog is cancelled first either way.
                if (!isAdded()) return;
                try {
                    JSONObject jsonResponse = new JSONObject(obj.toString()).getJSONObject("Multi");
                    String responseString = jsonResponse.getString("response");
                    String responseMessage = jsonResponse.getString("Message");
                    if (responseString.equals("Success")) {
                        // Only currentBalance is refreshed here, and it is shown as the raw server
                        // string after the rupee sign rather than in the two-decimal format
                        // fetchProfile uses.
                        preferences.edit().putString("currentBalance", jsonResponse.getString("currentBalance").toString()).commit();
                        dashboard.balanceText.setText("\u20B9 " + jsonResponse.getString("currentBalance").toString());
                        try {
                            showSnackbar(responseMessage);
                        } catch (Exception e) {

                        }
                        // Retailers go to RetailerMenuFragment and every other user type to
                        // DashboardFragment; in both cases clearBackStack is called on the
                        // Dashboard activity after showFragmentWithBackStack.
                        if (userType.contentEquals("Retailer")) {
                            ((Dashboard) getContext()).showFragmentWithBackStack(new RetailerMenuFragment());
                            ((Dashboard) getContext()).clearBackStack();
                        } else {
                            ((Dashboard) getContext()).showFragmentWithBackStack(new DashboardFragment());
                            ((Dashboard) getContext()).clearBackStack();
                        }
                    } else if (responseString.equals("Fail")) {
                        try {
                            showSnackbar(responseMessage);
                        } catch (Exception e) {

                        }
                    }
                } catch (JSONException e) {

                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without attaching to the container; the returned rootView becomes
        // this fragment's view.
        rootView = inflater.inflate(R.layout.edit_profile, container, false);
        FontUtil.setDefaultFont(getActivity(), "SERIF", "fonts/sansserif.ttf");
        companyInput = (EditText) rootView.findViewById(R.id.fname);
        lastNameInput = (EditText) rootView.findViewById(R.id.lname);
        mobileInput = (EditText) rootView.findViewById(R.id.mobile);
        addressInput = (EditText) rootView.findViewById(R.id.address);
        pinInput = (EditText) rootView.findViewById(R.id.pin);
        submitButton = (Button) rootView.findViewById(R.id.submit);
        // The dialog is created once per view and shown before each request; both request
        // callbacks cancel it.
        loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        stateSpinner = (Spinner) rootView.findViewById(R.id.state);
        citySpinner = (Spinner) rootView.findViewById(R.id.city);
        mailInput = (EditText) rootView.findViewById(R.id.mail_id);
        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.rl);
        this.container = (LinearLayout) rootView.findViewById(R.id.ll);
        panInput = (EditText) rootView.findViewById(R.id.pan);
        emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9.-]+\\.+[a-zA-Z]+";
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Update Profile");
        dashboard.headingText.setTextSize(16);

        // The auth key is stored under "authoKey"; each missing key gives null.
        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        authKey = preferences.getString("authoKey", null);
        userType = preferences.getString("userType", null);

        // Without a network the form stays empty and only the snackbar is shown; the dialog is
        // shown before fetchProfile because its callbacks cancel it.
        if (AppUtils.isNetworkAvailable(getContext())) {
            loadingDialog.show();
            fetchProfile();
        } else {
            showSnackbar("No Internet Connection.");
        }

        // Returning true consumes touches on the container, so tapping outside the inputs hides
        // the keyboard and the touch goes no further.
        this.container.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard(getActivity());
                return true;
            }
        });

        // On each state choice, rebuilds the city spinner from the parallel lists and preselects
        // the profile's saved city when it belongs to that state.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                EditProfileFragment.State state = (EditProfileFragment.State) parent.getItemAtPosition(position);
                selectedStateId = state.stateId;
                if (cities == null) {
                    cities = new ArrayList<EditProfileFragment.City>();
                } else {
                    cities.clear();
                }

                // cityCounter becomes each match's 1-based position in the filtered list and is
                // recorded when the id equals the saved city: if the saved city is the third
                // match, selectedCityPosition is 3 and index 2 is selected.
                for (int i = 0; i < cityStateIds.size(); i++) {
                    if (cityStateIds.get(i).contentEquals(state.stateId)) {
                        String cityId = cityIds.get(i);
                        String cityName = cityNames.get(i);
                        cities.add(new EditProfileFragment.City(cityId, cityName));
                        cityCounter++;

                        if (cityId.contentEquals(profileCityId)) {
                            selectedCityPosition = cityCounter;
                        }
                    }
                }

                cityAdapter = new ArrayAdapter<EditProfileFragment.City>(getContext(), R.layout.support_simple_spinner_dropdown_item, cities);
                cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                cityAdapter.notifyDataSetChanged();
                citySpinner.setAdapter(cityAdapter);
                // selectedCityPosition stays 0 when the saved city is not among this state's
                // cities.
                citySpinner.setSelection(selectedCityPosition - 1);

                if (selectedCityPosition <= cities.size()) {
                    citySpinner.setSelection(selectedCityPosition - 1);
                }
                // Both are reset so the next state selection counts from zero.
                cityCounter = 0;
                selectedCityPosition = 0;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Stores the chosen city's id, which updateProfile sends as cityId.
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                EditProfileFragment.City city = (EditProfileFragment.City) adapterView.getItemAtPosition(position);
                selectedCityId = city.cityId;

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Copies every input, then checks first name, last name, mobile, PAN, email, address and
        // pin in that order; the first failing check shows its message and nothing is sent.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                alternateNumber = mobileInput.getText().toString();
                companyName = companyInput.getText().toString();
                lastName = lastNameInput.getText().toString();
                address = addressInput.getText().toString();
                pincode = pinInput.getText().toString();
                emailId = mailInput.getText().toString();
                panNumber = panInput.getText().toString();

                if (companyName.length() == 0) {
                    showSnackbar("Please enter your first name.");
                } else if (lastName.length() == 0) {
                    showSnackbar("Please enter your last name.");
                } else if (alternateNumber.length() == 0 || alternateNumber.length() >= 10) {

                    if (panNumber.length() == 0) {
                        showSnackbar("Please enter PAN number");
                    } else if (panNumber.length() == 0 || panNumber.length() >= 10) {
                        if (emailId.length() == 0) {
                            showSnackbar("Please enter your email address.");
                        } else {
                            if (!emailId.matches(emailPattern)) {
                                showSnackbar("Invalid email address.");
                                loadingDialog.cancel();
                            } else if (address.length() == 0) {
                                showSnackbar("Please enter address.");
                            } else if (pincode.length() == 0) {
                                showSnackbar("Please enter pin number.");
                            } else if (pincode.length() < 6) {
                                showSnackbar("The Pin number must be at least 6 characters in length.");
                            } else {
                                // The network is checked only after all input checks pass, and the
                                // dialog is shown before updateProfile because its callbacks
                                // cancel it.
                                if (AppUtils.isNetworkAvailable(getContext())) {

                                    loadingDialog.show();
                                    updateProfile();
                                } else {
                                    showSnackbar("No Internet Connection.");
                                }
                            }
                        }
                    } else {
                        showSnackbar("Please enter a valid PAN number");
                    }
                } else {
                    showSnackbar("Mobile no. should be of 10 digits.");
                }
            }
        });

        return rootView;
    }

}
