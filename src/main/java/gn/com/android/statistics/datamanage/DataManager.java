/*
 * Queues statistics records as rows in the local provider table and turns them into upload
 * payloads. addData stores a row, trims the oldest rows once the storage cap is passed, and
 * signals the caller's handler. getDataBytes uses Ruler state to apply the upload interval,
 * expiry, network type and daily mobile quota. It then picks the rows from the first one up to a
 * chosen id, serializes them and saves that highest id in the Ruler. prepareData puts the public
 * header in front of those bytes, compresses the result and encodes it. One static lock serializes
 * inserts and deletes across instances.
 */
package gn.com.android.statistics.datamanage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.gionee.account.aidl.GNAccountInterface;

import gn.com.android.statistics.Constants;
import gn.com.android.statistics.database.DBFields;
import gn.com.android.statistics.database.MyContentProvider;
import gn.com.android.statistics.datamanage.header.PublicHeaderParamsManager;
import gn.com.android.statistics.rule.Ruler;
import gn.com.android.statistics.util.ByteUtil;
import gn.com.android.statistics.util.GioneeRC4;
import gn.com.android.statistics.util.LogUtils;
import gn.com.android.statistics.util.UnGZIP;
import gn.com.android.statistics.util.Utils;

public class DataManager
{
	public static final String TAG = "DataManager";
	private Context context = null;
	private int networkType = -1;
	private PublicHeaderParamsManager mPublicHeaderParamsManager = null;
	private Ruler ruler = null;
	private GNAccountInterface mGnAccountInterface = null;
	/**
	 * Static so every instance shares it; the insert and the following trim run as one step with
	 * respect to deleteByMaxRowId.
	 */
	private static final byte[] mWriteLock = new byte[0];
	private static final int KB_UPLOAD_ONCE = 10 * Constants.DataFormat.KB;//10k
	private static final int KB_UPLOAD_ONCE_WIFI = 100 * Constants.DataFormat.KB;//100k
	/**
	 * Matches the per-row layout in addAllDataToByteArray: 1 byte app number + 4 bytes time + 2
	 * bytes length = 7.
	 */
	private static final int OTHER_FIELDS_SIZE = 7;//其他字段应用编号(1个字节)、信息长度(两个字节)、时间戳(4个字节)

	//=========================规则的值===========================//
	private int kbPerDay;//上传每天最大上传流量
	private int mbMaxStore;//本地数据库最大存储流量
	private int monExpired;//过期时间
	//=========================规则的值===========================//

	//==================配置参数=============================//
	private static final int TIME_INTERVAL_TO_PREVIOUS_UPLOAD = 5;
	//==================配置参数=============================//

	public DataManager(Context context, Ruler rule)
	{
		this.context = context;
		mPublicHeaderParamsManager = new PublicHeaderParamsManager(context);
		ruler = rule;
		// The limits are copied into fields only here and in getRulesValues, so later rule changes
		// need another getRulesValues call.
		ruler.resetAllDataInfoIfNextDay();//设置gotten dataSum
		getRulesValues(ruler);//规则的值
		checkIfDeleted(ruler);//检查maxId是否被删除，用于重置ruler中的gotten dataSum
	}

	public void setGNAccountInterface(GNAccountInterface accountInterface)
	{
		mGnAccountInterface = accountInterface;
		mPublicHeaderParamsManager.setGNAccountInterface(mGnAccountInterface);
	}


	/**
	 * 添加待上传的统计数据到数据库
	 * @param appNumber 应用程序编号
	 * @param cmd 版本
	 * @param data 需要上传的数据
	 * @param timeStamp 例如：1409529599871(/1000 = 1409529599)
	 * @param handler
	 * @return 插入成功返回1，否则返回0
	 * 每条信息占用空间 = 7+data.length。
	 */
	public int addData(int appNumber, String cmd, String data, long timeStamp, Handler handler)
	{
		// DATA_SIZE is the byte count of this combined string in the platform default charset, not
		// its character count; addAllDataToByteArray copies exactly that many bytes.
		data = cmd + '￥' + data;
		ContentValues values = new ContentValues();
		values.put(DBFields.APP_NO, appNumber);
		values.put(DBFields.DATA, data); // 为了后面得到全部数据时，直接传输，不用进行data.getBytes..或data.t..了
		values.put(DBFields.DATA_SIZE, data.getBytes().length);
		values.put(DBFields.TIME, timeStamp);

		synchronized (mWriteLock)
		{
			if (context.getContentResolver().insert(MyContentProvider.CONTENT_URI, values) != null)
			{
				Cursor cursor = context.getContentResolver().query(MyContentProvider.CONTENT_URI, null, null, null,
						null);
				// 超过本地最大存储时，删除最早的数据
				String maxId = getMaxStoreRowId(cursor);
				if (cursor != null)
					cursor.close();
				if (maxId != null)
					deleteByMaxRowId(maxId);
				// The handler must be non-null; a message is sent after every successful insert.
				Message msg = Message.obtain();
				msg.what = Constants.Message.CHECK_UPLOAD;//每次插入一条记录的时候，点火
				handler.sendMessage(msg);

				return 1;
			}
		}
		return 0;
	}

	/**
	 * 获取Post上来的统计数据+公共数据字段
	 * @return dataBytes
	 */
	public byte[] prepareData()
	{
		byte[] messageSumArray = getDataBytes();
		byte[] postData = null;
		if (messageSumArray != null)
		{
			int messageSumLength = messageSumArray.length;
			byte[] publicParamsArray = mPublicHeaderParamsManager.getPublicHeaderParams();
			int publicParamsArrayLength = publicParamsArray.length;

			LogUtils.log(TAG, Utils.getFunctionName() + "MessegeSum = " + messageSumLength
					+ " paramsLen = " + publicParamsArrayLength);
			if (publicParamsArrayLength >= 0 && messageSumLength >= 0)
			{
				// The payload is laid out as header bytes followed by the serialized rows, then
				// compressed, then encoded; the result is null when getDataBytes returns null.
				byte[] retBytesArr = new byte[publicParamsArrayLength + messageSumLength];
				System.arraycopy(publicParamsArray, 0, retBytesArr, 0, publicParamsArrayLength);
				System.arraycopy(messageSumArray, 0, retBytesArr, publicParamsArrayLength, messageSumLength);
				byte[] zipArray = UnGZIP.compressToByte(retBytesArr);//压缩
				postData = GioneeRC4.code(zipArray);//加密
			}
		}
		return postData;
	}

	public boolean getLoginStatus()
	{
		return mPublicHeaderParamsManager.getAccountStatus();
	}

	/**
	 * 计算整个数据表需要占用的存储空间
	 * 
	 * @param cursor
	 * @return int 存储空间
	 */
	private int getDataSize(Cursor cursor)
	{
		int dataSize = 0;
		// Each row counts as DATA_SIZE plus 7. Two rows of 10 and 20 data bytes give 17 + 27 = 44.
		if (cursor != null && cursor.getCount() > 0)
		{
			if (cursor.moveToFirst())
				do
				{
					int dataBytesCount = cursor.getShort(cursor.getColumnIndex(DBFields.DATA_SIZE));
					int oneMsgSize = dataBytesCount + OTHER_FIELDS_SIZE;
					dataSize += oneMsgSize;
				} while (cursor.moveToNext());
		}
		return dataSize;
	}

	/**
	 * 从头至尾遍历cursor,将过期的将maxExpiredId拿到手，用于进行后面删除
	 * @param cursor
	 * @return 最大过期id
	 */
	private String getMaxExpiredRowId(Cursor cursor)
	{
		// This relies on rows arriving in ascending id and time order. Given ids 3, 4, 5 where row
		// 5 is the first unexpired one, it returns "4". If every row is expired, it returns the
		// last id.
		String maxExpiredId = null;
		if (cursor != null && cursor.getCount() > 0)
		{
			if (cursor.moveToFirst())//从第一读起
				do
				{
					String expiredId = cursor.getString(cursor.getColumnIndex(DBFields.ID));
					long timeCreateOrWritten = cursor.getLong(cursor.getColumnIndex(DBFields.TIME));
					if (Utils.isDateExpired(timeCreateOrWritten, monExpired))
					{
						maxExpiredId = expiredId;
					} else
					{
						maxExpiredId = String.valueOf(Long.parseLong(expiredId) - 1);
						break;
					}
				} while (cursor.moveToNext());//逐行读取
		}
		// "0" means the very first row (id 1) was unexpired, so there is nothing to delete.
		if (maxExpiredId != null && maxExpiredId.equals("0"))
			maxExpiredId = null;
		return maxExpiredId;
	}

	private String getMaxStoreRowId(Cursor cursor)
	{
		int allDataSize = getDataSize(cursor);
		// Rows are dropped from the oldest onward. If the total is 30 bytes over the cap and the
		// first rows take 17 bytes each, the loop stops after the second row (34 ≥ 30) and returns
		// that row's id.
		if (allDataSize <= mbMaxStore * Constants.DataFormat.MB)
		{
			return null;
		} else
		{
			int deleteSize = 0;
			String deleteId = null;
			if (cursor != null && cursor.getCount() > 0)
			{
				if (cursor.moveToFirst())
					do
					{
						String rowId = cursor.getString(cursor.getColumnIndex(DBFields.ID));
						int dataBytesCount = cursor.getShort(cursor.getColumnIndex(DBFields.DATA_SIZE));
						int oneMsgSize = dataBytesCount + OTHER_FIELDS_SIZE;
						deleteSize += oneMsgSize;
						deleteId = rowId;
						if (allDataSize - deleteSize <= mbMaxStore * Constants.DataFormat.MB)
							break;
					} while (cursor.moveToNext());//逐行读取
			}
			return deleteId;
		}
	}

	/**
	 * Returns the highest id whose running total stays within maxSize. With maxSize 40 and rows 1,
	 * 2, 3 of 17 bytes each, the total reaches 51 at row 3, so it returns "2". If the limit is
	 * never crossed, it returns the last id.
	 */
	private String getSpecifiedSizeRowId(Cursor cursor, int maxSize)
	{
		String deleteId = null;
		if (cursor != null && cursor.getCount() > 0)
		{
			if (cursor.moveToFirst())
			{
				int deleteSize = 0;
				do
				{
					String rowId = cursor.getString(cursor.getColumnIndex(DBFields.ID));
					int dataBytesCount = cursor.getShort(cursor.getColumnIndex(DBFields.DATA_SIZE));
					int oneMsgSize = dataBytesCount + OTHER_FIELDS_SIZE;
					deleteSize += oneMsgSize;
					deleteId = rowId;
					if (deleteSize > maxSize)
					{
						deleteId = String.valueOf(Long.parseLong(rowId) - 1);
						break;
					}
				} while (cursor.moveToNext());//逐行读取
			}
		}
		// A result of "0" means the first row alone exceeds maxSize.
		if (deleteId != null && deleteId.equals("0"))
			deleteId = null;
		return deleteId;
	}

	/**
	 * 根据最大id，去删除符合条件的数据
	 * @param maxId，最大id
	 * @return 所删除的条数
	 */
	public int deleteByMaxRowId(String maxId)
	{
		int deleteNum = 0;
		try
		{
			synchronized (mWriteLock)
			{
				// Removes every row with id up to and including maxId; on an exception the error
				// is logged and 0 is returned.
				deleteNum = context.getContentResolver().delete(MyContentProvider.CONTENT_URI,
						DBFields.ID + "<=" + maxId, null);
			}
		} catch (Exception e)
		{
			LogUtils.log(TAG, Utils.getFunctionName() + "failed:" + e);
		}
		return deleteNum;
	}

	/**
	 * 从数据取出待上传的统计信息
	 * @return byte[]类型的所有待传数据
	 */
	public byte[] getDataBytes()
	{
		//=================上传时间间隔======================
		long previousUploadTime = ruler.getTimePreviousUpload();
		long currentTime = System.currentTimeMillis() / 1000;

		// A stored time of 0 means no earlier upload is recorded, so the interval check is
		// skipped.
		if (previousUploadTime != 0
				&& ((currentTime - previousUploadTime) < TIME_INTERVAL_TO_PREVIOUS_UPLOAD))
		{
			LogUtils.log(TAG, Utils.getFunctionName() + "time internal < 5s");
			return null;
		}
		//=================上传时间间隔======================

		Cursor cursor = context.getContentResolver().query(MyContentProvider.CONTENT_URI, null, null, null, null);

		if (cursor == null || cursor.getCount() == 0)
		{
			if (cursor != null)
				cursor.close();
			LogUtils.log(TAG, Utils.getFunctionName() + "cursor == null or its count == 0");
			return null;
		} else
		{
			LogUtils.log(TAG, Utils.getFunctionName() + "cursor.getCount() = " + cursor.getCount());
		}

		boolean hasExpiredData = ruler.hasExpiredData();//检测是否有过期的数据
		if (hasExpiredData)
		{
			String maxExpiredId = getMaxExpiredRowId(cursor);//查找过期的最大id
			if (maxExpiredId != null)
			{
				int deletedCount = deleteByMaxRowId(maxExpiredId);
				if (deletedCount > 0)//删除了有过期数据
				{
					ruler.setNoExpiredData();//规则中不需要再次检测
				}
				if (cursor != null)
					cursor.close();
				// Queried again because the old cursor still holds the rows that were just
				// deleted.
				cursor = context.getContentResolver().query(MyContentProvider.CONTENT_URI, null, null, null, null);
				if (cursor == null)
					return null;
			} else
			{
				// Clearing the flag here keeps later calls from scanning again until the Ruler
				// flags expired data.
				ruler.setNoExpiredData();//因指针走完，没有数据或数据没过期
			}
		}

		// 删除动作结束后，计算出最大的上传的ID和数据字节大小
		int allDataSize = getDataSize(cursor);
		if (allDataSize == 0)
		{
			if (cursor != null)
				cursor.close();
			LogUtils.log(TAG, Utils.getFunctionName() + "allDataSize =  " + allDataSize);
			return null;
		}
		String maxRowIdGotten = null;
		if (cursor != null && cursor.moveToLast())
			maxRowIdGotten = cursor.getString(cursor.getColumnIndex(DBFields.ID));

		LogUtils.log(TAG, Utils.getFunctionName() + "allDataSize =  " + allDataSize);
		//=========================================构建对应发布上的数据=========================================
		byte[] retData = null;
		networkType = Utils.getNetworkType(context);//获取当前联网方式
		if (networkType == ConnectivityManager.TYPE_MOBILE)//移动网络
		{
			int uploadedSizeToday = ruler.getUploadedSizeToday();
			// Today's quota minus the bytes already sent. With kbPerDay 50 and 20 KB already sent,
			// 30 KB remain.
			int remainedData = kbPerDay * Constants.DataFormat.KB - uploadedSizeToday;
			if (uploadedSizeToday >= kbPerDay * Constants.DataFormat.KB)//今天上传的Byte数超过了最大值，不上传
			{
				if (cursor != null)
					cursor.close();
				LogUtils.log(TAG, Utils.getFunctionName() + "have reached the sum uploaded today...");
				return null;
			}

			// Batches under 10 KB go out only if nothing has been uploaded today, which holds back
			// small trickles.
			if (allDataSize < KB_UPLOAD_ONCE)
			{
				boolean hasUploadedToday = ruler.hasUploadedToday();
				if (hasUploadedToday)//今天已经发布过
				{
					if (cursor != null)
						cursor.close();
					LogUtils.log(TAG, Utils.getFunctionName()
							+ "hava uploaded once today, data is less than min upload size(" + KB_UPLOAD_ONCE / Constants.DataFormat.KB + "k)");
					return null;
				} else
				{
					retData = addAllDataToByteArray(cursor, allDataSize);
					ruler.saveMaxIdAndDataSize(maxRowIdGotten, allDataSize);//此次发布上的最大id
				}
			} else if (allDataSize <= remainedData)
			{
				retData = addAllDataToByteArray(cursor, allDataSize);
				ruler.saveMaxIdAndDataSize(maxRowIdGotten, allDataSize);
			} else
			{
				if (remainedData >= KB_UPLOAD_ONCE)
				{
					// Takes only the leading rows that fit in the remaining quota, then queries
					// again so the size and payload cover just those rows.
					String maxId = getSpecifiedSizeRowId(cursor, remainedData);
					if (cursor != null)
						cursor.close();
					cursor = context.getContentResolver().query(MyContentProvider.CONTENT_URI, null, DBFields.ID + "<="
							+ maxId, null, null);
					maxRowIdGotten = maxId;
					allDataSize = getDataSize(cursor);
					retData = addAllDataToByteArray(cursor, allDataSize);
					ruler.saveMaxIdAndDataSize(maxRowIdGotten, allDataSize);
				} else
				{
					if (cursor != null)
						cursor.close();
					LogUtils.log(TAG, Utils.getFunctionName()
							+ "The remaining amount is less than min upload-size, don't upload.");
					return null;
				}
			}
		} else if (networkType == ConnectivityManager.TYPE_WIFI)
		{
			if (allDataSize < KB_UPLOAD_ONCE)
			{
				boolean hasUploadedToday = ruler.hasUploadedToday();
				if (hasUploadedToday)//今天已经发布过
				{
					if (cursor != null)
						cursor.close();
					LogUtils.log(TAG, Utils.getFunctionName()
							+ "wifi: hava uploaded once today, data is less than min upload size(" + KB_UPLOAD_ONCE / Constants.DataFormat.KB + "k)");
					return null;
				} else
				{
					retData = addAllDataToByteArray(cursor, allDataSize);
					ruler.saveMaxIdAndDataSize(maxRowIdGotten, 0);
				}
			} else if (allDataSize <= KB_UPLOAD_ONCE_WIFI)
			{
				retData = addAllDataToByteArray(cursor, allDataSize);
				ruler.saveMaxIdAndDataSize(maxRowIdGotten, 0);
			} else
			{
				// Same prefix selection as the mobile branch, but bounded by the fixed 100 KB
				// limit.
				String maxId = getSpecifiedSizeRowId(cursor, KB_UPLOAD_ONCE_WIFI);
				if (cursor != null)
					cursor.close();
				cursor = context.getContentResolver().query(MyContentProvider.CONTENT_URI, null, DBFields.ID + "<="
						+ maxId, null, null);
				maxRowIdGotten = maxId;
				allDataSize = getDataSize(cursor);
				retData = addAllDataToByteArray(cursor, allDataSize);
				ruler.saveMaxIdAndDataSize(maxRowIdGotten, 0);
			}
		} else//没网
		{
			if (cursor != null)
				cursor.close();
			LogUtils.log(TAG, Utils.getFunctionName() + "no network or unknown network...");
			return null;
		}
		if (cursor != null)
			cursor.close();
		return retData;
	}

	/**
	 * 获取当前数据表数据的总量
	 * @param length 数据条数(int型数组第一个元素)
	 * @return 总量(Byte)
	 */
	public int getDataBytesSize(int[] length)
	{
		// The optional length array is an out-parameter: its first element receives the row count,
		// or 0 when the query returns no cursor.
		Cursor cursor = context.getContentResolver().query(MyContentProvider.CONTENT_URI, null, null, null, null);
		int dataSize = 0;
		if (cursor == null)
		{
			if (length != null)
				length[0] = 0;
		} else
		{
			if (length != null)
				length[0] = cursor.getCount();
			dataSize = getDataSize(cursor);
			if (cursor != null)
				cursor.close();
		}
		return dataSize;
	}

	/**
	 * 从cursor游标，得到所有的数据并添加到byte数组
	 * 
	 * @param cursor
	 * @param messageSumSize
	 * @return byte[]
	 */
	private byte[] addAllDataToByteArray(Cursor cursor, int messageSumSize)
	{
		LogUtils.log(TAG, Utils.getFunctionName() + "messageSumSize = " + messageSumSize);
		// The row count in the header is cast to short.
		mPublicHeaderParamsManager.setStatisticsDataSum((short) cursor.getCount());
		byte[] allData = new byte[messageSumSize];
		int localPos = 0;
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
		{
			do
			{
				byte appNo = (byte) cursor.getInt(cursor.getColumnIndex(DBFields.APP_NO));
				String data = cursor.getString(cursor.getColumnIndex(DBFields.DATA));
				short dataSize = (short) cursor.getInt(cursor.getColumnIndex(DBFields.DATA_SIZE));
				long tmpTime = cursor.getLong(cursor.getColumnIndex(DBFields.TIME));
				// TIME is kept in milliseconds but sent as 4 bytes of whole seconds. The app
				// number is cut to one byte and the length to two, so each row takes 7 + dataSize
				// bytes.
				int time = (int) (tmpTime / 1000);
				allData[localPos] = appNo;
				localPos += 1;
				System.arraycopy(ByteUtil.intToByte(time, 4), 0, allData, localPos, 4);
				localPos += 4;
				System.arraycopy(ByteUtil.intToByte(dataSize, 2), 0, allData, localPos, 2);
				localPos += 2;
				// Copies dataSize bytes, which depends on data.getBytes() giving the same byte
				// count addData recorded.
				System.arraycopy(data.getBytes(), 0, allData, localPos, dataSize);
				localPos += dataSize;
			} while (cursor.moveToNext());
			// A mismatch is only logged; the array keeps the length it was allocated with.
			if (localPos != messageSumSize)
				LogUtils.log(TAG, Utils.getFunctionName() + "exception: localPos != messageSumSize");
		}
		return allData;
	}

	/**
	 * 查看maxIdGotten是否存在，即判定此数据是否已被删除
	 * @param ruler
	 */
	private void checkIfDeleted(Ruler ruler)
	{
		// If rows up to the saved highest uploaded id still exist, they are deleted and the
		// Ruler's saved batch info is reset. With a saved id of 120 and rows 100..130 present,
		// rows 100..120 go.
		String maxId = ruler.getMaxRowIdGotten();
		Cursor cursor = context.getContentResolver().query(MyContentProvider.CONTENT_URI, null, DBFields.ID + "<=" + maxId,
				null, null);
		if (cursor != null && cursor.getCount() > 0)
			if (cursor.moveToFirst() && deleteByMaxRowId(maxId) > 0)
				ruler.resetDataInfoGotten();
		if (cursor != null)
			cursor.close();
	}

	/**
	 * 从规则中获取每天上传的最大值、本地存储最大值和过期时间
	 * @param ruler
	 */
	public void getRulesValues(Ruler ruler)
	{
		// Copies the daily upload limit, storage cap and expiry value, which are later scaled by
		// the KB and MB constants or passed to Utils.isDateExpired.
		kbPerDay = ruler.getKbPerDay();
		mbMaxStore = ruler.getMbMaxStore();
		monExpired = ruler.getMonExpired();
	}
}
