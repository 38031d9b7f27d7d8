/*
 * Robolectric tests of end-to-end uploads on Wi-Fi against the server from ServerTestBase, which
 * answers each upload with a code: 901 removes the uploaded rows, 405 keeps them and marks nothing
 * as uploaded, and 900 makes the service fetch new rules. Each test starts the service with the
 * plan joined, writes through its binder, then waits on the server's records and on preferences.
 * An unauthorised message also asks for rules, but not a second time on the same day.
 */
package gn.com.android.statistics;

import static gn.com.android.statistics.TestSupport.AUTHORISED;
import static gn.com.android.statistics.TestSupport.await;
import static gn.com.android.statistics.TestSupport.binder;
import static gn.com.android.statistics.TestSupport.context;
import static gn.com.android.statistics.TestSupport.prefs;
import static gn.com.android.statistics.TestSupport.rowCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.os.Build;

import gn.com.android.statistics.aidl.IStatisticsInterface;
import gn.com.android.statistics.database.DBFields;
import gn.com.android.statistics.database.MyContentProvider;
import gn.com.android.statistics.rule.AuthorizedAppManager;
import gn.com.android.statistics.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.StatisticsServer;

/** Uploads and rule syncs through the service, against the server stand-in, on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends ServerTestBase {

    private IStatisticsInterface binder;

    @Before
    public void startService() throws Exception {
        TestSupport.setActiveNetwork(TestSupport.network(ConnectivityManager.TYPE_WIFI, true));
        binder = binder(Robolectric.buildService(StatisticsService.class).create().get());
        binder.setUserImprovementState(true);
    }

    @Test
    public void messageReachesServerAndRowsGoAfter901() throws Exception {
        // cfg_ver_num 3 is sent as the header's rules version.
        prefs().edit().putInt("cfg_ver_num", 3).commit();
        // Two SIM operator codes are reported, and the header joins them into one operators
        // string.
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "46001,46000");
        binder.WriteStatistisMessage(AUTHORISED, "1.0", "hello");
        await("the answer", () -> server.answers().size() == 1 && rowCount() == 0);

        StatisticsServer.Upload upload = server.uploads().get(0);
        assertEquals(901, (int) server.answers().get(0));
        assertEquals(3, upload.cfgVersion);
        assertEquals(Build.MODEL, upload.model);
        assertEquals("CUCM", upload.operators);
        assertEquals("WF", upload.networkingMode);
        assertEquals(1, upload.records.size());
        StatisticsServer.Record record = upload.records.get(0);
        assertEquals(11, record.appNumber);
        assertEquals("1.0", record.version);
        assertEquals("hello", record.message);
        // Record times are in seconds.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - record.timeSeconds) < 60);
        // A 901 answer also sets has_uploaded_today and stores today's date under date_today.
        assertTrue(prefs().getBoolean("has_uploaded_today", false));
        assertTrue(Utils.isDateToday(prefs().getLong("date_today", 0)));
    }

    @Test
    public void rowsStayAfter405() throws Exception {
        // a row that another writer put in the provider without the version separator
        ContentValues values = new ContentValues();
        values.put(DBFields.APP_NO, 11);
        values.put(DBFields.DATA, "broken");
        values.put(DBFields.DATA_SIZE, 6);
        values.put(DBFields.TIME, System.currentTimeMillis());
        context().getContentResolver().insert(MyContentProvider.CONTENT_URI, values);
        binder.WriteStatistisMessage(AUTHORISED, "1.0", "hello");
        // max_id_gotten is cleared once the answer has been handled, which marks the end of the
        // attempt.
        await("the answer", () -> server.answers().size() == 1 && prefs().getString("max_id_gotten", null) == null);

        assertEquals(405, (int) server.answers().get(0));
        // After a 405 both rows remain, the broken one and the message.
        assertEquals(2, rowCount());
        assertFalse(prefs().getBoolean("has_uploaded_today", false));
    }

    @Test
    public void answer900SyncsRules() throws Exception {
        // Before the sync this package is not authorised.
        assertFalse(new AuthorizedAppManager(context()).hasAuthorize("com.example.weather"));
        binder.WriteStatistisMessage(AUTHORISED, "1.0", "hello");
        await("the rules", () -> prefs().getInt("cfg_ver_num", 0) == 3);

        assertEquals(900, (int) server.answers().get(0));
        // The upload carried rules version 0, and the sync raised it to 3.
        assertEquals(0, server.uploads().get(0).cfgVersion);
        assertEquals(0, rowCount());
        // The synced rules replace the daily quota in KB, the store cap in MB, the months kept and
        // the authorised list, whose number,package entries are joined by $.
        assertEquals(1, server.syncRequests());
        assertEquals(40, prefs().getInt("kb_per_day", 0));
        assertEquals(2, prefs().getInt("mb_max_store", 0));
        assertEquals(3, prefs().getInt("mon_expired", 0));
        assertEquals("11,gn.com.android.statistics.test$12,com.example.weather", prefs().getString("auth_list", null));
        // The new list authorises its own packages and drops those that were only on the default
        // list.
        assertTrue(binder.isHasAuthorize("com.example.weather"));
        assertFalse(binder.isHasAuthorize("com.android.calendar"));
    }

    @Test
    public void unauthorisedMessageAsksForRulesOncePerDay() throws Exception {
        binder.WriteStatistisMessage("com.example.weather", "1.0", "hello");
        await("the rules", () -> prefs().getInt("cfg_ver_num", 0) == 3);
        assertEquals(1, server.syncRequests());
        assertEquals(0, rowCount());

        binder.WriteStatistisMessage("com.example.unknown", "1.0", "hello");
        // A second unauthorised message on the same day asks for no further sync, and the sleep
        // leaves time for a request to show up if one were sent.
        Thread.sleep(500);
        assertEquals(1, server.syncRequests());
    }
}
