// Stand-in for Flutter's MethodChannel.MethodCallHandler.
package y0;

public interface l_2 {
    void g(k_2 call, i0.h_2 result);
}
