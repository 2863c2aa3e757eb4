/*
 * Runs the signed-in user's main screen. It has a navigation drawer whose entries depend on the
 * stored user type, a content frame that swaps fragments, and a balance card that can be refreshed
 * from the server. onCreate reads the session values from the "Mypreference" SharedPreferences and
 * wires each drawer entry to a fragment transaction on R.id.frame. The home page uses
 * replaceFragment, so it is not added to the back stack, while drawer pages use
 * showFragmentWithBackStack so the back button returns to the previous page. A payment result that
 * arrives in onActivityResult is parsed and posted by submitPaymentResponse, and both network
 * calls send and read a JSON object wrapped in a "Multi" key with an "Authentication" header.
 */
package app.melterix.recharge.Activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.database.CustomDialog;
import app.database.FontUtil;
import app.melterix.recharge.Login.Login;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.ComplaintListFragment;
import app.melterix.recharge.fragment.OperatorCommissionFragment;
import app.melterix.recharge.fragment.RechargeHistoryFragment;
import app.melterix.recharge.fragment.RetailerMenuFragment;
import app.util.AppUtils;
import app.dashboard.fragments.AddMoneyFragment;
import app.dashboard.fragments.BankDetailsFragment;
import app.dashboard.fragments.ChangePasswordFragment;
import app.dashboard.fragments.CommissionRateFragment;
import app.dashboard.fragments.ContactUsFragment;
import app.dashboard.fragments.EditProfileFragment;
import app.dashboard.fragments.FeedbackFragment;
import app.dashboard.fragments.LedgerReportFragment;
import app.dashboard.fragments.PaymentRequestFragment;
import app.dashboard.info.HolidayFragment;
import app.dashboard.info.OperatorCodeFragment;
import app.complain.AddUserFragment;
import app.complain.ComplainSubmitFragment;
import app.complain.DashboardFragment;
import app.complain.MemberListFragment;
import app.complain.MemberRechargeReportFragment;
import app.complain.ReceivedPaymentFragment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views and session strings are kept as fields so the click listeners and network callbacks
 * created in onCreate can still reach them after onCreate returns.
 */
public class Dashboard extends AppCompatActivity {

    /**
     * These are public, so code that holds a Dashboard reference can change them; in this class
     * the two balance views only ever get values formatted to two decimals.
     */
    public TextView headingText;
    public TextView balanceText;
    public TextView utilityBalanceText;
    TextView companyNameText;
    /**
     * Public as well; every drawer entry's click handler closes it from the start edge after
     * acting.
     */
    public DrawerLayout drawerLayout;
    RelativeLayout menuLayout;
    LinearLayout homeLayout;
    LinearLayout balanceLayout;
    /**
     * One store that onCreate reads and that fetchBalance and submitPaymentResponse write new
     * balances back into, so the next onCreate shows the latest known amounts.
     */
    SharedPreferences preferences;
    /**
     * Anchor view for showSnackbar, so it must be found in onCreate before any snackbar can be
     * shown.
     */
    public ConstraintLayout rootLayout;
    /**
     * Read only once in onCreate for the first display; later refreshes update preferences and the
     * text views but never these two fields.
     */
    String balanceAmount;
    String utilityBalanceAmount;
    /**
     * Compared with "Retailer" and "ApiUser" for both the drawer entries and the home fragment;
     * any other value, including an unexpected one, gets the member-management menu and
     * DashboardFragment.
     */
    String userType;
    /**
     * authKey goes into the "Authentication" header, and userId and tokenNumber go into every
     * request body.
     */
    String authKey;
    String userId;
    String tokenNumber;
    /**
     * The string "1" turns on the bank detail entry; every other value hides it.
     */
    String parentId;
    /**
     * Shown when a payment result starts submitting, and cancelled by submitPaymentResponse's
     * callbacks.
     */
    CustomDialog progressDialog;
    /**
     * Visible only while fetchBalance is waiting; both of its callbacks hide it again.
     */
    ProgressBar loader;
    /**
     * Tapping this card is the only trigger for fetchBalance in this class.
     */
    RelativeLayout balanceCardLayout;
    LinearLayout bankDetailLayout;
    LinearLayout contactUsLayout;
    LinearLayout feedbackLayout;
    LinearLayout operatorCodeLayout;
    LinearLayout accountReportLayout;
    LinearLayout memberRechargeReportLayout;
    LinearLayout rechargeReportLayout;
    LinearLayout paymentRequestLayout;
    LinearLayout commissionRateLayout;
    LinearLayout complaintListLayout;
    LinearLayout updateProfileLayout;
    LinearLayout changePasswordLayout;
    LinearLayout logoutLayout;
    LinearLayout addMoneyLayout;
    LinearLayout sendPaymentRequestLayout;
    LinearLayout receivedPaymentRequestLayout;
    LinearLayout memberRegistrationLayout;
    LinearLayout memberListLayout;
    LinearLayout complaintOtherLayout;
    LinearLayout operatorsCommissionLayout;

    /**
     * requestCode is not checked, so any activity that returns RESULT_OK here takes the payment
     * path; other result codes are ignored without a message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            try {
                // Parse the fields of the UPI app's response string
                String message = data.getStringExtra("response");


                // The lazy group stops at the first '&', and the while loop keeps the last match,
                // so a repeated key yields its later value. For example,
                // "txnId=ABC&txnRef=R1&Status=SUCCESS&" gives "ABC". A field with no '&' after it
                // is not captured.
                Pattern pattern = Pattern.compile("txnId=(.*?)&", Pattern.DOTALL);
                Matcher matcher = pattern.matcher(message);
                String transactionId = "";
                while (matcher.find()) {
                    transactionId = matcher.group(1);
                }

                // Same pattern for the reference; when txnRef is the last field it is not captured
                // here and is filled in by the fallback below.
                pattern = Pattern.compile("txnRef=(.*?)&", Pattern.DOTALL);
                matcher = pattern.matcher(message);
                String transactionRefernce = "";
                while (matcher.find()) {
                    transactionRefernce = matcher.group(1);
                }
                // The key match is case-sensitive, so a lower-case "status=" key leaves status
                // empty, which maps to Pending below.
                pattern = Pattern.compile("Status=(.*?)&", Pattern.DOTALL);
                matcher = pattern.matcher(message);
                String status = "";
                String paymentStatus = "";
                while (matcher.find()) {
                    status = matcher.group(1);
                }
                // Only these exact spellings are mapped. "SUCCESS" gives Success and "Failed"
                // gives Failure, while "success", an empty string or any other word gives Pending.
                if (status.contentEquals("Success") || status.contentEquals("SUCCESS")) {
                    paymentStatus = "Success";
                } else if (status.contentEquals("FAILURE") || status.contentEquals("Failure") || status.contentEquals("Failed")) {
                    paymentStatus = "Failure";
                } else {
                    paymentStatus = "Pending";
                }
                // Fallback for a trailing txnRef. For "txnId=A&txnRef=R9", indexOf points at the
                // 't' of "txnRef=", and adding 7 (the length of "txnRef=") starts the substring at
                // "R9", which runs to the end of the string.
                if (transactionRefernce.isEmpty()) {
                    transactionRefernce = message.substring(message.indexOf("txnRef=") + 7, message.length());
                }
                // The dialog is shown before the request goes out, and the request callbacks
                // cancel it.
                progressDialog.show();
                submitPaymentResponse(transactionId, transactionRefernce, paymentStatus, message);
            } catch (Exception e) {
                showSnackbar("Payment status not received.");
            }
        }
    }

    /**
     * Views must be looked up before the preference values are written into them and before
     * listeners are attached. The stored balances are parsed as floats straight away, so they must
     * already hold numeric text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_activity);
        // Sets the slide animation for this activity's entrance, the same pair that
        // showFragmentWithBackStack uses for drawer pages.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        FontUtil.setDefaultFont(this, "SERIF", "fonts/Arial Narrow.ttf");
        // A translucent, untitled dialog; in this class it is used only while a payment result is
        // being submitted.
        progressDialog = new CustomDialog(this, android.R.style.Theme_Translucent_NoTitleBar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        headingText = (TextView) findViewById(R.id.heading);
        balanceText = (TextView) findViewById(R.id.balance);
        menuLayout = (RelativeLayout) findViewById(R.id.menu_ll);
        utilityBalanceText = (TextView) findViewById(R.id.u_balance);
        homeLayout = (LinearLayout) findViewById(R.id.home_ll);
        balanceLayout = (LinearLayout) findViewById(R.id.blnc);
        bankDetailLayout = (LinearLayout) findViewById(R.id.bank_detail);
        contactUsLayout = (LinearLayout) findViewById(R.id.contactus);
        feedbackLayout = (LinearLayout) findViewById(R.id.feedback);
        operatorCodeLayout = (LinearLayout) findViewById(R.id.operator_code);
        accountReportLayout = (LinearLayout) findViewById(R.id.ll_accreport);
        memberRechargeReportLayout = (LinearLayout) findViewById(R.id.member_recharge_report);
        rechargeReportLayout = (LinearLayout) findViewById(R.id.recharge_report);
        paymentRequestLayout = (LinearLayout) findViewById(R.id.payment_req);
        commissionRateLayout = (LinearLayout) findViewById(R.id.commission_rate);
        complaintListLayout = (LinearLayout) findViewById(R.id.complain_list_ret);
        updateProfileLayout = (LinearLayout) findViewById(R.id.update_profile);
        changePasswordLayout = (LinearLayout) findViewById(R.id.change_password);
        logoutLayout = (LinearLayout) findViewById(R.id.logout);
        sendPaymentRequestLayout = (LinearLayout) findViewById(R.id.send_paymnt_request);
        receivedPaymentRequestLayout = (LinearLayout) findViewById(R.id.rcvd_payment_request);
        memberRegistrationLayout = (LinearLayout) findViewById(R.id.member_reg);
        memberListLayout = (LinearLayout) findViewById(R.id.member_list);
        complaintOtherLayout = (LinearLayout) findViewById(R.id.complaint_other);
        operatorsCommissionLayout = (LinearLayout) findViewById(R.id.operators_comm);
        RelativeLayout drawer = (RelativeLayout) findViewById(R.id.drawer);
        companyNameText = (TextView) findViewById(R.id.cname_tv);
        rootLayout = (ConstraintLayout) findViewById(R.id.cl);
        loader = (ProgressBar) findViewById(R.id.loaderSmall);
        balanceCardLayout = (RelativeLayout) findViewById(R.id.balance_layout);
        addMoneyLayout = (LinearLayout) findViewById(R.id.addmoney);
        // Every session value is read from this one file, and null is the default when a key is
        // missing.
        preferences = getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        String companyName = preferences.getString("companyName", null);
        balanceAmount = preferences.getString("currentBalance", null);
        utilityBalanceAmount = preferences.getString("utilityBalance", null);
        userType = preferences.getString("userType", null);
        authKey = preferences.getString("authoKey", null);
        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        parentId = preferences.getString("parentId", null);

        companyNameText.setText(companyName);
        // The stored text is parsed and shown with two decimals, so "250.5" becomes "250.50".
        // String.format uses the default locale, so some locales show a comma instead of a point.
        balanceText.setText(String.format("%.2f", Float.parseFloat(balanceAmount)));
        utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(utilityBalanceAmount)));

        // The amounts are hidden and the spinner shown before the request starts; fetchBalance
        // makes balanceLayout visible again when the reply is a Success.
        balanceCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.setVisibility(View.VISIBLE);
                balanceLayout.setVisibility(View.GONE);
                fetchBalance();
            }
        });

        // Only entries for the matching user type are made visible here; entries not named in a
        // branch keep the visibility set in the layout XML. For example, a Retailer gets payment
        // request and profile entries, and an ApiUser gets operator codes but not profile editing.
        if (userType.contentEquals("Retailer")) {

            accountReportLayout.setVisibility(View.VISIBLE);
            rechargeReportLayout.setVisibility(View.VISIBLE);
            paymentRequestLayout.setVisibility(View.VISIBLE);
            operatorsCommissionLayout.setVisibility(View.VISIBLE);
            complaintListLayout.setVisibility(View.VISIBLE);
            updateProfileLayout.setVisibility(View.VISIBLE);
            changePasswordLayout.setVisibility(View.VISIBLE);
        } else if (userType.contentEquals("ApiUser")) {
            accountReportLayout.setVisibility(View.VISIBLE);
            rechargeReportLayout.setVisibility(View.VISIBLE);
            operatorsCommissionLayout.setVisibility(View.VISIBLE);
            sendPaymentRequestLayout.setVisibility(View.VISIBLE);
            operatorCodeLayout.setVisibility(View.VISIBLE);
            complaintListLayout.setVisibility(View.VISIBLE);
        } else {
            accountReportLayout.setVisibility(View.VISIBLE);
            memberRechargeReportLayout.setVisibility(View.VISIBLE);
            sendPaymentRequestLayout.setVisibility(View.VISIBLE);
            receivedPaymentRequestLayout.setVisibility(View.VISIBLE);
            memberRegistrationLayout.setVisibility(View.VISIBLE);
            memberListLayout.setVisibility(View.VISIBLE);
            complaintOtherLayout.setVisibility(View.VISIBLE);
            updateProfileLayout.setVisibility(View.VISIBLE);
            changePasswordLayout.setVisibility(View.VISIBLE);
        }
        // Logout is shown for every user type.
        logoutLayout.setVisibility(View.VISIBLE);

        if (parentId.contentEquals("1")) {
            bankDetailLayout.setVisibility(View.VISIBLE);
        } else {
            bankDetailLayout.setVisibility(View.GONE);
        }

        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        // All four callbacks are empty, so registering this listener does not change how the
        // drawer behaves.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }
        });
        // The first page goes through replaceFragment, so it is not on the back stack; pressing
        // back on it reaches the moveTaskToBack branch of onBackPressed.
        if (userType.contentEquals("Retailer")) {
            replaceFragment(new RetailerMenuFragment());
        } else if (userType.contentEquals("ApiUser")) {
            replaceFragment(new HolidayFragment());
        } else {
            replaceFragment(new DashboardFragment());
        }
        // A new fragment instance is created on every tap, chosen by the same user-type rule as
        // the first page.
        homeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userType.contentEquals("Retailer")) {
                    replaceFragment(new RetailerMenuFragment());
                } else if (userType.contentEquals("ApiUser")) {
                    replaceFragment(new HolidayFragment());
                } else {
                    replaceFragment(new DashboardFragment());
                }
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        // Drawer pages use showFragmentWithBackStack, so back returns to the page that was showing
        // before. The drawer is closed after the transaction is committed.
        accountReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new LedgerReportFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        memberRechargeReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new MemberRechargeReportFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        rechargeReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new RechargeHistoryFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        addMoneyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new AddMoneyFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        contactUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new ContactUsFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        // This entry and the payment request entry below both open PaymentRequestFragment; which
        // one the user sees depends on the user-type branch above.
        sendPaymentRequestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new PaymentRequestFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        paymentRequestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new PaymentRequestFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        commissionRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new CommissionRateFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        complaintListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new ComplaintListFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        updateProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new EditProfileFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        changePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new ChangePasswordFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new FeedbackFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        // Login is started and then finish() removes this activity, so backing out of Login does
        // not come back here. closeDrawer still runs because finish() does not stop the handler.
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.edit().putString("false", "false").commit();
                Intent intent = new Intent(Dashboard.this, Login.class);
                startActivity(intent);
                finish();
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        receivedPaymentRequestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new ReceivedPaymentFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        memberRegistrationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new AddUserFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        memberListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new MemberListFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        complaintOtherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new ComplainSubmitFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        operatorsCommissionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new OperatorCommissionFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        operatorCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new OperatorCodeFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        bankDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(new BankDetailsFragment());
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
    }

    /**
     * The drawer is closed first, then one back-stack entry is popped. With an empty stack the
     * task is only moved to the background, and super.onBackPressed is never called, so the
     * activity is not finished.
     */
    @Override
    public void onBackPressed() {
        drawerLayout.closeDrawer(Gravity.START);
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            moveTaskToBack(true);
    }

    /**
     * getBackStackEntryAt(0) needs at least one entry. Popping it inclusively removes every entry
     * back to the home page, and executePendingTransactions makes that happen before this method
     * returns.
     */
    public void clearBackStack() {
        FragmentManager.BackStackEntry first = getSupportFragmentManager().getBackStackEntryAt(0);
        getSupportFragmentManager().popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Hides the keyboard and then swaps the frame without adding to the back stack, so the
     * replaced page cannot be returned to with back.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;
        fragmentManager = getSupportFragmentManager();
        AppUtils.hideKeyboard(this);
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Used by every drawer page; because of addToBackStack, onBackPressed pops this transaction
     * and restores the previous fragment.
     */
    public void showFragmentWithBackStack(Fragment newFragment) {
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;
        fragmentManager = getSupportFragmentManager();
        AppUtils.hideKeyboard(this);
        fragmentTransaction = fragmentManager.beginTransaction();
        // The arguments are enter, exit, pop-enter and pop-exit in that order, so popping uses
        // "nothing" for the page that returns and slides the leaving page out.
        fragmentTransaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_from_left, R.anim.nothing, R.anim.out_from_left);
        fragmentTransaction.replace(R.id.frame, newFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Sends userId and tokenNumber inside "Multi" and, when the reply reports Success, writes both
     * balances to preferences before showing them. It is called from the balance card click, which
     * has already shown the loader.
     */
    public void fetchBalance() {
        JSONObject jsonObject = new JSONObject();
        JSONObject internal = new JSONObject();

        try {
            internal.put("userId", userId);
            internal.put("tokenNumber", tokenNumber);
            jsonObject.put("Multi", internal);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL is built from the http, server, folder and GetBalance string resources joined by
        // '/'; the same header and priority are used in submitPaymentResponse.
        AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.GetBalance))
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authentication", authKey)
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The loader is hidden before parsing, so it disappears for every reply,
                        // including ones without a "Multi" object.
                        loader.setVisibility(View.GONE);
                        try {
                            if (jsonObject.has("Multi")) {
                                JSONObject jsonObject1 = new JSONObject(jsonObject.toString()).getJSONObject("Multi");
                                String response = jsonObject1.getString("response");
                                if (response.equals("Success")) {
                                    // Both values are saved so the next onCreate starts from them.
                                    // commit() writes synchronously on this callback's thread.
                                    preferences.edit().putString("currentBalance", jsonObject1.getString("currentBalance").toString()).
                                            putString("utilityBalance", jsonObject1.getString("utilityBalance").toString())
                                            .commit();
                                    // Same two-decimal formatting as in onCreate; for example, a
                                    // reply of "99.999" is rounded and shown as "100.00".
                                    balanceText.setText(String.format("%.2f", Float.parseFloat(jsonObject1.getString("currentBalance").toString())));
                                    utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(jsonObject1.getString("utilityBalance").toString())));
                                    balanceLayout.setVisibility(View.VISIBLE);
                                } else if (response.equals("Fail")) {
                                    String message = jsonObject1.getString("Message");
                                    try {
                                        showSnackbar(message);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } catch (JSONException | NumberFormatException e) {
                        }
                    }

                    // A network or HTTP failure only hides the loader.
                    @Override
                    public void onError(ANError anError) {
                        loader.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Builds a snackbar with empty text on rootLayout, hides the built-in text view and puts a
     * custom layout carrying the message in its place.
     */
    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_LONG);
        // Get the Snackbar's layout view
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        // Hide the text
        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        // INVISIBLE keeps the built-in text view's space in the layout while hiding its empty
        // text.
        textView.setVisibility(View.INVISIBLE);

        // Inflate our custom view
        View snackView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.snackbar_custom, null);
        // Configure the view
        ImageView imageView = snackView.findViewById(R.id.image);
        // The message is centred and drawn in white inside the inflated snackbar_custom layout.
        TextView textViewTop = snackView.findViewById(R.id.tv);
        textViewTop.setText(message);
        textViewTop.setGravity(Gravity.CENTER);
        textViewTop.setTextColor(Color.WHITE);

        // Add the view to the Snackbar's layout
        layout.setPadding(10, 0, 0, 0);
        // Index 0 places the custom view before the snackbar's own children.
        layout.addView(snackView, 0);
        // Show the Snackbar
        snackbar.show();
    }

    /**
     * Posts the parsed payment result together with the device id, the stored "oid" and the
     * amount. payURefId carries the txnId value and is sent as referenceNumber, and rs is the full
     * raw response string.
     */
    private void submitPaymentResponse(String payURefId, String txtRef, String status, String rs) {

        // Read from the application context so the id does not depend on this activity instance.
        String androidId = AppUtils.getAndroidId(getApplicationContext());
        String oid = preferences.getString("oid", null);
        JSONObject jsonObject = new JSONObject();
        JSONObject internal = new JSONObject();

        try {
            internal.put("userId", userId);
            internal.put("referenceNumber", payURefId);
            internal.put("tokenId", oid);
            // The amount comes from a static field on AddMoneyFragment, so it holds whatever that
            // fragment last stored before the payment app returned.
            internal.put("amount", AddMoneyFragment.enteredAmount);
            internal.put("paymentStatus", status);
            internal.put("deviceId", androidId);
            internal.put("responseString", rs);
            internal.put("tokenNumber", tokenNumber);
            jsonObject.put("Multi", internal);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike fetchBalance, the last path segment is the fixed name "UpiResponseAcme" rather
        // than a string resource.
        AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/"
                + getString(R.string.folder) + "/" + "UpiResponseAcme")
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authentication", authKey)
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            if (jsonObject.has("Multi")) {
                                JSONObject jsonObject1 = new JSONObject(jsonObject.toString()).getJSONObject("Multi");
                                String response = jsonObject1.getString("response");
                                // On Success only currentBalance is stored and shown; the utility
                                // balance is left unchanged. The server's Message is shown, and
                                // then the dialog is cancelled.
                                if (response.contentEquals("Success")) {
                                    preferences.edit().putString("currentBalance", jsonObject1.getString("currentBalance").toString()).commit();
                                    balanceText.setText(String.format("%.2f", Float.parseFloat(jsonObject1.getString("currentBalance").toString())));
                                    String msg = jsonObject1.getString("Message");
                                    showSnackbar(msg);
                                    progressDialog.cancel();
                                } else if (response.contentEquals("Fail")) {
                                    progressDialog.cancel();
                                    String msg = jsonObject1.getString("Message");
                                    showSnackbar(msg);
                                }
                            }
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // On a network or HTTP failure the dialog is closed and a fixed message is
                    // shown, so the user knows the result did not reach the server.
                    @Override
                    public void onError(ANError anError) {
                        progressDialog.cancel();
                        showSnackbar("Payment status could not be updated.");
                    }
                });
    }
}
