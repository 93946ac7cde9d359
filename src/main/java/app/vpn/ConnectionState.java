/*
 * Connection lifecycle states, including a separate error state.
 */
package app.vpn;

public enum ConnectionState {
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR
}
