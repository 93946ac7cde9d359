// Stand-in for flutter_secure_storage's store: its context (b), the preferences in use (c_2), the
// storage cipher (d) and the cipher choice (e). Values are stored encrypted, in Base64.
package i0;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class f_2 {
    public Context b;
    public SharedPreferences c_2;
    public j0.e_2 d;
    public app.vpn.VpnMethodHandler e;

    public f_2(Context b, SharedPreferences c_2, j0.e_2 d, app.vpn.VpnMethodHandler e) {
        this.b = b;
        this.c_2 = c_2;
        this.d = d;
        this.e = e;
    }

    /** Writes every entry of the old preferences into the target with the cipher. */
    public void s(k0.b_2 from, SharedPreferences to, j0.e_2 cipher) throws Exception {
        e(new HashMap<>(from.getAll()), to, cipher);
    }

    /** Empties the old encrypted preferences once their entries have moved. */
    public static void y(A0.c preferences) {
        preferences.f.edit().clear().commit();
    }

    /** Writes the entries, each encrypted with the cipher, in one commit. */
    public static void e(HashMap entries, SharedPreferences prefs, j0.e_2 cipher) throws Exception {
        SharedPreferences.Editor editor = prefs.edit();
        for (Object item : entries.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            byte[] plain = String.valueOf(entry.getValue()).getBytes(StandardCharsets.UTF_8);
            editor.putString((String) entry.getKey(), Base64.getEncoder().encodeToString(cipher.a(plain)));
        }
        editor.commit();
    }
}
