package gn.com.android.statistics.database;

public class DBFields
{
	public static final String DB_NAME = "statistics.db";
	public static final String TB_NAME = "tb_statistics";
	public static final int VERSION = 1;
	// 表列
	public static final String ID = "_id";//唯一标识 递增
	public static final String APP_NO = "app_no";//应用组件编号
	public static final String DATA = "data";//版本 + 分隔符 + 数据
	public static final String DATA_SIZE = "data_size";//数据长度
	public static final String TIME = "time";//时间戳

}
