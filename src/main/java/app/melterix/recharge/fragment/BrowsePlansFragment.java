/*
 * Shows one category of recharge plans as a vertical list inside the Browse_Plans activity. It
 * reads the category from the "type" argument and keeps only the rows of the activity's static
 * planList whose "recharge_short_description" equals it. The "rtype" argument chooses between the
 * prepaid and DTH paths, which differ only in the tag passed to the adapter. The host activity
 * must be Browse_Plans, because the fragment casts to it and shows its toolbar and scrollbar
 * layout.
 */
package app.melterix.recharge.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.melterix.recharge.Activity.Browse_Plans;
import app.melterix.recharge.R;
import app.adapter.recharge.BrowsePlansAdapter;
import app.database.FontUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class BrowsePlansFragment extends Fragment {

    RecyclerView recyclerView;
    String planType, rechargeType;
    RelativeLayout noDataLayout;
    Browse_Plans browsePlansActivity;
    LinearLayoutManager layoutManager;
    View rootView;
    /**
     * Holds the filtered rows. Both filter methods clear it first, so recreating the view never
     * leaves rows from an earlier category.
     */
    ArrayList<HashMap<String, String>> plans = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frag_browse_plans, container, false);
        browsePlansActivity = (Browse_Plans) getActivity();
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        noDataLayout = (RelativeLayout) rootView.findViewById(R.id.Nodata);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Both views are shown each time a page is created, so a page cannot leave them hidden.
        browsePlansActivity.toolbar.setVisibility(View.VISIBLE);
        browsePlansActivity.scrollbarLayout.setVisibility(View.VISIBLE);

        // Both arguments must be present. Any "rtype" other than "prepaid", including "dth", goes
        // to the DTH path.
        planType = getArguments().getString("type");
        rechargeType = getArguments().getString("rtype");
        if (rechargeType.contentEquals("prepaid")) {
            filterPrepaidPlans(planType);
        } else {
            filterDthPlans(planType);
        }

        return rootView;
    }

    private void filterDthPlans(String planType) {
        if (plans != null) { plans.clear(); }

        for (int i = 0; i < Browse_Plans.planList.size(); i++) {
            if (Browse_Plans.planList.get(i).get("recharge_short_description").contentEquals(planType)) {
                plans.add(Browse_Plans.planList.get(i));
            }
        }
        // The no-data layout appears only when planList has rows but none match. If planList
        // itself is empty, the layout stays hidden and the list is simply empty.
        if (plans.size() == 0 && Browse_Plans.planList.size() != 0) {
            noDataLayout.setVisibility(View.VISIBLE);
        }
        // The adapter gets the same list instance that was just filled, tagged "dth".
        BrowsePlansAdapter adapter = new BrowsePlansAdapter(getContext(), plans, "dth");
        recyclerView.setAdapter(adapter);
    }

    private void filterPrepaidPlans(String planType) {
        if (plans != null) { plans.clear(); }

        for (int i = 0; i < Browse_Plans.planList.size(); i++) {
            if (Browse_Plans.planList.get(i).get("recharge_short_description").contentEquals(planType)) {
                plans.add(Browse_Plans.planList.get(i));
            }
        }
        if (plans.size() == 0 && Browse_Plans.planList.size() != 0) {
            noDataLayout.setVisibility(View.VISIBLE);
        }
        // The list and adapter are set up the same way as in the DTH path, but the adapter is
        // tagged "prepaid".
        BrowsePlansAdapter adapter = new BrowsePlansAdapter(getContext(), plans, "prepaid");
        recyclerView.setAdapter(adapter);
    }

}
