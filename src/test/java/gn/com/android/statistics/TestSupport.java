package gn.com.android.statistics;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import gn.com.android.statistics.aidl.IStatisticsInterface;
import gn.com.android.statistics.database.MyContentProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the host's network, the service's binder, waiting for its threads. */
final class TestSupport {

    /** Authorised by the default list, with app number 11. */
    static final String AUTHORISED = "gn.com.android.statistics.test";

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** A network as a device reports it: type name "WIFI" or "mobile", subtype name "". */
    static NetworkInfo network(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "mobile");
        ReflectionHelpers.setField(info, "mSubtypeName", "");
        return info;
    }

    /** The active network; null for none. */
    static void setActiveNetwork(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) context()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    static IStatisticsInterface binder(StatisticsService service) {
        return IStatisticsInterface.Stub.asInterface(service.onBind(null));
    }

    static int rowCount() {
        Cursor cursor = context().getContentResolver().query(MyContentProvider.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Runs the main looper until the condition holds: the service's uploads run on threads of their own. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TestSupport() {
    }
}
