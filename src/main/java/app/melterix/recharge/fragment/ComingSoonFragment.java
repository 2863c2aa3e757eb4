/*
 * Shows the static coming_soon layout and nothing else; it uses no data, listeners or arguments.
 */
package app.melterix.recharge.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.melterix.recharge.R;

public class ComingSoonFragment extends Fragment {
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.coming_soon, container, false);
        return rootView;
    }
}
