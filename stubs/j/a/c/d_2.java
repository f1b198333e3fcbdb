// Stand-in for a chart library (called by minified names; no registry serves it): a solid colour paint, ARGB.
package j.a.c;

public class d_2 {
    public final int color;

    public d_2(int color) {
        this.color = color;
    }
}
