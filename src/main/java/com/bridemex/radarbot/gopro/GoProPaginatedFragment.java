/*
 * Shows each loaded feature as a swipeable page with its title, description and a looping video,
 * above a buy button and price text. onCreate wraps each feature in a PaginatedPage whose view is
 * inflated on first use and then cached, and the anonymous PagerAdapter asks those pages for their
 * views. Adapter positions become list indices through toPageIndex, which reverses the order in
 * right-to-left layouts. Page-change callbacks start the selected page's video and, once scrolling
 * settles, rewind every other page's video with seekToStart.
 */
package com.bridemex.radarbot.gopro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renroren.ui.VideoView;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class GoProPaginatedFragment extends GoProBaseFragment {

    /**
     * Built once in onCreate, one entry per feature in load order, before onCreateView attaches
     * the adapter that indexes it.
     */
    private List<PaginatedPage> pages;
    private ViewPager viewPager;

    /**
     * Pairs a feature with its lazily created view so the adapter can detach and re-attach the
     * same View without inflating it again.
     */
    private class PaginatedPage {
        final GoProFeature feature;
        private View view;
        private TextView label;
        private VideoView video;

        public PaginatedPage(@NonNull GoProFeature feature_) {
            feature = feature_;
        }

        private void startVideo() {
            if (video != null)
                video.startPlayback();
        }

        /**
         * Inflates only on the first call and returns the cached View afterwards; isViewFromObject
         * and destroyItem rely on getting that same instance back.
         */
        public View getOrCreateView(@NonNull Context ctx) {
            if (view == null) {
                // Create view
                view = LayoutInflater.from(ctx).inflate(R.layout.gopro_paginated_page, null);
                // Set  label view
                label = view.findViewById(R.id.title);
                label.setText(feature.title);
                // Set message view
                label = view.findViewById(R.id.description);
                label.setText(feature.description);
                // Set video view
                video = view.findViewById(R.id.image);
                // If the layout has no view with id image, video stays null and the play and pause
                // calls do nothing.
                if (video != null) {
                    video.setSource(feature.videoRes);
                    video.prepareMedia();
                    video.setLooping(true);
                }
            }
            return view;
        }

        public void pauseVideo() {
            if (video != null) {
                // Rewinds through seekToStart(true) rather than stopping, so the next playVideo
                // starts the clip from the beginning.
                video.seekToStart(true);
            }
        }

        public void playVideo() {
            startVideo();
        }
    }

    /**
     * The mapping is its own inverse: with 4 pages in RTL, position 0 gives index 3 and index 3
     * gives position 0, so it also turns an index back into a position.
     */
    private int toPageIndex(int position) {
        if (RadarApp.getInstance().isRtl()) {
            return pages.size() - 1 - position;
        } else {
            return position;
        }
    }

    // Pauses all the other videos
    private void pauseOtherPages() {
        // The current pager position is mapped to a list index so the skip below compares indices
        // in pages order.
        int currentValue  = toPageIndex(viewPager.getCurrentItem());
        for (int i=0;i<pages.size();i++) {
            if (i != currentValue)
                pages.get(i).pauseVideo();
        }
    }

    private void playCurrentPage() {
        int currentValue  = toPageIndex(viewPager.getCurrentItem());
         pages.get(currentValue).playVideo();
    }

    /*******************************************************************************************
     * Fragment interface
     ******************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the wrappers are built here; no view exists until the adapter first instantiates a
        // page.
        List<GoProFeature> features = loadFeatures(2, true);
        pages = new ArrayList<>(features.size());
        for(int i=0;i<features.size();i++) {
            GoProFeature feat = features.get(i);
            PaginatedPage page = new PaginatedPage(feat);
            pages.add(page);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // CREAR VISTA PRINCIPAL
        View view = inflater.inflate(R.layout.gopro_paginated, container, false);
        view.findViewById(R.id.button_buy).setOnClickListener(buyClickListener);
        TextView priceTextView = view.findViewById(R.id.price_description_text);
        priceTextView.setText(AppUtils.getPriceDescription());

        // CREAR PAGER Y ACTIVAR EN LA PRIMERA POSICION
        viewPager = view.findViewById(R.id.view_pager);
        // Keeps up to five pages on each side of the current one instantiated, so nearby pages
        // keep their views and prepared videos instead of going through destroyItem while swiping.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(pagerAdapter);
        // On a fresh start this selects the position of page 0: with 4 pages in RTL that is
        // position 3. On restore the pager keeps its saved position.
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(toPageIndex(0));
        }
        // CREAR INDICADOR Y APLICARLO AL PAGER
        CirclePageIndicator indicator = view.findViewById(R.id.page_indicator);
        indicator.setViewPager(viewPager);

        // INSTALAR NOTIFICADOR DE CAMBIA
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Rewinding other pages only once the pager is idle avoids touching videos while a
                // drag or settle is still running.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    pauseOtherPages();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Every call of onPageSelected runs playCurrentPage, whatever position it receives.
                playCurrentPage();
            }
        });

        return view;
    }

    /****************************
     *  pager adapter
     ****************************/
    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Converting the position lets RTL layouts show the features in reverse order without
            // reordering pages.
            int itemPos = toPageIndex(position);
            PaginatedPage page = pages.get(itemPos);
            View view = page.getOrCreateView(getContext());
            container.addView(view);
            int currentPos = viewPager.getCurrentItem();
            // Raw positions are compared here; only the page being shown starts playback, and
            // other pages wait for onPageSelected.
            if (position == currentPos) {
                page.playVideo();
            }
            // The page itself is the key object that isViewFromObject matches back to its cached
            // view.
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            PaginatedPage page = (PaginatedPage) object;
            // This returns the view already cached by instantiateItem; removing it from the
            // container keeps it on the page for the next instantiateItem.
            View view = page.getOrCreateView(getContext());
            int currentPos = viewPager.getCurrentItem();
            // Si es la vista visible se para el video
            if (position == currentPos)
                page.pauseVideo();
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison with the cached view, which works because getOrCreateView never
            // replaces it once created.
            return object instanceof PaginatedPage && view == ((PaginatedPage) object).getOrCreateView(getContext());
        }
    };

    @Override
    protected boolean isThemed() {
        return false;
    }
}
