/*
 * Backs a spinner of operators. Each entry is built from a layout holding the operator's name and
 * an icon that Picasso loads from the map's imgUrl.
 */
package app.adapter.recharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.melterix.recharge.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashMap;

public class OperatorSpinnerAdapter extends BaseAdapter {
    Context context;
    ArrayList<HashMap<String, String>> operators;
    LayoutInflater inflter;

    public OperatorSpinnerAdapter(Context applicationContext, ArrayList<HashMap<String, String>> operators) {
        this.context = applicationContext;
        this.operators = operators;
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        // The list is kept by reference, and the entry count follows its current size.
        return operators.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null for every position, so getItem, and the spinner's selected item, carry no
        // data. Callers must index the operators list with the selected position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Every entry reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        // The recycled view passed in is ignored, so every call inflates a fresh row. No parent is
        // given, so the parent's layout params are not applied to the row's root.
        view = inflter.inflate(R.layout.operator_custom_spinner, null);
        ImageView icon = (ImageView) view.findViewById(R.id.imageView);
        TextView names = (TextView) view.findViewById(R.id.textView);
        names.setText(operators.get(i).get("operatorName"));
        // A missing imgUrl throws on toString. The placeholder shows until the download finishes,
        // and fit() scales the image to the icon's bounds.
        RequestCreator request = Picasso.with(context).load(operators.get(i).get("imgUrl").toString());
        request.placeholder(R.drawable.light);
        request.fit();
        // Both callbacks are empty, so success or failure leaves the row to Picasso's own
        // handling.
        request.into(icon, new Callback() {

            @Override
            public void onError() {
            }

            @Override
            public void onSuccess() {
            }
        });
        return view;
    }
}
