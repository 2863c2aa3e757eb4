/*
 * Shows offers as rows with a description under "desc" and an amount under "rs" shown on a button.
 * A tap copies the amount into the prepaid or DTH fragment's static amount field, chosen by the
 * type string, and then finishes the Offers activity. That activity must be the context passed in.
 */
package app.adapter.recharge;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.database.FontUtil;
import app.melterix.recharge.Activity.Offers;
import app.melterix.recharge.R;

import app.melterix.recharge.fragment.DthFragment;
import app.melterix.recharge.fragment.PrepaidFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OfferViewHolder> {
    /**
     * Static, so the list read on a tap is the one given to the most recently built adapter.
     */
    public static ArrayList<HashMap<String, String>> offers;
    /**
     * Only "prepaid" and "dth" act on a tap. With any other value the button does nothing and the
     * activity stays open.
     */
    String offerType;
    Context context;

    public class OfferViewHolder extends RecyclerView.ViewHolder {

        TextView detailsView;
        Button amountButton;

        public OfferViewHolder(View view) {
            super(view);
            detailsView = (TextView) view.findViewById(R.id.details);
            amountButton = (Button) view.findViewById(R.id.amount);
        }
    }

    public OffersAdapter(Context context, ArrayList<HashMap<String, String>> offers, String type) {
        this.context = context;
        this.offers = offers;
        this.offerType = type;
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    @Override
    public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_offer_custom, parent, false);
        // Runs each time a row view is created, after inflation, with the parent's context and the
        // same font name and asset path.
        FontUtil.setDefaultFont(parent.getContext(), "SERIF", "fonts/sansserif.ttf");
        OfferViewHolder viewHolder = new OfferViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(OfferViewHolder viewHolder, final int position) {
        viewHolder.detailsView.setText(offers.get(position).get("desc"));
        // The amount button shows the rupee sign, a space and the raw "rs" value.
        viewHolder.amountButton.setText("\u20B9 " + offers.get(position).get("rs"));

        viewHolder.amountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null offerType throws here on tap.
                if (offerType.contentEquals("prepaid")) {
                    PrepaidFragment.amountField.setText(offers.get(position).get("rs"));
                    // Moves the cursor to the end of the inserted amount, e.g. index 3 for "499".
                    // A missing "rs" throws on length().
                    PrepaidFragment.amountField.setSelection(offers.get(position).get("rs").length());
                    ((Offers) context).finish();
                } else if (offerType.contentEquals("dth")) {
                    DthFragment.amountField.setText(offers.get(position).get("rs"));
                    DthFragment.amountField.setSelection(offers.get(position).get("rs").length());
                    ((Offers) context).finish();
                }
            }
        });
    }

}
