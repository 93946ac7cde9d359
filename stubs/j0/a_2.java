// Stand-in for flutter_secure_storage's key cipher (which keeps its key in the Android
// Keystore): here it holds a fresh AES key in memory.
package j0;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class a_2 {
    public final SecretKey key;

    public a_2() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        this.key = generator.generateKey();
    }
}
