// Stand-in for a chart library (called by minified names; no registry serves it): the chart factory.
package j.a.a;

import j.a.a.t.a0;
import j.a.a.t.u;
import j.a.b.n.k;

public class c_2 {
    /** An XY chart of the data set (may be null until one is set on the plot); this stand-in draws every
     * orientation as vertical and has no legend, tool tips or links. */
    public static a a(String title, String xLabel, String yLabel, k dataset, u orientation,
                      boolean legend, boolean tooltips, boolean urls) {
        return new a(title, new a0(dataset, xLabel, yLabel));
    }
}
