// Stand-in for a chart library (called by minified names; no registry serves it): a marker, a line across the
// plot at one value, in an RGB colour (opaque when no alpha is given) and a stroke width.
package j.a.a.t;

public class z {
    public final double value;
    public final int color;
    public final float width;

    public z(double value, int color, float width) {
        this.value = value;
        this.color = (color >>> 24) == 0 ? 0xFF000000 | color : color;
        this.width = width;
    }
}
