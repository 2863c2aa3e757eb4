/*
 * Lists recharge plans as rows showing talktime, description and validity, with a button that
 * shows the plan value. Tapping the button writes that value into the amount field of the prepaid
 * or DTH fragment and then finishes the hosting Browse_Plans activity. The plan type given to the
 * constructor picks the fragment. The context must be that activity, and the chosen fragment's
 * static amountField must already be set when the tap happens.
 */
package app.adapter.recharge;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.melterix.recharge.Activity.Browse_Plans;
import app.melterix.recharge.R;

import app.melterix.recharge.fragment.DthFragment;
import app.melterix.recharge.fragment.PrepaidFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class BrowsePlansAdapter extends RecyclerView.Adapter<BrowsePlansAdapter.PlanViewHolder> {
    /**
     * Static, so every instance shares it, and the list read on a tap is the one given to the most
     * recently built adapter.
     */
    public static ArrayList<HashMap<String, String>> plans;
    /**
     * Compared with "prepaid" on each tap; any other value, "dth" included, sends the amount to
     * DthFragment, and a null type throws there.
     */
    String planType;
    Context context;

    public class PlanViewHolder extends RecyclerView.ViewHolder {

        TextView talktimeView;
        TextView detailsView;
        TextView validityView;
        Button amountButton;

        public PlanViewHolder(View view) {
            super(view);
            talktimeView = (TextView) view.findViewById(R.id.talktime);
            detailsView = (TextView) view.findViewById(R.id.details);
            validityView = (TextView) view.findViewById(R.id.validity);
            amountButton = (Button) view.findViewById(R.id.amount);
        }
    }

    public BrowsePlansAdapter(Context context, ArrayList<HashMap<String, String>> plans, String type) {
        this.context = context;
        this.plans = plans;
        this.planType = type;
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_browse_plans_custom, parent, false);
        PlanViewHolder viewHolder = new PlanViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PlanViewHolder viewHolder, final int position) {
        // Adds a label and the rupee sign to the raw map values, so a recharge_talktime of "10"
        // shows as the label, the sign and 10.
        viewHolder.talktimeView.setText("Talktime: \u20B9 " + plans.get(position).get("recharge_talktime"));
        viewHolder.detailsView.setText(plans.get(position).get("recharge_description"));
        viewHolder.validityView.setText("Validity: " + plans.get(position).get("recharge_validity"));
        viewHolder.amountButton.setText("\u20B9 " + plans.get(position).get("recharge_value"));

        // A new listener replaces the old one on each bind. It keeps the bound position and reads
        // the list again when tapped, so it uses whatever map is at that index then.
        viewHolder.amountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (planType.contentEquals("prepaid")) {
                    PrepaidFragment.amountField.setText(plans.get(position).get("recharge_value"));
                    // Places the cursor after the inserted text; for a value of "199" the
                    // selection goes to index 3. A missing recharge_value throws on length().
                    PrepaidFragment.amountField.setSelection(plans.get(position).get("recharge_value").length());
                } else {
                    DthFragment.amountField.setText(plans.get(position).get("recharge_value"));
                    DthFragment.amountField.setSelection(plans.get(position).get("recharge_value").length());
                }
                ((Browse_Plans) context).finish();
            }
        });
    }

}
