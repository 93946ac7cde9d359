// Stand-in for an AndroidX activity callback handed to a fragment host.
package b;

public class y_2 {
}
