/*
 * Robolectric tests of the account number in the upload header, the header bytes written before a
 * payload, uploads started by connectivity broadcasts, and the mapping of radio types to
 * generations. The account tests bind a fake account service, start StatisticsService, write one
 * message through its binder and wait until the server from ServerTestBase holds one upload and
 * the table is empty.
 */
package gn.com.android.statistics;

import static gn.com.android.statistics.TestSupport.AUTHORISED;
import static gn.com.android.statistics.TestSupport.await;
import static gn.com.android.statistics.TestSupport.binder;
import static gn.com.android.statistics.TestSupport.context;
import static gn.com.android.statistics.TestSupport.rowCount;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.gionee.account.aidl.GNAccountInterface;

import gn.com.android.statistics.aidl.IStatisticsInterface;
import gn.com.android.statistics.datamanage.header.PublicHeaderParamsManager;
import gn.com.android.statistics.monitor.ConnectionChangeReceiver;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.AccountStandIn;

/** The account in the upload header, and following the network. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndNetworkTest extends ServerTestBase {

    /** Plays the host: the account service's binder goes to the bindService of the intent the service sends. */
    private ServiceController<StatisticsService> startWithAccount(String telNo) {
        // The intent names the account interface and its package, matching the service's
        // bindService call, so Robolectric hands the service this fake binder that reports the
        // given account.
        Intent intent = new Intent(GNAccountInterface.class.getName())
                .setPackage(GNAccountInterface.class.getPackage().getName());
        shadowOf((Application) context()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.example.account", "com.example.account.AccountService"),
                new AccountStandIn(telNo));
        // Wi-Fi is active before the service is created, so the stored message can be uploaded.
        TestSupport.setActiveNetwork(TestSupport.network(ConnectivityManager.TYPE_WIFI, true));
        ServiceController<StatisticsService> controller = Robolectric.buildService(StatisticsService.class).create();
        // Idling the main looper delivers the pending bind, so the account is known before a
        // message is written.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void uploadOneMessage(StatisticsService service) throws Exception {
        IStatisticsInterface binder = binder(service);
        binder.setUserImprovementState(true);
        binder.WriteStatistisMessage(AUTHORISED, "1.0", "hello");
        // The row count falling to zero shows that the service deleted the row once the server
        // accepted it.
        await("the upload", () -> server.uploads().size() == 1 && rowCount() == 0);
    }

    @Test
    public void boundAccountNumberGoesIntoUploadHeader() throws Exception {
        ServiceController<StatisticsService> controller = startWithAccount("13800138000");
        uploadOneMessage(controller.get());
        // The account string is parsed into a number for the header.
        assertEquals(13800138000L, server.uploads().get(0).account);
        controller.destroy();
    }

    @Test
    public void accountThatIsNoNumberLeavesUploadGoing() throws Exception {
        ServiceController<StatisticsService> controller = startWithAccount("not a number");
        uploadOneMessage(controller.get());
        // A non-numeric account gives 0 in the header, and the upload still completes.
        assertEquals(0L, server.uploads().get(0).account);
    }

    @Test
    public void streamHeaderHoldsUploadHeaderFieldsAndLoginByte() throws Exception {
        TestSupport.setActiveNetwork(TestSupport.network(ConnectivityManager.TYPE_WIFI, true));
        // cfg_ver_num is the rules version in the header, read back below as the second written
        // byte.
        TestSupport.prefs().edit().putInt("cfg_ver_num", 3).commit();
        PublicHeaderParamsManager header = new PublicHeaderParamsManager(context());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        header.writePublicHeaderParams(stream);
        byte[] written = stream.toByteArray();
        assertEquals(3, written[1]);
        // The stream holds the header fields followed by LOGIN_STATE_LENGTH bytes of login state.
        assertEquals(header.getPublicHeaderParams().length + PublicHeaderParamsManager.LOGIN_STATE_LENGTH,
                written.length);
    }

    private void broadcast(NetworkInfo info) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        context().sendBroadcast(intent);
        // sendBroadcast only queues delivery, and idling the main looper runs the registered
        // receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectedWifiBroadcastStartsUploadAndLostNetworkNone() throws Exception {
        // With no network the message is only stored, not sent.
        TestSupport.setActiveNetwork(null);
        IStatisticsInterface binder = binder(Robolectric.buildService(StatisticsService.class).create().get());
        binder.setUserImprovementState(true);
        binder.WriteStatistisMessage(AUTHORISED, "1.0", "hello");
        await("the row", () -> rowCount() == 1);

        broadcast(TestSupport.network(ConnectivityManager.TYPE_WIFI, false));
        // The wait gives any upload that the disconnected broadcast might have started time to
        // reach the server, and none should arrive.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.answers().size());

        NetworkInfo wifi = TestSupport.network(ConnectivityManager.TYPE_WIFI, true);
        // The active network is set to match the broadcast before it is sent.
        TestSupport.setActiveNetwork(wifi);
        broadcast(wifi);
        await("the upload", () -> server.uploads().size() == 1 && rowCount() == 0);
        assertEquals("hello", server.uploads().get(0).records.get(0).message);
    }

    @Test
    public void mainNetworkTypeClassifiesRadioTypes() {
        // EDGE and GPRS give 2G; HSDPA, UMTS and HSPA+ give 3G; LTE gives 4G. The type name WIFI
        // gives WIFI, and other type names give Unknown whatever the subtype.
        assertEquals("2G", ConnectionChangeReceiver.getMainNetworkType("mobile", TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals("2G", ConnectionChangeReceiver.getMainNetworkType("mobile", TelephonyManager.NETWORK_TYPE_GPRS));
        assertEquals("3G", ConnectionChangeReceiver.getMainNetworkType("mobile", TelephonyManager.NETWORK_TYPE_HSDPA));
        assertEquals("3G", ConnectionChangeReceiver.getMainNetworkType("mobile", TelephonyManager.NETWORK_TYPE_UMTS));
        assertEquals("3G", ConnectionChangeReceiver.getMainNetworkType("mobile", TelephonyManager.NETWORK_TYPE_HSPAP));
        assertEquals("4G", ConnectionChangeReceiver.getMainNetworkType("mobile", TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals("WIFI", ConnectionChangeReceiver.getMainNetworkType("WIFI", TelephonyManager.NETWORK_TYPE_UNKNOWN));
        assertEquals("Unknown", ConnectionChangeReceiver.getMainNetworkType("mobile", TelephonyManager.NETWORK_TYPE_UNKNOWN));
        assertEquals("Unknown", ConnectionChangeReceiver.getMainNetworkType("ETHERNET", TelephonyManager.NETWORK_TYPE_HSDPA));
    }
}
