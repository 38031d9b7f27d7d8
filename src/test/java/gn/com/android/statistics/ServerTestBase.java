package gn.com.android.statistics;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import stubs.StatisticsServer;

/** Runs the statistics-server stand-in for a test class, emptied before each test. */
public abstract class ServerTestBase {

    protected static StatisticsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StatisticsServer(StatisticsServer.RULES_FILE);
        server.start(80);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void clearServer() {
        server.clear();
    }
}
