package gn.com.android.statistics.aidl;

interface IStatisticsInterface {
    boolean getUserImprovementState();
    boolean setUserImprovementState(boolean state);
    int getDataSize(out int[] number);
    boolean isHasAuthorize(String packagename);
    void WriteStatistisMessage(String packagename, String versionName, String message);
}
