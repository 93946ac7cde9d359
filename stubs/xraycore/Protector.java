// Stand-in for the xraycore gomobile binding (Xray-core, native): the socket protector it calls.
package xraycore;

public interface Protector {
    boolean protect(long fd);
}
