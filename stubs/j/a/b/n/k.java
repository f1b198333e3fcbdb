// Stand-in for a chart library (called by minified names; no registry serves it): the collection of series
// a plot draws.
package j.a.b.n;

import java.util.ArrayList;
import java.util.List;

public class k {
    public final List<j_2> series = new ArrayList<>();

    /** Adds a series. */
    public void P(j_2 s) {
        series.add(s);
    }
}
