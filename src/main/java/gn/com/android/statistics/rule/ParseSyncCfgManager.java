/*
 * Extracts configuration fields from a fixed binary layout: a one-byte version, a two-byte upload
 * size, a one-byte local store size, a one-byte clear-data month count, a two-byte length, then
 * that many bytes of authorization list. parseCfgData takes raw bytes. parseCfgDataFromStream
 * first reads the stream to its end, runs it through the cipher helper and decompresses it. Both
 * fill the same field arrays, and the getters convert those to numbers or a string, so the getters
 * only reflect data after a parse call.
 */
package gn.com.android.statistics.rule;

import android.content.Context;

import gn.com.android.statistics.util.ByteUtil;
import gn.com.android.statistics.util.GioneeRC4;
import gn.com.android.statistics.util.LogUtils;
import gn.com.android.statistics.util.UnGZIP;
import gn.com.android.statistics.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ParseSyncCfgManager {
	public static final String TAG = "ParseSyncCfgManager";
	
	public static final int CFG_VER_NUMBER_LENGTH  = 1;
	public static final int CFG_GPRS_UPLOAD_SIZE_LEN  = 2;
	public static final int CFG_MAX_LOCAL_STORE_SIZE = 1;
    public static final int CFG_CLEAR_DATA_BEFORE_MONTHS = 1;
    public static final int CFG_AUTH_LIST_COUNT_LEN = 2;
		
	private Context mContext;
	/**
	 * Each array is sized from its length constant and overwritten in place by every parse, so
	 * values from an earlier parse remain if a later one throws partway through.
	 */
	final byte[] CfgVERNumber = new byte[CFG_VER_NUMBER_LENGTH];
	final byte[] CfgMaxGPRSUploadSize = new byte[CFG_GPRS_UPLOAD_SIZE_LEN];
	final byte[] CfgMaxLocalStoreSize = new byte[CFG_MAX_LOCAL_STORE_SIZE];
	final byte[] CfgClearDataBeforeMonths = new byte[CFG_CLEAR_DATA_BEFORE_MONTHS];
	final byte[] AuthListLen = new byte[CFG_AUTH_LIST_COUNT_LEN];
	byte[] AuthList = null;

	public ParseSyncCfgManager(Context context) {
		this.mContext = context;
	}
	
	public void parseCfgData(byte[] data) throws Exception {
		LogUtils.log(TAG, Utils.getFunctionName() + " => enter: data.length = " + data.length);
		int localPos = 0;
		
		// Offsets are: version at 0, upload size at 1–2, store size at 3, months at 4, list length
		// at 5–6, list from 7. The plain increments assume the one-byte constants stay 1, so
		// changing one of those constants also needs its matching increment changed.
		System.arraycopy(data, localPos, CfgVERNumber, 0, CFG_VER_NUMBER_LENGTH);
		localPos++;
		System.arraycopy(data, localPos, CfgMaxGPRSUploadSize, 0, CFG_GPRS_UPLOAD_SIZE_LEN);
		localPos += CFG_GPRS_UPLOAD_SIZE_LEN;
		System.arraycopy(data, localPos, CfgMaxLocalStoreSize, 0, CFG_MAX_LOCAL_STORE_SIZE);
		localPos++;
		System.arraycopy(data, localPos, CfgClearDataBeforeMonths, 0, CFG_CLEAR_DATA_BEFORE_MONTHS);
		localPos++;
		System.arraycopy(data, localPos, AuthListLen, 0, CFG_AUTH_LIST_COUNT_LEN);
		localPos += CFG_AUTH_LIST_COUNT_LEN;

		int lenAuthList = ByteUtil.bytesToInt(AuthListLen);
		// A list length larger than the bytes left after offset 7 makes arraycopy throw
		// IndexOutOfBoundsException. Input shorter than 7 bytes throws the same way at an earlier
		// copy.
		AuthList = new byte[lenAuthList];
		System.arraycopy(data, localPos, AuthList, 0, lenAuthList);
		
		LogUtils.log(TAG, Utils.getFunctionName() + "leave =>");
	}

	public void parseCfgDataFromStream(InputStream inputStream) throws Exception {
		LogUtils.log(TAG, Utils.getFunctionName());
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			// Reads one byte at a time until read returns -1, buffering the whole payload before
			// decoding it.
			while (true) {
				int ret = inputStream.read();
				if (ret ==-1) {
					break;
				}
				byteArrayOutputStream.write(ret);
			}
			byteArrayOutputStream.flush();
			byte[] cfgData = byteArrayOutputStream.toByteArray();
			byte[] cfgDataDecrypted = GioneeRC4.code(cfgData);
			byte[] cfgDataDecompressed = UnGZIP.decompress(cfgDataDecrypted);
		
			int localPos = 0;
		
			System.arraycopy(cfgDataDecompressed, localPos, CfgVERNumber, 0, CFG_VER_NUMBER_LENGTH);
			localPos++;
			System.arraycopy(cfgDataDecompressed, localPos, CfgMaxGPRSUploadSize, 0, CFG_GPRS_UPLOAD_SIZE_LEN);
			localPos += CFG_GPRS_UPLOAD_SIZE_LEN;
			System.arraycopy(cfgDataDecompressed, localPos, CfgMaxLocalStoreSize, 0, CFG_MAX_LOCAL_STORE_SIZE);
			localPos++;
			System.arraycopy(cfgDataDecompressed, localPos, CfgClearDataBeforeMonths, 0, CFG_CLEAR_DATA_BEFORE_MONTHS);
			localPos++;
			System.arraycopy(cfgDataDecompressed, localPos, AuthListLen, 0, CFG_AUTH_LIST_COUNT_LEN);
			localPos += CFG_AUTH_LIST_COUNT_LEN;

			int lenAuthList = ByteUtil.bytesToInt(AuthListLen);
			AuthList = new byte[lenAuthList];
			System.arraycopy(cfgDataDecompressed, localPos, AuthList, 0, lenAuthList);
		
			LogUtils.log(TAG, Utils.getFunctionName() + "leave =>");
		} finally {
			// Closes the caller's stream whether decoding succeeds or throws.
			inputStream.close();
		}
		byteArrayOutputStream.close();
	}
	
	public int getCfgVERNumber() {
		return ByteUtil.bytesToInt(CfgVERNumber);
	}
	
	public int getCfgMaxGPRSUploadSize() {
		return ByteUtil.bytesToInt(CfgMaxGPRSUploadSize);
	}
	
	public int getCfgMaxLocalStoreSize() {
		return ByteUtil.bytesToInt(CfgMaxLocalStoreSize);
	}
	
	public int getCfgClearDataBeforeMonths() {
		return ByteUtil.bytesToInt(CfgClearDataBeforeMonths);
	}
	
	public String getAuthList() {
		// Decodes with the platform default charset, and returns null until a parse has set the
		// list.
		return AuthList == null ? null : new String(AuthList);
	}
}
