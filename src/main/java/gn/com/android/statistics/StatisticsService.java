/*
 * Collects statistics messages from other apps and drives their upload and config sync. Requests
 * arrive in two ways: through the AIDL binder, whose calls run on binder threads, and through
 * start intents, which onStartCommand turns into messages for mhandler on the main thread.
 * onCreate builds the Ruler, DataManager, transmit, authorization and config parser managers, and
 * hands all of them to ScheduleManager. Network events from ConnectionChangeReceiver and transmit
 * results from NetTransmitManager come back as messages to mhandler, which turns them into
 * ScheduleManager.checkSchedule actions. The opt-in flag mIsUseImprovePlan gates every write and
 * is kept in step with the default SharedPreferences.
 */
package gn.com.android.statistics;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.gionee.account.aidl.GNAccountInterface;

import gn.com.android.statistics.aidl.IStatisticsInterface;
import gn.com.android.statistics.datamanage.DataManager;
import gn.com.android.statistics.monitor.ConnectionChangeReceiver;
import gn.com.android.statistics.rule.AuthorizedAppManager;
import gn.com.android.statistics.rule.ParseSyncCfgManager;
import gn.com.android.statistics.rule.Ruler;
import gn.com.android.statistics.schedule.ScheduleManager;
import gn.com.android.statistics.transmit.NetTransmitManager;
import gn.com.android.statistics.util.LogUtils;
import gn.com.android.statistics.util.Utils;

import java.io.InputStream;

/**
 * Works as both a bound service, returning the AIDL binder, and a started service that receives
 * command intents.
 */
public class StatisticsService extends Service {

    private static final String TAG = "StatisticsServiceLog";

    /**
     * Set in onCreate, so instance() returns null until the service has been created.
     */
    private static StatisticsService mStatisticsService;

    /**
     * Both names start as "2G" and are replaced in onCreate when an active network exists;
     * NETWORK_CHANGED messages then update currentNetType and the receiver's last name.
     */
    private String lastNetType = "2G";
    private String currentNetType = "2G";
    private ConnectionChangeReceiver connectionChangeReceiver = null;
    private TelephonyManager telephonyManager = null;

    /**
     * Set to true or false by the network messages in mhandler.
     */
    private boolean mNetworkAvailable = false;
    /**
     * Volatile because binder threads write this field while the main thread handler reads and
     * writes it, and each side must see the other's changes.
     */
    private volatile boolean mIsUseImprovePlan = false;
    public Context mContext;

    private DataManager mDataManager = null;
    private ScheduleManager mScheduleManager = null;
    private AuthorizedAppManager mAuthorizedAppManager = null;
    private NetTransmitManager mNetTransmitManager = null;
    private ParseSyncCfgManager mParseSyncCfgManager = null;
    private Ruler mRuler = null;

    /**
     * A single binder instance is returned to every client from onBind.
     */
    private StatisticsServiceBinder statisticsServiceBinder = new StatisticsServiceBinder();

    /**
     * Stays null until onServiceConnected runs, and is reset to null on disconnect.
     */
    private GNAccountInterface mGnAccountInterface = null;

    public static StatisticsService instance() {
        if (mStatisticsService == null) {
            Log.i(TAG + ".instance()", "StatisticsService is null");
        }
        return mStatisticsService;
    }
    
    /**
     * Each method runs on a binder thread of the calling process, not on the main thread.
     */
    public class StatisticsServiceBinder extends IStatisticsInterface.Stub {

        @Override
        public boolean getUserImprovementState() throws RemoteException {
            // Reads the persisted preference rather than mIsUseImprovePlan, so a failed commit in
            // setUserImprovementState shows up here as the old value.
            SharedPreferences statisticPreferences = PreferenceManager.
                getDefaultSharedPreferences(mContext);
            return statisticPreferences.getBoolean(Constants.PreferenceKeys.KEY_IS_USE_IMPROVE_PLAN, false);
        }

        @Override
        public boolean setUserImprovementState(boolean state) throws RemoteException {
            // The in-memory flag changes even if the commit fails; the return value reports only
            // whether the preference write succeeded.
            mIsUseImprovePlan = state;
            return saveSharePrefereceOfImprovementPlan(state);
        }

        @Override
        public int getDataSize(int[] number) throws RemoteException {
            // Delegates to DataManager and passes the caller's array through unchanged.
            return mDataManager.getDataBytesSize(number);
        }

        /**
         * Returns true only when the user has opted in and the package is authorized. For an
         * unauthorized package, if the last config sync was not today and the network is mobile or
         * Wi-Fi, it starts an ACTION_SYNC_CFG check so that a later call may find the app
         * authorized; this call still returns false.
         */
        @Override
        public boolean isHasAuthorize(String packagename) throws RemoteException {
            if (mIsUseImprovePlan) {
                if (mAuthorizedAppManager.hasAuthorize(packagename)) {
                    return true;
                } else {
                    if (!Utils.isDateToday(mRuler.getPreviousSyncCfgTime())) {
                        int net_type = Utils.getNetworkType(mContext);
                        // mobile or wifi type
                        if (net_type == Constants.NetworkCode.NETWORK_MOBILE
                                || net_type == Constants.NetworkCode.NETWORK_WIFI) {
                            mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_SYNC_CFG);
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void WriteStatistisMessage(String packagename, String versionName, String message) throws RemoteException {
            // Does nothing when the user has not opted in; otherwise it calls
            // handleWriteStatistisMessage directly on the binder thread instead of posting to
            // mhandler.
            if (mIsUseImprovePlan) {
                handleWriteStatistisMessage(packagename, versionName, message);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return statisticsServiceBinder;
    }

    @Override
    public void onCreate() {
        // Field initializers such as mhandler and the binder have already run before onCreate, so
        // the handler passed to the managers below is non-null.
        LogUtils.log(TAG, Utils.getFunctionName());
        super.onCreate();
        mStatisticsService = this;
        mContext = this.getApplicationContext();

        // The Ruler is created first because DataManager and ScheduleManager both take it.
        mRuler = new Ruler(mContext);

        mDataManager = new DataManager(mContext, mRuler);
        mNetTransmitManager = new NetTransmitManager(mContext, mhandler);
        mAuthorizedAppManager = new AuthorizedAppManager(mContext);
        mParseSyncCfgManager = new ParseSyncCfgManager(mContext);

        // ScheduleManager gets its collaborators through setters, and all of them are set before
        // any handler message can call checkSchedule.
        mScheduleManager = new ScheduleManager();
        mScheduleManager.setDataManager(mDataManager);
        mScheduleManager.setNetTransmitManager(mNetTransmitManager);
        mScheduleManager.setParseSyncCfgManager(mParseSyncCfgManager);
        mScheduleManager.setAuthorizedAppManager(mAuthorizedAppManager);
        mScheduleManager.setRulerModuleInstance(mRuler);
        
        SharedPreferences statisticPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Restores the opt-in flag from preferences; it defaults to false when nothing has been
        // saved.
        mIsUseImprovePlan = statisticPreferences.getBoolean(Constants.PreferenceKeys.KEY_IS_USE_IMPROVE_PLAN, false);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The receiver posts network messages to mhandler and starts with the default name "2G".
        connectionChangeReceiver = new ConnectionChangeReceiver(mhandler, lastNetType,
                telephonyManager);
        IntentFilter net = new IntentFilter();
        net.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionChangeReceiver, net);
        LogUtils.log(TAG, "Initialing network state in StatisticsService.");
        // When a network is active, its main type name is computed from the connection type name
        // and the telephony network type and copied into the receiver, so the first broadcast is
        // compared against the real state instead of the "2G" default.
        NetworkInfo networkInfo = getActiveNetInfo();
        if (networkInfo != null) {
            lastNetType = ConnectionChangeReceiver.getMainNetworkType(networkInfo.getTypeName(),
                    telephonyManager.getNetworkType());
            currentNetType = lastNetType;
            connectionChangeReceiver.setLastNetTypeName(currentNetType);
            LogUtils.log(TAG, "currentNetType = lastNetType = " + lastNetType);
        } else {
            LogUtils.log(TAG, "Network information is null.");
        }
        // Binding is asynchronous; the account interface becomes usable only after
        // onServiceConnected.
        bindAccountService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.log(TAG, Utils.getFunctionName());
        if (mGnAccountInterface == null) {
            LogUtils.log(TAG, " mGnAccountInterface = " + mGnAccountInterface);
        }
        // A message is taken from the pool; the early returns below leave without sending it.
        Message message = Message.obtain();

        if (intent != null) {
            String action = intent.getAction();
            LogUtils.log(TAG, "Statistics received action = " + intent.getAction());
            // Write requests are dropped at once when the user has not opted in; otherwise the
            // whole intent rides in message.obj and the handler reads its extras.
            if (Constants.Intent.ACTION_WRITE_STATISTICS_INFO_STRING.equals(action)) {
                if (mIsUseImprovePlan == false) {
                    return START_STICKY;
                }
                message.what = Constants.Message.WRITE_STATISTICS_INFO;
                message.obj = intent;
            } else if (Constants.Intent.ACTION_USE_IMPROVE_PLAN_STRING.equals(action)) {
                message.what = Constants.Message.USE_IMPROVE_PLAN;
            } else if (Constants.Intent.ACTION_CANCEL_IMPROVE_PLAN_STRING.equals(action)) {
                message.what = Constants.Message.CANCEL_IMPROVE_PLAN;
            } else {
                // Unknown actions are ignored, and a null intent, which a sticky restart delivers,
                // skips the send entirely.
                return START_STICKY;
            }

            mhandler.sendMessage(message);
        }
        return START_STICKY;
    }
    
    /**
     * Created by the no-argument constructor while the service is being constructed on the main
     * thread, so every message is handled on the main looper.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg != null) {
                LogUtils.log(TAG, Utils.getFunctionName() + "msg.what = " + msg.what);
                switch (msg.what) {
                    // Cancel and use both update the in-memory flag and then persist it, keeping
                    // the two in step.
                    case Constants.Message.CANCEL_IMPROVE_PLAN:
                        mIsUseImprovePlan = false;
                        saveSharePrefereceOfImprovementPlan(false);
                        break;

                    case Constants.Message.USE_IMPROVE_PLAN:
                        mIsUseImprovePlan = true;
                        saveSharePrefereceOfImprovementPlan(true);
                        break;

                    // Expects the string extras "packagename", "message" and "versionName"; if any
                    // one is missing, handleWriteStatistisMessage ignores the request.
                    case Constants.Message.WRITE_STATISTICS_INFO:
                        Intent data = (Intent) msg.obj;
                        String packagename = data.getStringExtra("packagename");
                        String message = data.getStringExtra("message");
                        String versionName = data.getStringExtra("versionName");
                        LogUtils.log(TAG, Utils.getFunctionName() + "msg.what = " + msg.what
                                        + " package name = " + packagename + " message = "
                                        + message + "verison name = " + versionName);                       
                        handleWriteStatistisMessage(packagename, versionName, message);
                        break;
                        
                    case Constants.Message.CHECK_UPLOAD:
                        // Per-day counters are reset first, so the upload check that follows
                        // measures against the current day.
                        mRuler.resetAllDataInfoIfNextDay();
                        mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_NEED_TO_UPLOAD);
                        break;
                    
                    case Constants.Message.NETWORK_AVALABLE:
                        LogUtils.log(TAG, "Network available.");
                        // Availability is recorded for every network; a null NetworkInfo takes the
                        // else branch and still runs the reset and the upload check.
                        NetworkInfo networkInfoav = getActiveNetInfo();
                        mNetworkAvailable = true;
                        /*
                         * Skip resetting data information and the upload check while the
                         * active network's subtype is UNKNOWN.
                         */
                        if (networkInfoav != null 
                                && networkInfoav.getSubtypeName().equals("UNKNOWN")) {
                            // do nothing.
                        } else{
                            mRuler.resetAllDataInfoIfNextDay();
                            LogUtils.log(TAG, "mNetworkAvailable = " + mNetworkAvailable );
                            mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_NEED_TO_UPLOAD);
                        }
                        break;
                        
                    case Constants.Message.NETWORK_INVALID:
                        LogUtils.log(TAG, "Network invalid!");
                        // The returned NetworkInfo is discarded.
                        getActiveNetInfo();
                        mNetworkAvailable = false;
                        break;
                    
                    case Constants.Message.NETWORK_CHANGED:
                        LogUtils.log(TAG, "Network changed");
                        // The network class comes from the bundle entry "getType". WIFI and 3G
                        // mark the network as available, reset per-day info and check for an
                        // upload; 2G only resets per-day info and records its name; OTHER only
                        // records its name; any other value does nothing.
                        int type = msg.getData().getInt("getType");
                        switch (type) {
                            case Constants.Message.NETWORK_TYPE_WIFI:
                                LogUtils.log(TAG, "Network changed to Wifi.");
                                currentNetType = "WIFI";
                                mNetworkAvailable = true;
                                connectionChangeReceiver.setLastNetTypeName(
                                        "WIFI");
                                mRuler.resetAllDataInfoIfNextDay();
                                mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_NEED_TO_UPLOAD);
                                break;
                                
                            case Constants.Message.NETWORK_TYPE_3G:
                                LogUtils.log(TAG, "Network changed to 3G.");
                                currentNetType = "3G";
                                mNetworkAvailable = true;
                                connectionChangeReceiver.setLastNetTypeName(
                                        "3G");
                                mRuler.resetAllDataInfoIfNextDay();
                                mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_NEED_TO_UPLOAD);
                                break;
                                
                            case Constants.Message.NETWORK_TYPE_2G:
                                LogUtils.log(TAG, "Network changed to 2G.");
                                currentNetType = "2G";
                                mRuler.resetAllDataInfoIfNextDay();
                                connectionChangeReceiver.setLastNetTypeName(
                                        "2G");
                                break;
                                
                            case Constants.Message.NETWORK_TYPE_OTHER:
                                LogUtils.log(TAG, "Network changed to 'OTHER'.");
                                currentNetType = "Other";
                                connectionChangeReceiver.setLastNetTypeName("Other");
                                break;
                            default:
                                break;
                        }
                        break;
                        
                    case Constants.Message.TRANSMIT_FAIL:
                        // Lets the scheduler react to a failed upload.
                        mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_UPLOAD_FAILED);
                        break;
                        
                    case Constants.Message.TRANSMIT_OK_HAS_UPDATE:
                        // upload statistics data success
                        mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_UPLOAD_SUCCESS);
                        // has update, need to update front-end rules
                        mNetTransmitManager.requestSyncCfg();
                        break;
                        
                    case Constants.Message.TRANSMIT_OK_NO_UPDATE:
                        // upload statistics data success
                        mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_UPLOAD_SUCCESS);
                        break;
                    
                    case Constants.Message.TRANSMIT_REQUEST_SYNC_CFG:
                        mNetTransmitManager.requestSyncCfg();
                        break;
                        
                    case Constants.Message.TRANSMIT_OK_SYNC_CFG:
                        // The config arrives as an InputStream in msg.obj. Parsing comes before
                        // the rules update, so any exception thrown while parsing skips
                        // ACTION_UPDATE_RULES and is only printed; the stream is not closed here.
                        InputStream inputStream = (InputStream) msg.obj;
                        try {
                            // parse the sync config from the input stream
                            mParseSyncCfgManager.parseCfgDataFromStream(inputStream);
                            // update rules module
                            mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_UPDATE_RULES);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the receiver registration and the account binding made in onCreate.
        unregisterReceiver(connectionChangeReceiver);
        unbindAccountService();
    }

    public NetworkInfo getActiveNetInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, a case that callers such as onCreate check for.
        return connectivityManager.getActiveNetworkInfo();
    }

    private boolean saveSharePrefereceOfImprovementPlan(boolean isUse) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Constants.PreferenceKeys.KEY_IS_USE_IMPROVE_PLAN, isUse);
        // commit writes synchronously and returns whether the value was stored.
        return editor.commit();
    }

    private void handleWriteStatistisMessage(final String packagename, final String versionName, final String message) {
        // If any of the three arguments is null, the request is dropped without logging.
        if (packagename != null && versionName != null && message != null) {
            if (mAuthorizedAppManager.hasAuthorize(packagename)) {
                LogUtils.log(TAG, packagename + " has authorize!");
                // The app number is looked up on the calling thread. DataManager.addData then runs
                // on a new thread with the current time in milliseconds and mhandler, so the
                // storage work stays off both binder threads and the main thread.
                final int appNumber = mAuthorizedAppManager.getAppNumber(packagename);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mDataManager.addData(appNumber, versionName, message, System.currentTimeMillis(), mhandler);
                    }
                }).start();
            } else {
                // Uses the same sync trigger as isHasAuthorize: at most one ACTION_SYNC_CFG check
                // for each call, made only when the last sync was not today and the network is
                // mobile or Wi-Fi.
                if (!Utils.isDateToday(mRuler.getPreviousSyncCfgTime())) {
                    int net_type = Utils.getNetworkType(mContext);
                    // mobile or wifi type
                    if (net_type == Constants.NetworkCode.NETWORK_MOBILE
                            || net_type == Constants.NetworkCode.NETWORK_WIFI) {
                        mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_SYNC_CFG);
                    }
                }
                LogUtils.log(TAG, packagename + " don't have authorize!");
            }
        }
    }
    
    /**
     * Receives the account service binder and passes it to DataManager.
     */
    private ServiceConnection mAccountServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mGnAccountInterface = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log(TAG, Utils.getFunctionName() + " bind success!");
            // Converts the raw binder into the account interface proxy and shares it with
            // DataManager.
            mGnAccountInterface = GNAccountInterface.Stub.asInterface(service);

            mDataManager.setGNAccountInterface(mGnAccountInterface);
        }
    };

    private void bindAccountService() {
        // The intent action is the interface's full class name, and the target package is that
        // interface's Java package name.
        Intent intent = new Intent(GNAccountInterface.class.getName());
        intent.setPackage(GNAccountInterface.class.getPackage().getName());
        mContext.bindService(intent, mAccountServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindAccountService() {
        // Unbinds the connection that bindAccountService registered.
        mContext.unbindService(mAccountServiceConnection);
    }
}
