// Stand-in for a chart library (called by minified names; no registry serves it): a chart, a title over one
// XY plot, drawn on a given canvas.
package j.a.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import j.a.a.t.a0;
import j.a.c.d_2;
import j.a.c.e.c_2;
import j.a.c.e.i_2;

public class a {
    /** The chart's title text. */
    public static class Title {
        public final String text;
        private d_2 color = new d_2(0xFF000000);
        private c_2 font;

        public Title(String text) {
            this.text = text;
        }

        /** Colour. */
        public void M(d_2 color) { this.color = color; }

        /** Font. */
        public void L(c_2 font) { this.font = font; }
    }

    private final Title title;
    private final a0 plot;
    private d_2 background = new d_2(0xFFFFFFFF);
    private boolean border;

    public a(String title, a0 plot) {
        this.title = new Title(title);
        this.plot = plot;
    }

    /** Border around the chart visible. */
    public void w(boolean visible) { border = visible; }

    /** Background colour. */
    public void v(d_2 color) { background = color; }

    /** Title. */
    public Title p() { return title; }

    /** The XY plot. */
    public a0 r() { return plot; }

    /** Draws the chart in area. */
    public void b(Canvas canvas, i_2 area) {
        RectF r = area.toRectF();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(background.color);
        canvas.drawRect(r, p);
        if (title.text != null && !title.text.isEmpty()) {
            if (title.font != null) title.font.apply(p);
            p.setColor(title.color.color);
            p.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title.text, r.centerX(), r.top + p.getTextSize() * 1.2f, p);
            r.top += p.getTextSize() * 1.5f;
        }
        plot.draw(canvas, r);
        if (border) {
            p.setColor(0xFF808080);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(area.toRectF(), p);
        }
    }
}
