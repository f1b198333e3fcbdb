/*
 * Shows a three-page swipeable tutorial, each page a looping video with a caption, and reports
 * whether the user reached the last page. Pages are created once and cached; the pager adapter and
 * the page-change listener turn pager positions into pages through mapIndex, which reverses the
 * order for right-to-left layouts. Selecting a page updates the buttons and plays that page's
 * video, and when scrolling stops the other videos are rewound. Finishing, by a button or by back
 * when skipping is allowed, returns RESULT_OK with a completed extra and clears the pending
 * tutorial flag.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renroren.ui.VideoView;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends BaseActivity {

    /**
     * Listed in left-to-right display order; mapIndex turns a pager position into an index into
     * this array.
     */
    private final TutorialPage[] pages = {
            new TutorialPage(R.raw.tutorial_01, R.string.tutorial_1),
            new TutorialPage(R.raw.tutorial_02, R.string.tutorial_2),
            new TutorialPage(R.raw.tutorial_03, R.string.tutorial_3),
    };

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private View buttonsLayout;
    private View lastPageLayout;
    /**
     * Becomes true once the last page is shown and never goes back to false; it is saved across
     * recreation and sent as the completed result.
     */
    boolean tutorialCompleted;

    /**
     * Each TutorialPage caches its view, so createView here always returns the same view, which
     * lets destroyItem and isViewFromObject find the view that instantiateItem added.
     */
    private final androidx.viewpager.widget.PagerAdapter pagerAdapter = new androidx.viewpager.widget.PagerAdapter() {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Only the page at the pager's current position starts playing when it is created.
            TutorialPage page = pages[mapIndex(position)];
            container.addView(page.createView(TutorialActivity.this));
            if (position == viewPager.getCurrentItem())
                page.playVideo();
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            TutorialPage page = (TutorialPage)object;
            View view = page.createView(TutorialActivity.this);
            if(position == viewPager.getCurrentItem()) {
                page.pauseVideo();
            }
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return (o instanceof TutorialPage) && view == ((TutorialPage)o).createView(TutorialActivity.this);
        }
    };

    /**
     * True for right-to-left layouts, where the pager runs backwards through the pages.
     */
    boolean reversedOrder;

    /**
     * Compares the mapped index with the last page (index 2 for three pages); on that page the
     * buttons row is hidden and the last-page row is shown.
     */
    private void updateButtons() {
        int position = currentPosition();
        final boolean isLast = (position == pages.length - 1);
        if(isLast)
            tutorialCompleted = true;
        buttonsLayout.setVisibility(isLast ? View.GONE : View.VISIBLE);
        lastPageLayout.setVisibility(isLast ? View.VISIBLE : View.GONE);
    }

    private int currentPosition() {
        return mapIndex(viewPager.getCurrentItem());
    }

    /**
     * Back does nothing unless remote config allows skipping. When it does, the result is set
     * without finishing, and super.onBackPressed closes the activity.
     */
    @Override
    public void onBackPressed() {
        if(RemoteConfig.canSkipTutorial()) {
            finishTutorial(false);
            super.onBackPressed();
        }
    }

    /**
     * The result is set before any finish so that the caller receives it; finish is false for the
     * back path, where the framework closes the activity.
     */
    private void finishTutorial(boolean finish) {
        setResult(RESULT_OK, new Intent().putExtra("completed", tutorialCompleted));
        AnalyticsEvents.logEvent(getApplicationContext(), tutorialCompleted ? "tutorial_completed" : "tutorial_skipped", 3);
        AppUtils.setTutorialPending(false, null);
        if(finish)
            finish();
    }

    private void onSkipClicked(View v) {
        finishTutorial(true);
    }

    private void onNextClicked(View v) {
        goToNextPage();
    }

    private void onCloseClicked(View v) {
        finishTutorial(true);
    }

    /**
     * Next means one step forward in reading order: +1 normally and -1 in right-to-left, where the
     * first page sits at the highest position.
     */
    private void goToNextPage() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + (reversedOrder ? -1 : 1));
    }

    /**
     * Runs when scrolling stops; it rewinds every video except the current one.
     */
    private void pauseOtherPages() {
        int currentPage = mapIndex(viewPager.getCurrentItem());
        for(int i = 0; i < pages.length; i++) {
            if(i != currentPage)
                pages[i].pauseVideo();
        }
    }

    private void playCurrentPage() {
        pages[mapIndex(viewPager.getCurrentItem())].playVideo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);

        AnalyticsEvents.logEvent(getApplicationContext(), "show_tutorial", 3);

        reversedOrder = RadarApp.getInstance().isRtl();

        viewPager = findViewById(R.id.view_pager);
        // The limit equals the page count, so all three pages stay attached to the pager.
        viewPager.setOffscreenPageLimit(pages.length);
        viewPager.setAdapter(pagerAdapter);
        // On a fresh start the pager opens at the position of page 0, which is 2 in right-to-left
        // with three pages; after recreation the pager keeps its restored position.
        if(savedInstanceState == null)
            viewPager.setCurrentItem(mapIndex(0));
        pageIndicator = findViewById(R.id.page_indicator);
        pageIndicator.setViewPager(viewPager);

        buttonsLayout = findViewById(R.id.buttonsLayout);
        lastPageLayout = findViewById(R.id.lastPageLayout);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
                playCurrentPage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    pauseOtherPages();
                }
            }
        });

        // Without permission to skip, the skip button is set to INVISIBLE, which keeps its space
        // in the layout.
        if(RemoteConfig.canSkipTutorial())
            findViewById(R.id.skipButton).setOnClickListener(v -> onSkipClicked(v));
        else
            findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);

        findViewById(R.id.nextButton).setOnClickListener(v -> onNextClicked(v));
        findViewById(R.id.closeButton).setOnClickListener(v -> onCloseClicked(v));

        // Restored before updateButtons, which can only set the flag to true.
        if(savedInstanceState != null)
            tutorialCompleted = savedInstanceState.getBoolean("tutorialCompleted");

        // Sets the buttons for the opening page, since the page-change listener was added after
        // setCurrentItem and so gets no onPageSelected for it.
        updateButtons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("tutorialCompleted", tutorialCompleted);
    }

    private class PageLink implements View.OnClickListener {
        int linkText;

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * One tutorial page: resource ids, plus the view and video that createView builds on its first
     * call.
     */
    private class TutorialPage {
        final int rawResId;
        final int textResId;
        PageLink link;
        private VideoView video;
        private View pageView;
        private TextView textView;
        private TextView linkView;


        public TutorialPage(int rawResId, int textResId) {
            this(rawResId, textResId, null);
        }

        public TutorialPage(int rawResId, int textResId, PageLink link) {
            this.rawResId = rawResId;
            this.textResId = textResId;
        }

        private void startVideo() {
            if(video != null) {
                video.startPlayback();
            }
        }

        /**
         * Inflates only once and returns the same view afterwards. The video is prepared and set
         * to loop, and the link view is hidden when no link is set.
         */
        public View createView(Context context) {
            if(pageView == null) {
                pageView = LayoutInflater.from(context).inflate(R.layout.tutorial_page, null);
                video = pageView.findViewById(R.id.video);
                video.setSource(rawResId);
                video.prepareMedia();
                video.setLooping(true);
                textView = pageView.findViewById(R.id.text);
                textView.setText(textResId);
                linkView = pageView.findViewById(R.id.link);
                if(link != null) {
                    linkView.setText(link.linkText);
                    linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    linkView.setOnClickListener(link);
                } else {
                    linkView.setVisibility(View.GONE);
                }
            }
            return pageView;
        }

        /**
         * Rewinds the video to its start through seekToStart, so a page shown again plays from the
         * beginning.
         */
        public void pauseVideo() {
            if(video != null)
                video.seekToStart(true);
        }

        public void playVideo() {
            startVideo();
        }
    }

    /**
     * Identity for left-to-right, reversed otherwise: with three pages, position 0 maps to 2 and 2
     * maps to 0. The mapping is its own inverse, so the same call also turns page indexes into
     * positions.
     */
    private int mapIndex(int position) {
        return reversedOrder ? pages.length-position-1 : position;
    }
}
