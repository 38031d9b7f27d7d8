/*
 * Listens for connectivity broadcasts, waits two seconds after the first one of a burst, and
 * classifies only the last NetworkInfo received into a coarse network type that it reports to a
 * Handler. Results go out as message what 601 (type changed, with "getType" and "mTypeName" in the
 * Bundle), 603 (connected) and 602 (not connected). The static helpers mapNetworkTypeToName and
 * getMainNetworkType perform the same classification without any state and are called by the
 * header builder to fill its network field. The list and counter are shared between onReceive and
 * the Timer's thread, which both hold the receiver's lock while using them.
 */
package gn.com.android.statistics.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import gn.com.android.statistics.Constants;
import gn.com.android.statistics.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionChangeReceiver  extends BroadcastReceiver{
    private static final String LOGTAG = "StatisticsNetworkReceiver";
    private String mTypeName = "Unknown";//#上一个网络的名字
    private String mSubtypeName = "Unknown";//#上一个网络的子类型名字
    private boolean mAvailable = false;//#上一个网络的状态
    private Handler handler = null;//#接收网络变化消息的handler
    private String lastNetTypeName = "mobile";//#保存的上一个网络类型
    private boolean isConnected = false;//#本次网络连接的状态
    private int mChangedNetType = Constants.Message.NETWORK_TYPE_NONE;//用于标记本次网络的类型
    private TelephonyManager tm= null;
    private int networkType = 0;//用于一次性存储本次网络的子类型
    private NetworkInfo lastNetInfo = null;//#记录最后一次网络状态
    private String mChangedNetTypeName = null;
    /**
     * One Timer per receiver; each burst of broadcasts schedules a single task on it.
     */
    Timer timer = new Timer();
    /**
     * NetworkInfo objects received during the current two-second window.
     */
    List<NetworkInfo> list = new ArrayList<NetworkInfo>();
    /**
     * Broadcasts seen in the current window; reaching 1 opens the window, and the timer task
     * resets it to 0.
     */
    private int broadcastCount = 0;

    /**
     * lastNetTypeName is compared with each new subtype name to decide whether 601 is sent, and tm
     * supplies that subtype.
     */
    public ConnectionChangeReceiver(Handler handler,String lastNetTypeName,TelephonyManager tm) {
        this.handler = handler;
        this.lastNetTypeName = lastNetTypeName;
        this.tm = tm;
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        // The sticky broadcast replayed at registration is ignored, so only later changes count.
        if (!isInitialStickyBroadcast()&& intent.getAction().equals(
                ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.e(LOGTAG, "ConnectionChangeReceiver received the broadcast");
            NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            list.add(ni);
            broadcastCount++;
            Log.d(LOGTAG, "broadcastCount:"+broadcastCount+" "+ni);
            // collect broadcasts for two seconds and handle only the last one
            if(broadcastCount == 1){
                // Later broadcasts in the window only append; broadcasts at 0 s, 0.5 s and 1.5 s
                // yield one task at 2 s that handles the 1.5 s info.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (ConnectionChangeReceiver.this) {
                            lastNetInfo = list.get(list.size()-1);
                            // Clearing the list and zeroing the counter let the next broadcast
                            // open a new window.
                            list.clear();
                            broadcastCount = 0;
                        }
                        if(lastNetInfo != null){
                            parseAndDispatchNetChangedInfos(lastNetInfo);
                        }
                    }
                }, 2*1000);
                   return;
            }
        }
    }
    public void parseAndDispatchNetChangedInfos(NetworkInfo ni) {
        // The subtype comes from tm rather than from ni.
        mTypeName = ni.getTypeName();
        mAvailable = ni.isAvailable();
        isConnected = ni.isConnected();
        networkType =  tm.getNetworkType();
        mSubtypeName = mapNetworkTypeToName(networkType);
        // Unknown, 4G and any other network keep NETWORK_TYPE_OTHER.
        if(isConnected == true && mTypeName != null){
            mChangedNetTypeName = "Unknown";
            mChangedNetType = Constants.Message.NETWORK_TYPE_OTHER;
            if(mTypeName.contains("mobile")){
                Log.i(LOGTAG, "mTypeName: "+mTypeName+"mSubtypeName :"+mSubtypeName);
                // GPRS reaches 2G through the "EDGE" name that mapNetworkTypeToName gives it.
                if(mSubtypeName.equals("CDMA")
                        ||mSubtypeName.equals("EDGE")||mSubtypeName.equals("GPRS")
                        ||mSubtypeName.equals("1xRTT")||mSubtypeName.equals("iDen") ){
                    mChangedNetTypeName = "2G";
                    mChangedNetType = Constants.Message.NETWORK_TYPE_2G;
                }
                if(mSubtypeName.equals("UMTS")||mSubtypeName.equals("EVDO_0")
                        ||mSubtypeName.equals("EVDO_A")||mSubtypeName.equals("EVDO_B")
                        ||mSubtypeName.equals("HSDPA")||mSubtypeName.equals("HSUPA")
                        ||mSubtypeName.equals("HSPA")||mSubtypeName.equals("EHRPD")
                        ||mSubtypeName.equals("HSPAP")){
                    mChangedNetTypeName = "3G";
                    mChangedNetType = Constants.Message.NETWORK_TYPE_3G;
                }
                if(mSubtypeName.equals("LTE")){
                    mChangedNetTypeName = "4G";
                }
                if(mSubtypeName.equals("Unknown")){
                    mChangedNetTypeName = "Unknown";
                    mChangedNetType = Constants.Message.NETWORK_TYPE_OTHER;
                }
                Log.i(LOGTAG, "mobile mSubtypeName " + mSubtypeName + mChangedNetType);
            }else if(mTypeName.equals("WIFI")){
                mChangedNetTypeName = "WIFI";
                mChangedNetType = Constants.Message.NETWORK_TYPE_WIFI;
                Log.i(LOGTAG, "wifi mSubtypeName " + mSubtypeName + mChangedNetType);
            }
            Log.i(LOGTAG, "lastNetTypeName IN RECEIVER " + getLastNetTypeName() + " mSubtypeName " + mSubtypeName);
            // Compares the radio subtype name, e.g. "HSPA", with the stored name; this method
            // never updates the stored name, which only setLastNetTypeName changes.
            if(!mSubtypeName.equals(getLastNetTypeName())){
                Message mChangedNetInfo = new Message();
                mChangedNetInfo.what = Constants.Message.NETWORK_CHANGED;
                Bundle data = new Bundle();
                data.putInt("getType", mChangedNetType);
                data.putString("mTypeName", mChangedNetTypeName);
                mChangedNetInfo.setData(data);
                handler.sendMessage(mChangedNetInfo);
            }
            // NETWORK_AVALABLE goes out on every connected result, whether or not NETWORK_CHANGED was sent.
            Message msgFavorite = new Message();
            msgFavorite.what = Constants.Message.NETWORK_AVALABLE;
            handler.sendMessage(msgFavorite);
        }else {
            // NETWORK_INVALID covers a disconnected info as well as a null type name.
            Message msgFavorite = new Message();
            msgFavorite.what = Constants.Message.NETWORK_INVALID;
            handler.sendMessage(msgFavorite);
        }
    }
    /**
     * Three Main Networks 4G 3G 2G
     * Ten sub networks Radio Technology
     *
     * @param networkType teleManager.getNetworkType()
     */
    public static String mapNetworkTypeToName(int networkType) {
        // Any type not listed yields "Unknown".
        String strNetworkType = "Unknown";
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                //GPRS is reported as EDGE
                strNetworkType = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                //Enhanced Data rates for Global Evolution
                strNetworkType = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                strNetworkType = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                //ev-do revision 0
                strNetworkType = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                //ev-do revision A
                strNetworkType = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                strNetworkType = "EVDO_B";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                strNetworkType = "EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                strNetworkType = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                //High Speed Download Packet Access
                strNetworkType = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                //HSUPA - High Speed Upload Packet Access
                strNetworkType = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                strNetworkType = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                strNetworkType = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                strNetworkType = "HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                strNetworkType = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                strNetworkType = "Unknown";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                strNetworkType = "iDen";
                break;
            default:
                strNetworkType = "Unknown";
                break;
        }
        return strNetworkType;
    }

    public static String getMainNetworkType(String typeName, int networkType) {
        // Type names that are neither mobile nor WIFI return "Unknown"; e.g. "mobile" with
        // NETWORK_TYPE_HSDPA maps to "HSDPA" and then to "3G".
        String mChangedNetTypeName = "Unknown";
        String mSubtypeName = mapNetworkTypeToName(networkType);

        LogUtils.log(LOGTAG, "typeName = " + typeName + " subType = " + networkType);
        // Any type name containing "mobile" matches here, while WIFI must match exactly below.
        if (typeName.contains("mobile")) {
            Log.i(LOGTAG, "mTypeName: " + typeName + " mSubtypeName :" + mSubtypeName);
            if (mSubtypeName.equals("CDMA") || mSubtypeName.equals("EDGE") || mSubtypeName.equals("GPRS")
                    || mSubtypeName.equals("1xRTT") || mSubtypeName.equals("iDen")) {
                mChangedNetTypeName = "2G";
            }
            if (mSubtypeName.equals("UMTS") || mSubtypeName.equals("EVDO_0") || mSubtypeName.equals("EVDO_A")
                    || mSubtypeName.equals("EVDO_B") || mSubtypeName.equals("HSDPA") || mSubtypeName.equals("HSUPA")
                    || mSubtypeName.equals("HSPA") || mSubtypeName.equals("EHRPD") || mSubtypeName.equals("HSPAP")) {
                mChangedNetTypeName = "3G";
            }
            if (mSubtypeName.equals("LTE")) {
                mChangedNetTypeName = "4G";
            }
            // An unrecognised mobile subtype ends as "Unknown", which the header builder writes as
            // "**".
            if (mSubtypeName.equals("Unknown")) {
                mChangedNetTypeName = "Unknown";
            }
            Log.i(LOGTAG, "mobile mSubtypeName " + mSubtypeName + mChangedNetTypeName);
        } else if (typeName.equals("WIFI")) {
            mChangedNetTypeName = "WIFI";
            Log.i(LOGTAG, "wifi mSubtypeName " + mSubtypeName + mChangedNetTypeName);
        }

        return mChangedNetTypeName;
    }

    /**
     * Read in parseAndDispatchNetChangedInfos; after construction only setLastNetTypeName writes
     * it.
     */
    public String getLastNetTypeName() {
        return lastNetTypeName;
    }
    public void setLastNetTypeName(String lastNetTypeName) {
        this.lastNetTypeName = lastNetTypeName;
    }
}
