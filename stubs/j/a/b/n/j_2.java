// Stand-in for a chart library (called by minified names; no registry serves it): a series of (x, y) points
// under a key.
package j.a.b.n;

import java.util.ArrayList;

public class j_2 {
    public final String key;
    private final ArrayList<double[]> points = new ArrayList<>();

    public j_2(String key) {
        this.key = key;
    }

    /** Removes every point. */
    public void h() {
        points.clear();
    }

    /** Adds a point. */
    public void e(double x, double y) {
        points.add(new double[]{x, y});
    }

    public int size() {
        return points.size();
    }

    public double x(int i) {
        return points.get(i)[0];
    }

    public double y(int i) {
        return points.get(i)[1];
    }
}
