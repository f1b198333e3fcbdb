// Stand-in for a chart library (called by minified names; no registry serves it): an XY renderer that draws
// each series as a line through its points, optionally filling the area below it with the fill paint and
// outlining it with the stroke paint.
package j.a.a.u.e;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import j.a.a.o.v;
import j.a.b.n.j_2;
import j.a.c.d_2;

import java.util.HashMap;
import java.util.Map;

public class e_2 {
    private final Paint fillPaint, strokePaint;
    private final boolean filled;
    private boolean outline;
    private final Map<Integer, Boolean> lines = new HashMap<>();
    private final Map<Integer, Float> widths = new HashMap<>();
    private final Map<Integer, d_2> colors = new HashMap<>();

    public e_2(Paint fillPaint, Paint strokePaint, boolean filled) {
        this.fillPaint = fillPaint;
        this.strokePaint = strokePaint;
        this.filled = filled;
    }

    /** Line of the series visible. */
    public void a1(int series, boolean visible) { lines.put(series, visible); }

    /** Outline (stroke paint) visible. */
    public void R0(boolean visible) { outline = visible; }

    /** Stroke width of the series. */
    public void l1(int series, float width) { widths.put(series, width); }

    /** Colour of the series' line. */
    public void h1(int series, d_2 color) { colors.put(series, color); }

    /** Draws series number index in the data area, for x range xr and y range yr. */
    public void draw(Canvas canvas, RectF data, j_2 s, int index, double[] xr, double[] yr) {
        if (s.size() == 0) return;
        Path line = new Path();
        for (int i = 0; i < s.size(); i++) {
            float x = v.scale(s.x(i), xr, data.left, data.width());
            float y = v.scale(s.y(i), yr, data.bottom, -data.height());
            if (i == 0) line.moveTo(x, y);
            else line.lineTo(x, y);
        }
        canvas.save();
        canvas.clipRect(data);
        if (filled) {
            Path area = new Path(line);
            area.lineTo(v.scale(s.x(s.size() - 1), xr, data.left, data.width()), data.bottom);
            area.lineTo(v.scale(s.x(0), xr, data.left, data.width()), data.bottom);
            area.close();
            Paint fill = new Paint(fillPaint);
            fill.setStyle(Paint.Style.FILL);
            canvas.drawPath(area, fill);
        }
        Paint stroke = new Paint(strokePaint);
        stroke.setAntiAlias(true);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(widths.containsKey(index) ? widths.get(index) : 1);
        if (outline) canvas.drawPath(line, stroke);
        if (!Boolean.FALSE.equals(lines.get(index))) {
            if (colors.get(index) != null) {
                stroke.setShader(null);
                stroke.setColor(colors.get(index).color);
            }
            canvas.drawPath(line, stroke);
        }
        canvas.restore();
    }
}
