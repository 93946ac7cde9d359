// Stand-in for flutter_secure_storage's key cipher algorithms: the key cipher factory (d) and the
// lowest SDK each needs (e).
package j0;

import android.content.Context;

public enum b_2 {
    /**
     * Here the RSA entry also yields an AES key.
     */
    RSA_ECB_PKCS1Padding((context, options) -> new a_2(), 1),
    AES_GCM_NoPadding((context, options) -> new c(), 23);

    public final Factory d;
    public final int e;

    b_2(Factory d, int e) {
        this.d = d;
        this.e = e;
    }

    public interface Factory {
        a_2 e(Context context, i0.g_2 options) throws Exception;
    }
}
