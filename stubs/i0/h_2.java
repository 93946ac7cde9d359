// Stand-in for Flutter's MethodChannel.Result. A wrapper forwards to b; otherwise the reply is
// kept for the Dart side: {"success", value}, {"error", code, message, details} or
// {"notImplemented"}.
package i0;

import java.util.Arrays;
import java.util.List;

public class h_2 {
    public final Object b;
    public volatile List<Object> reply;

    public h_2(Object b) {
        this.b = b;
    }

    /**
     * Flutter's Result sends the reply to Dart over the messenger; this stub only stores it.
     */
    public void d(Object result) {
        if (b != null) ((h_2) b).d(result);
        else reply = Arrays.asList("success", result);
    }

    public void a(String code, String message, Object details) {
        if (b != null) ((h_2) b).a(code, message, details);
        else reply = Arrays.asList("error", code, message, details);
    }

    public void b() {
        if (b != null) ((h_2) b).b();
        else reply = Arrays.asList("notImplemented");
    }
}
