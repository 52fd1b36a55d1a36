/*
 * Wraps android.util.Log so that messages are written only while the static isDebug flag is true,
 * with overloads per level for a bare message, a class or a custom tag. Tags start with "ucube ";
 * the class and tag forms append ":" and the name, e.g. "ucube :MyTag".
 */
package net.jalnedor.dev.plugins;

import android.util.Log;

public class L {

    private static final String TAG = "ucube ";

    /**
     * Copied once from the SdkManager singleton when L is first loaded, which creates that
     * singleton if needed. Later SdkManager.setDebug calls don't change it; only setDebug here
     * does.
     */
    private static boolean isDebug = SdkManager.getInstance().isDebug();

    public static void setDebug(boolean enable) {
        isDebug = enable;
    }

    public static void i(String msg) {
        if (isDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (isDebug) {
            Log.e(TAG, msg);
        }
    }

    public static void v(String msg) {
        if (isDebug) {
            Log.v(TAG, msg);
        }
    }

    public static void i(Class<?> _class, String msg) {
        if (isDebug) {
            Log.i(TAG + ":" + _class.getName(), msg);
        }
    }

    public static void d(Class<?> _class, String msg) {
        if (isDebug) {
            Log.d(TAG + ":" + _class.getName(), msg);
        }
    }

    public static void e(Class<?> _class, String msg) {
        if (isDebug) {
            Log.e(TAG + ":" + _class.getName(), msg);
        }
    }

    public static void v(Class<?> _class, String msg) {
        if (isDebug) {
            Log.v(TAG + ":" + _class.getName(), msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(TAG + ":" + tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(TAG + ":" + tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(TAG + ":" + tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (isDebug) {
            Log.v(TAG + ":" + tag, msg);
        }
    }
}
