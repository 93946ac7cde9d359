/*
 * Reads the insets of the current window through WindowManager's current window metrics and passes
 * them to B_2.a with a null first argument. The shared INSTANCE holds no state.
 */
package app.compat;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import s.B_2;

public final class WindowInsetsReader {
    public static final WindowInsetsReader INSTANCE = new WindowInsetsReader();

    public final B_2 readWindowInsets(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
        Intrinsics.checkNotNullExpressionValue(windowInsets, "context.getSystemService…indowMetrics.windowInsets");
        return B_2.a(null, windowInsets);
    }
}
