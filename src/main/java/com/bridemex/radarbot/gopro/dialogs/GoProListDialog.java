/*
 * List variant of the go-pro dialog. It inflates the list layout and fills its ListView with a
 * fixed set of feature names through an adapter. The base calls onContentViewReady after each
 * build, so after a rotation the new ListView is given the same adapter.
 */
package com.bridemex.radarbot.gopro.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.bridemex.radarbot.R;

public class GoProListDialog extends GoProDialogBase {

    /**
     * String resource ids, shown in this order; the adapter resolves each one to text when its row
     * is drawn.
     */
    private static final int FEATURE_NAMES[] = {
        R.string.pro_dialog_feature_no_ads,
        R.string.pro_dialog_feature_updates,
        R.string.pro_dialog_feature_overlay,
        R.string.pro_dialog_feature_bt
    };

    /**
     * One adapter per dialog, reused by every rebuilt ListView; getItem returns the resource id,
     * not the resolved text.
     */
    private final BaseAdapter featureAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return FEATURE_NAMES.length;
        }

        @Override
        public Object getItem(int position) {
            return FEATURE_NAMES[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a new row is inflated; a recycled row keeps its layout and just gets new text.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.gopro_dialog_cell, parent, false);
            }

            int nameResId = FEATURE_NAMES[position];
            String name = getContext().getString(nameResId);

            TextView nameTxt = convertView.findViewById(R.id.feature_name);
            nameTxt.setText(name);

            return convertView;
        }
    };

    public GoProListDialog(Context context, InterstitialAd interstitialAd) {
        super(context, interstitialAd);
    }
    @Override
    protected View createContentView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.gopro_dialog_list, null);
    }

    @Override
    protected void onContentViewReady() {
        super.onContentViewReady();

        // The list layout must contain this id, because it is used without a null check.
        ListView list = findViewById(R.id.list);
        list.setAdapter(featureAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
