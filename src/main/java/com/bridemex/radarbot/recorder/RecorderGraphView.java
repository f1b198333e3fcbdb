/*
 * Renders recorded speeds in a custom View through the object built by createChart, which is made
 * on first use and then reused. At construction, initResources derives the fonts and stroke width
 * from the display metrics and links a series object to a dataset object. onSizeChanged stores the
 * bounds that onDraw passes along with the canvas. setItems feeds converted speeds into the series
 * and resets the vertical range to fit them, and setMarker swaps a single marker value; both call
 * invalidate to redraw.
 */
package com.bridemex.radarbot.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.alert.RadarDatabase;

import j.a.a.o.m;
import j.a.a.o.v;
import j.a.a.t.a0;
import j.a.a.t.u;
import j.a.a.t.z;
import j.a.a.u.e.e_2;
import j.a.b.n.j_2;
import j.a.b.n.k;
import j.a.c.e.i_2;

import java.util.ArrayList;

public class RecorderGraphView extends View
{
    /**
     * These are static and overwritten by every new instance's initResources, so all instances
     * share the last computed values; createChart reads them, so they have to be set before the
     * first draw.
     */
    private static j.a.c.e.c_2 labelFont;
    private static j.a.c.e.c_2 titleFont;
    private static float strokeWidth;

    private static final j.a.c.d_2 clearColor = new j.a.c.d_2(Color.TRANSPARENT);
    private static final j.a.c.d_2 whiteColor = new j.a.c.d_2(Color.WHITE);

    public RecorderGraphView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initResources(context);
    }

    private j.a.a.a createChart()
    {
        j.a.a.a chart = j.a.a.c_2.a("",
                                   getContext().getString(R.string.graph_x_title),
                                   RadarDatabase.getInstance().getSpeedUnit(),
                                   null, u.h,
                                   false, true, false);

        chart.w(false);
        chart.v(clearColor);

        chart.p().M(whiteColor);
        chart.p().L(titleFont);

        a0 plot = chart.r();
        plot.r0(clearColor);
        plot.K2(clearColor);
        plot.C2(clearColor);

        plot.B2(whiteColor);
        plot.J2(whiteColor);

        // The gradient spans a fixed 200sp converted to pixels, not the view's height; with CLAMP,
        // rows past that height keep the end color.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 200, getResources().getDisplayMetrics());
        Paint paintGradient = new Paint();
        Paint strokePaint = new Paint();

        // ARGB colors: nearly opaque red at the top, fading to an almost transparent green at the
        // bottom.
        LinearGradient gradient = new LinearGradient(0, 0, 0, height,
                                                    0xEEFF0000,
                                                    0x1000FF00,
                                                    Shader.TileMode.CLAMP);

        paintGradient.setShader(gradient);
        strokePaint.setShader(gradient);

        e_2 renderer = new e_2(paintGradient, strokePaint, true);
        renderer.a1(0, true);
        renderer.R0(true);
        renderer.l1(0, strokeWidth);
        renderer.h1(0, new j.a.c.d_2(Color.WHITE));

        plot.O2(renderer);

        v xAxis = plot.b1();
        xAxis.S(false);
        xAxis.O(whiteColor);
        xAxis.M(whiteColor);
        xAxis.R(whiteColor);
        xAxis.t0(0);
        xAxis.C0(0);
        xAxis.N(labelFont);
        xAxis.Q(labelFont);

        v yAxis = plot.B1();
        yAxis.O(whiteColor);
        yAxis.R(whiteColor);
        yAxis.M(whiteColor);
        // The starting upper value is the speed-limit setting plus 10; setItems recomputes it from
        // the data.
        yAxis.u0(0, AppSettings.getInstance().getSpeedLimit() + 10);
        yAxis.N(labelFont);
        yAxis.Q(labelFont);
        yAxis.B0(m.G0());

        return chart;
    }

    private void initResources(Context context)
    {
        // In the layout editor no fonts, stroke width or series are created, and onDraw returns
        // early in the same case.
        if (isInEditMode()) return;

        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();

        int labelTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
        int titleTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, metrics);
        // Measured in sp, so the stroke scales with the user's font size as well as with screen
        // density.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, metrics);

        labelFont = new j.a.c.e.c_2("Arial", Typeface.NORMAL, labelTextSize);
        titleFont = new j.a.c.e.c_2("Arial", Typeface.NORMAL, titleTextSize);

        // The series and dataset belong to this instance and are linked once here; setItems reuses
        // the same series object and passes the same dataset each time.
        dataSeries = new j_2("");
        dataset = new k();
        dataset.P(dataSeries);
    }

    j.a.a.a chart;

    /**
     * Built on first use by onDraw, setItems or setMarker, after initResources has set the static
     * fonts and stroke width.
     */
    private j.a.a.a getChart()
    {
        if (chart == null)
        {
            chart = createChart();
        }
        return chart;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (isInEditMode()) return;

        // bounds is assigned only in onSizeChanged, so it holds the most recent view size.
        getChart().b(canvas, bounds);
    }

    i_2 bounds;
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new i_2(0,0,w,h);
    }

    j_2 dataSeries;
    k dataset;

    public void setItems(ArrayList<RecordPoint> items)
    {
        RadarDatabase db = RadarDatabase.getInstance();
        // speedMax starts at the speed-limit setting as returned and rises to the highest value
        // from convertSpeed; e.g. a limit of 120 and a peak of 135 give an upper value of 145.
        double speedMax = AppSettings.getInstance().getSpeedLimit();

        dataSeries.h();

        if (items != null)
        {
            // Each speed is paired with its list index, not with any time value from the point.
            for (int i = 0; i < items.size(); i++)
            {
                RecordPoint pt = items.get(i);
                double speed = db.convertSpeed(pt.speed);
                dataSeries.e(i, speed);

                if (speed > speedMax) speedMax = speed;
            }
        }

        // Same upper value rule as createChart, now also covering the highest recorded speed.
        getChart().r().B1().u0(0, speedMax + 10);
        getChart().r().y2(dataset);
        invalidate();
    }

    /**
     * Holds the one current marker, or null when none is shown.
     */
    z marker;
    /**
     * Any previous marker is passed to t2 and dropped before a new one is made, so the field
     * tracks at most one. A yValue of exactly 0 leaves no marker.
     */
    public void setMarker(double yValue)
    {
        a0 plot = getChart().r();

        if (marker != null)
        {
            plot.t2(marker);
            marker = null;
        }

        if (yValue != 0)
        {
            // Uses the same shared strokeWidth that initResources set for the series outline.
            marker = new z(yValue, 0xFF0000, strokeWidth);
            plot.w0(marker);
        }
        invalidate();
    }
}
