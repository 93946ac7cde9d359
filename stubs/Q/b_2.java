// Stand-in for flutter_secure_storage's biometric storage cipher: encrypts with the cipher the
// biometric prompt unlocked. It is also the migration's completion callback and keeps what it is
// told, in order.
package Q;

import android.content.Context;

import java.util.ArrayList;

import javax.crypto.Cipher;

public class b_2 implements j0.e_2, i0.k_2 {
    public final Cipher cipher;
    public final ArrayList<Object> answers = new ArrayList<>();

    public b_2(Context context, Cipher cipher, i0.g_2 options) {
        this.cipher = cipher;
    }

    @Override
    public byte[] a(byte[] plain) throws Exception {
        return cipher.doFinal(plain);
    }

    @Override
    public void i(Object result) {
        answers.add(result);
    }

    @Override
    public void j(Exception error) {
        answers.add(error);
    }
}
