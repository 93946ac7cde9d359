// Stand-in for AndroidX's FragmentManager; h takes the saved states handed to it, in order.
package w;

import android.os.Bundle;

import java.util.ArrayList;

public class P_2 {
    public final SavedState h = new SavedState();

    public static class SavedState {
        public final ArrayList<Bundle> restored = new ArrayList<>();

        public void c(Bundle state) {
            restored.add(state);
        }
    }
}
