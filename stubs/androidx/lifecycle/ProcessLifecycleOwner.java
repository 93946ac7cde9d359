// Stand-in for AndroidX's ProcessLifecycleOwner (lifecycle-process, an AAR): the process's
// lifecycle (i), the started (d) and resumed (e) activity counts, and whether pause (f) and stop
// (g) were sent.
package androidx.lifecycle;

/**
 * Constructible here; AndroidX's constructor is private, reached through get().
 */
public class ProcessLifecycleOwner implements LifecycleOwner {
    public int d;
    public int e;
    public boolean f = true;
    public boolean g = true;
    public final LifecycleRegistry i = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return i;
    }
}
