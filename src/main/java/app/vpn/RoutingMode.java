/*
 * Two routing choices, parsed from a wire string by exact, case-sensitive match, so a word such as
 * Global also falls back to SMART.
 */
package app.vpn;

/**
 * How traffic is routed. SMART sends private addresses (and, with geo assets, Chinese names and
 * addresses) direct; GLOBAL sends all traffic to the proxy.
 */
public enum RoutingMode {
    SMART,
    GLOBAL;

    /** Maps the routing_mode wire word; null, blank and unknown words give SMART. */
    public static RoutingMode fromWire(String value) {
        return "global".equals(value) ? GLOBAL : SMART;
    }
}
