/*
 * Performs the statistics module's two HTTP exchanges: uploading a byte payload and fetching the
 * sync configuration. Each runs on a new background thread and reports to the Handler given at
 * construction through a Message, whose what is the outcome and whose arg1 names the request type.
 * Both requests start as TRANSMIT_FAIL and change only when a recognised status code comes back,
 * so exceptions and unlisted codes reach the handler as failures. A marker file on external
 * storage switches both requests to an alternate server. Shared preferences hold the last sync
 * time and the configuration version sent with each sync request.
 */
package gn.com.android.statistics.transmit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import gn.com.android.statistics.Constants;
import gn.com.android.statistics.util.LogUtils;
import gn.com.android.statistics.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 通过HTTP 传送网络报表数据和返回请求配置文件信息
 */

public class NetTransmitManager {
    public static final String TAG = "NetTransmitManager";
    
    /**
     * Needed only to reach the default shared preferences for the sync time and configuration
     * version.
     */
    private Context mContext = null;
    /**
     * Receives every result message, posted from the worker threads, so handling happens on the
     * handler's own looper thread.
     */
    private Handler mHandler = null;
    
 // 测试数据
    private static final String OPEN_FILE_PATH = "/sdcard/gse";
    
    /**
     * Construction
     * @param context
     * @param handler
     */
    public NetTransmitManager(Context context, Handler handler) {
        LogUtils.log(TAG, Utils.getFunctionName());
        mContext = context;
        mHandler = handler;
    }
    
    /**
     * Send statistic data to server through HTTP protocol
     */
    public void  sendStatisticsInfos(final byte[] infos) {
        // Each call spawns its own thread, so overlapping calls upload concurrently and each
        // produces its own message.
        Runnable sendTask = new Runnable() {
            @Override
            public void run() {
                // create HttpPost connection object
                String url = "http://stats.example/stats/uploadData";
                // When the marker file at OPEN_FILE_PATH exists, the upload is redirected to the
                // test host.
                if (isFileExists()) {
                    url = "http://test1.example/stats/uploadData";
                }
                LogUtils.logd(TAG, "send statics infos url: " + url);
                HttpPost httpRequest = new HttpPost(url);
                Message msg = Message.obtain();
                // Default outcome; it stays TRANSMIT_FAIL for exceptions and for any status code
                // not listed in the switch below.
                msg.what = Constants.Message.TRANSMIT_FAIL;
                try {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(infos);
                    // The length is given from the array, so the entity is sent with a known
                    // content length rather than chunked.
                    HttpEntity he = new InputStreamEntity(inputStream, infos.length);
                    httpRequest.setEntity(he);
                    // Get HttpResponse connection object
                    HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
                    
                    int code = httpResponse.getStatusLine().getStatusCode();
                    LogUtils.log(TAG, Utils.getFunctionName() + " code = " + code);
                    // Five codes share the first branch: the body is read and logged, and the
                    // message becomes TRANSMIT_OK_NO_UPDATE.
                    switch (code) {
                    case Constants.HttpStatusCode.CODE_OK:
                    case Constants.HttpStatusCode.CODE_BAD_REQUEST:
                    case Constants.HttpStatusCode.CODE_SERVER_ERROR:
                    case Constants.HttpStatusCode.CODE_GATE_WAY_ERROR:
                    case Constants.HttpStatusCode.CODE_HAS_NOT_UPDATE:
                        // Reading the body as a string consumes the entity; its content is only
                        // logged, not passed on.
                        String strResult = EntityUtils.toString(httpResponse.getEntity());
                        msg.what = Constants.Message.TRANSMIT_OK_NO_UPDATE;
                        LogUtils.log(TAG, Utils.getFunctionName() + " " + strResult);
                        break;
                    case Constants.HttpStatusCode.CODE_NOT_ALLOWED:
                        msg.what = Constants.Message.TRANSMIT_FAIL;
                        LogUtils.log(TAG, Utils.getFunctionName() + " "
                                + "Error Response" + httpResponse.getStatusLine().toString());
                        break;
                    // Only this code produces TRANSMIT_OK_HAS_UPDATE for the handler to act on.
                    case Constants.HttpStatusCode.CODE_HAS_UPDATE:
                        String strResult2 = EntityUtils.toString(httpResponse.getEntity());
                        msg.what = Constants.Message.TRANSMIT_OK_HAS_UPDATE;
                        LogUtils.log(TAG, Utils.getFunctionName() + " " + strResult2);
                        break;
                    }
                    inputStream.close();
                    // Set only after the response is handled, inside the try. Only messages from a
                    // completed exchange carry this request type in arg1.
                    msg.arg1 = Constants.HttpRequestType.TYPE_TRANSMIT_STATISTICS_DATA;
                    
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // Sent after the try block, so failures reach the handler as well as successes.
                mHandler.sendMessage(msg);
            }
        };
        Thread sendThread = new Thread(sendTask);
        sendThread.start();
    }
    /**
     * Request synchronization configuration information to the server through HTTP channel.
     * On success the configuration input stream is sent to the handler as TRANSMIT_OK_SYNC_CFG.
     */
    public void  requestSyncCfg() {
        // Recorded on the calling thread before the worker starts, so the stored time marks the
        // attempt even when the request later fails.
        setSyncTime();
        LogUtils.log(TAG, Utils.getFunctionName());
        Runnable sendTask = new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                // create HttpPost connection object
                String url = "http://stats.example/stats/sysncfg";
                if (isFileExists()) {
                    url = "http://test1.example/stats/sysncfg";
                }
                LogUtils.logd(TAG, "request Sync Cfg url: " + url);
                // The stored configuration version, 0 if none was saved, is appended as the v
                // query parameter; for example, version 3 appends ?v=3.
                HttpPost httpRequest = new HttpPost(url
                            + "?v=" + getCfgVerNum());
                    
                Message msg = Message.obtain();
                msg.what = Constants.Message.TRANSMIT_FAIL;
                try {
                    // Get HttpResponse connection object
                    HttpResponse httpResponse = new DefaultHttpClient().execute(
                            httpRequest);
                    // Return value 200, which means client request successfully executed.
                    int code = httpResponse.getStatusLine().getStatusCode();
                    LogUtils.log(TAG, Utils.getFunctionName() + "requestSyncCfg(): code = " + code);
                    switch (code) {
                    // For a 200 response, the open content stream itself is handed over in
                    // msg.obj. Nothing here reads or closes it, so the receiving side of the
                    // message owns it.
                    case Constants.HttpStatusCode.CODE_OK:
                        // Get content from HttpResponse by getEntity()
                        HttpEntity entity = httpResponse.getEntity();
                        is = entity.getContent();
                        msg.what = Constants.Message.TRANSMIT_OK_SYNC_CFG;
                        msg.obj = is;
                        LogUtils.log(TAG, Utils.getFunctionName() + "exit => ");
                        break;
                    // These three codes report failure explicitly. Any other status also keeps
                    // TRANSMIT_FAIL, because the switch has no default branch.
                    case Constants.HttpStatusCode.CODE_BAD_REQUEST:
                    case Constants.HttpStatusCode.CODE_NOT_ALLOWED:
                    case Constants.HttpStatusCode.CODE_SERVER_ERROR:
                        msg.what = Constants.Message.TRANSMIT_FAIL;
                        LogUtils.log(TAG, Utils.getFunctionName()  
                                + "  Error Response"
                                + httpResponse.getStatusLine().toString());
                        break;
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // Unlike in the upload, arg1 is set outside the try, so failed sync requests are
                // still tagged with their request type.
                msg.arg1 = Constants.HttpRequestType.TYPE_REQUEST_SYNC_CFG;
                mHandler.sendMessage(msg);
            }
        };
        Thread sendThread = new Thread(sendTask);
        sendThread.start();
    }
    
    /**
     * Set the time that the last syncTime gets the configuration file
     */
    private void setSyncTime() {
        // commit writes synchronously, so the time is persisted before the worker thread is
        // created.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Constants.PreferenceKeys.KEY_TIME_PREVIOUS_SYNC_CFG, System.currentTimeMillis());
        editor.commit();
    }
    
    /**
     * Returns 0 when no version has been stored, and that is the value sent by the first sync
     * request.
     */
    public int getCfgVerNum() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(Constants.PreferenceKeys.KEY_CFG_VER_NUMBER, 0);
    }
    
    /**
     * 判断文件是否存在
     * @return 文件存在则返回true, 否则返回false;
     */
    private boolean isFileExists() {
        // Only existence is checked, so the path may be either a file or a directory.
        File f = new File(OPEN_FILE_PATH);
        return f.exists();
    }
}
