/*
 * Each method makes one platform call with fixed or passed-through arguments, so callers reach
 * SurfaceControl, ImageReader, WindowInsets and VpnService.Builder features through a single
 * class. The methods keep no state and do not depend on one another.
 */
package app.vpn;

import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.net.VpnService;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

// Static wrappers for platform calls that exist only on newer API levels.
public abstract class SurfaceCompat {
    public static void setNotOpaque(SurfaceControl.Builder builder) {
        builder.setOpaque(false);
    }

    public static void raiseToTop(SurfaceControl.Transaction tx, SurfaceControl surface) {
        // Layer 1000 puts the surface above any sibling with a lower layer value under the same
        // parent.
        tx.setLayer(surface, 1000);
    }

    public static Insets bottomInsets(int bottom) {
        // Insets.of takes left, top, right and bottom in that order, so bottomInsets(48) yields
        // (0, 0, 0, 48).
        return Insets.of(0, 0, 0, bottom);
    }

    public static ImageReader createPrivateImageReader(int width, int height) {
        // PRIVATE format buffers cannot be read by the CPU. At most 7 images can be acquired at
        // once, and the buffers are meant to be sampled by the GPU.
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 7, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static Surface surfaceFrom(SurfaceControl surface) {
        return new Surface(surface);
    }

    public static SurfaceControl.Builder newSurfaceBuilder() {
        return new SurfaceControl.Builder();
    }

    public static SurfaceControl.Transaction newTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static WindowInsets.Builder newInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void noOp() {}

    public static void setUnmetered(VpnService.Builder builder) {
        // Marks the VPN network as not metered.
        builder.setMetered(false);
    }

    public static void setRgbaFormat(SurfaceControl.Builder builder) {
        builder.setFormat(PixelFormat.RGBA_8888);
    }

    public static void setBufferSize(SurfaceControl.Builder builder, int width, int height) {
        builder.setBufferSize(width, height);
    }

    public static void hideSurface(SurfaceControl.Transaction tx, SurfaceControl surface) {
        tx.setVisibility(surface, false);
    }

    public static ImageReader createRgbaImageReader(int width, int height) {
        // Up to 3 images may be held at once, and each buffer can be both drawn into and sampled
        // by the GPU.
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static void setOverlayName(SurfaceControl.Builder builder) {
        builder.setName("Flutter Overlay Surface");
    }

    public static void showSurface(SurfaceControl.Transaction tx, SurfaceControl surface) {
        tx.setVisibility(surface, true);
    }
}
