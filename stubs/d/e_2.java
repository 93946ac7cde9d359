// Stand-in for AndroidX's lifecycle container of a result key: the lifecycle (a) and the
// observers added to it (b).
package d;

import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;

public class e_2 {
    public final LifecycleRegistry a;
    public final ArrayList<Object> b = new ArrayList<>();

    public e_2(LifecycleRegistry a) {
        this.a = a;
    }
}
