// Stand-in for the Flutter engine's binary messenger: holds each method channel's handler by name
// and delivers the Dart UI's calls to it on the calling (platform) thread.
package A;

import java.util.HashMap;

public class f_2 {
    public final HashMap<String, y0.l_2> handlers = new HashMap<>();

    /** Sends a call as the Dart side does; the reply arrives in the returned result. */
    public i0.h_2 send(String channel, String method, Object arguments) {
        i0.h_2 reply = new i0.h_2(null);
        y0.l_2 handler = handlers.get(channel);
        if (handler == null) {
            reply.b();
            return reply;
        }
        try {
            // The handler runs before send returns; Flutter posts calls from Dart to the platform
            // thread.
            handler.g(new y0.k_2(method, arguments), reply);
        } catch (RuntimeException e) {
            reply.a("error", e.getMessage(), null);
        }
        return reply;
    }
}
