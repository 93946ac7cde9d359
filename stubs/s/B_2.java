// Stand-in for AndroidX's WindowInsetsCompat: wraps the platform insets.
package s;

import android.view.View;
import android.view.WindowInsets;

public class B_2 {
    public final WindowInsets insets;

    private B_2(WindowInsets insets) {
        this.insets = insets;
    }

    public static B_2 a(View view, WindowInsets insets) {
        // The view is ignored here, unlike in AndroidX.
        return new B_2(insets);
    }
}
