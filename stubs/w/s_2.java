// Stand-in for AndroidX's Fragment: its child manager (R) and saved state (g).
package w;

import android.os.Bundle;

public class s_2 {
    public P_2 R = new P_2();
    public Bundle g;
}
