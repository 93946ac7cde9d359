// Stand-in for AndroidX's observer that keeps an activity result callback registered while its
// owner is started.
package d;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public class c implements LifecycleEventObserver {
    public final b.l_2 registry;
    public final String key;
    public final b_2 callback;
    public final e.a_2 contract;

    public c(b.l_2 registry, String key, b_2 callback, e.a_2 contract) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }

    /**
     * An ON_DESTROY event does nothing in this stub, unlike AndroidX, which unregisters the key
     * from the registry then.
     */
    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            registry.register(key, callback);
        } else if (event == Lifecycle.Event.ON_STOP) {
            registry.callbacks.remove(key);
        }
    }
}
