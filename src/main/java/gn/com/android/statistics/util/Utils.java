/*
 * Static helpers: the caller's method name read from the stack, same-day and expiry checks on
 * millisecond timestamps, and the active connection mapped to Constants.NetworkCode values.
 */
package gn.com.android.statistics.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import gn.com.android.statistics.Constants;

import java.util.Calendar;

public class Utils {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * @return 调用者的方法名
     */
    public static String getFunctionName() {
        // Index 0 of the trace is this method, so index 1 is the method that called it.
        return new Throwable().getStackTrace()[1].getMethodName();
    }

    /**
     * @param millis 时间戳(毫秒)
     * @return 是否为今天
     */
    public static boolean isDateToday(long millis) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        // Year and day of year are compared in the default time zone, so a timestamp from 23:59
        // yesterday is not today even though it is minutes old.
        return date.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @param millis 时间戳(毫秒)
     * @param months 保留的月数, 每月 Constants.DataFormat.MONTH 天
     * @return 是否已过期
     */
    public static boolean isDateExpired(long millis, int months) {
        return System.currentTimeMillis() - millis > months * Constants.DataFormat.MONTH * DAY_MILLIS;
    }

    /**
     * @return Constants.NetworkCode 中的值
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A missing or unconnected active network counts as none before its type is read.
        if (info == null || !info.isConnected()) {
            return Constants.NetworkCode.NO_NETWORK;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return Constants.NetworkCode.NETWORK_MOBILE;
            case ConnectivityManager.TYPE_WIFI:
                return Constants.NetworkCode.NETWORK_WIFI;
            default:
                return Constants.NetworkCode.NETWORK_UNKNOWN;
        }
    }
}
