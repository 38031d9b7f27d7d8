/*
 * Exposes one SQLite statistics table through a content URI, using a database helper built in
 * onCreate. The URI matcher tells the whole-table path "item" from the single-row path "item/#".
 * For the single-row form, delete and query limit the caller's selection to the parsed row id.
 * Insert returns the new row's URI, and both insert and delete notify observers. Each call fetches
 * the db field again from the helper, so no open handle is carried between calls.
 */
package gn.com.android.statistics.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import gn.com.android.statistics.Constants;
import gn.com.android.statistics.util.LogUtils;

//本地dbProvider
public class MyContentProvider extends ContentProvider
{
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + Constants.URI.AUTHORITY + "/item");
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int ITEMS = 1;
	private static final int ITEM = 2;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private static final String TAG = "MyContentProvider";
	
	/**
	 * Registered once per class load; any URI that is neither path falls to the default branch and
	 * throws.
	 */
	static
	{
		uriMatcher
				.addURI(Constants.URI.AUTHORITY, "item", ITEMS);
		uriMatcher.addURI(Constants.URI.AUTHORITY, "item/#", ITEM);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		db = dbHelper.getWritableDatabase();
		int count = -1;
		switch (uriMatcher.match(uri))
		{
		case ITEMS:
			count = db.delete(DBFields.TB_NAME, selection, selectionArgs);
			break;

		case ITEM:
			long id = ContentUris.parseId(uri);
			// For example, ".../item/5" with selection "time<100" gives the clause "_id=5 AND
			// time<100"; an empty or null selection leaves just "_id=5".
			String where = DBFields.ID + "=" + id;
			if (selection != null && !"".equals(selection))
			{
				where = where + " AND " + selection;
			}
			count = db.delete(DBFields.TB_NAME, where, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("未知Uri:" + uri);
		}
		// Observers are notified with the URI as passed in, even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		db = dbHelper.getWritableDatabase();
		long rowId = db.insert(DBFields.TB_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure, so only a positive id produces a URI;
		// callers treat a null result as a failed insert.
		if (rowId > 0)
		{
			Uri retUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(retUri, null);
			return retUri;
		}
		return null;
	}

	@Override
	public boolean onCreate()
	{
		try
		{
			dbHelper = new DatabaseHelper(getContext(), DBFields.DB_NAME, null,
					DBFields.VERSION);
		} catch (Exception e)
		{
			LogUtils.log(TAG, "Can not create DatabaseHelper:" + e);
			// Returning false reports that the provider failed to start; the exception is logged,
			// not rethrown.
			return false;
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		switch (uriMatcher.match(uri))
		{
		case ITEMS:
			cursor = db.query(DBFields.TB_NAME, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;

		case ITEM:
			long id = ContentUris.parseId(uri);
			String where = DBFields.ID + "=" + id;
			if (selection != null && !"".equals(selection))
			{
				where = where + " AND " + selection;
			}
			cursor = db.query(DBFields.TB_NAME, projection, where, selectionArgs,
					null, null, sortOrder);
			break;

		default:
			throw new IllegalArgumentException("未知Uri:" + uri);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		// No rows are ever changed through this provider; stored records are only inserted, read
		// and deleted.
		return 0;
	}
}
