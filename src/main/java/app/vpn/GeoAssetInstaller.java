/*
 * Keeps the geo data files in a private directory in step with the installed app build and returns
 * that directory's path. installGeoAssets makes the directory, reads the version tag from .version
 * and compares it with the package version code. It copies every file in GEO_ASSET_FILES when the
 * tag is absent or different, or when a file is missing or empty. The tag is written only after
 * every copy succeeds.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

/**
 * Copies geoip.dat / geosite.dat from APK assets into internal storage under
 * {filesDir}/xray. Re-copies them when the cached version tag differs from the
 * current app version code or one of the files is missing or empty.
 */
public abstract class GeoAssetInstaller {

    /**
     * Each name is used both under the xray/ asset folder and as the file name in the target
     * directory.
     */
    public static final List<String> GEO_ASSET_FILES = kotlin.collections.CollectionsKt.listOf(new String[]{"geoip.dat", "geosite.dat"});

    /**
     * Installs (or re-installs) geo assets and returns the directory path.
     * Returns {@code null} when the directory cannot be created or an asset cannot be copied.
     */
    public static String installGeoAssets(Context context) {
        File dir = new File(context.getFilesDir(), "xray");
        try {
            // mkdirs runs only when the directory is absent; a false result there ends the call
            // with null.
            if (!dir.exists() && !dir.mkdirs()) {
                Log.w("GeoAssets", "Failed to create geo asset dir: " + dir);
                return null;
            }

            String currentVersion;
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                Intrinsics.checkNotNullExpressionValue(pi, "getPackageInfo(...)");
                // From API 28 the full long version code is used; earlier releases fall back to
                // the int versionCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    currentVersion = String.valueOf(pi.getLongVersionCode());
                } else {
                    currentVersion = String.valueOf(pi.versionCode);
                }
            } catch (Exception e) {
                // If the package info cannot be read, the tag becomes "0", so a stored tag of "0"
                // then counts as current.
                currentVersion = "0";
            }

            File versionFile = new File(dir, ".version");
            // Starts true so that a missing .version file always forces a copy.
            boolean needsInstall = true;
            if (versionFile.exists()) {
                Charset charset = Charsets.UTF_8;
                Intrinsics.checkNotNullParameter(charset, "charset");
                InputStreamReader reader = new InputStreamReader(new FileInputStream(versionFile), charset);
                String cached;
                try {
                    StringWriter writer = new StringWriter();
                    char[] chars = new char[8192];
                    // Reads the whole tag file in 8192-char chunks; read returns -1 at end of
                    // stream, which ends the loop.
                    for (int n = reader.read(chars); n >= 0; n = reader.read(chars)) {
                        writer.write(chars, 0, n);
                    }
                    cached = writer.toString();
                    Intrinsics.checkNotNullExpressionValue(cached, "toString(...)");
                } catch (Throwable e) {
                    // On failure the reader goes to closeFinally with the throwable, which is then
                    // rethrown. On success it is closed after the loop.
                    try {
                        throw e;
                    } finally {
                        kotlin.io.CloseableKt.closeFinally(reader, e);
                    }
                }
                reader.close();
                // The comparison is exact with no trimming, so a stored "42\n" does not match
                // version 42.
                if (cached.equals(currentVersion)) {
                    needsInstall = false;
                    Iterator<String> it = GEO_ASSET_FILES.iterator();
                    while (it.hasNext()) {
                        File file = new File(dir, it.next());
                        // A matching tag is not enough: one missing or zero-length file forces
                        // every file to be copied again.
                        if (!file.exists() || file.length() <= 0) {
                            needsInstall = true;
                            break;
                        }
                    }
                }
            }

            if (needsInstall) {
                for (String name : GEO_ASSET_FILES) {
                    try {
                        // Assets are read from the xray/ folder inside the APK, for example
                        // xray/geoip.dat.
                        InputStream input = context.getAssets().open("xray/" + name);
                        try {
                            // FileOutputStream truncates any existing file, so a stale copy is
                            // overwritten rather than appended to.
                            FileOutputStream output = new FileOutputStream(new File(dir, name));
                            try {
                                Intrinsics.checkNotNull(input);
                                byte[] buf = new byte[8192];
                                for (int n = input.read(buf); n >= 0; n = input.read(buf)) {
                                    output.write(buf, 0, n);
                                }
                            } catch (Throwable e) {
                                try {
                                    throw e;
                                } finally {
                                    kotlin.io.CloseableKt.closeFinally(output, e);
                                }
                            }
                            output.close();
                        } catch (Throwable e) {
                            try {
                                throw e;
                            } finally {
                                kotlin.io.CloseableKt.closeFinally(input, e);
                            }
                        }
                        input.close();
                    } catch (Exception e) {
                        // One failed copy ends the whole install with null and leaves the version
                        // tag unwritten.
                        Log.w("GeoAssets", "geo asset '" + name + "' unavailable: " + e.getMessage());
                        return null;
                    }
                }
                Charset charset = Charsets.UTF_8;
                Intrinsics.checkNotNullParameter(currentVersion, "text");
                Intrinsics.checkNotNullParameter(charset, "charset");
                FileOutputStream versionOut = new FileOutputStream(versionFile);
                try {
                    // The tag is stored as the decimal version digits in UTF-8, the same form that
                    // is read back and compared above.
                    versionOut.write(currentVersion.getBytes(charset));
                } catch (Throwable e) {
                    try {
                        throw e;
                    } finally {
                        kotlin.io.CloseableKt.closeFinally(versionOut, e);
                    }
                }
                versionOut.close();
            }

            // The same path is returned after a fresh copy and when the cached files were already
            // current.
            return dir.getAbsolutePath();
        } catch (Throwable e) {
            // Throwables from file I/O, including checked IOExceptions, are rethrown as they are
            // instead of wrapped.
            throw rethrow(e);
        }
    }

    /**
     * Type erasure lets a checked Throwable be thrown without declaring it; the return type exists
     * only so callers can write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
