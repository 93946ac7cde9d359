/*
 * Thin static wrappers that each make one Android platform call: accessibility collection
 * descriptors for a single-row or single-column list, biometric and keystore authentication
 * settings, and window-insets setters. No method keeps state.
 */
package app.compat;

import android.graphics.Insets;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

/** Static wrappers around platform builder, view and accessibility APIs. */
public abstract class ApiCompat {
    /**
     * Describes a one-column list of rowCount rows that is not hierarchical.
     */
    public static AccessibilityNodeInfo.CollectionInfo createRowCollectionInfo(int rowCount) {
        return new AccessibilityNodeInfo.CollectionInfo(rowCount, 1, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo createColumnItemInfo(int columnIndex, boolean selected) {
        // The item sits at row 0 and columnIndex, spans one row and one column, and is not a
        // heading; it pairs with createColumnCollectionInfo for a horizontal list.
        return new AccessibilityNodeInfo.CollectionItemInfo(0, 1, columnIndex, 1, false, selected);
    }

    public static void applyAllowedAuthenticators(BiometricPrompt.Builder builder, int authenticators) {
        builder.setAllowedAuthenticators(authenticators);
    }

    /** Requires authentication for every use of the key (timeout 0) with the given authenticator types. */
    public static void applyUserAuthParameters(KeyGenParameterSpec.Builder builder, int authType) {
        builder.setUserAuthenticationParameters(0, authType);
    }

    public static void clearInsetsAnimationCallback(View view) {
        // Passing null removes any callback set on the view before.
        view.setWindowInsetsAnimationCallback(null);
    }

    public static void applyInsets(WindowInsets.Builder builder, int type, Insets insets) {
        builder.setInsets(type, insets);
    }

    public static AccessibilityNodeInfo.CollectionInfo createColumnCollectionInfo(int columnCount) {
        return new AccessibilityNodeInfo.CollectionInfo(1, columnCount, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo createRowItemInfo(int rowIndex, boolean selected) {
        // The item sits at rowIndex in column 0 as one cell and is not a heading; it pairs with
        // createRowCollectionInfo.
        return new AccessibilityNodeInfo.CollectionItemInfo(rowIndex, 1, 0, 1, false, selected);
    }
}
