// Stand-in for an AndroidX activity helper that holds one pending runnable (e).
package b;

public class k_2 {
    public Runnable e;
}
