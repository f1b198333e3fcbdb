/*
 * Lists the loaded features as rows with an icon and title, above a buy button wired to the
 * inherited buyClickListener and a price description, and overrides the base fragment's color
 * hooks with fixed values. The feature list starts empty, so the adapter shows no rows until
 * onCreate replaces it with loadFeatures(2, true); onCreateView then attaches the adapter. The
 * row-building code matches the robot variant except that it inflates gopro_static_cell.
 */
package com.bridemex.radarbot.gopro;

import android.graphics.Color;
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

public class GoProStaticFragment extends GoProBaseFragment {

    /**
     * An empty list rather than null lets getCount answer zero if the adapter is queried before
     * onCreate.
     */
    private List<GoProFeature> features = Collections.emptyList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        features = loadFeatures(2, true);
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
            // The row position doubles as its id because features carry no id of their own.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row view when given one, inflating a gopro_static_cell only when
            // there is none.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.gopro_static_cell, viewGroup, false);
            }
            GoProFeature feature = features.get(i);

            // Both views are rebound on every call so recycled rows show the current feature, not
            // the one they last displayed.
            ImageView feature_icon = view.findViewById(R.id.feature_icon);
            feature_icon.setImageResource(feature.iconRes);

            TextView feature_name = view.findViewById(R.id.feature_name);
            feature_name.setText(feature.getTitle());

            return view;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.gopro_static, container, false);
        fragment.findViewById(R.id.button_buy).setOnClickListener(buyClickListener);
        ListView list = fragment.findViewById(R.id.list);
        list.setAdapter(adapter);
        TextView priceTextView = fragment.findViewById(R.id.price_description_text);
        priceTextView.setText(AppUtils.getPriceDescription());

        return fragment;
    }

    // STATIC STYLE

    @Override
    protected int getBackgroundColor() {
        // The color hooks return packed ARGB ints, and the leading 0xFF alpha makes each one fully
        // opaque.
        return 0xFF000073;
    }

    @Override
    protected int getButtonColor() {
        return 0xFFEA0007;
    }

    @Override
    protected int getShadowColor() {
        return 0xFF860004;
    }

    @Override
    protected int getButtonTextColor() {
        return 0xFFFFFFFF;
    }

    @Override
    protected int getListBackgroundColor() {
        // A transparent list background lets the fragment's own background color show through the
        // rows.
        return Color.TRANSPARENT;
    }
}
