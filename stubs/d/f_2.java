// Stand-in for AndroidX's ActivityResultLauncher: its registry (f), key (g) and contract (h).
package d;

public class f_2 {
    public final b.l_2 f;
    public final String g;
    public final e.a_2 h;

    public f_2(b.l_2 f, String g, e.a_2 h) {
        this.f = f;
        this.g = g;
        this.h = h;
    }
}
