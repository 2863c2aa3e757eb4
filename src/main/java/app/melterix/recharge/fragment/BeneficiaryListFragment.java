/*
 * Lists the beneficiaries in a vertical RecyclerView and offers an add button that opens
 * AddBeneficiaryFragment on the back stack. onCreateView binds the views and sets the Dashboard
 * heading. It attaches an adapter only when the shared list has entries.
 */
package app.melterix.recharge.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.adapter.recharge.BeneficiaryAdapter;
import app.database.CustomDialog;
import app.database.FontUtil;

/**
 * Shows the beneficiaries already held in RemitterMobileFragment.beneficiaryList. Nothing is fetched
 * here, so the list must be filled before this fragment is shown.
 */
public class BeneficiaryListFragment extends Fragment {
    View rootView;
    /**
     * Both are public static and reassigned each time a view is created, so other classes reach
     * the latest instance's root layout and host activity through them.
     */
    public static RelativeLayout rootLayout;
    public static Dashboard dashboard;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    ImageView addButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.beneficiary_list, container, false);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        addButton = (ImageView) rootView.findViewById(R.id.add_request);

        FontUtil.setDefaultFont(getActivity(), "SERIF", "fonts/sansserif.ttf");
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Beneficiary List");
        dashboard.headingText.setTextSize(16);

        CustomDialog loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // With an empty list no adapter is set, so entries added afterwards appear only after the
        // view is created again.
        if(RemitterMobileFragment.beneficiaryList.size() > 0){
            populateList();
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back stack entry lets the user return here; after a successful add,
                // AddBeneficiaryFragment opens a new list fragment.
                Fragment fp = new AddBeneficiaryFragment();
                ((Dashboard) getActivity()).showFragmentWithBackStack(fp);
            }
        });
        return rootView;
    }

    private void populateList(){
        // Creates a new adapter over the shared list on each call.
        BeneficiaryAdapter adapter = new BeneficiaryAdapter(getContext(), RemitterMobileFragment.beneficiaryList);
        recyclerView.setAdapter(adapter);
    }
}
