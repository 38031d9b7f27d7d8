/*
 * Maps authorization numbers to package names and answers whether a package is authorized. The
 * constructor loads the list string stored under the auth-list preference key, or five built-in
 * entries when nothing is stored. updateAuthorizedPackageName replaces the in-memory map from a
 * new string but does not write it back to preferences. Lookups scan the map for the package and
 * treat a positive number as authorized.
 */
package gn.com.android.statistics.rule;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gn.com.android.statistics.Constants;
import gn.com.android.statistics.util.LogUtils;
import gn.com.android.statistics.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AuthorizedAppManager {

	public static final String TAG = "AuthorizedAppManager";

	private Context mContext;

	/**
	 * Keyed by authorization number, so a number repeated in the list keeps only its last package.
	 * If the same package appears under two numbers, it resolves to whichever entry hash iteration
	 * reaches first.
	 */
	private Map<Integer, String> mAuthListMap = new HashMap<Integer, String>();

	public AuthorizedAppManager(Context context) {
		mContext = context;
		initAuthorizedPackageName();
	}

	public void initAuthorizedPackageName() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String appNumberAndPackageNameString = sharedPreferences.getString(
				Constants.PreferenceKeys.KEY_AUTH_LIST, null);
		if (appNumberAndPackageNameString != null) {
			LogUtils.log(TAG, "appNumberAndPackageNameString = "
					+ appNumberAndPackageNameString);

			// 认证列表更新后
			parseAuthList(appNumberAndPackageNameString);
		} else {
			// 默认的认证列表
			makeDefaultAuthListMap();
		}
	}

	public void updateAuthorizedPackageName(String appNumberAndPackageName) {
		if (appNumberAndPackageName != null) {
			LogUtils.log(TAG, Utils.getFunctionName() + " packageNameString = "
					+ appNumberAndPackageName);
			parseAuthList(appNumberAndPackageName);
		}
	}

	public boolean hasAuthorize(String pkgName) {
		// Relies on getAppNumber returning 0 for unknown packages, so an entry listed with number
		// 0 or a negative number also counts as unauthorized.
		return pkgName != null && (getAppNumber(pkgName) > 0);
	}

	public int getAppNumber(String packageName) {
        int appNumber = 0;
        if (packageName != null) {
        	Iterator<Map.Entry<Integer, String>> iterator = mAuthListMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> entry = iterator.next();
                String pkgNameString = entry.getValue();
                if (pkgNameString.equals(packageName)) {
                    appNumber = entry.getKey();
                    break;
                }
            }
        }
        return appNumber;
    }

	private void makeDefaultAuthListMap() {
		mAuthListMap.clear();
		mAuthListMap.put(1, "gn.com.android.theme");
		mAuthListMap.put(2, "com.gionee.note");
		mAuthListMap.put(3, "gn.com.voice");
		mAuthListMap.put(4, "com.android.calendar");
		mAuthListMap.put(11, "gn.com.android.statistics.test");
	}

	/**
	 * Input is "$"-separated entries of the form "number,package"; for example "1,a.b$12,c.d"
	 * gives {1→a.b, 12→c.d}. The map is cleared before parsing. An entry without a comma (index 1
	 * out of bounds) or with a non-numeric number, including an empty string, throws and leaves
	 * the map holding only the entries parsed before it.
	 */
	private void parseAuthList(String appNumberAndPackageNameString) {
		String[] authNumberAndPackageNameArray;
		if (appNumberAndPackageNameString != null) {
			authNumberAndPackageNameArray = appNumberAndPackageNameString
					.split("\\$");
			// 先清空认证列表
			mAuthListMap.clear();

			for (int i = 0; i < authNumberAndPackageNameArray.length; i++) {
				String[] authNumberAndPackageName = authNumberAndPackageNameArray[i]
						.split(",");
				int authNumber = Integer.parseInt(authNumberAndPackageName[0]);
				String packageName = authNumberAndPackageName[1];
				mAuthListMap.put(authNumber, packageName);
			}
		}
	}

}
