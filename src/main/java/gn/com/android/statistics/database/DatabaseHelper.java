/*
 * Opens the local SQLite store and, when it is first created, builds its one table of statistics
 * rows with columns for an auto-incrementing id, app number, data text, data size and time.
 */
package gn.com.android.statistics.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

//本地数据库, 表 DBFields.TB_NAME
public class DatabaseHelper extends SQLiteOpenHelper
{
	public DatabaseHelper(Context context, String name, CursorFactory factory, int version)
	{
		// The base class defers creating or opening the file until the database is first asked
		// for, and onCreate runs then.
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// AUTOINCREMENT: _id 随每次插入递增, 删除后也不复用
		db.execSQL("CREATE TABLE " + DBFields.TB_NAME + " (" + DBFields.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DBFields.APP_NO + " INTEGER, " + DBFields.DATA + " TEXT, " + DBFields.DATA_SIZE + " INTEGER, "
				+ DBFields.TIME + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
