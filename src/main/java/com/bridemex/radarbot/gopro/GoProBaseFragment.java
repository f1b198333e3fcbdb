/*
 * Base fragment for the Go Pro screens, providing purchase flow, feature loading and theming. On
 * each resume it queries the store and marks pro as purchased if the upgrade SKU is owned. The
 * shared buy listener starts a purchase; on success it shows a congratulation dialog and finishes
 * the activity when that dialog is dismissed. loadFeatures builds the feature list from parallel
 * resource arrays, then reorders and filters it by a remote-config key list. Theme colours come
 * from RemoteConfig and are applied to optional views in onViewCreated.
 */
package com.bridemex.radarbot.gopro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;

import com.renroren.itstore.ItStore;
import com.renroren.util.ResourceUtils;
import com.bridemex.radarbot.AppFeatures;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RemoteConfig;
import com.bridemex.radarbot.ProUpgradeAwareFragment;
import com.bridemex.radarbot.skin.SkinTints;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoProBaseFragment extends ProUpgradeAwareFragment
{
    /**
     * Subclasses attach this listener to their buy button. It records the purchase-screen visit
     * before the purchase starts.
     */
    View.OnClickListener buyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            AppUtils.trackPurchaseScreen( "gopro" );
            startPurchase();
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        checkProPurchase();;
    }

    private void checkProPurchase() {
        final String sku = getString(R.string.sku_pro_upgrade);
        // Any non-zero error code is ignored, so a failed query never clears the purchased state.
        ItStore.queryPurchases(new ItStore.OnResultListener() {
            @Override
            public void onResult(ItStore billingClient, int errorCode) {
                if(errorCode != 0)
                    return;
                if(billingClient.isPurchased(sku)) {
                    AppUtils.setProPurchased(true);
                }
            }
        });
    }

    private void startPurchase() {
        AppUtils.buyProduct( getActivity(), getString(R.string.sku_pro_upgrade), "go_pro_screen", new ItStore.OnResultListener() {
            @Override
            public void onResult(ItStore client, int errorCode)
            {
                // 0: purchase completed, 7: item already owned
                if((errorCode == 0) ||
                        (errorCode == 7))
                {
                    try {
                        CustomDialog.Builder builder = new CustomDialog.Builder( getActivity() );
                        builder.setTitle( R.string.congratulation );
                        builder.setMessage( R.string.message_buy_full );
                        builder.setPositiveButton( R.string.ok, null);
                        // Finishing on dismiss closes the Go Pro screen once the user acknowledges
                        // the purchase. It checks for null because the fragment may already be
                        // detached by then.
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                try {
                                    Activity activity = getActivity();
                                    if( activity != null ) {
                                        activity.finish();
                                    }
                                } catch( Exception ignore ) {
                                }
                            }
                        } );
                        builder.show();
                    } catch( Exception ignore ) {
                    }
                }
            }
        } );
    }

    List<GoProFeature> getFeatures( int layoutVersion )
    {
        return loadFeatures( layoutVersion, false );
    }

    /**
     * Returns an empty list when the fragment has no context. layoutVersion 1 selects the first
     * title array and any other value selects the second.
     */
    List<GoProFeature> loadFeatures( int layoutVersion, boolean onlyIncluded )
    {
        final Resources resources = getContext() != null ? getContext().getResources(): null;
        if( resources == null ) {
            return Collections.emptyList();
        }
        List<GoProFeature> features = new ArrayList<>(  );
        String[] ids = resources.getStringArray( R.array.gopro_feature_ids );
        String[] titles = resources.getStringArray( layoutVersion == 1 ? R.array.gopro_feature_names : R.array.gopro_feature_names2 );
        String[] descs = resources.getStringArray( R.array.gopro_feature_descriptions );
        int[] icons = ResourceUtils.getResourceIdArray( getContext(), R.array.gopro_feature_icons );
        String[] keys = resources.getStringArray( R.array.gopro_feature_keys );
        int[] gifs = ResourceUtils.getResourceIdArray( getContext(), R.array.gopro_feature_images );
        // The loop length comes from the titles array and uses the same index f into the other
        // five arrays, so each of them must be at least as long as titles.
        for( int f = 0; f < titles.length; f++ ) {
            GoProFeature feature = new GoProFeature(  );
            feature.key = ids[f];
            feature.title = titles[f];
            feature.description = descs[f];
            feature.iconRes = icons[f];
            feature.subtitle = keys[f];
            feature.videoRes = gifs[f];

            // flag 1: pro feature, flag 2: already unlocked as a gift
            if( feature.subtitle != null ) {
                if( !feature.subtitle.equals( "free" ) ) {
                    feature.flags |= 1;

                    if( AppFeatures.isFeatureEnabled( getContext(), feature.subtitle ) ) {
                        feature.flags |= 2;
                    }
                }
            } else {
                feature.flags |= 1;
            }

            // This filter applies only when onlyIncluded is true; getFeatures always passes false.
            if( onlyIncluded ) {
                if( !feature.isIncluded() ) {
                    continue;
                }
            }
            features.add( feature );
        }

        String[] order = RemoteConfig.GoProConfig.getFeaturesOrder();
        // Once reordered, the list holds only features whose id appears in the remote order, in
        // that order. For example, loaded features a, b, c with order ["b","a"] become [b, a].
        // Unknown ids are skipped, and an id listed twice adds the same feature twice.
        if( order != null ) {
            final Map< String, GoProFeature > byKey = new HashMap< >( features.size() );
            for( GoProFeature feature : features ) {
                // If two features share an id, the later one replaces the earlier in this map.
                byKey.put( feature.key, feature );
            }

            features.clear();
            for( String key : order ) {
                GoProFeature feature = byKey.get( key );
                if( feature != null ) {
                    features.add( feature );
                }
            }
        }

        return features;
    }

    // ------------------------------------------------------------------------
    //  THEME SUPPORT
    // ------------------------------------------------------------------------
    protected boolean isThemed() {
        return true;
    }
    protected int getBackgroundColor() {
        return RemoteConfig.GoProConfig.getBackgroundColor();
    }
    protected int getButtonColor() {
        return RemoteConfig.GoProConfig.getButtonBackColor();
    }
    protected int getShadowColor() {
        return RemoteConfig.GoProConfig.getButtonShadowColor();
    }
    protected int getButtonTextColor() {
        return RemoteConfig.GoProConfig.getButtonTextColor();
    }
    protected int getListBackgroundColor() {
        return RemoteConfig.GoProConfig.getFrameListBackgroundColor();
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (isThemed()) {
            view.setBackgroundColor( getBackgroundColor() );

            View list = view.findViewById(R.id.frame_list);
            if (list != null) {
                list.setBackgroundColor( getListBackgroundColor() );
            }

            ImageView shadow = view.findViewById( R.id.button_shadow );
            if (shadow != null) {
                // A shadow colour of 0 hides the shadow view instead of tinting it.
                int shadowColor = getShadowColor();
                if (shadowColor != 0)
                    SkinTints.tintImage( shadow, shadowColor );
                else
                    shadow.setVisibility(View.GONE);
            }

            // Each themed view is looked up by id and skipped if absent, so layouts without that
            // view are left alone.
            AppCompatButton buyButton = view.findViewById( R.id.button_buy );
            if (buyButton != null) {
                buyButton.setTextColor(getButtonTextColor());
                SkinTints.tintView(buyButton, getButtonColor());
            }
        }
    }
}
