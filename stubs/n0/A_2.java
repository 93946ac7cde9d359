// Stand-in for a Flutter view element held in arrays.
package n0;

public class A_2 {
}
