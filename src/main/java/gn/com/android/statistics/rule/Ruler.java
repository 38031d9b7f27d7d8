package gn.com.android.statistics.rule;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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

	public int updateRules(RulesObject rulesObject) {
		boolean isRuleUpdated = false;
		if (rulesObject != null) {
			isRuleUpdated = true;
			editor.putInt("cfg_ver_num",
					rulesObject.getCfgVerNum());
			editor.putInt("kb_per_day", rulesObject.getKbPerDay());
			editor.putInt("mb_max_store",
					rulesObject.getMbMaxStore());
			editor.putInt("mon_expired",
					rulesObject.getMonExpired());
			editor.putString("auth_list",
					rulesObject.getAuthorizedApp());
			editor.commit();
		}
		return isRuleUpdated ? 1 : 0;
	}

	public void resetDataInfoGotten() {
		editor.putString("max_id_gotten", null);
		editor.putInt("data_bytes_gotten", 0);
		editor.commit();
	}

	public String getMaxRowIdGotten() {
		return preferences
				.getString("max_id_gotten", null);
	}

	// 上一次更新规则
	public long getPreviousSyncCfgTime() {
		return preferences.getLong(
				"time_previous_sync_cfg", 0);
	}

	// 上传成功后记录当日上传状态与字节数
	public void setDataInfoIfSuccess() {
		if (!preferences.getBoolean(
				"has_uploaded_today", false)) {
			editor.putBoolean(
					"has_uploaded_today", true);
		}
		int uploadedBytesToday = 0;
		uploadedBytesToday = preferences.getInt(
				"uploaded_bytes_today", 0);
		int dataBytesGotten = 0;
		dataBytesGotten = preferences.getInt(
				"data_bytes_gotten", 0);
		if (dataBytesGotten > 0) {
			editor.putInt(
					"uploaded_bytes_today",
					uploadedBytesToday + dataBytesGotten);
		}
		editor.commit();
	}

	// 第二天
	public void resetAllDataInfoIfNextDay() {
		long todayDate = 0;
		todayDate = preferences.getLong("date_today", 0);
		if (!Utils.isDateToday(todayDate)) {
			editor.putLong("date_today",
					System.currentTimeMillis());
			editor.putBoolean("has_expired_data", true);
			editor.putBoolean(
					"has_uploaded_today", false);
			editor.putInt(
					"uploaded_bytes_today", 0);
			editor.commit();
		}
	}

	public boolean hasExpiredData() {
		return preferences.getBoolean("has_expired_data",
				true);
	}

	public void setNoExpiredData() {
		editor.putBoolean("has_expired_data", false);
		editor.commit();
	}

	public int getUploadedSizeToday() {
		return preferences.getInt(
				"uploaded_bytes_today", 0);
	}

	public boolean hasUploadedToday() {
		return preferences.getBoolean(
				"has_uploaded_today", false);
	}

	public long getTimePreviousUpload() {
		return preferences.getLong(
				"time_previous_upload", 0);
	}

	public void saveMaxIdAndDataSize(String maxId, int dataSize) {
		editor.putString("max_id_gotten", maxId);
		editor.putInt("data_bytes_gotten",
				dataSize);
		editor.putLong("time_previous_upload",
				System.currentTimeMillis() / 1000);
		editor.commit();
	}

	public int getKbPerDay() {
		return preferences.getInt("kb_per_day",
				30);
	}

	public int getMbMaxStore() {
		return preferences.getInt("mb_max_store",
				1);
	}
	
	public int getMonExpired() {
		return preferences.getInt("mon_expired",
				2);
	}

}
