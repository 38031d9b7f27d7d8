/*
 * Stand-in for the statistics server, which can't be had here: a small working server on the
 * JDK's own HTTP server, for tests and tries on this machine. stubs/hosts points the service's
 * host names at 127.0.0.1, and the service's URLs name no port, so it listens on port 80.
 *
 * /stats/uploadData undoes RC4 and gzip, reads the public header and the records, keeps and
 * prints them, and answers 900 when the header's config version is older than its rules, else
 * 901; 405 for a body it cannot read. /stats/sysncfg answers 200 with its rules, gzipped and
 * RC4-coded, read from a settings file (stubs/server-rules.properties).
 *
 * On its own: mvn -B test-compile && java -cp target/classes:target/test-classes stubs.StatisticsServer
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import gn.com.android.statistics.util.ByteUtil;
import gn.com.android.statistics.util.GioneeRC4;
import gn.com.android.statistics.util.UnGZIP;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StatisticsServer {

    public static final String RULES_FILE = "stubs/server-rules.properties";
    private static final String SEPARATOR = "\uffe5";

    /** One upload as the server read it. */
    public static class Upload {
        public int cfgVersion;
        public long imei;
        public String model;
        public long account;
        public String operators;
        public String networkingMode;
        public final List<Record> records = new ArrayList<Record>();

        @Override
        public String toString() {
            return "upload cfg=" + cfgVersion + " imei=" + imei + " model=" + model + " account=" + account
                    + " operators=" + operators + " net=" + networkingMode + " " + records;
        }
    }

    public static class Record {
        public int appNumber;
        public long timeSeconds;
        public String version;
        public String message;

        @Override
        public String toString() {
            return appNumber + "@" + timeSeconds + ":" + version + "/" + message;
        }
    }

    private final Properties rules = new Properties();
    private final List<Upload> uploads = new CopyOnWriteArrayList<Upload>();
    private final List<Integer> answers = new CopyOnWriteArrayList<Integer>();
    private final AtomicInteger syncRequests = new AtomicInteger();
    private HttpServer server;

    public StatisticsServer(String rulesFile) throws IOException {
        try (InputStream in = new FileInputStream(rulesFile)) {
            rules.load(in);
        }
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/stats/uploadData", this::upload);
        server.createContext("/stats/sysncfg", this::syncCfg);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Upload> uploads() {
        return uploads;
    }

    /** The status codes given to uploads, in order. */
    public List<Integer> answers() {
        return answers;
    }

    public int syncRequests() {
        return syncRequests.get();
    }

    public void clear() {
        uploads.clear();
        answers.clear();
        syncRequests.set(0);
    }

    private int rule(String name) {
        return Integer.parseInt(rules.getProperty(name).trim());
    }

    private void upload(HttpExchange exchange) throws IOException {
        int code;
        try {
            Upload upload = read(UnGZIP.decompress(GioneeRC4.code(readAll(exchange.getRequestBody()))));
            uploads.add(upload);
            System.out.println("statistics server: " + upload);
            code = upload.cfgVersion < rule("version") ? 900 : 901;
        } catch (RuntimeException e) {
            System.out.println("statistics server: unreadable upload: " + e);
            code = 405;
        }
        answers.add(code);
        answer(exchange, code, "ok".getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the header as PublicHeaderParamsManager lays it out, then the records. */
    private static Upload read(byte[] body) {
        ByteBuffer in = ByteBuffer.wrap(body);
        Upload upload = new Upload();
        in.get(); // protocol version
        upload.cfgVersion = in.get() & 0xFF;
        upload.imei = in.getLong();
        upload.model = text(in, in.get() & 0xFF);
        text(in, 5); // software version
        upload.account = in.getLong();
        upload.operators = text(in, 4); // both SIM slots
        upload.networkingMode = text(in, 2);
        in.getInt(); // upload time
        int count = in.getShort() & 0xFFFF;
        for (int i = 0; i < count; i++) {
            Record record = new Record();
            record.appNumber = in.get() & 0xFF;
            record.timeSeconds = in.getInt() & 0xFFFFFFFFL;
            String data = text(in, in.getShort() & 0xFFFF);
            int separator = data.indexOf(SEPARATOR);
            if (separator < 0) {
                throw new IllegalArgumentException("record without version: " + data);
            }
            record.version = data.substring(0, separator);
            record.message = data.substring(separator + 1);
            upload.records.add(record);
        }
        if (in.hasRemaining()) {
            throw new IllegalArgumentException(in.remaining() + " bytes after the records");
        }
        return upload;
    }

    private static String text(ByteBuffer in, int length) {
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Lays out the rules as ParseSyncCfgManager.parseCfgDataFromStream reads them. */
    private void syncCfg(HttpExchange exchange) throws IOException {
        syncRequests.incrementAndGet();
        readAll(exchange.getRequestBody());
        byte[] list = rules.getProperty("auth_list").trim().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteUtil.intToByte(rule("version"), 1));
        out.write(ByteUtil.intToByte(rule("kb_per_day"), 2));
        out.write(ByteUtil.intToByte(rule("mb_max_store"), 1));
        out.write(ByteUtil.intToByte(rule("mon_expired"), 1));
        out.write(ByteUtil.intToByte(list.length, 2));
        out.write(list);
        answer(exchange, 200, GioneeRC4.code(UnGZIP.compressToByte(out.toByteArray())));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new StatisticsServer(RULES_FILE).start(80);
        System.out.println("statistics server stand-in on port 80, rules from " + RULES_FILE);
    }
}
