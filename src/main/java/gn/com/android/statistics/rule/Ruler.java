/*
 * Stores upload rules and daily upload bookkeeping in the default shared preferences, using one
 * editor created in the constructor. Each writer stages its values and commits, so it also
 * persists anything else still staged on the shared editor. Readers return fixed defaults when a
 * key was never written. setDataInfoIfSuccess adds the byte count saved by saveMaxIdAndDataSize to
 * today's total, and resetDataInfoGotten clears that count, so a success recorded after a reset
 * adds nothing.
 */
package gn.com.android.statistics.rule;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gn.com.android.statistics.Constants;
import gn.com.android.statistics.util.Utils;

/**
 * 用于管理规则的更新与使用
 * */
public class Ruler {
	public static final String TAG = "Ruler";

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	public Ruler(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
	}

	/**
	 * Copies all five rule values, including the auth list string that AuthorizedAppManager parses
	 * from the same key when it is constructed. Returns 1 when the values are written and 0 for a
	 * null object.
	 */
	public int updateRules(RulesObject rulesObject) {
		boolean isRuleUpdated = false;
		if (rulesObject != null) {
			isRuleUpdated = true;
			editor.putInt(Constants.PreferenceKeys.KEY_CFG_VER_NUMBER,
					rulesObject.getCfgVerNum());
			editor.putInt(Constants.PreferenceKeys.KEY_KB_PER_DAY, rulesObject.getKbPerDay());
			editor.putInt(Constants.PreferenceKeys.KEY_MB_MAX_STORE,
					rulesObject.getMbMaxStore());
			editor.putInt(Constants.PreferenceKeys.KEY_MON_EXPIRED,
					rulesObject.getMonExpired());
			editor.putString(Constants.PreferenceKeys.KEY_AUTH_LIST,
					rulesObject.getAuthorizedApp());
			editor.commit();
		}
		return isRuleUpdated ? 1 : 0;
	}

	public void resetDataInfoGotten() {
		editor.putString(Constants.PreferenceKeys.KEY_MAX_ID_GOTTEN, null);
		editor.putInt(Constants.PreferenceKeys.KEY_DATA_BYTES_GOTTEN, 0);
		editor.commit();
	}

	public String getMaxRowIdGotten() {
		return preferences
				.getString(Constants.PreferenceKeys.KEY_MAX_ID_GOTTEN, null);
	}

	// 上一次更新规则
	public long getPreviousSyncCfgTime() {
		return preferences.getLong(
				Constants.PreferenceKeys.KEY_TIME_PREVIOUS_SYNC_CFG, 0);
	}

	// 上传成功后记录当日上传状态与字节数
	public void setDataInfoIfSuccess() {
		if (!preferences.getBoolean(
				Constants.PreferenceKeys.KEY_HAS_UPLOADED_TODAY, false)) {
			editor.putBoolean(
					Constants.PreferenceKeys.KEY_HAS_UPLOADED_TODAY, true);
		}
		int uploadedBytesToday = preferences.getInt(
				Constants.PreferenceKeys.KEY_UPLOADED_BYTES_TODAY, 0);
		int dataBytesGotten = preferences.getInt(
				Constants.PreferenceKeys.KEY_DATA_BYTES_GOTTEN, 0);
		if (dataBytesGotten > 0) {
			// For example, 100 bytes already counted today plus 40 gotten stores 140. A zero or
			// negative gotten count leaves the total unchanged.
			editor.putInt(
					Constants.PreferenceKeys.KEY_UPLOADED_BYTES_TODAY,
					uploadedBytesToday + dataBytesGotten);
		}
		editor.commit();
	}

	// 第二天
	public void resetAllDataInfoIfNextDay() {
		long todayDate = preferences.getLong(Constants.PreferenceKeys.KEY_DATE_TODAY, 0);
		// A stored 0 (never set) counts as not today, so the first call also starts a new day. On
		// a new day the date is stamped in milliseconds, the expired-data flag is set to true, and
		// today's upload flag and byte count are reset.
		if (!Utils.isDateToday(todayDate)) {
			editor.putLong(Constants.PreferenceKeys.KEY_DATE_TODAY,
					System.currentTimeMillis());
			editor.putBoolean(Constants.PreferenceKeys.KEY_HAS_EXPIRED_DATA, true);
			editor.putBoolean(
					Constants.PreferenceKeys.KEY_HAS_UPLOADED_TODAY, false);
			editor.putInt(
					Constants.PreferenceKeys.KEY_UPLOADED_BYTES_TODAY, 0);
			editor.commit();
		}
	}

	public boolean hasExpiredData() {
		// Defaults to true, so expired data is reported until setNoExpiredData has been called.
		return preferences.getBoolean(Constants.PreferenceKeys.KEY_HAS_EXPIRED_DATA,
				true);
	}

	public void setNoExpiredData() {
		editor.putBoolean(Constants.PreferenceKeys.KEY_HAS_EXPIRED_DATA, false);
		editor.commit();
	}

	public int getUploadedSizeToday() {
		return preferences.getInt(
				Constants.PreferenceKeys.KEY_UPLOADED_BYTES_TODAY, 0);
	}

	public boolean hasUploadedToday() {
		return preferences.getBoolean(
				Constants.PreferenceKeys.KEY_HAS_UPLOADED_TODAY, false);
	}

	public long getTimePreviousUpload() {
		return preferences.getLong(
				Constants.PreferenceKeys.KEY_TIME_PREVIOUS_UPLOAD, 0);
	}

	public void saveMaxIdAndDataSize(String maxId, int dataSize) {
		editor.putString(Constants.PreferenceKeys.KEY_MAX_ID_GOTTEN, maxId);
		editor.putInt(Constants.PreferenceKeys.KEY_DATA_BYTES_GOTTEN,
				dataSize);
		// Stored in seconds, unlike the millisecond date stamp that the day check uses.
		editor.putLong(Constants.PreferenceKeys.KEY_TIME_PREVIOUS_UPLOAD,
				System.currentTimeMillis() / 1000);
		editor.commit();
	}

	public int getKbPerDay() {
		// Unset rule values default to 30 here and to 1 and 2 in the next two getters.
		return preferences.getInt(Constants.PreferenceKeys.KEY_KB_PER_DAY,
				30);
	}

	public int getMbMaxStore() {
		return preferences.getInt(Constants.PreferenceKeys.KEY_MB_MAX_STORE,
				1);
	}
	
	public int getMonExpired() {
		return preferences.getInt(Constants.PreferenceKeys.KEY_MON_EXPIRED,
				2);
	}

}
