// Stand-in for an AndroidX class whose static u the code reads.
package b;

public class n_2 {
    public static int u;
}
