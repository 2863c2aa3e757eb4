/*
 * Lists zones by zone_name. Tapping one creates a translucent CustomDialog, asks the Browse_Plans
 * activity to fetch plans for the zone's zone_code, and then shows the dialog.
 */
package app.adapter.recharge;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.database.CustomDialog;
import app.melterix.recharge.Activity.Browse_Plans;
import app.melterix.recharge.R;

import java.util.ArrayList;
import java.util.HashMap;

public class StateCodeAdapter extends RecyclerView.Adapter<StateCodeAdapter.StateCodeViewHolder> {
    /**
     * Static, so every instance shares it and the list read on tap comes from the adapter built
     * last.
     */
    public static ArrayList<HashMap<String, String>> zones;
    /**
     * Public and static, and replaced by a new dialog on every tap, so it always holds the dialog
     * from the latest tap.
     */
    public static CustomDialog zoneDialog;
    Context context;

    public class StateCodeViewHolder extends RecyclerView.ViewHolder {

        TextView stateCodeView;

        public StateCodeViewHolder(View view) {
            super(view);

            stateCodeView = (TextView) view.findViewById(R.id.state_code);
        }
    }

    public StateCodeAdapter(Context context, ArrayList<HashMap<String, String>> zones) {
        this.context = context;
        this.zones = zones;
    }

    @Override
    public int getItemCount() {
        return zones.size();
    }

    @Override
    public StateCodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.state_code_custom, parent, false);
        StateCodeViewHolder viewHolder = new StateCodeViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(StateCodeViewHolder viewHolder, final int position) {
        viewHolder.stateCodeView.setText(zones.get(position).get("zone_name"));
        viewHolder.stateCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The context must be Browse_Plans, since it is cast for the fetch below.
                zoneDialog = new CustomDialog(context, android.R.style.Theme_Translucent_NoTitleBar);
                // A missing zone_code throws on toString before fetchPlans runs.
                String zoneCode = zones.get(position).get("zone_code").toString();
                ((Browse_Plans) context).fetchPlans(zoneCode);
                // Shown only after fetchPlans returns, so the dialog appears once that call has
                // finished.
                zoneDialog.show();

            }
        });
    }

}
