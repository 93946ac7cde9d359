// Stand-in for AndroidX's activity result contracts; kind 1 starts an intent for result.
package e;

public class a_2 {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }
}
