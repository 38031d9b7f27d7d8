/*
 * Checks, on DataManager and Ruler without the service, when getDataBytes hands out stored rows:
 * the five-second gap after the previous upload, a connected network and some rows, the daily
 * mobile quota, the 10 KB minimum, the 100 KB Wi-Fi cap and deletion of expired rows. It also
 * checks that inserts past the store cap drop the oldest rows. Each test sets the network, builds
 * a fresh Ruler and DataManager, adds rows and adjusts the preference keys the rules read.
 */
package gn.com.android.statistics;

import static gn.com.android.statistics.TestSupport.context;
import static gn.com.android.statistics.TestSupport.prefs;
import static gn.com.android.statistics.TestSupport.rowCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import gn.com.android.statistics.database.DBFields;
import gn.com.android.statistics.database.MyContentProvider;
import gn.com.android.statistics.datamanage.DataManager;
import gn.com.android.statistics.rule.Ruler;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of DataManager.getDataBytes that uploads rest on, and the store cap on insert. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /** One stored row takes 7 bytes beside its data: version "1", a 3-byte separator and the message. */
    private static final int ROW_OVERHEAD = 7 + 1 + 3;

    private Ruler ruler;
    private DataManager manager;

    private void start(int networkType) {
        TestSupport.setActiveNetwork(TestSupport.network(networkType, true));
        ruler = new Ruler(context());
        manager = new DataManager(context(), ruler);
    }

    /** Rows of the given size each, timed that many days ago. */
    private void addRows(int count, int rowSize, int daysAgo) {
        // The message is shortened by the overhead so that each row counts exactly rowSize bytes;
        // e.g. rowSize 100 gives an 89-character message.
        char[] message = new char[rowSize - ROW_OVERHEAD];
        Arrays.fill(message, 'm');
        // Multiplying by 24L makes the arithmetic long, so 61 days in milliseconds does not
        // overflow an int.
        long time = System.currentTimeMillis() - daysAgo * 24L * 3600 * 1000;
        for (int i = 0; i < count; i++) {
            manager.addData(11, "1", new String(message), time, new Handler(Looper.getMainLooper()));
        }
    }

    private void allowNextUpload() {
        // A time_previous_upload of 0 means the five-second gap has already passed.
        prefs().edit().putLong("time_previous_upload", 0).commit();
    }

    private int firstRowId() {
        Cursor cursor = context().getContentResolver().query(MyContentProvider.CONTENT_URI, null, null, null, null);
        cursor.moveToFirst();
        int id = cursor.getInt(cursor.getColumnIndex(DBFields.ID));
        cursor.close();
        return id;
    }

    private int length(byte[] data) {
        return data == null ? -1 : data.length;
    }

    @Test
    public void uploadsWaitFiveSecondsAfterThePrevious() {
        start(ConnectivityManager.TYPE_WIFI);
        addRows(1, 100, 0);
        // The key holds seconds: 2 seconds ago is too soon, while 6 seconds ago is enough.
        prefs().edit().putLong("time_previous_upload", System.currentTimeMillis() / 1000 - 2).commit();
        assertNull(manager.getDataBytes());
        prefs().edit().putLong("time_previous_upload", System.currentTimeMillis() / 1000 - 6).commit();
        assertEquals(100, length(manager.getDataBytes()));
    }

    @Test
    public void nothingGoesWithoutNetworkOrWithNoRows() {
        start(ConnectivityManager.TYPE_WIFI);
        assertNull(manager.getDataBytes());
        addRows(1, 100, 0);
        TestSupport.setActiveNetwork(null);
        assertNull(manager.getDataBytes());
        // A network that is present but not connected counts as none.
        TestSupport.setActiveNetwork(TestSupport.network(ConnectivityManager.TYPE_WIFI, false));
        assertNull(manager.getDataBytes());
    }

    @Test
    public void mobileUploadsKeepToTheDailyQuota() {
        start(ConnectivityManager.TYPE_MOBILE);
        addRows(3, 5 * 1024, 0);
        // default quota 30 KB a day: all of it used
        prefs().edit().putInt("uploaded_bytes_today", 30 * 1024).commit();
        assertNull(manager.getDataBytes());
        // 12 KB left: two rows fit
        prefs().edit().putInt("uploaded_bytes_today", 18 * 1024).commit();
        assertEquals(2 * 5 * 1024, length(manager.getDataBytes()));
        // max_id_gotten holds the highest row id handed out, here 2, and data_bytes_gotten holds
        // the bytes counted against the quota.
        assertEquals("2", ruler.getMaxRowIdGotten());
        assertEquals(2 * 5 * 1024, prefs().getInt("data_bytes_gotten", 0));
        // 9 KB left: under the 10 KB minimum
        allowNextUpload();
        prefs().edit().putInt("uploaded_bytes_today", 21 * 1024).commit();
        assertNull(manager.getDataBytes());
        // enough left: everything goes and counts toward the quota
        allowNextUpload();
        prefs().edit().putInt("uploaded_bytes_today", 0).commit();
        assertEquals(3 * 5 * 1024, length(manager.getDataBytes()));
        // Only setDataInfoIfSuccess, called after a successful upload, adds the gotten bytes to
        // the day's uploaded total.
        ruler.setDataInfoIfSuccess();
        assertEquals(3 * 5 * 1024, ruler.getUploadedSizeToday());
    }

    @Test
    public void lessThanTenKilobytesGoesOnlyAsFirstUploadOfTheDay() {
        start(ConnectivityManager.TYPE_WIFI);
        addRows(1, 9 * 1024, 0);
        // has_uploaded_today marks the day's first upload as done, so 9 KB alone waits until a
        // second row brings the total to 10 KB.
        prefs().edit().putBoolean("has_uploaded_today", true).commit();
        assertNull(manager.getDataBytes());
        addRows(1, 1024, 0);
        assertEquals(10 * 1024, length(manager.getDataBytes()));
    }

    @Test
    public void wifiUploadTakesAtMostHundredKilobytes() {
        start(ConnectivityManager.TYPE_WIFI);
        addRows(25, 5000, 0);
        // 20 rows of 5000 bytes make 100,000 bytes, under 102,400, while a 21st row would make
        // 105,000 and exceed the cap.
        assertEquals(20 * 5000, length(manager.getDataBytes()));
        assertEquals("20", ruler.getMaxRowIdGotten());
        // Wi-Fi does not count toward the mobile quota
        assertEquals(0, prefs().getInt("data_bytes_gotten", -1));
    }

    @Test
    public void expiredRowsAreDeleted() {
        start(ConnectivityManager.TYPE_WIFI);
        // kept for the default two months of 30 days
        addRows(2, 100, 61);
        addRows(1, 200, 59);
        // The two 61-day rows are deleted as expired, so only the 59-day row, id 3, remains and is
        // handed out.
        assertEquals(200, length(manager.getDataBytes()));
        assertEquals(1, rowCount());
        assertEquals(3, firstRowId());
    }

    @Test
    public void insertDropsOldestRowsBeyondStoreCap() {
        start(ConnectivityManager.TYPE_WIFI);
        // default cap 1 MB: 34 rows of 30000 bytes fit, 35 don't
        addRows(34, 30000, 0);
        assertEquals(34, rowCount());
        addRows(1, 30000, 0);
        // The 35th insert would bring the total to 1,050,000 bytes, past 1,048,576, so row 1 is
        // dropped and 34 rows remain.
        assertEquals(34, rowCount());
        int[] number = new int[1];
        // getDataBytesSize returns the stored bytes and puts the row count in number[0].
        assertEquals(34 * 30000, manager.getDataBytesSize(number));
        assertEquals(2, firstRowId());
    }
}
