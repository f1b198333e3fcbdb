// Stand-in for a chart library (called by minified names; no registry serves it): the plot orientation.
package j.a.a.t;

public class u {
    /** x across, y up: the only orientation this stand-in draws. */
    public static final u h = new u();
}
