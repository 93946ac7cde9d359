// Stand-in for Flutter's MethodChannel on the engine's messenger. It is also the completion
// callback a storage plugin hands in (i0.k_2): it keeps what it is told, in order.
package D0;

import java.util.ArrayList;

public class e_2 implements i0.k_2 {
    public final A.f_2 messenger;
    public final String name;
    /** The owner's views, an n0.A_2[]. */
    public Object e = new n0.A_2[0];
    public final ArrayList<Object> answers = new ArrayList<>();

    public e_2(A.f_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the channel's method call handler. */
    public void E(y0.l_2 handler) {
        // Stores the bare handler; Flutter's MethodChannel wraps it to decode calls and encode
        // replies.
        messenger.handlers.put(name, handler);
    }

    @Override
    public void i(Object result) {
        answers.add(result);
    }

    @Override
    public void j(Exception error) {
        answers.add(error);
    }
}
