// Stand-in for a chart library (called by minified names; no registry serves it): an XY plot with a domain
// (x) and a range (y) axis, a data set drawn by its renderer, grid lines, zero baselines and range markers.
package j.a.a.t;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import j.a.a.o.m;
import j.a.a.o.v;
import j.a.a.u.e.e_2;
import j.a.b.n.k;
import j.a.c.d_2;

import java.util.ArrayList;
import java.util.List;

public class a0 {
    private final v domainAxis, rangeAxis;
    private k dataset;
    private e_2 renderer;
    private d_2 background, rangeGrid, domainGrid, domainZero, rangeZero;
    private final List<z> markers = new ArrayList<>();

    public a0(k dataset, String xLabel, String yLabel) {
        this.dataset = dataset;
        domainAxis = new m(xLabel);
        rangeAxis = new m(yLabel);
    }

    /** Background of the data area. */
    public void r0(d_2 color) { background = color; }

    /** Range grid line colour. */
    public void K2(d_2 color) { rangeGrid = color; }

    /** Domain grid line colour. */
    public void C2(d_2 color) { domainGrid = color; }

    /** Domain zero baseline colour (the line x = 0). */
    public void B2(d_2 color) { domainZero = color; }

    /** Range zero baseline colour (the line y = 0). */
    public void J2(d_2 color) { rangeZero = color; }

    /** Renderer. */
    public void O2(e_2 renderer) { this.renderer = renderer; }

    /** Domain (x) axis. */
    public v b1() { return domainAxis; }

    /** Range (y) axis. */
    public v B1() { return rangeAxis; }

    /** Data set. */
    public void y2(k dataset) { this.dataset = dataset; }

    /** Removes a range marker. */
    public void t2(z marker) { markers.remove(marker); }

    /** Adds a range marker. */
    public void w0(z marker) { markers.add(marker); }

    /** Draws the plot, axes included, in area. */
    public void draw(Canvas canvas, RectF area) {
        double[] xr = domainAxis.range(dataset, true), yr = rangeAxis.range(dataset, false);
        RectF data = new RectF(area.left + rangeAxis.room(yr, true), area.top + area.height() / 20,
                area.right - area.width() / 30, area.bottom - domainAxis.room(xr, false));
        if (data.width() <= 0 || data.height() <= 0) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (background != null) {
            p.setColor(background.color);
            canvas.drawRect(data, p);
        }
        double[] xt = domainAxis.ticks(xr, data.width()), yt = rangeAxis.ticks(yr, data.height());
        for (double x : xt) vertical(canvas, data, v.scale(x, xr, data.left, data.width()), domainGrid, 1);
        for (double y : yt) horizontal(canvas, data, v.scale(y, yr, data.bottom, -data.height()), rangeGrid, 1);
        if (xr[0] <= 0 && 0 <= xr[1]) vertical(canvas, data, v.scale(0, xr, data.left, data.width()), domainZero, 1);
        if (yr[0] <= 0 && 0 <= yr[1]) horizontal(canvas, data, v.scale(0, yr, data.bottom, -data.height()), rangeZero, 1);
        if (renderer != null && dataset != null) {
            for (int i = 0; i < dataset.series.size(); i++) renderer.draw(canvas, data, dataset.series.get(i), i, xr, yr);
        }
        for (z marker : markers) {
            if (yr[0] <= marker.value && marker.value <= yr[1])
                horizontal(canvas, data, v.scale(marker.value, yr, data.bottom, -data.height()), new d_2(marker.color), marker.width);
        }
        domainAxis.draw(canvas, data, xr, xt, false);
        rangeAxis.draw(canvas, data, yr, yt, true);
    }

    private static void vertical(Canvas canvas, RectF data, float x, d_2 color, float width) {
        if (color != null) canvas.drawLine(x, data.top, x, data.bottom, line(color, width));
    }

    private static void horizontal(Canvas canvas, RectF data, float y, d_2 color, float width) {
        if (color != null) canvas.drawLine(data.left, y, data.right, y, line(color, width));
    }

    private static Paint line(d_2 color, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color.color);
        p.setStrokeWidth(width);
        return p;
    }
}
