/*
 * Lists payment requests received from other users and lets the user act on the pending ones. A
 * transfer button opens SendBalanceFragment on the Dashboard with the request's details. A cancel
 * button records the request id in the adapter and opens one shared RemarkDialog. The dialog's OK
 * button checks the remark and the network, then cancelRequest posts a Cancel status to the server
 * and, on success, opens ReceivedPaymentFragment. The user id, token and auth key sent with that
 * call come from stored preferences.
 */
package app.adapter.request;

import android.support.v4.app.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.util.AppUtils;
import app.complain.ReceivedPaymentFragment;
import app.complain.SendBalanceFragment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ReceivedRequestAdapter extends RecyclerView.Adapter<ReceivedRequestAdapter.ReceivedRequestHolder> {

    /**
     * Static, so every instance shares the list passed in most recently; getItemCount returns its
     * size.
     */
    public static ArrayList<HashMap<String, String>> items;
    /**
     * Click and response handlers cast this to Dashboard to change fragments, so it must be that
     * activity. It is also used for network checks, resources and inflating the snackbar view.
     */
    Context context;
    /**
     * Created once in the constructor and reused for every row's cancel action.
     */
    private RemarkDialog dialog;
    /**
     * Set by a row's cancel button just before the dialog opens and read by cancelRequest. The
     * request sent is therefore the one whose cancel button was pressed last.
     */
    String requestId;

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Multiplies the seconds string by 1000, so "3600" becomes 3600000 ms. It formats the result
     * as dd-MM-yyyy plus a space in the default time zone. Null or non-numeric input throws
     * NumberFormatException.
     */
    public String formatDate(CharSequence timeStamp){
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(Long.parseLong((String) timeStamp)* 1000L);
        String date = DateFormat.format("dd-MM-yyyy ", cal).toString();
        return date;
    }

    /**
     * remark holds the last text taken from the dialog. The other three are read from preferences
     * once in the constructor and stay null if never stored.
     */
    String remark,tokenNumber,authKey,userId;
    SharedPreferences preferences;

    @Override
    public void onBindViewHolder(ReceivedRequestHolder holder, final int position) {

        holder.bankName.setText(items.get(position).get("bankName"));
        holder.senderName.setText(items.get(position).get("senderName"));
        holder.refNo.setText(items.get(position).get("paymentId"));
        holder.date.setText(formatDate(items.get(position).get("addDate")));
        holder.remark.setText(items.get(position).get("userRemark"));
        holder.amount.setText("\u20B9 "+items.get(position).get("requestAmount"));

        // Settled requests (Success or Cancel) lose both action buttons; Pending shows them again,
        // as its holder may have shown a settled row before.
        if (items.get(position).get("status").contentEquals("Pending"))
        {
            holder.statusIcon.setImageResource(R.drawable.ic_status_pending);
            holder.transferButton.setVisibility(View.VISIBLE);
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
        else if (items.get(position).get("status").contentEquals("Success"))
        {
            holder.statusIcon.setImageResource(R.drawable.ic_status_active);
            holder.transferButton.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
        }
        else if (items.get(position).get("status").contentEquals("Cancel"))
        {
            holder.statusIcon.setImageResource(R.drawable.ic_status_cancel);
            holder.transferButton.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
        }
        else
        {
            // Any other status shows no icon rather than one a recycled holder kept.
            holder.statusIcon.setImageDrawable(null);
        }

        holder.transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Values are read at click time from the shared list, at the position this row was
                // bound to.
                String mobileNumber = items.get(position).get("mobileNumber");
                String userId = items.get(position).get("userId");
                String requestId = items.get(position).get("requestId");
                String amount = items.get(position).get("requestAmount");

                // These keys are the arguments SendBalanceFragment receives; values missing from
                // the map are stored as null.
                Bundle bundle = new Bundle();
                bundle.putString("mob_no", mobileNumber);
                bundle.putString("user_id", userId);
                bundle.putString("req_id", requestId);
                bundle.putString("amt", amount);

                Fragment fragment = new SendBalanceFragment();
                fragment.setArguments(bundle);
                ((Dashboard)context).showFragmentWithBackStack(fragment);
            }
        });

        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.valueOf turns a missing requestId into the text null rather than a null
                // reference.
                requestId = String.valueOf(items.get(position).get("requestId"));
                dialog.show();
            }
        });

        // Both dialog listeners are set again on every bind, so the ones in force come from the
        // row bound most recently. The OK handler passes that row's position and layout to
        // cancelRequest, while the request itself is chosen by requestId.
        dialog.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty remark stops here with a message inside the dialog; whitespace alone
                // counts as text.
                remark = dialog.remarkField.getText().toString();

                if (remark.length()==0){
                    showSnackbar("Please enter your remarks",dialog.rootLayout);
                }else {
                    // Shown before the network check; both response callbacks and the no-network
                    // path hide it.
                    dialog.loader.setVisibility(View.VISIBLE);
                    Boolean isNetwork = AppUtils.isNetworkAvailable(context);
                    if (isNetwork) {
                        // The row layout passed in anchors the result snackbar.
                        cancelRequest(position,holder.rootLayout);
                    } else {
                        dialog.loader.setVisibility(View.GONE);
                        showSnackbar("No Internet Connection.",dialog.rootLayout);
                    }
                }
            }
        });
    }

    @Override
    public ReceivedRequestHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.receivedpayment_request_custom, parent, false);
        return new ReceivedRequestHolder(layoutView);
    }

    public class ReceivedRequestHolder extends RecyclerView.ViewHolder {

        TextView bankName,senderName,refNo,date,remark,amount;
        ImageView statusIcon;
        Button transferButton,cancelButton;
        RelativeLayout rootLayout;

        public ReceivedRequestHolder(View itemView) {
            super(itemView);

            bankName = itemView.findViewById(R.id.bname);
            senderName = itemView.findViewById(R.id.name);
            date = itemView.findViewById(R.id.date);
            refNo = itemView.findViewById(R.id.ref_no);
            amount = itemView.findViewById(R.id.amt);
            remark = itemView.findViewById(R.id.remark);
            statusIcon = itemView.findViewById(R.id.status);
            transferButton = itemView.findViewById(R.id.transfer);
            cancelButton = itemView.findViewById(R.id.cancel);
            rootLayout = itemView.findViewById(R.id.rl);
        }
    }

    /**
     * Full-screen dialog for typing a cancel remark. Its view fields are static, so each new
     * RemarkDialog rebinds them, and every instance then refers to the views of the one created
     * last.
     */
    public static class RemarkDialog extends Dialog {

        public static Button okButton,cancelButton;
        public static EditText remarkField;
        public static GifImageView loader;
        public static RelativeLayout rootLayout;

        /**
         * Content is set before the lookups, since findViewById finds nothing until the dialog has
         * a layout.
         */
        public RemarkDialog(Context context, int style) {
            super(context, style);
            setContentView(R.layout.dialog_rcv_payment);

            okButton = findViewById(R.id.ok_btn);
            cancelButton = findViewById(R.id.cancel);
            remarkField = findViewById(R.id.msg);
            loader = findViewById(R.id.loader);
            rootLayout = findViewById(R.id.rl);
        }
    }

    /**
     * Reads userId, tokenNumber and the authoKey entry from the Mypreference file once. Later
     * changes to those values are not seen by this adapter.
     */
    public ReceivedRequestAdapter(Context context, ArrayList<HashMap<String, String>> itemList) {

        this.context = context;
        items = itemList;
        dialog = new RemarkDialog(context,android.R.style.Theme_Translucent_NoTitleBar);

        preferences = context.getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = preferences.getString("userId",null);
        tokenNumber = preferences.getString("tokenNumber",null);
        authKey = preferences.getString("authoKey",null);
    }

    /**
     * Builds a long snackbar on the given layout, hides its standard text view and inserts the
     * snackbar_custom view at index 0. That view shows the message centred in white in place of
     * the standard text.
     */
    private void showSnackbar(String message, RelativeLayout rootLayout) {
        Snackbar snackbar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_LONG);

        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();

        TextView textView = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);

        LayoutInflater mInflater = LayoutInflater.from(context);
        View snackView = mInflater.inflate(R.layout.snackbar_custom, null);

        ImageView imageView = (ImageView) snackView.findViewById(R.id.image);
        TextView textViewTop = (TextView) snackView.findViewById(R.id.tv);
        textViewTop.setText(message);
        textViewTop.setGravity(Gravity.CENTER);
        textViewTop.setTextColor(Color.WHITE);
        // Sets 10 pixels of left padding only, given in raw pixels rather than dp.
        snackbarLayout.setPadding(10, 0, 0, 0);

        snackbarLayout.addView(snackView, 0);
        snackbar.show();
    }

    /**
     * Sends the cancel for the request in requestId with the dialog's remark. The call is
     * asynchronous, and its listener hides the loader and reports the outcome with a snackbar on
     * layout.
     */
    private void cancelRequest(final int position, final RelativeLayout layout){

        // The body is nested as Multi holding the fields. org.json drops a key whose value is
        // null, such as a preference never stored. A JSONException is only printed, and the
        // request goes out with whatever was added.
        JSONObject mainObj=new JSONObject();
        JSONObject obj=new JSONObject();

        try {
            obj.put("userId",userId);
            obj.put("requestId",requestId);
            obj.put("status","Cancel");
            obj.put("message",remark);
            obj.put("tokenNumber",tokenNumber);
            mainObj.put("Multi",obj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL joins the http, server, folder and UpdatePaymentRequestStatus string resources,
        // with slashes only around the folder.
        ANRequest.PostRequestBuilder apiRequest= AndroidNetworking.post(context.getString(R.string.http)+context.getString(R.string.server)+"/"+context.getString(R.string.folder)+"/"+context.getString(R.string.UpdatePaymentRequestStatus));
        apiRequest.addJSONObjectBody(mainObj);
        // The stored auth key goes in an Authentication header.
        apiRequest.addHeaders("Authentication",authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);

        apiRequest.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                dialog.loader.setVisibility(View.GONE);
                try {
                    // Only replies carrying a Multi object are handled; any other reply just hides
                    // the loader and leaves the dialog open.
                    if (response.has("Multi"))
                    {
                        JSONObject jsonObject=new JSONObject(response.toString());
                        JSONObject multiObject=jsonObject.getJSONObject("Multi");
                        String resp =multiObject.getString("response");
                        // Success closes the dialog, shows Message and opens a new
                        // ReceivedPaymentFragment on the back stack. Any response value other than
                        // Success or Fail is ignored.
                        if(resp.equals("Success"))
                        {
                            String msg =multiObject.getString("Message");
                            dialog.cancel();
                            showSnackbar(msg,layout);

                            ReceivedPaymentFragment fragment = new ReceivedPaymentFragment();
                            ((Dashboard)context).showFragmentWithBackStack(fragment);
                        }
                        else if (resp.equals("Fail"))
                        {
                            // On Fail the dialog stays open so the remark can be changed, and the
                            // server's message is shown.
                            String msg =multiObject.getString("Message");
                            showSnackbar(msg,layout);
                        }
                    }
                } catch (JSONException e) {
                    // a malformed response is ignored
                }catch (Exception ex){
                    // failures while showing the result are ignored
                }
            }

            @Override
            public void onError(ANError error) {
                // The loader is hidden, the dialog closes and the list shows the message.
                dialog.loader.setVisibility(View.GONE);
                dialog.cancel();
                showSnackbar("No Internet Connection.",layout);
            }
        });
    }
}
