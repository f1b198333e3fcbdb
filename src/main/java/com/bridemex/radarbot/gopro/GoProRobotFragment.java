/*
 * Lists the loaded features as rows showing each icon and title, above a buy button wired to the
 * inherited buyClickListener and a price description. The feature list starts empty, so the
 * adapter reports zero rows until onCreate replaces it with the result of loadFeatures(1, true);
 * onCreateView then inflates the layout and attaches the adapter to the list.
 */
package com.bridemex.radarbot.gopro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.R;

import java.util.Collections;
import java.util.List;

public class GoProRobotFragment extends GoProBaseFragment {

    /**
     * An empty list rather than null keeps getCount safe if the adapter is queried before onCreate
     * runs.
     */
    private List<GoProFeature> features = Collections.emptyList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        features = loadFeatures(1, true);
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return features.size();
        }

        @Override
        public Object getItem(int i) {
            return features.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Rows have no stable id of their own, so the position doubles as the id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row view is reused when the list supplies one; otherwise a new cell is
            // inflated without attaching it to the parent.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.gopro_feature_cell, viewGroup, false);
            }
            GoProFeature feature = features.get(i);

            // Icon and title are set on every call so a recycled row never keeps the previous
            // feature's content.
            ImageView feature_icon = view.findViewById(R.id.feature_icon);
            feature_icon.setImageResource(feature.iconRes);

            TextView feature_name = view.findViewById(R.id.feature_name);
            feature_name.setText(feature.getTitle());

            return view;
        }


    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.gopro_robot, container, false);
        fragment.findViewById(R.id.button_buy).setOnClickListener(buyClickListener);
        ListView list = fragment.findViewById(R.id.list);
        list.setAdapter(adapter);
        TextView priceTextView = fragment.findViewById(R.id.price_description_text);
        priceTextView.setText(AppUtils.getPriceDescription());

        return fragment;
    }
}
