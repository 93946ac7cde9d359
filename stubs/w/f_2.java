// Stand-in for an AndroidX fragment animation whose end is reported to the listener c.a.
package w;

public class f_2 {
    public final Holder c = new Holder();

    public static class Holder {
        public Object a;
    }
}
