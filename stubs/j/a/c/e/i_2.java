// Stand-in for a chart library (called by minified names; no registry serves it): a rectangle given by its
// corner, width and height.
package j.a.c.e;

import android.graphics.RectF;

public class i_2 {
    public final float x, y, width, height;

    public i_2(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public RectF toRectF() {
        return new RectF(x, y, x + width, y + height);
    }
}
