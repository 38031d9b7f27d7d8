/*
 * Dispatches scheduling actions to collaborating managers. It uploads prepared statistics, handles
 * the outcome of an upload, applies rules taken from the parsed sync configuration, and requests a
 * fresh configuration. The five collaborators are injected through setters and shared across
 * actions. Every setter an action relies on must run before checkSchedule receives that action, or
 * the call fails on a null field. On success, the rows identified by the ruler's max row id are
 * removed through the data manager.
 */
package gn.com.android.statistics.schedule;

import gn.com.android.statistics.Constants;
import gn.com.android.statistics.datamanage.DataManager;
import gn.com.android.statistics.rule.AuthorizedAppManager;
import gn.com.android.statistics.rule.ParseSyncCfgManager;
import gn.com.android.statistics.rule.Ruler;
import gn.com.android.statistics.rule.RulesObject;
import gn.com.android.statistics.transmit.NetTransmitManager;
import gn.com.android.statistics.util.LogUtils;
import gn.com.android.statistics.util.Utils;

/**
 * Schedule to unify the relevant work, which may include: managements of the
 * network, the data, the rules,etc.
 *
 */
public class ScheduleManager {
    public static final String TAG = "ScheduleManager";
    
    private DataManager dataManager;
    private NetTransmitManager netTransmitManager;
    private ParseSyncCfgManager parseSyncCfgManager;
    private AuthorizedAppManager authorizedAppManager;
    private Ruler ruler;
    
    public void setDataManager(DataManager dataManager){
        this.dataManager = dataManager;
    }
    
    public void setNetTransmitManager(NetTransmitManager manager){
        this.netTransmitManager = manager;
    }
    
    public void setParseSyncCfgManager(ParseSyncCfgManager parseManager){
        this.parseSyncCfgManager = parseManager;
    }
    
    public void setAuthorizedAppManager(AuthorizedAppManager manager){
        this.authorizedAppManager = manager;
    }
    
    public void setRulerModuleInstance(Ruler rulerInstance){
        this.ruler = rulerInstance;
    }
    
    /**
     * Routes one action code to its handler; codes matching no ScheduleAction constant are logged
     * and otherwise ignored.
     */
    public void checkSchedule(int action){
        LogUtils.log(TAG,Utils.getFunctionName() + " action = " + action);
        switch (action) {
        case Constants.ScheduleAction.ACTION_NEED_TO_UPLOAD:
            checkNeedToUpload();
            break;
        case Constants.ScheduleAction.ACTION_UPLOAD_SUCCESS:
            doAfterUploadSuccess();
            break;
        case Constants.ScheduleAction.ACTION_UPLOAD_FAILED:
            doAfterUploadFailed();
            break;
        case Constants.ScheduleAction.ACTION_UPDATE_RULES:
            doUpdateRules();
            break;
        case Constants.ScheduleAction.ACTION_SYNC_CFG:
            doSyncCfg();
            break;
        default:
            break;
        }
    }
    
    private void doSyncCfg() {
        netTransmitManager.requestSyncCfg();
    }

    private void checkNeedToUpload(){
        // A null result means there is nothing to send, so no network request is started.
        byte[] bytes = dataManager.prepareData();
        LogUtils.log(TAG, Utils.getFunctionName() + "bytes = " + bytes);
        if(bytes != null){
            netTransmitManager.sendStatisticsInfos(bytes);
        }
    }
    
    /**
     * Do something after data has been uploaded successfully.
     */
    private void doAfterUploadSuccess(){
        // The ruler is updated first. If it then reports no max row id (null), the data manager is
        // left untouched.
        ruler.setDataInfoIfSuccess();
        // if upload successfully, clear the uploaded data
        String maxId = ruler.getMaxRowIdGotten();
        if(maxId != null){
            dataManager.deleteByMaxRowId(maxId);
        }
    }
    
    private void doAfterUploadFailed(){
        // On failure only the ruler is reset; nothing is deleted from local storage here.
        ruler.resetDataInfoGotten();
    }
    
    private void doUpdateRules(){
        int versionNum = parseSyncCfgManager.getCfgVERNumber();
        int kbPerDay = parseSyncCfgManager.getCfgMaxGPRSUploadSize();
        int mbMaxStore = parseSyncCfgManager.getCfgMaxLocalStoreSize();
        int monExpired = parseSyncCfgManager.getCfgClearDataBeforeMonths();
        String authorizedApp = parseSyncCfgManager.getAuthList();
        LogUtils.log(TAG, Utils.getFunctionName() + " versionNum = " 
                + versionNum + " kbPerDay = " 
                + kbPerDay + " mbMaxStore = " 
                + mbMaxStore + " monExpired = " 
                + monExpired + " authorizedApp = " 
                + authorizedApp);
        // Bundles the five configuration values, each read fresh from the parse manager, into one
        // RulesObject for the ruler.
        RulesObject object = new RulesObject(versionNum, kbPerDay, mbMaxStore, 
                monExpired, authorizedApp);
        // The raw authorization list string goes to the authorized-app manager as is, separately
        // from the copy carried inside the RulesObject.
        authorizedAppManager.updateAuthorizedPackageName(authorizedApp);
        ruler.updateRules(object);
        // Runs after updateRules, so the data manager receives the ruler once the new rules have
        // been applied.
        dataManager.getRulesValues(ruler);
    }
}
