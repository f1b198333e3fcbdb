// Stand-in for a chart library (called by minified names; no registry serves it): a font, name, style
// (android.graphics.Typeface style) and size in pixels.
package j.a.c.e;

import android.graphics.Paint;
import android.graphics.Typeface;

public class c_2 {
    public final String name;
    public final int style;
    public final float size;

    public c_2(String name, int style, int size) {
        this.name = name;
        this.style = style;
        this.size = size;
    }

    public void apply(Paint paint) {
        paint.setTypeface(Typeface.create(name, style));
        paint.setTextSize(size);
    }
}
