/*
 * Builds the retailer home menu, a set of service tiles. Each click creates a new fragment and
 * passes it to the host Dashboard's showFragmentWithBackStack. Prepaid, postpaid, data card, DTH,
 * gas, electricity, water, add money and money transfer open their own screens; the other seven
 * tiles share a placeholder screen. Building the view also resets the Dashboard heading and sets
 * the static PaymentRequestFragment.requestType to "Recharge".
 */
package app.melterix.recharge.fragment;

import android.support.v4.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.dashboard.fragments.AddMoneyFragment;
import app.dashboard.fragments.PaymentRequestFragment;
import app.database.FontUtil;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;

public class RetailerMenuFragment extends Fragment {
    View rootView;
    /**
     * One field per tile in dashboard_frag_retailer. Each is bound in onCreateView and used there
     * only to attach its click listener.
     */
    RelativeLayout prepaidLayout,postpaidLayout,dthLayout,dataCardLayout,gasLayout,electricityLayout,apsLayout,addMoneyLayout,panLayout,hotelLayout,busLayout,trainLayout,landlineLayout,waterLayout,insuranceLayout,moneyTransferLayout;
    Dashboard dashboard;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dashboard_frag_retailer, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        // Each id must exist in the inflated layout. Otherwise findViewById returns null, and the
        // setOnClickListener call below throws NullPointerException.
        prepaidLayout = (RelativeLayout) rootView.findViewById(R.id.prepaid);
        postpaidLayout = (RelativeLayout) rootView.findViewById(R.id.postpaid);
        dataCardLayout = (RelativeLayout) rootView.findViewById(R.id.data_card);
        dthLayout = (RelativeLayout) rootView.findViewById(R.id.dth_);
        gasLayout = (RelativeLayout) rootView.findViewById(R.id.gas);
        electricityLayout = (RelativeLayout) rootView.findViewById(R.id.electricity);
        apsLayout = (RelativeLayout) rootView.findViewById(R.id.aps);
        addMoneyLayout = (RelativeLayout) rootView.findViewById(R.id.addmoney);
        panLayout = (RelativeLayout) rootView.findViewById(R.id.pan);
        hotelLayout = (RelativeLayout) rootView.findViewById(R.id.hotel);
        busLayout = (RelativeLayout) rootView.findViewById(R.id.bus);
        trainLayout = (RelativeLayout) rootView.findViewById(R.id.train);
        landlineLayout = (RelativeLayout) rootView.findViewById(R.id.landline);
        waterLayout = (RelativeLayout) rootView.findViewById(R.id.water);
        insuranceLayout = (RelativeLayout) rootView.findViewById(R.id.insurance);
        moneyTransferLayout = (RelativeLayout) rootView.findViewById(R.id.moneytransfer);

        // The cast requires the host activity to be a Dashboard. This field is used only for the
        // heading; the click handlers call getActivity() again when they run.
        dashboard = ((Dashboard) getActivity());
        dashboard.headingText.setText(getResources().getText(R.string.app_name));
        dashboard.headingText.setTextSize(14);

        // requestType is static, so this value is seen by any other code that reads it. It is set
        // again each time this menu's view is created.
        PaymentRequestFragment.requestType = "Recharge";

        prepaidLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh instance on each click means no state carries over from a previous visit
                // to the prepaid screen.
                PrepaidFragment prepaidFragment = new PrepaidFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(prepaidFragment);
            }
        });
        postpaidLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as prepaid: a new instance handed to the host's back-stack method.
                PostpaidRechargeFragment postpaidRechargeFragment = new PostpaidRechargeFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(postpaidRechargeFragment);
            }
        });

        dataCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Data card gets its own screen and a new instance per click, like the recharge
                // tiles above it.
                DatacardFragment datacardFragment = new DatacardFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(datacardFragment);
            }
        });
        dthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DthFragment dthFragment = new DthFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(dthFragment);
            }
        });
        gasLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gas and electricity each open a bill screen of their own, built fresh on every
                // tap.
                GasBillFragment gasBillFragment = new GasBillFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(gasBillFragment);
            }
        });
        electricityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ElectricityBillFragment electricityBillFragment = new ElectricityBillFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(electricityBillFragment);
            }
        });
        // The aps, pan, hotel, bus, train, landline and insurance tiles all open
        // ComingSoonFragment. To enable a service, swap the fragment created in its handler.
        apsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each placeholder tile creates its own ComingSoonFragment instance rather than
                // sharing one, so the same fragment object is never passed to the host twice.
                ComingSoonFragment soonFragment = new ComingSoonFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(soonFragment);
            }
        });
        addMoneyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add money comes from the app.dashboard.fragments package, the same package as
                // PaymentRequestFragment, whose requestType was set above.
                AddMoneyFragment moneyFragment = new AddMoneyFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(moneyFragment);
            }
        });
        panLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComingSoonFragment soonFragment = new ComingSoonFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(soonFragment);
            }
        });
        hotelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComingSoonFragment soonFragment = new ComingSoonFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(soonFragment);
            }
        });
        busLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComingSoonFragment soonFragment = new ComingSoonFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(soonFragment);
            }
        });
        trainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComingSoonFragment soonFragment = new ComingSoonFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(soonFragment);
            }
        });
        landlineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComingSoonFragment soonFragment = new ComingSoonFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(soonFragment);
            }
        });
        waterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Water opens its own bill screen, unlike the tiles named as placeholders above.
                WaterBillFragment waterFragment = new WaterBillFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(waterFragment);
            }
        });
        insuranceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComingSoonFragment soonFragment = new ComingSoonFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(soonFragment);
            }
        });
        moneyTransferLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Money transfer opens RemitterMobileFragment rather than a placeholder.
                RemitterMobileFragment remitterFragment = new RemitterMobileFragment();
                ((Dashboard)getActivity()).showFragmentWithBackStack(remitterFragment);
            }
        });
        // Returns the inflated layout with all sixteen tile listeners attached.
        return rootView;
    }
}
