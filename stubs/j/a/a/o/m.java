// Stand-in for a chart library (called by minified names; no registry serves it): a number axis.
package j.a.a.o;

public class m extends v {
    public m(String label) {
        super(label);
    }

    /** Whole-number tick steps. */
    public static TickUnits G0() {
        return new TickUnits(true);
    }
}
