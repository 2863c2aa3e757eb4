package app.adapter.recharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.melterix.recharge.R;

import c.c.a.t;
import c.c.a.x;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Spinner adapter that shows each operator's name and the image loaded from its "imgUrl".
 */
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
        return operators.size();
    }

    @Override
    public Object getItem(int i) {
        // Always null; callers needing the row must read operators by position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        // A new row view is inflated on every call, and the passed-in view is not reused.
        view = inflter.inflate(R.layout.operator_custom_spinner, null);
        ImageView icon = (ImageView) view.findViewById(R.id.imageView);
        TextView names = (TextView) view.findViewById(R.id.textView);
        names.setText(operators.get(i).get("operatorName"));
        // Throws if an operator map has no "imgUrl".
        x request = t.o(context).j(operators.get(i).get("imgUrl").toString());
        request.e(R.drawable.light);
        request.b();
        request.d(icon, new c.c.a.e_2() {

            @Override
            public void a() {
            }

            @Override
            public void b() {
            }
        });
        return view;
    }
}
