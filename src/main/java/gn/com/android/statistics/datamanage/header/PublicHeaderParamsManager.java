/*
 * Gathers device, account, carrier, network and time details into fixed-size byte fields and
 * serializes them as the public header of a statistics upload. Each get* method refreshes one
 * field from the platform, preferences or the account service. dataInit runs them all in a set
 * order, and both writePublicHeaderParams and getPublicHeaderParams call it first, so every header
 * reflects current values. Fields persist between calls, so a refresh that returns early leaves
 * the previous bytes in place. The log-size field is the one value dataInit never touches: callers
 * set it through setStatisticsDataSum before serializing, or it keeps its earlier contents (zeros
 * at first).
 */
package gn.com.android.statistics.datamanage.header;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.gionee.account.aidl.GNAccountInterface;

import gn.com.android.statistics.Constants;
import gn.com.android.statistics.monitor.ConnectionChangeReceiver;
import gn.com.android.statistics.util.ByteUtil;
import gn.com.android.statistics.util.LogUtils;
import gn.com.android.statistics.util.Utils;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicHeaderParamsManager {

    public static final String TAG = "publicHeaderParamsManager";

    /**
     * Byte widths of the header's fixed fields; the model field alone varies in size and is
     * preceded by a one-byte length.
     */
    public static final int PROTOCAL_VER_LENGTH = 1;
    public static final int PROTOCAL_CFG_VER_LENGTH = 1;
    public static final int IMEI_LENGTH = 8;
    public static final int MODEL_LENGTH_BYTE = 1;
    public static final int SW_VERSION_LENGTH = 5;
    public static final int ACCOUNT_NEMBER_LENGTH = 8;
    public static final int OPERATORS_LENGTH  = 2;
    public static final int NETWORKING_MODE_LENGTH = 2;
    public static final int UPLOAD_TIME_LENGTH = 4;
    public static final int LOGIN_STATE_LENGTH = 1;
    public static final int LOG_SUM_LENGTH = 2;
    public static final int GEMINI_SIM_1 = 0;//GEMINI_SIM_1
    public static final int GEMINI_SIM_2 = 1;//GEMINI_SIM_2

    //===========Publish public params message============
    final byte dataFormatProtocolVerNum = 0x01;
    /**
     * Low byte of the "cfg_ver_num" preference, so a stored 300 becomes 44.
     */
    byte CfgVerNum;
    /**
     * Holds the first eight bytes that ByteUtil.longToByte produces for the IMEI read as a decimal
     * number.
     */
    final byte[] unEncryptIMEI = new byte[IMEI_LENGTH];
    byte mModelLength;
    /**
     * Bytes of Build.MODEL in the platform default charset; getLogSizeSum reads its length, so
     * getModel must have run before that call.
     */
    byte[] mModel = null;
    final byte[] SWVersion = new byte[SW_VERSION_LENGTH];
    final byte[] AccountNumber = new byte[ACCOUNT_NEMBER_LENGTH];
    final byte[] OperatorsA = new byte[OPERATORS_LENGTH];
    final byte[] OperatorsB = new byte[OPERATORS_LENGTH];
    final byte[] networkingMode = new byte[NETWORKING_MODE_LENGTH];
    final byte[] uploadTime = new byte[UPLOAD_TIME_LENGTH];
    /**
     * Holds the character '1' or '0' as a byte, not the numbers 1 or 0.
     */
    final byte[] mLoginState = new byte[LOGIN_STATE_LENGTH];
    final byte[] mLogSizeSum = new byte[LOG_SUM_LENGTH];

    /**
     * While null, getAccountStatus returns false without touching the account or login-state
     * bytes.
     */
    private GNAccountInterface mGnAccountInterface = null;

    private Context mContext = null;
    private TelephonyManager mTelephonyManager = null;

    public PublicHeaderParamsManager(Context context) {
        mContext = context;
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void setGNAccountInterface(GNAccountInterface gnAccountInterface) {
        mGnAccountInterface = gnAccountInterface;
    }

    /*
     * config version number
     */
    public void getCfgVerNum() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        // A missing preference yields version 0.
        int verNumber = preferences.getInt(Constants.PreferenceKeys.KEY_CFG_VER_NUMBER, 0);
        CfgVerNum = (byte)verNumber;
    }

    /*
     * get IMEI
     */
    public void getIMEINumber() {
        String devId = mTelephonyManager.getDeviceId();
        // An id that is absent or not exactly 15 characters is replaced by a fixed 15-digit value
        // before parsing.
        if (devId == null || devId.length() != 15) {
            devId = "123456789012345";
        }
        LogUtils.log(TAG, Utils.getFunctionName() + " IMEI = " + devId);
        if (devId != null) {
            // Fifteen decimal digits are at most 999,999,999,999,999, which fits in a long, so the
            // whole value reaches the 8-byte conversion.
            long imeiL = Long.valueOf(devId);
            byte[] imei = ByteUtil.longToByte(imeiL);
            System.arraycopy(imei, 0, unEncryptIMEI, 0, IMEI_LENGTH);
        }
    }

    public void getModelLength() {
        if (mModel != null) {
            // Counts bytes, not characters, and depends on getModel having run first, which
            // dataInit guarantees.
            mModelLength = (byte) mModel.length;
        } else {// the default model length equal zero.
            mModelLength = (byte)0x00;
        }
    }

    /**
     * get Phone Model
     */
    public void getModel() {
        String model = Build.MODEL;
        LogUtils.log(TAG, Utils.getFunctionName() + " model = " + model);
        mModel = model.getBytes();
    }

    /**
     * get software version
     */
    public void getSWVersion() {
        String mbvVersion = SystemProperties.get("ro.gn.gnromvernumber", "4.0.4");
        if (mbvVersion.length() > SW_VERSION_LENGTH) {
            mbvVersion = mbvVersion.substring(mbvVersion.length() - SW_VERSION_LENGTH,
                    mbvVersion.length());
        }
        // Shorter ones are padded with '*', e.g. "4.0" becomes "4.0**", so exactly five characters
        // reach the copy below.
        if (mbvVersion.length() < SW_VERSION_LENGTH) {
            mbvVersion = mbvVersion + "*****".substring(0, SW_VERSION_LENGTH - mbvVersion.length());
        }

        LogUtils.log(TAG, Utils.getFunctionName() + " sw version = " + mbvVersion);

        if (mbvVersion != null) {
            byte[] swVersion = mbvVersion.getBytes();
            System.arraycopy(swVersion, 0, SWVersion, 0, SW_VERSION_LENGTH);
        }
    }

    /**
     * get user account status
     */
    public boolean getAccountStatus() {
        if (mGnAccountInterface != null) {
            try {
                // The service returns JSON text; only its "tel_no" member is used, as the account
                // number.
                String tel_no = mGnAccountInterface.getAccountStatus();
                LogUtils.log(TAG, Utils.getFunctionName() + " getAccountStatus() = " + tel_no);

                if (tel_no != null) {
                    try {
                        // If parsing fails, tel_no keeps the raw text, which then goes to the
                        // numeric parse below.
                        JSONObject mJSONObject = new JSONObject(tel_no);
                        tel_no = mJSONObject.optString("tel_no", null);

                        LogUtils.log(TAG, Utils.getFunctionName() + " account = " + tel_no);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (tel_no != null) {
                    // A non-numeric value throws NumberFormatException, caught below as a false
                    // result that leaves mLoginState as it was.
                    long account = Long.valueOf(tel_no);
                    byte[] accountPhone = ByteUtil.longToByte(account);
                    System.arraycopy(accountPhone, 0, AccountNumber, 0, ACCOUNT_NEMBER_LENGTH);
                    System.arraycopy("1".getBytes(), 0, mLoginState, 0, LOGIN_STATE_LENGTH);
                    return true;
                } else {
                    // With no number, AccountNumber keeps whatever it held before; only the login
                    // flag is reset.
                    System.arraycopy("0".getBytes(), 0, mLoginState, 0, LOGIN_STATE_LENGTH);
                    return false;
                }
            } catch (android.os.RemoteException e) {
                e.printStackTrace();
                return false;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }catch(Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            LogUtils.log(TAG, Utils.getFunctionName() + " mGnAccountInterface = null");
            return false;
        }
    }

    /**
     * get operators 
     */
    public void getOperators() {
        // Reads the operator of both SIM slots and reduces each operator code to a two-letter tag.
        TelephonyManager tel = TelephonyManager.getDefault();
        String operator1 = tel.getSimOperatorNumericForPhone(GEMINI_SIM_1);

        String OperatorA = getOperatorName(operator1);
        LogUtils.log(TAG, Utils.getFunctionName() + " OperatorA = " + OperatorA);

        String operator2 = tel.getSimOperatorNumericForPhone(GEMINI_SIM_2);

        String OperatorB = getOperatorName(operator2);
        LogUtils.log(TAG, Utils.getFunctionName() + " OperatorB = " + OperatorB);

        byte[] bytesA = OperatorA.getBytes();

        if (bytesA != null) {
            // getOperatorName returns two ASCII letters in every case, so exactly OPERATORS_LENGTH
            // bytes are there to copy.
            System.arraycopy(bytesA, 0, OperatorsA, 0, OPERATORS_LENGTH);
        }

        byte[] bytesB = OperatorB.getBytes();

        if (bytesB != null) {
            System.arraycopy(bytesB, 0, OperatorsB, 0, OPERATORS_LENGTH);
        }
    }

    private String getOperatorName(String operator) {
        // Codes outside the table give "**"; for example "46001" gives "CU".
        String op = "**";

        if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
            op = "CM";

        } else if (operator.equals("46001") || operator.equals("46006")) {
            op = "CU";

        } else if (operator.equals("46003") || operator.equals("46005")) {
            op = "CT";

        } else if (operator.equals("46020")) {
            op = "TT";
        }

        return op;
    }

    /**
     * get networking mode: 4G 3G 2G WF 
     */
    public void getNetworkingMode() {
        ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network the method returns early and networkingMode keeps its earlier
        // bytes.
        NetworkInfo net = conn.getActiveNetworkInfo();
        if (net != null) {
            String typeName =net.getTypeName();
            int netType = mTelephonyManager.getNetworkType();
            String curNetType =ConnectionChangeReceiver.getMainNetworkType(typeName,netType);
            // Only the lengths 4 and 7 are renamed; "2G" and "3G" already have length 2 and pass
            // through unchanged.
            int length = curNetType.length();
            // "WIFI" becomes "WF", "Unknown" becomes "**"
            switch (length) {
                case 4:curNetType ="WF";
                       break;
                case 7:curNetType ="**";
                       break;
                default:
                       break;
            }
            
            LogUtils.log(TAG, Utils.getFunctionName() + " CurNetType = " + curNetType);

            if (curNetType != null) {
                byte[] netMode = curNetType.getBytes();
                System.arraycopy(netMode, 0, networkingMode, 0, NETWORKING_MODE_LENGTH);
            }
        }
    }

    /**
     *  get upload Time
     */
    public void getUploadTime() {
        // Seconds since the epoch, narrowed to int to fit the four-byte field.
        long nowTime = System.currentTimeMillis() / 1000;
        int loadTime = (int) nowTime;

        LogUtils.log(TAG, Utils.getFunctionName() + " loadTime = " + loadTime);

        byte[] time = ByteUtil.intToByte(loadTime, UPLOAD_TIME_LENGTH);
        System.arraycopy(time, 0, uploadTime, 0, UPLOAD_TIME_LENGTH);
    }

    /**
     * get publish public params message sum
     *
     * @return sum
     */
    public int getLogSizeSum() {
        // Adds the fixed widths to the model's byte count; for a 7-byte model this is
        // 8+1+1+1+7+5+8+2+2+2+4+2 = 43.
        int sum = unEncryptIMEI.length
                + PROTOCAL_VER_LENGTH + PROTOCAL_CFG_VER_LENGTH
                + MODEL_LENGTH_BYTE + mModel.length
                + SWVersion.length + AccountNumber.length
                + OperatorsA.length + OperatorsB.length
                + networkingMode.length + uploadTime.length
                + LOG_SUM_LENGTH;
        return sum;
    }

    /**
     * Stores the count in the two-byte field; since dataInit never sets it, call this before
     * serializing.
     */
    public void setStatisticsDataSum(short sum) {
        LogUtils.log(TAG, Utils.getFunctionName() + "sum = " + sum);
        byte[] dataSum = ByteUtil.intToByte(sum, LOG_SUM_LENGTH);
        System.arraycopy(dataSum, 0, mLogSizeSum, 0, LOG_SUM_LENGTH);
    }

    /**
     * write Public Header Logs Params
     *
     * @throws IOException
     */
    public void writePublicHeaderParams(OutputStream os) throws IOException {
        // The model bytes follow their one-byte length, and the login flag precedes the size
        // field.
        dataInit();
        os.write(dataFormatProtocolVerNum);
        os.write(CfgVerNum);
        os.write(unEncryptIMEI);
        os.write(mModelLength);
        os.write(mModel);
        os.write(SWVersion);
        os.write(AccountNumber);
        os.write(OperatorsA);
        os.write(OperatorsB);
        os.write(networkingMode);
        os.write(uploadTime);
        os.write(mLoginState);
        os.write(mLogSizeSum);
    }

    /**
     * get Public Header Logs Params
     */
    public byte[] getPublicHeaderParams() {
        // The buffer is sized after dataInit has loaded mModel, and pos advances by each field's
        // width so every copy lands directly after the previous one.
        dataInit();
        int pos = 0;
        int sum = getLogSizeSum();
        byte[] buffer = new byte[sum];
        LogUtils.log(TAG, Utils.getFunctionName() + "sum = " + sum);
        buffer[pos++] = dataFormatProtocolVerNum;
        buffer[pos++] = CfgVerNum;
        System.arraycopy(unEncryptIMEI, 0, buffer, pos, IMEI_LENGTH);
        pos += IMEI_LENGTH;
        buffer[pos++] = mModelLength;
        // mModelLength equals mModel.length here because getModelLength ran after getModel in
        // dataInit.
        System.arraycopy(mModel, 0, buffer, pos, mModelLength);
        pos += mModelLength;
        System.arraycopy(SWVersion, 0, buffer, pos, SW_VERSION_LENGTH);
        pos += SW_VERSION_LENGTH;
        System.arraycopy(AccountNumber, 0, buffer, pos, ACCOUNT_NEMBER_LENGTH);
        pos += ACCOUNT_NEMBER_LENGTH;
        System.arraycopy(OperatorsA, 0, buffer, pos, OPERATORS_LENGTH);
        pos += OPERATORS_LENGTH;
        System.arraycopy(OperatorsB, 0, buffer, pos, OPERATORS_LENGTH);
        pos += OPERATORS_LENGTH;
        System.arraycopy(networkingMode, 0, buffer, pos, NETWORKING_MODE_LENGTH);
        pos += NETWORKING_MODE_LENGTH;
        System.arraycopy(uploadTime, 0, buffer, pos, UPLOAD_TIME_LENGTH);
        pos += UPLOAD_TIME_LENGTH;
        System.arraycopy(mLogSizeSum, 0, buffer, pos, LOG_SUM_LENGTH);
        pos += LOG_SUM_LENGTH;
        LogUtils.log(TAG, "**********************************");
        return buffer;
    }

    private void dataInit() {
        // getModel must precede getModelLength; the other steps read independent sources.
        // getAccountStatus's return value is ignored because its effect lives in the byte fields.
        getCfgVerNum();
        getIMEINumber();
        getModel();
        getModelLength();
        getSWVersion();
        getAccountStatus();
        getOperators();
        getNetworkingMode();
        getUploadTime();
    }
}
