// Stand-in for a Flutter platform plugin that is told a flag through d(boolean).
package io.flutter.plugin.platform;

public class k_2 {
    public Boolean flag;

    public void d(boolean value) {
        flag = value;
    }
}
