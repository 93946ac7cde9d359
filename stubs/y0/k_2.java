// Stand-in for Flutter's MethodCall: the method name (d) and its arguments (e).
package y0;

public class k_2 {
    public final String d;
    public final Object e;

    public k_2(String method, Object arguments) {
        this.d = method;
        this.e = arguments;
    }
}
