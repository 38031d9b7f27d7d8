/*
 * Shared constants for the statistics service, grouped into nested holder classes by purpose:
 * intent actions, handler message codes, schedule actions, network codes and names, HTTP endpoints
 * and status codes, preference keys, size units and default authorized apps. StatisticsService
 * reads Intent, Message, ScheduleAction, NetworkCode and PreferenceKeys values to route start
 * intents, handler messages and schedule checks. The groups hold only values, and several groups
 * reuse small integers, so a value has meaning only within its own group.
 */
package gn.com.android.statistics;

public final class Constants {
    /**
     * Readable names for mobile radio technologies, with "Unknown" as the fallback name.
     */
    public static final class NetworkType {
        public static final String NETWORK_EHRPD = "EHRPD";
        public static final String NETWORK_HSDPA = "HSDPA";
        public static final String NETWORK_HSUPA = "HSUPA";
        public static final String NETWORK_HSPA = "HSPA";
        public static final String NETWORK_UMTS = "UMTS";
        public static final String NETWORK_EDGE = "EDGE";
        public static final String NETWORK_GPRS = "GPRS";
        public static final String NETWORK_EVDO_0 = "EVDO_0";
        public static final String NETWORK_EVDO_A = "EVDO_A";
        public static final String NETWORK_EVDO_B = "EVDO_B";
        public static final String NETWORK_HSPAP = "HSPAP";
        public static final String NETWORK_LTE = "LTE";
        public static final String NETWORK_CDMA = "CDMA";
        public static final String NETWORK_1X_RTT = "1xRTT";
        public static final String NETWORK_IDEN = "iDen";
        public static final String NETWORK_UNKOWN = "Unknown";
    }
    
    /**
     * Action codes passed to ScheduleManager.checkSchedule; the service sends each of the five
     * from a different trigger, such as an upload check, an upload result, a config sync or a
     * rules update.
     */
    public static final class ScheduleAction {
        public static final int ACTION_NEED_TO_UPLOAD = 0;
        public static final int ACTION_UPLOAD_SUCCESS = 1;
        public static final int ACTION_UPLOAD_FAILED = 2;
        public static final int ACTION_UPDATE_RULES = 3;
        public static final int ACTION_SYNC_CFG = 4;
    }
    
    /**
     * Intent action strings; onStartCommand handles only the last three (write info, use plan,
     * cancel plan) and returns without sending a message for any other action.
     */
    public static final class Intent {
        public static final String ACTION_NEED_TO_UPLOAD = "gn.com.android.intent.CHECK_UPLOAD";
        public static final String ACTION_UPLOAD_SUCCESS = "gn.com.android.intent.UPLOAD_SUCCESS";
        public static final String ACTION_UPLOAD_FAILED = "gn.com.android.intent.UPLOAD_FAILED";
        public static final String ACTION_UPDATE_RULES = "gn.com.android.intent.UPDATE_RULES";
        public static final String ACTION_WRITE_STATISTICS_INFO_STRING = "gn.com.android.statistics.WRITE_STATISTICS_INFO";
        public static final String ACTION_USE_IMPROVE_PLAN_STRING = "gn.com.android.intent.USE_IMPROVE_PLAN";
        public static final String ACTION_CANCEL_IMPROVE_PLAN_STRING = "gn.com.android.intent.CANCEL_IMPROVE_PLAN";
    }
    
    /**
     * Results compared against Utils.getNetworkType; the service starts a config sync only on
     * NETWORK_MOBILE (0) or NETWORK_WIFI (1), so NO_NETWORK (-1) and NETWORK_UNKNOWN (2) never
     * trigger one.
     */
    public static final class NetworkCode {
        public static final int NO_NETWORK = -1;
        public static final int NETWORK_MOBILE = 0;
        public static final int NETWORK_WIFI = 1;
        public static final int NETWORK_UNKNOWN = 2;
    }
    
    /**
     * Two endpoint pairs: the _PRODUCE constants and the unsuffixed constants use the same paths
     * on different hosts, and each pair has one upload path and one config sync path.
     */
    public static final class URL {
        public static final String URL_UPLOAD_STATISTICS_DATA_PRODUCE = "http://stats.statsvendor.example/stats/uploadData";
        public static final String URL_SYNC_CFG_PRODUCE = "http://stats.statsvendor.example/stats/sysncfg";
        public static final String URL_UPLOAD_STATISTICS_DATA = "http://test1.statsvendor.example/stats/uploadData";
        public static final String URL_SYNC_CFG = "http://test1.statsvendor.example/stats/sysncfg";
    }
    
    /**
     * Request kinds that tell an upload of statistics data apart from a config sync request.
     */
    public static final class HttpRequestType {
        public static final int TYPE_TRANSMIT_STATISTICS_DATA = 1;
        public static final int TYPE_REQUEST_SYNC_CFG = 2;
    }
    
    /**
     * 200 through 502 are standard HTTP codes; 900 and 901 fall outside the standard range and
     * appear to signal whether an update exists, in line with the TRANSMIT_OK_HAS_UPDATE and
     * TRANSMIT_OK_NO_UPDATE messages.
     */
    public static final class HttpStatusCode {
        public final static int CODE_OK = 200;
        public final static int CODE_BAD_REQUEST = 400;
        public final static int CODE_NOT_ALLOWED = 405;
        public final static int CODE_SERVER_ERROR = 500;
        public final static int CODE_GATE_WAY_ERROR = 502;
        public final static int CODE_HAS_UPDATE = 900;
        public final static int CODE_HAS_NOT_UPDATE = 901;
    }
    
    /**
     * Content provider authority and MIME types; ITEM (1) and ITEM_ID (2) are the match codes for
     * the collection and single-row URIs.
     */
    public static final class URI {
        public static final String AUTHORITY = "gn.com.android.statistics";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.gn.gse.statistics";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.gn.gse.statistics";
        public static final int ITEM = 1;
        public static final int ITEM_ID = 2;
    }
    
    /**
     * Codes for Message.what in the service handler, grouped as 100s for client requests, 200s for
     * transmit results and 600s for network events.
     */
    public static final class Message {
        public static final int CANCEL_IMPROVE_PLAN = 102;
        public static final int USE_IMPROVE_PLAN = 101;
        public static final int WRITE_STATISTICS_INFO = 100;
        public static final int CHECK_UPLOAD = 600;
        public static final int NETWORK_CHANGED = 601;
        public static final int NETWORK_INVALID = 602;
        public static final int NETWORK_AVALABLE = 603;
        public static final int TRANSMIT_OK_HAS_UPDATE = 201;
        public static final int TRANSMIT_OK_NO_UPDATE = 202;
        public static final int TRANSMIT_FAIL = 203;
        public static final int TRANSMIT_REQUEST_SYNC_CFG = 204;
        public static final int TRANSMIT_OK_SYNC_CFG = 205;
        
        
        /**
         * These five are not what codes: they travel in the "getType" bundle entry of a
         * NETWORK_CHANGED message, and the handler acts only on WIFI, 3G, 2G and OTHER, so
         * NETWORK_TYPE_NONE (0) falls through to its default branch.
         */
        public static final int NETWORK_TYPE_NONE = 0;
        public static final int NETWORK_TYPE_WIFI = 1;
        public static final int NETWORK_TYPE_3G = 2;
        public static final int NETWORK_TYPE_2G = 3;
        public static final int NETWORK_TYPE_OTHER = 4;
    }
    
    /**
     * Keys into the default SharedPreferences; KEY_IS_USE_IMPROVE_PLAN holds the opt-in flag that
     * the service reads in onCreate and in the binder getter, and that it writes whenever the plan
     * is switched on or off.
     */
    public static final class PreferenceKeys {
        public static final String KEY_IS_USE_IMPROVE_PLAN = "use_improve_plan";
        public static final String KEY_CFG_VER_NUMBER = "cfg_ver_num";
        public static final String KEY_MB_MAX_STORE = "mb_max_store";
        public static final String KEY_KB_PER_DAY = "kb_per_day";
        public static final String KEY_MON_EXPIRED = "mon_expired";
        public static final String KEY_TIME_PREVIOUS_UPLOAD = "time_previous_upload";
        public static final String KEY_TIME_PREVIOUS_SYNC_CFG = "time_previous_sync_cfg";
        public static final String KEY_DATE_TODAY = "date_today";
        public static final String KEY_UPLOADED_BYTES_TODAY = "uploaded_bytes_today";
        public static final String KEY_HAS_UPLOADED_TODAY = "has_uploaded_today";
        public static final String KEY_MAX_ID_GOTTEN = "max_id_gotten";
        public static final String KEY_DATA_BYTES_GOTTEN = "data_bytes_gotten";
        public static final String KEY_HAS_EXPIRED_DATA = "has_expired_data";
        public static final String KEY_LAST_SYNC_TIME_STRING = "syncTime";
        public static final String KEY_AUTH_LIST = "auth_list";
    }
    
    /**
     * KB is 1024 and MB is 1024 * 1024 = 1,048,576, both counts of bytes; MONTH is a fixed length
     * of 30.
     */
    public static final class DataFormat {
        public static final int KB = 1024;
        public static final int MB = 1024 * 1024;
        public static final int MONTH = 30;
    }
    
    /**
     * Three timer periods: a default of 10, a short one of 2 and a long one of 3600, which is 360
     * times the default.
     */
    public static final class RTCTimerPeriod {
        public static final int DEFAULT_QUERY_SCHEDULE_PERIOD = 10;
        public static final int DEFAULT_QUERY_SCHEDULE_PERIOD_SHORT = 2;
        public static final int DEFAULT_QUERY_SCHEDULE_PERIOD_LONG = 3600;
    }
    
    public static final class LogTag {
        public static final String GSE = "Statistics";
    }
    
    /**
     * Package names of apps that are authorized by default; each matches the DefAppNumAuthrized
     * entry with the same suffix (wallpaper 2, ring 3, browser 1).
     */
    public static final class DefAppPkgNameAuthrized {
        public static final String PKG_ONLINE_WALLPAPER = "com.gionee.change";
        public static final String PKG_ONLINE_RING = "com.gionee.ringtonesettings";
        public static final String PKG_BROWSER = "com.android.browser";
    }
    
    /**
     * App numbers stored with each data record in place of the package name;
     * handleWriteStatistisMessage passes the number from AuthorizedAppManager.getAppNumber to
     * DataManager.addData.
     */
    public static final class DefAppNumAuthrized {
        public static final int NUM_ONLINE_WALLPAPER = 2;
        public static final int NUM_ONLINE_RING = 3;
        public static final int NUM_BROWSER = 1;
    }
}
