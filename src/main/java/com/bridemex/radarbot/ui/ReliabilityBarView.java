package com.bridemex.radarbot.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.R;

import java.util.Timer;
import java.util.TimerTask;

/** UI element used to display the reliability level of an alert
 *
 * It shows 4 segments.
 * Each segment tints its background depending on the reliability level.
 */

public class ReliabilityBarView extends LinearLayout {

    /**
     * Milliseconds between level steps and before the first step.
     */
    private long animationDelay = 200L;
    private int level;
    private int displayedLevel;

    /**
     * The level colours; the layout editor reads them here, the app through
     * AppUtils.reliabilityColors().
     */
    public static final int[] COLORS = new int[] {                                                   // 1..4 levels.
        0xFFFF1010,                                                                         // Red
        0xFFFF8000,                                                                         // Orange
        0xFFFFFF33,                                                                         // Yellow
        0xFF99FF33,                                                                         // Green
    };

    private View[] segments;
    private Timer timer;

    public ReliabilityBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Step displayed level to the next reliability level by incrementing or decrementing it by 1
     */
    private synchronized void stepLevel() {
        // Runs on the Timer thread and moves one level per tick. Going from 0 to 4 takes 4 ticks,
        // about 800 ms. Segment updates are posted to the main looper.
        if (displayedLevel < level) {
            ++displayedLevel;
        } else if (displayedLevel > level) {
            --displayedLevel;
        }

        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() { updateSegments();
            }
        });

        // The timer stops once the target level is reached; setLevel creates a new one when
        // needed.
        if (displayedLevel == level) {
            timer.cancel();
            timer = null;
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.reliability_bar, this, true);

        segments = new View[4];
        segments[0] = findViewById(R.id.segment0);
        segments[1] = findViewById(R.id.segment1);
        segments[2] = findViewById(R.id.segment2);
        segments[3] = findViewById(R.id.segment3);

        updateSegments();

    }

    private void updateSegments() {
        for (int i = 0; i< segments.length; i++) {
            // The current segment gets full alpha, and the others get 0.3 minus 0.06 per segment
            // of distance. At level 2, segment 0 gets 0.24 (61) and segment 3 gets 0.18 (45).
            float backgroundAlpha = i==displayedLevel-1 ? 1f : 0.3f-(Math.abs(displayedLevel-1-i) *0.06f);
            int alpha = (int)(backgroundAlpha*255);

            // The color's own alpha is replaced by the computed alpha before the MULTIPLY filter
            // is applied.
            segments[i].getBackground().getCurrent().setColorFilter((isInEditMode() ? COLORS[i] : AppUtils.reliabilityColors()[i]) & 0xFFFFFF | (alpha << 24), PorterDuff.Mode.MULTIPLY);
        }
    }

    /** Set the level of reliability to be shown and animate it to that level
     *
     * @param level reliability level. Segments are from 1 (first segment) to 4 (last segment)
     * @param animate true to animated level change, false to set immediately
     */
    public synchronized void setLevel(int level, boolean animate) {
        this.level = level;

        if (animate) {
            // Only one timer runs at a time; a new target is picked up by the running timer.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        stepLevel();
                    }
                }, animationDelay, animationDelay);
            }
        } else {
            displayedLevel = level;
            updateSegments();
        }
    }

    /**
     * Returns the target level, which can differ from the level shown during an animation.
     */
    public int getReliabilityLevel() {
        return level;
    }

    public void setReliabilityLevel(int level) {
        setLevel(level, false);
    }
}
