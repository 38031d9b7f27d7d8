/*
 * Thin wrappers over Android's Log, at info and debug level.
 */
package gn.com.android.statistics.util;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }
}
