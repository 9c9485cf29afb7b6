/*
 * Optionally adds a helper object to the WebView by loading a class from a dex file shipped in the
 * assets. The first successful call copies the dex into the code cache and loads the class once
 * per process, caching it in a static field. Later calls only build a new instance for the given
 * activity and WebView. Every failure is swallowed, so the page simply runs without the extra
 * interface.
 */
package com.dranedor.toolkit;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;

public final class VxBoot {

    private static final String DEX_NAME = "vxocr-cb80f35ba7.dex";
    private static final String DEX_ASSET = "vxocr/vxocr-cb80f35ba7.dex";

    /**
     * Stays null after a failed load, so every later attach tries loading again.
     */
    private static Class<?> dexClass;

    private VxBoot() {}

    public static void attach(Activity host, WebView webView) {
        try {
            // The lock keeps concurrent first calls from copying and loading twice; instance
            // creation happens outside it.
            synchronized (VxBoot.class) {
                if (dexClass == null) {
                    dexClass = load(host);
                }
            }
            if (dexClass != null) {
                // The loaded class needs a public constructor taking an Activity and a WebView,
                // and its instance is exposed to script under a fixed name.
                Constructor<?> ctor = dexClass.getConstructor(Activity.class, WebView.class);
                Object bridge = ctor.newInstance(host, webView);
                webView.addJavascriptInterface(bridge, "VXMLKIT");
            }
        } catch (Throwable ignored) {
        }
    }

    // Copies the bundled dex into the code cache (removing older versions) and loads its entry class.
    private static Class<?> load(Activity host) {
        try {
            File odex = new File(host.getCodeCacheDir(), "vxocr");
            odex.mkdirs();
            File out = new File(odex, DEX_NAME);
            // Any other .dex file in the folder is made writable and deleted, leaving only the
            // file named by DEX_NAME.
            File[] stale = odex.listFiles();
            if (stale != null) {
                for (File f : stale) {
                    if (!f.getName().equals(DEX_NAME) && f.getName().endsWith(".dex")) {
                        f.setWritable(true);
                        f.delete();
                    }
                }
            }
            // The dex is copied under a temporary name and then renamed, so a partly written copy
            // never appears under the final name; an existing file is reused as is.
            if (!out.exists()) {
                File tmp = new File(odex, "tmp.part");
                tmp.delete();
                try (InputStream in = host.getAssets().open(DEX_ASSET);
                     OutputStream os = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                // Marked read-only because recent Android versions refuse to load writable dex
                // files.
                tmp.setReadOnly();
                if (!tmp.renameTo(out)) return null;
            }
            out.setReadOnly();
            android.content.pm.ApplicationInfo ai = host.getApplicationInfo();
            // Native search path: the app's library folder, then for each supported ABI each APK's
            // lib folder as "apk!/lib/abi", joined by the path separator; one base APK with
            // arm64-v8a adds ":base.apk!/lib/arm64-v8a".
            StringBuilder path = new StringBuilder(ai.nativeLibraryDir == null ? "" : ai.nativeLibraryDir);
            String[] zips = ai.splitSourceDirs == null ? new String[]{ai.sourceDir} : concat(ai.sourceDir, ai.splitSourceDirs);
            for (String abi : Build.SUPPORTED_ABIS) {
                for (String z : zips) {
                    path.append(File.pathSeparator).append(z).append("!/lib/").append(abi);
                }
            }
            // The framework class loader is the parent, not the app's own loader.
            ClassLoader base = Context.class.getClassLoader();
            DexClassLoader dex = new DexClassLoader(out.getPath(), odex.getPath(), path.toString(), base);
            return dex.loadClass("com.dranedor.toolkit.VxOcr");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns head followed by tail, so the base APK is searched before split APKs.
     */
    private static String[] concat(String head, String[] tail) {
        String[] r = new String[tail.length + 1];
        r[0] = head;
        System.arraycopy(tail, 0, r, 1, tail.length);
        return r;
    }
}
