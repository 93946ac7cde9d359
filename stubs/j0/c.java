// Stand-in for flutter_secure_storage's AES-GCM key cipher, the kind that can be biometric.
package j0;

public class c extends a_2 {
    public c() throws Exception {
    }
}
