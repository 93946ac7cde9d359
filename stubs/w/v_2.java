// Stand-in for AndroidX's fragment host; d takes what is handed to it, in order.
package w;

import java.util.ArrayList;

public class v_2 {
    public final Queue d = new Queue();

    public static class Queue {
        public final ArrayList<Object> items = new ArrayList<>();

        public void a(Object item) {
            items.add(item);
        }
    }
}
