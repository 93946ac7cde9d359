// Stand-in for flutter_secure_storage's storage cipher: encrypts a stored value.
package j0;

public interface e_2 {
    byte[] a(byte[] plain) throws Exception;
}
