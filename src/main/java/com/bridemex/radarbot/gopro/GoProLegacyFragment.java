/*
 * The oldest Go Pro layout: a fixed page with a buy button and a price line. It hides the row of
 * each of four features the user already has enabled through a gift.
 */
package com.bridemex.radarbot.gopro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridemex.radarbot.AppFeatures;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.R;

public class GoProLegacyFragment extends GoProBaseFragment
{

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The same context is used for all four feature checks; each check hides only its own row.
        Context context = getContext();

        View view = inflater.inflate( R.layout.gopro_legacy, container, false );

        // Button listeners
        view.findViewById( R.id.button_buy ).setOnClickListener(buyClickListener);

        // Each gift id matches one fixed layout row. A new gift needs both a row in the layout and
        // a check like this one.
        if (AppFeatures.isFeatureEnabled(context, "gift_bt_auto_connect"))
            view.findViewById(R.id.btAutoConnectLayout).setVisibility(View.GONE);

        if (AppFeatures.isFeatureEnabled(context, "gift_background_alerts"))
            view.findViewById(R.id.backgroundAlertsLayout).setVisibility(View.GONE);

        if (AppFeatures.isFeatureEnabled(context, "gift_night_themes"))
            view.findViewById(R.id.nightThemesLayout).setVisibility(View.GONE);

        if (AppFeatures.isFeatureEnabled(context, "gift_free_updates"))
            view.findViewById(R.id.freeUpdatesLayout).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.price_description_text)).setText(AppUtils.getPriceDescription());

        return view;
    }
}
