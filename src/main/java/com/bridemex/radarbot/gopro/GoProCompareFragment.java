/*
 * A Go Pro layout that compares free and pro in a list, one row per feature, with a buy button and
 * a price line. The feature list is loaded once in onCreate, and the adapter reads that field
 * whenever the list asks for rows.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.R;

import java.util.Collections;
import java.util.List;

public class GoProCompareFragment extends GoProBaseFragment
{
    /**
     * Starts as an empty list, so the adapter reports zero rows if the list is queried before
     * onCreate runs.
     */
    private List<GoProFeature> features = Collections.emptyList();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        // Layout version 1 selects the first title array, and every feature is kept, not just the
        // included ones.
        features = getFeatures( 1 );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate( R.layout.gopro_compare, container, false );

        // Button listeners
        view.findViewById( R.id.button_buy ).setOnClickListener(buyClickListener);

        ((ListView)view.findViewById( R.id.list )).setAdapter( adapter );

        ((TextView)view.findViewById(R.id.price_description_text)).setText(AppUtils.getPriceDescription());

        return view;
    }

    /**
     * A field initialiser, so the adapter exists before onCreateView sets it on the list.
     */
    private final BaseAdapter adapter = new BaseAdapter()
    {
        @Override
        public int getCount()
        {
            return features.size();
        }

        @Override
        public Object getItem(int i)
        {
            return features.get( i );
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // Recycled row views are reused, and every field is set again below so no stale values
            // carry over from the previous row.
            if( view == null ) {
                view = LayoutInflater.from( getContext() ).inflate( R.layout.gopro_compare_cell, viewGroup, false );
            }
            // The free column shows the x drawable when isIncluded is true and the tick otherwise.
            // The pro column always shows the tick.
            GoProFeature feature = features.get( i );

            ((ImageView)view.findViewById( R.id.feature_icon )).setImageResource( feature.iconRes );
            ((TextView)view.findViewById( R.id.feature_name )).setText( feature.getTitle());

            ((ImageView)view.findViewById( R.id.feature_check_free )).setImageResource( feature.isIncluded() ? R.drawable.x : R.drawable.tick );
            ((ImageView)view.findViewById( R.id.feature_check_pro )).setImageResource( R.drawable.tick );

            return view;
        }
    };
}
