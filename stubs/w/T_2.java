// Stand-in for the AndroidX listener told when a fragment animation ends.
package w;

public interface T_2 {
    void c(f_2 animation);
}
