// Stand-in for AndroidX's pairing of a callback (a) with the fragment host it was given to (b).
package b;

public class h_2 {
    public final y_2 a;
    public final w.v_2 b;

    public h_2(y_2 a, w.v_2 b) {
        this.a = a;
        this.b = b;
    }
}
