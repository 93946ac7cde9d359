// Stand-in for Flutter's engine loader: b.f is the engine's native bridge, which counts the font
// manager prefetches asked of it.
package s0;

public class b_2 {
    public final Engine b = new Engine();

    public static class Engine {
        public final Jni f = new Jni();
    }

    public static class Jni {
        public int prefetches;

        public void prefetchDefaultFontManager() {
            prefetches++;
        }
    }
}
