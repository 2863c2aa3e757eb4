package app.melterix.recharge.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.melterix.recharge.R;

/**
 * Placeholder screen that only inflates the coming_soon layout; it has no state or listeners.
 */
public class ComingSoonFragment extends a.a.d.a.h {
    View rootView;

    @Override
    public View X(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.coming_soon, container, false);
        return rootView;
    }
}
