// Stand-in for flutter_secure_storage's storage cipher algorithms: the cipher transformation (d,
// null where there is no implementation) and the lowest SDK each needs (e).
package j0;

public enum f_2 {
    AES_CBC_PKCS7Padding("AES/CBC/PKCS5Padding", 1),
    AES_GCM_NoPadding("AES/GCM/NoPadding", 23);

    public final String d;
    public final int e;

    f_2(String d, int e) {
        this.d = d;
        this.e = e;
    }
}
