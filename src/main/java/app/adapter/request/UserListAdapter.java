/*
 * Lists members in a RecyclerView with their name, phone, join date, balance and a button that
 * switches each member between Active and Cancel on the server. A tap reads the button's label to
 * pick the opposite status and stores it, with the member's id, in the newStatus and memberId
 * fields. It then calls updateMemberStatus, which posts them as JSON. On a Success reply that
 * method writes the status back into items and relabels the button. Two other areas of each row
 * open the revert-balance or send-balance screen in the Dashboard activity, passing the member's
 * mobile number.
 */
package app.adapter.request;

import android.support.v4.app.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.complain.RevertBalanceFragment;
import app.complain.SendBalanceFragment;
import app.util.AppUtils;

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

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserListViewHolder> {

    /**
     * Static, so every instance shares this list and the constructor replaces it for all of them;
     * updateMemberStatus edits its maps in place.
     */
    public static ArrayList<HashMap<String, String>> items;
    Context context;
    String userId;
    String authToken;
    /**
     * tokenNumber goes into every request body. A button tap sets newStatus and memberId, which
     * updateMemberStatus and its reply handler then read.
     */
    String tokenNumber,newStatus,memberId;

    public UserListAdapter(Context context, ArrayList<HashMap<String, String>> items, String userId, String tokenNumber, String authToken) {
        this.context = context;
        this.items = items;
        this.userId = userId;
        this.tokenNumber = tokenNumber;
        this.authToken = authToken;
    }

    /**
     * Hides the Snackbar's own text view and inserts a custom layout at index 0 of the Snackbar's
     * view, with the message centred in white and a 10-pixel left padding. The reply handler wraps
     * its calls in catch blocks that ignore any exception thrown here.
     */
    private void showSnackbar(String message, RelativeLayout rl) {
        Snackbar snackbar = Snackbar.make(rl, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = (TextView) layout
                .findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        LayoutInflater mInflater = LayoutInflater.from(context);
        View snackView = mInflater.inflate(R.layout.snackbar_custom, null);
        ImageView image = (ImageView) snackView.findViewById(R.id.image);
        TextView messageView = (TextView) snackView.findViewById(R.id.tv);
        messageView.setText(message);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(Color.WHITE);
        layout.setPadding(10, 0, 0, 0);
        layout.addView(snackView, 0);
        snackbar.show();
    }

    /**
     * Posts {"Multi": {userId, memberId, status, tokenNumber}} with authToken in an Authentication
     * header. Both callbacks hide the loader and show the button again. Only a reply whose
     * Multi.response is "Success" changes items and the button's label, colour and background.
     */
    private void updateMemberStatus(final GifImageView loader, final Button bttn, final TextView statusView, final RelativeLayout rl) {
        JSONObject jsonObject = new JSONObject();
        JSONObject multiobject = new JSONObject();
        try {
            multiobject.put("userId", userId);
            multiobject.put("memberId", memberId);
            multiobject.put("status", newStatus);
            multiobject.put("tokenNumber", tokenNumber);
            jsonObject.put("Multi", multiobject);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The http and server strings are joined directly, and slashes are added only before
        // folder and before the endpoint name.
        String url = context.getString(R.string.http) + context.getString(R.string.server) + "/" + context.getString(R.string.folder) + "/" + context.getString(R.string.UpdateMemberStatus);

        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(url);
        apiRequest.addJSONObjectBody(jsonObject);
        apiRequest.addHeaders("Authentication", authToken);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);
        // The callbacks read memberId and newStatus when they run, not when the request was sent.
        apiRequest.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                loader.setVisibility(View.GONE);
                bttn.setVisibility(View.VISIBLE);
                try {
                    JSONObject jsonResponse = new JSONObject(response.toString());
                    // getString throws JSONException when Multi, response or Message is missing.
                    // The catch below ignores it, so the button returns with its old label.
                    String status = jsonResponse.getJSONObject("Multi").getString("response");
                    String message = jsonResponse.getJSONObject("Multi").getString("Message");
                    if (status.equals("Success")) {
                        try {
                            showSnackbar(message, rl);
                        } catch (Exception ex)
                        {

                        }
                    } else if (status.equals("Fail")) {
                        try {
                            showSnackbar(message, rl);
                        } catch (Exception ex)
                        {

                        }
                        // A Fail reply shows the server's message and leaves items and the label
                        // unchanged. Any other response value returns without a message.
                        return;
                    } else {
                        return;
                    }
                    // The label must stay exactly "Active" or "Cancel", because the click handler
                    // reads it to choose the next status. The member's status in items follows it,
                    // so a rebound row shows the new state.
                    for (HashMap<String, String> item : items)
                        if (item.get("memberId").equals(memberId)) item.put("status", newStatus);
                    // For example, a successful tap on "Active" leaves the button reading "Cancel"
                    // in red, so the next tap sends "Active".
                    if(newStatus.contentEquals("Cancel")) {
                        bttn.setText("Cancel");
                        bttn.setBackgroundResource(R.drawable.border_buttoon_cancel);
                        bttn.setTextColor(Color.RED);
                    }
                    else if(newStatus.contentEquals("Active"))
                    {
                        bttn.setText("Active");
                        bttn.setTextColor(Color.parseColor("#18a403"));
                        bttn.setBackgroundResource(R.drawable.border_button_transfer);
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onError(ANError error) {
                // On a network or HTTP error only the controls are restored. Status and label stay
                // as they were, and no message is shown.
                loader.setVisibility(View.GONE);
                bttn.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Treats addDate as seconds since the epoch; "172800" gives "03-01-1970 " in a UTC time zone.
     * Null or non-numeric input throws NumberFormatException.
     */
    public String formatDate(CharSequence date) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(Long.parseLong((String) date) * 1000L);
        String newDate = DateFormat.format("dd-MM-yyyy ", cal).toString();
        return newDate;
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void onBindViewHolder(final UserListViewHolder holder, final int position) {
        // Missing map keys show as empty text, except addDate, which makes formatDate throw.
        holder.nameView.setText(items.get(position).get("companyName"));
        holder.phoneView.setText(items.get(position).get("mobileNumber"));
        holder.dateView.setText(formatDate(items.get(position).get("addDate")));
        holder.balanceView.setText("₹ " + items.get(position).get("currentBalance"));
        // A missing status throws. "Delete" hides the toggle entirely; "Active" and "Cancel" show it
        // again, as the holder may have shown a deleted member.
        if (items.get(position).get("status").contentEquals("Active")) {
            holder.bttn.setTextColor(context.getResources().getColor(R.color.active));
            holder.bttn.setText("Active");
            holder.bttn.setBackgroundResource(R.drawable.border_button_transfer);
            holder.bttn.setVisibility(View.VISIBLE);
        }
        else if(items.get(position).get("status").contentEquals("Cancel"))
        {
            holder.bttn.setVisibility(View.VISIBLE);
            holder.bttn.setText("Cancel");
            holder.bttn.setTextColor(Color.RED);
            holder.bttn.setBackgroundResource(R.drawable.border_buttoon_cancel);
        }
        else if(items.get(position).get("status").contentEquals("Delete"))
        {
            holder.bttn.setVisibility(View.GONE);
        }
        // Each bind replaces the previous listener with one that captures this bind's holder and
        // position.
        holder.bttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden and the loader shown before the request, which stops repeat
                // taps until a reply, or the no-network message, restores the button.
                holder.bttn.setVisibility(View.GONE);
                holder.loaderView.setVisibility(View.VISIBLE);
                memberId=items.get(position).get("memberId");
                // The next status is the opposite of the label: "Active" sends "Cancel", and
                // "Cancel" sends "Active".
                if(holder.bttn.getText().toString().contentEquals("Active"))
                {
                    newStatus="Cancel";
                }
                else if(holder.bttn.getText().toString().contentEquals("Cancel"))
                {
                    newStatus="Active";
                }
                // With no network nothing is sent. The loader is hidden, the button comes back and
                // a message appears in this row.
                Boolean netCheck= AppUtils.isNetworkAvailable(context);
                if (netCheck) {
                    updateMemberStatus(holder.loaderView,holder.bttn,holder.statusView,holder.rowLayout);
                } else {
                    holder.loaderView.setVisibility(View.GONE);
                    holder.bttn.setVisibility(View.VISIBLE);
                    showSnackbar("No Internet Connection.", holder.rowLayout);
                }
            }
        });
        holder.revertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mobile number is read at click time from the bound position and handed over
                // under the "mob_no" key.
                String mobileNumber=items.get(position).get("mobileNumber");
                Bundle bundle= new Bundle();
                bundle.putString("mob_no",mobileNumber);
                // The next line casts context to Dashboard, so the adapter must be built with that
                // activity as its context, or the tap throws ClassCastException.
                Fragment revertFragment= new RevertBalanceFragment();
                revertFragment.setArguments(bundle);
                ((Dashboard) context).showFragmentWithBackStack(revertFragment);
            }
        });
        holder.transferLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same hand-over as the revert area, but to SendBalanceFragment.
                String mobileNumber=items.get(position).get("mobileNumber");
                Bundle bundle= new Bundle();
                bundle.putString("mob_no",mobileNumber);
                Fragment sendFragment= new SendBalanceFragment();
                sendFragment.setArguments(bundle);
                ((Dashboard) context).showFragmentWithBackStack(sendFragment);
            }
        });
    }

    @Override
    public UserListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_list_custom, parent, false);
        return new UserListViewHolder(v);
    }

    public class UserListViewHolder extends RecyclerView.ViewHolder {

        TextView nameView, phoneView, dateView, balanceView, statusView;
        Button bttn;
        GifImageView loaderView;
        RelativeLayout rowLayout;
        LinearLayout revertLayout,transferLayout;

        /**
         * Looks up each view once per inflated row so that binds reuse the references. rowLayout
         * serves as the anchor for this row's Snackbar messages.
         */
        public UserListViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            statusView = (TextView) view.findViewById(R.id.status);
            phoneView = (TextView) view.findViewById(R.id.phone);
            dateView = (TextView) view.findViewById(R.id.date);
            balanceView = (TextView) view.findViewById(R.id.blnc);
            bttn = (Button) view.findViewById(R.id.bttn);
            loaderView= (GifImageView) view.findViewById(R.id.loaderSmall);
            rowLayout= (RelativeLayout) view.findViewById(R.id.rl);
            revertLayout=(LinearLayout) view.findViewById(R.id.revert);
            transferLayout=(LinearLayout) view.findViewById(R.id.transfer);
        }

    }

}
