// Stand-in for AndroidX's ActivityResultRegistry of a ComponentActivity: gives each key a request
// code (b), keeps each key's lifecycle container (c) and the launched keys (d), starts a
// contract's intent for result, and hands the result to the key's callback while its owner is
// started (or keeps it until then).
package b;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class l_2 {
    public final Activity activity;
    public final LinkedHashMap<String, Integer> b = new LinkedHashMap<>();
    public final LinkedHashMap<String, Object> c = new LinkedHashMap<>();
    public final ArrayList<String> d = new ArrayList<>();
    public final HashMap<String, d.b_2> callbacks = new HashMap<>();
    public final HashMap<String, d.a_2> pendingResults = new HashMap<>();

    public l_2(Activity activity) {
        this.activity = activity;
    }

    /** Gives the key a request code, once. */
    public void d(String key) {
        if (!b.containsKey(key)) {
            // Codes run from 0x10000 in key order; AndroidX draws a random unused code at or above
            // 0x10000.
            b.put(key, 0x10000 + b.size());
        }
    }

    /** Starts the contract's intent for result. */
    public void b(int requestCode, e.a_2 contract, Object input) {
        // Ignores the contract and starts the input itself as the intent; AndroidX asks the
        // contract to create the intent.
        activity.startActivityForResult((Intent) input, requestCode);
    }

    /** The key's owner is started: its callback takes results, a kept one first. */
    public void register(String key, d.b_2 callback) {
        callbacks.put(key, callback);
        d.a_2 kept = pendingResults.remove(key);
        if (kept != null) {
            callback.a(kept);
        }
    }

    public void dispatchResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<String, Integer> entry : b.entrySet()) {
            if (entry.getValue() != requestCode) continue;
            String key = entry.getKey();
            this.d.remove(key);
            d.a_2 result = new d.a_2(resultCode, data);
            d.b_2 callback = callbacks.get(key);
            if (callback != null) callback.a(result);
            else pendingResults.put(key, result);
            return;
        }
    }
}
