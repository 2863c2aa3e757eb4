/*
 * Lists zone names and codes from two string-array resources in a RecyclerView through
 * StateCodeAdapter. It runs inside a Browse_Plans host and hides that host's toolbar and scrollbar
 * layout.
 */
package app.melterix.recharge.fragment;

import android.support.v4.app.Fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.recharge.StateCodeAdapter;
import app.database.FontUtil;
import app.melterix.recharge.Activity.Browse_Plans;
import app.melterix.recharge.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StateCodeFragment extends Fragment {
    View rootView;
    RecyclerView stateList;
    LinearLayoutManager layoutManager;
    List<String> zoneNames,zoneCodes;
    Browse_Plans browsePlans;
    ArrayList<HashMap<String, String>> zones = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.state_code, container, false);
        browsePlans = (Browse_Plans) getActivity();
        // The cast requires a Browse_Plans host. This fragment hides the toolbar and the scrollbar
        // layout and never shows them again itself.
        browsePlans.toolbar.setVisibility(View.GONE);
        browsePlans.scrollbarLayout.setVisibility(View.GONE);

        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        stateList= (RecyclerView) rootView.findViewById(R.id.rv);
        layoutManager = new LinearLayoutManager(getContext());
        stateList.setLayoutManager(layoutManager);

        // Zone_name and Zone_code are parallel arrays, and entry i of each forms one row. The loop
        // runs over the names, so Zone_code needs at least as many entries or get(i) throws
        // IndexOutOfBoundsException; any extra codes are ignored.
        zoneNames = Arrays.asList(getResources().getStringArray(R.array.Zone_name));
        zoneCodes = Arrays.asList(getResources().getStringArray(R.array.Zone_code));

        for (int i = 0;i < zoneNames.size(); i++){
            HashMap<String,String> map = new HashMap<String, String>();
            map.put("zone_name",zoneNames.get(i));
            map.put("zone_code",zoneCodes.get(i));
            zones.add(map);
        }

        // The adapter receives the zones list of "zone_name"/"zone_code" maps built above.
        StateCodeAdapter stateCodeAdapter = new StateCodeAdapter(getContext(),zones);
        stateList.setAdapter(stateCodeAdapter);
        return rootView;
    }
}
