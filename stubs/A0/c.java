// Stand-in for flutter_secure_storage's pair of preferences: plain (e) and encrypted (f).
package A0;

import android.content.SharedPreferences;

public class c {
    public final SharedPreferences e;
    public final SharedPreferences f;

    public c(SharedPreferences e, SharedPreferences f) {
        this.e = e;
        this.f = f;
    }
}
