/*
 * Runnable that dispatches on kind and casts its one untyped target to match. Most kinds make a
 * single call on the target. Kind 0 completes a result with null, and kind 1 sends ON_PAUSE and
 * then ON_STOP to the process lifecycle when its counters allow. Kind 2 runs and clears a pending
 * Runnable, and the default hands a fragment's saved state to its manager and then drops it.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import w.P_2;

public final class PostTask implements Runnable {
    public final int kind;
    public final Object target;

    public PostTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((i0.h_2) this.target).d(null);
                return;
            case 1:
                ProcessLifecycleOwner lifecycleOwner = (ProcessLifecycleOwner) this.target;
                LifecycleRegistry registry = lifecycleOwner.i;
                // ON_STOP requires f, so it can only follow a pause recorded on this run or an
                // earlier one.
                if (lifecycleOwner.e == 0) {
                    lifecycleOwner.f = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (lifecycleOwner.d == 0 && lifecycleOwner.f) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    lifecycleOwner.g = true;
                    return;
                }
                return;
            case 2:
                b.k_2 owner = (b.k_2) this.target;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                Runnable runnable = owner.e;
                if (runnable != null) {
                    runnable.run();
                    // Cleared after it runs, so posting this task again does nothing.
                    owner.e = null;
                    return;
                }
                return;
            case 3:
                ((i0.h_2) this.target).b();
                return;
            case 4:
                ((io.flutter.plugin.platform.k_2) this.target).d(false);
                return;
            case 5:
                ((s0.b_2) this.target).b.f.prefetchDefaultFontManager();
                return;
            default:
                w.s_2 fragment = (w.s_2) this.target;
                P_2 manager = fragment.R;
                Bundle savedState = fragment.g;
                manager.h.c(savedState);
                // Cleared once it has been handed over, so the same state is passed on only once.
                fragment.g = null;
                return;
        }
    }
}
