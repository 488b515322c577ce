/*
 * Small working replacements for what the utilities reach outside this machine, all on 127.0.0.1:
 * - the OpenCO2 Mini sensor: GET /metrics on port 9925 answers rco2, atmp and rhum from the readings
 *   that `sensor CO2 TEMP HUM` sets; without readings it answers 503, as a sensor not yet measuring;
 * - the Pushover API (POST /1/messages.json) and the Telegram Bot API (/bot<token>/getUpdates and
 *   /bot<token>/sendMessage) over HTTPS on port 443; stubs/hosts points api.pushover.net and
 *   api.telegram.org at 127.0.0.1 for the JVM, and the certificate is target/stubs-tls.p12, made by
 *   build/aapt.sh and trusted through javax.net.ssl.trustStore;
 * - the local WhatsApp sender and any sendHttpRequest* target: any path on port 8765.
 * Each prints what it receives.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OutsideStandIns implements AutoCloseable {

    /** every request that reached a stand-in: "METHOD path?query" or the printed message */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<String> out;
    private final List<HttpServer> servers = new ArrayList<>();
    private volatile String metrics;
    private final List<String> telegramChats = Collections.synchronizedList(new ArrayList<>());

    public OutsideStandIns(Consumer<String> out) throws Exception {
        this.out = out;
        HttpServer sensor = server(HttpServer.create(new InetSocketAddress("127.0.0.1", 9925), 0));
        sensor.createContext("/metrics", ex -> {
            note("sensor: " + ex.getRequestMethod() + " " + ex.getRequestURI());
            String body = metrics;
            reply(ex, body == null ? 503 : 200, body == null ? "not measuring yet" : body);
        });

        HttpServer local = server(HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0));
        local.createContext("/", ex -> {
            note("http: " + ex.getRequestMethod() + " " + ex.getRequestURI());
            reply(ex, 200, "OK");
        });

        HttpsServer apis = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        apis.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server(apis);
        apis.createContext("/1/messages.json", ex -> {
            Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            List<String> errors = new ArrayList<>();
            // Any non-empty token and user are accepted here, unlike Pushover, which refuses an
            // unknown application token or user key with status 0 and an error list.
            for (String field : new String[]{"token", "user", "message"})
                if (form.getOrDefault(field, "").isEmpty())
                    errors.add("\"" + field + " is missing\"");
            if (!ex.getRequestMethod().equals("POST") || !errors.isEmpty()) {
                note("pushover: refused " + errors);
                reply(ex, 400, "{\"status\":0,\"errors\":" + errors + "}");
                return;
            }
            note("pushover: title=" + form.get("title") + " message=" + form.get("message") + " sound=" + form.get("sound"));
            reply(ex, 200, "{\"status\":1,\"request\":\"" + java.util.UUID.randomUUID() + "\"}");
        });
        apis.createContext("/bot", ex -> {
            String path = ex.getRequestURI().getPath();
            // Each call lists every registered chat again, with update ids counted from 1, and
            // ignores offset, unlike Telegram, where an offset confirms earlier updates so they
            // are not returned again; these messages also carry no date or sender.
            if (path.endsWith("/getUpdates")) {
                StringBuilder result = new StringBuilder();
                synchronized (telegramChats) {
                    for (int i = 0; i < telegramChats.size(); i++)
                        result.append(i == 0 ? "" : ",").append("{\"update_id\":").append(i + 1)
                                .append(",\"message\":{\"message_id\":").append(i + 1).append(",\"chat\":{\"id\":")
                                .append(telegramChats.get(i)).append(",\"type\":\"private\"},\"text\":\"/start\"}}");
                }
                note("telegram: getUpdates");
                reply(ex, 200, "{\"ok\":true,\"result\":[" + result + "]}");
            } else if (path.endsWith("/sendMessage")) {
                // chat_id and text are read only from the query string, unlike Telegram, which
                // also takes them from a POST body.
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                if (!telegramChats.contains(q.get("chat_id"))) {
                    note("telegram: refused chat_id=" + q.get("chat_id"));
                    reply(ex, 400, "{\"ok\":false,\"error_code\":400,\"description\":\"Bad Request: chat not found\"}");
                    return;
                }
                note("telegram: chat_id=" + q.get("chat_id") + " text=" + q.get("text"));
                reply(ex, 200, "{\"ok\":true}");
            } else {
                reply(ex, 404, "{\"ok\":false,\"error_code\":404,\"description\":\"Not Found\"}");
            }
        });
        for (HttpServer s : servers)
            s.start();
    }

    public void sensor(String co2, String temp, String hum) {
        metrics = "rco2{id=\"stand-in\"} " + co2 + "\natmp{id=\"stand-in\"} " + temp + "\nrhum{id=\"stand-in\"} " + hum + "\n";
    }

    public void telegramChat(String id) {
        telegramChats.add(id);
    }

    @Override
    public void close() {
        for (HttpServer s : servers)
            s.stop(0);
    }

    private HttpServer server(HttpServer s) {
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        servers.add(s);
        return s;
    }

    private void note(String s) {
        received.add(s);
        out.accept(s);
    }

    private static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&"))
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
        return map;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
