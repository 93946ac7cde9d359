// Stand-in for flutter_secure_storage's completion callback.
package i0;

public interface k_2 {
    void i(Object result);

    void j(Exception error);
}
