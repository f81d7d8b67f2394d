/*
 * Serves HTTPS on the loopback address with the key pair in server.p12 under the stubs directory,
 * which is the stubs.dir property or stubs by default. HttpServer routes each request to the
 * context with the longest matching path prefix, so the two aris handlers take their own paths and
 * the root context takes every other path. If shops.json cannot be parsed, the request fails with
 * an IOException.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the player's web service, which can't be had here. It answers on 127.0.0.1:443
 * as www.service.example (the JVM's hosts file and trust store point the app at it):
 * aris/service_con looks the posted shop and app keys up in data/shops.json, aris/service_time
 * answers this machine's clock, and every other path, aris/download_app_player included, serves
 * the file of that name under data/.
 */
public class StubService {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Path STUBS = Paths.get(System.getProperty("stubs.dir", "stubs"));
    private static final Path DATA = STUBS.resolve("data");

    private static HttpsServer server;

    /** Starts the service once per JVM; a later call, or one finding the port taken, does nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(STUBS.resolve("server.p12").toFile())) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            System.out.println("stub: port 443 is taken, the service is taken as running");
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/aris/service_con", StubService::serviceCon);
        server.createContext("/aris/service_time", ex -> send(ex, 200, String.valueOf(System.currentTimeMillis()).getBytes()));
        server.createContext("/", StubService::file);
        server.start();
    }

    private static void serviceCon(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("stub: service_con " + form.get("skey") + "/" + form.get("akey")
                + " data=" + form.get("data") + " debug=" + form.get("debug") + " error=" + form.get("error"));

        JSONObject answer = new JSONObject();
        try {
            JSONObject shop = new JSONObject(Files.readString(DATA.resolve("shops.json"))).optJSONObject(String.valueOf(form.get("skey")));
            if (shop == null) {
                answer.put("error", "Shop not found: " + form.get("skey"));
            } else {
                JSONObject app = shop.getJSONObject("apps").optJSONObject(String.valueOf(form.get("akey")));
                answer.put("shop", shop.getString("name"));
                answer.put("content", app == null ? "" : app.getString("content"));
                answer.put("url", app == null ? "" : "https://" + ex.getRequestHeaders().getFirst("Host") + "/" + app.getString("url"));
                answer.put("param", app == null ? "" : app.getString("param"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A URL-encoded form: pairs split at '&', each at its first '=', values decoded. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void file(HttpExchange ex) throws IOException {
        Path file = DATA.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(DATA) || !Files.isRegularFile(file)) {
            send(ex, 404, "Not found".getBytes());
            return;
        }
        send(ex, 200, Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
