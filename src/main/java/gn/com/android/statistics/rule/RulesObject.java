/*
 * Holds the five rule values that Ruler.updateRules writes into preferences, with plain setters
 * and getters and no validation.
 */
package gn.com.android.statistics.rule;

/**
 * 规则更新
 * 
 * */
public class RulesObject {
	private int cfgVerNum;
	private int kbPerDay;
	private int mbMaxStore;
	private int monExpired;
	/**
	 * Written unchanged under the auth-list key, so it must follow the
	 * "number,package$number,package" form that AuthorizedAppManager parses; otherwise that parse
	 * throws on the next load.
	 */
	private String authorizedApp;
	
	public RulesObject() {
	}
	
	public RulesObject(int cfgVerNum, int kbPerDay, int mbMaxStore, int monExpired, String authorizedApp) {
		setCfgVerNum(cfgVerNum);
		setKbPerDay(kbPerDay);
		setMbMaxStore(mbMaxStore);
		setMonExpired(monExpired);
		setAuthorizedApp(authorizedApp);
	}

	public void setCfgVerNum(int cfgVerNum) {
		this.cfgVerNum = cfgVerNum;
	}

	public int getCfgVerNum() {
		return this.cfgVerNum;
	}

	public void setKbPerDay(int kbPerDay) {
		this.kbPerDay = kbPerDay;
	}

	public int getKbPerDay() {
		return this.kbPerDay;
	}

	public void setMbMaxStore(int mbMaxStore) {
		this.mbMaxStore = mbMaxStore;
	}

	public int getMbMaxStore() {
		return this.mbMaxStore;
	}

	public void setMonExpired(int monExpired) {
		this.monExpired = monExpired;
	}

	public int getMonExpired() {
		return this.monExpired;
	}

	public void setAuthorizedApp(String authorizedApp) {
		this.authorizedApp = authorizedApp;
	}

	public String getAuthorizedApp() {
		return this.authorizedApp;
	}
}
