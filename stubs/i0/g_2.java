// Stand-in for flutter_secure_storage's options; f: the stored algorithm names are not saved.
package i0;

public class g_2 {
    public final boolean f;

    public g_2(boolean f) {
        this.f = f;
    }
}
