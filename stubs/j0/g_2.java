// Stand-in for flutter_secure_storage's storage cipher: mode 0 is AES-CBC, mode 1 AES-GCM, with
// the key cipher's key; the IV is stored ahead of the encrypted bytes.
package j0;

import android.content.Context;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;

public class g_2 implements e_2 {
    public final a_2 keyCipher;
    public final int mode;

    /**
     * Context and options are ignored; the key is the key cipher's in-memory one.
     */
    public g_2(Context context, a_2 keyCipher, i0.g_2 options, int mode) {
        this.keyCipher = keyCipher;
        this.mode = mode;
    }

    @Override
    public byte[] a(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance((mode == 1 ? f_2.AES_GCM_NoPadding : f_2.AES_CBC_PKCS7Padding).d);
        cipher.init(Cipher.ENCRYPT_MODE, keyCipher.key);
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plain);
        return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
    }
}
