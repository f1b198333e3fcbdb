// Stand-in for a chart library (called by minified names; no registry serves it): a value axis. Its range is
// fixed once u0 is called, else it follows the data with the margins; it draws its line, tick marks, tick
// labels and label along the left (range) or bottom (domain) edge of the data area.
package j.a.a.o;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import j.a.b.n.j_2;
import j.a.b.n.k;
import j.a.c.d_2;
import j.a.c.e.c_2;

import java.util.Locale;

public class v {
    /** The tick steps an axis may take; integer ones never fall below 1. */
    public static class TickUnits {
        final boolean integer;

        public TickUnits(boolean integer) {
            this.integer = integer;
        }
    }

    public String label;
    private boolean tickMarks = true;
    private d_2 tickLabelColor, labelColor, lineColor;
    private double lowerMargin = 0.05, upperMargin = 0.05;
    private c_2 labelFont, tickLabelFont;
    private boolean autoRange = true;
    private double lower, upper = 1;
    private TickUnits units = new TickUnits(false);

    public v(String label) {
        this.label = label;
    }

    /** Tick marks visible. */
    public void S(boolean visible) { tickMarks = visible; }

    /** Tick label colour. */
    public void O(d_2 color) { tickLabelColor = color; }

    /** Axis label colour. */
    public void M(d_2 color) { labelColor = color; }

    /** Axis line colour. */
    public void R(d_2 color) { lineColor = color; }

    /** Lower margin, a fraction of the data's span. */
    public void t0(double margin) { lowerMargin = margin; }

    /** Upper margin, a fraction of the data's span. */
    public void C0(double margin) { upperMargin = margin; }

    /** Axis label font. */
    public void N(c_2 font) { labelFont = font; }

    /** Tick label font. */
    public void Q(c_2 font) { tickLabelFont = font; }

    /** Fixes the range. */
    public void u0(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
        autoRange = false;
    }

    /** Tick steps. */
    public void B0(TickUnits units) { this.units = units; }

    /** The range shown: {lower, upper}, with x (xs) or y values of the data when automatic. */
    public double[] range(k data, boolean xs) {
        if (!autoRange) return new double[]{lower, upper};
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (j_2 s : data != null ? data.series : new k().series) {
            for (int i = 0; i < s.size(); i++) {
                double d = xs ? s.x(i) : s.y(i);
                min = Math.min(min, d);
                max = Math.max(max, d);
            }
        }
        if (min > max) return new double[]{0, 1};
        if (min == max) return new double[]{min, min + 1};
        double span = max - min;
        return new double[]{min - span * lowerMargin, max + span * upperMargin};
    }

    /** Tick values in the range, about one every four tick-label heights along length pixels. */
    public double[] ticks(double[] r, float length) {
        double raw = (r[1] - r[0]) * 4 * textPaint(tickLabelFont, null).getTextSize() / Math.max(1, length);
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = raw <= mag ? mag : raw <= 2 * mag ? 2 * mag : raw <= 5 * mag ? 5 * mag : 10 * mag;
        if (units.integer) step = Math.max(1, Math.rint(step));
        double first = Math.ceil(r[0] / step) * step;
        int n = (int) Math.max(0, Math.floor((r[1] - first) / step) + 1);
        double[] ticks = new double[Math.min(n, 100)];
        for (int i = 0; i < ticks.length; i++) ticks[i] = first + i * step;
        return ticks;
    }

    /** Pixels the axis needs beside the data area: across (vertical) or below it. */
    public float room(double[] r, boolean vertical) {
        Paint tick = textPaint(tickLabelFont, null), title = textPaint(labelFont, null);
        float labels = vertical ? Math.max(tick.measureText(format(r[0])), tick.measureText(format(r[1]))) : tick.getTextSize();
        return labels + tickLength() * 2 + (label != null && !label.isEmpty() ? title.getTextSize() * 1.5f : 0);
    }

    /** Draws the axis along the left (vertical) or bottom edge of the data area. */
    public void draw(Canvas canvas, RectF data, double[] r, double[] ticks, boolean vertical) {
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(lineColor != null ? lineColor.color : 0xFF808080);
        if (vertical) canvas.drawLine(data.left, data.top, data.left, data.bottom, line);
        else canvas.drawLine(data.left, data.bottom, data.right, data.bottom, line);

        Paint tick = textPaint(tickLabelFont, tickLabelColor);
        tick.setTextAlign(vertical ? Paint.Align.RIGHT : Paint.Align.CENTER);
        float t = tickLength();
        for (double value : ticks) {
            float p = vertical ? scale(value, r, data.bottom, -data.height()) : scale(value, r, data.left, data.width());
            if (vertical) {
                if (tickMarks) canvas.drawLine(data.left - t, p, data.left, p, line);
                canvas.drawText(format(value), data.left - 2 * t, p + tick.getTextSize() / 3, tick);
            } else {
                if (tickMarks) canvas.drawLine(p, data.bottom, p, data.bottom + t, line);
                canvas.drawText(format(value), p, data.bottom + 2 * t + tick.getTextSize(), tick);
            }
        }

        if (label == null || label.isEmpty()) return;
        Paint title = textPaint(labelFont, labelColor);
        title.setTextAlign(Paint.Align.CENTER);
        if (vertical) {
            float x = data.left - room(r, true) + title.getTextSize();
            canvas.save();
            canvas.rotate(-90, x, data.centerY());
            canvas.drawText(label, x, data.centerY(), title);
            canvas.restore();
        } else {
            canvas.drawText(label, data.centerX(), data.bottom + room(r, false) - title.getTextSize() / 3, title);
        }
    }

    /** Pixel of value in range r, on an edge starting at from and length pixels long (negative: upwards). */
    public static float scale(double value, double[] r, float from, float length) {
        return (float) (from + (value - r[0]) / (r[1] - r[0]) * length);
    }

    private float tickLength() {
        return textPaint(tickLabelFont, null).getTextSize() / 4;
    }

    private static String format(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : String.format(Locale.US, "%.1f", value);
    }

    private static Paint textPaint(c_2 font, d_2 color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (font != null) font.apply(p);
        p.setColor(color != null ? color.color : 0xFF000000);
        return p;
    }
}
