/*
 * Robolectric tests of StatisticsService with no active network, so stored messages stay in the
 * table. They cover the improvement plan switched by intents and the binder, which messages are
 * stored, authorisation by the default list, the stored-size report and the content provider's
 * paths. A fresh service is created before each test. The start and write helpers feed intents to
 * onStartCommand, while other calls go through the AIDL binder, and stored rows are awaited rather
 * than counted at once.
 */
package gn.com.android.statistics;

import static gn.com.android.statistics.TestSupport.AUTHORISED;
import static gn.com.android.statistics.TestSupport.await;
import static gn.com.android.statistics.TestSupport.binder;
import static gn.com.android.statistics.TestSupport.context;
import static gn.com.android.statistics.TestSupport.prefs;
import static gn.com.android.statistics.TestSupport.rowCount;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import gn.com.android.statistics.aidl.IStatisticsInterface;
import gn.com.android.statistics.database.DBFields;
import gn.com.android.statistics.database.MyContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The plan, messages, authorisation, stored size and the provider, with no network: nothing is uploaded. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsServiceTest {

    private StatisticsService service;
    private IStatisticsInterface binder;

    @Before
    public void startService() {
        TestSupport.setActiveNetwork(null);
        service = Robolectric.buildService(StatisticsService.class).create().get();
        binder = binder(service);
    }

    private void start(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        // Idling the main looper lets any work that the command posted finish before the test
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void write(String packageName, String versionName, String message) {
        // The extras packagename, versionName and message carry what the binder's
        // WriteStatistisMessage takes as arguments.
        Intent intent = new Intent(Constants.Intent.ACTION_WRITE_STATISTICS_INFO_STRING);
        intent.putExtra("packagename", packageName);
        intent.putExtra("versionName", versionName);
        intent.putExtra("message", message);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void improvementPlanFollowsIntentsAndBinder() throws Exception {
        // The plan starts switched off.
        assertFalse(binder.getUserImprovementState());
        start(Constants.Intent.ACTION_USE_IMPROVE_PLAN_STRING);
        assertTrue(binder.getUserImprovementState());
        // Joining the plan is also saved in preferences under KEY_IS_USE_IMPROVE_PLAN.
        assertTrue(prefs().getBoolean(Constants.PreferenceKeys.KEY_IS_USE_IMPROVE_PLAN, false));
        start(Constants.Intent.ACTION_CANCEL_IMPROVE_PLAN_STRING);
        assertFalse(binder.getUserImprovementState());
        assertTrue(binder.setUserImprovementState(true));
        assertTrue(binder.getUserImprovementState());
        // a new start of the service reads the plan back
        assertTrue(binder(Robolectric.buildService(StatisticsService.class).create().get()).isHasAuthorize(AUTHORISED));
    }

    @Test
    public void messageIsStoredOnlyInsidePlanFromAuthorisedPackageWithAllValues() throws Exception {
        // Messages sent before the plan is joined, from an unknown package, or without a version
        // or a message, are all dropped, whether they come by intent or by binder.
        write(AUTHORISED, "1.0", "outside the plan");
        binder.WriteStatistisMessage(AUTHORISED, "1.0", "outside the plan");
        start(Constants.Intent.ACTION_USE_IMPROVE_PLAN_STRING);
        write("com.example.unknown", "1.0", "unauthorised");
        write(AUTHORISED, null, "no version");
        binder.WriteStatistisMessage(AUTHORISED, "1.0", null);
        assertEquals(0, rowCount());

        write(AUTHORISED, "1.0", "hello");
        await("the row", () -> rowCount() == 1);
        Cursor cursor = context().getContentResolver().query(MyContentProvider.CONTENT_URI, null, null, null, null);
        cursor.moveToFirst();
        // The default list gives the authorised test package app number 11.
        assertEquals(11, cursor.getInt(cursor.getColumnIndex(DBFields.APP_NO)));
        // Data is the version, the separator U+FFE5 and the message, and the size 11 counts UTF-8
        // bytes: 3 + 3 + 5.
        assertEquals("1.0\uffe5hello", cursor.getString(cursor.getColumnIndex(DBFields.DATA)));
        assertEquals(11, cursor.getInt(cursor.getColumnIndex(DBFields.DATA_SIZE)));
        cursor.close();

        binder.WriteStatistisMessage(AUTHORISED, "1.0", "again");
        await("the second row", () -> rowCount() == 2);
    }

    @Test
    public void authorisationFollowsDefaultListInsidePlan() throws Exception {
        // Outside the plan even a listed package is refused.
        assertFalse(binder.isHasAuthorize(AUTHORISED));
        binder.setUserImprovementState(true);
        assertTrue(binder.isHasAuthorize(AUTHORISED));
        // com.android.calendar is also on the default list, while unknown and null package names
        // are refused.
        assertTrue(binder.isHasAuthorize("com.android.calendar"));
        assertFalse(binder.isHasAuthorize("com.example.unknown"));
        assertFalse(binder.isHasAuthorize(null));
    }

    @Test
    public void dataSizeGivesBytesAndRowCount() throws Exception {
        int[] number = new int[1];
        // With no rows the size is 0, and number[0] is set to 0.
        assertEquals(0, binder.getDataSize(number));
        assertEquals(0, number[0]);
        binder.setUserImprovementState(true);
        binder.WriteStatistisMessage(AUTHORISED, "1.0", "hello");
        binder.WriteStatistisMessage(AUTHORISED, "2", "abc");
        await("two rows", () -> rowCount() == 2);
        // each row: app number, time and length (7 bytes) beside version, separator (3 bytes) and message
        assertEquals((7 + 11) + (7 + 7), binder.getDataSize(number));
        // number[0] receives the row count.
        assertArrayEquals(new int[] {2}, number);
    }

    @Test
    public void providerServesItemAndItemIdPaths() {
        ContentResolver resolver = context().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(DBFields.APP_NO, 3);
        values.put(DBFields.DATA, "v\uffe5a");
        values.put(DBFields.DATA_SIZE, 5);
        values.put(DBFields.TIME, 1000L);
        // Each insert returns the collection URI with the new row id appended.
        Uri first = resolver.insert(MyContentProvider.CONTENT_URI, values);
        Uri second = resolver.insert(MyContentProvider.CONTENT_URI, values);
        // The second insert into an empty table gets id 2.
        assertEquals(ContentUris.withAppendedId(MyContentProvider.CONTENT_URI, 2), second);

        // An item URI limits the query to that id.
        Cursor one = resolver.query(first, null, null, null, null);
        assertEquals(1, one.getCount());
        one.moveToFirst();
        assertEquals(ContentUris.parseId(first), one.getLong(one.getColumnIndex(DBFields.ID)));
        one.close();
        // The caller's selection is combined with the id, so app number 4 matches nothing in row
        // 2.
        Cursor none = resolver.query(second, null, DBFields.APP_NO + "=?", new String[] {"4"}, null);
        assertEquals(0, none.getCount());
        none.close();

        // Deleting by item URI removes only that row; deleting by the collection URI removes every
        // remaining row, here one.
        assertEquals(1, resolver.delete(second, null, null));
        assertEquals(1, rowCount());
        assertEquals(1, resolver.delete(MyContentProvider.CONTENT_URI, null, null));
        // _id keeps rising after rows are deleted
        assertEquals(3, ContentUris.parseId(resolver.insert(MyContentProvider.CONTENT_URI, values)));

        // A path the provider does not match makes both query and delete throw
        // IllegalArgumentException.
        Uri unknown = Uri.parse("content://gn.com.android.statistics/other");
        try {
            resolver.query(unknown, null, null, null, null);
            fail("query of " + unknown);
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.delete(unknown, null, null);
            fail("delete of " + unknown);
        } catch (IllegalArgumentException expected) {
        }
    }
}
