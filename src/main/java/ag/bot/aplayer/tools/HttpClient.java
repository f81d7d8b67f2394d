/*
 * Blocking HTTP helpers that return the response body as text, or null when anything throws. Every
 * request goes through connection, which sets the charset, a User-Agent built from G's fields, and
 * T.SEC_30 connect and read timeouts. GET appends a query string, POST writes a body, and
 * readString joins the response lines. timeStart and timeStop bracket each text request and leave
 * the elapsed milliseconds in the static timeDuration, which all calls share.
 */
package ag.bot.aplayer.tools;

import ag.bot.aplayer.G;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class HttpClient {
    /**
     * Elapsed milliseconds of the last finished text request. It is set to 0 at each start, so a
     * request that throws leaves it at 0.
     */
    public static long timeDuration;
    private static long timeStart;

    public static String get(String url) {
        return get(url, (String)null);
    }

    public static String get(String url, String params) {
        try {
            timeStart();
            HttpURLConnection conn = connectGet(url, params);
            String data = readString(conn);
            conn.disconnect();
            timeStop();
            d("get: " + timeDuration + "ms " + url + ": " +  params + ": " + data);
            return data;
        } catch (Exception e) {
            // Any failure ends here and returns null. This includes an HTTP error status, which
            // makes getInputStream throw.
            e("Get: " + url);
            e.printStackTrace();
        }
        return null;
    }

    public static String get(String url, HashMap<String, String> data) {
        try {
            timeStart();
            String params = param(data);
            HttpURLConnection conn = connectGet(url, params);
            String res = readString(conn);
            conn.disconnect();
            timeStop();

            d("get: " + timeDuration + "ms " + url + ": " + params + ": " + res);

            return res;
        } catch (Exception e) {
            e("Get: " + url);
        }
        return null;
    }

    /**
     * Reads the whole body into memory in 1024-byte chunks. It uses URL.openStream, so it gets
     * neither connection's headers and timeouts nor the timing.
     */
    public static byte[] getBytes(String url) {
        try {
            URL u = new URL(url);
            InputStream is = new BufferedInputStream(u.openStream());
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            byte[] byteChunk = new byte[1024];
            int n;

            while ((n = is.read(byteChunk)) != -1) {
                os.write(byteChunk, 0, n);
            }

            os.close();
            is.close();
            return os.toByteArray();
        } catch (Exception e) {
            e("getBytes: " + url);
            e.printStackTrace();

        }
        return null;
    }

    public static String post(String url, HashMap<String, String> data) {
        return post(url, param(data));
    }

    public static String post(String url, String params) {
        try {
            timeStart();
            HttpURLConnection conn = connectPost(url, params);
            String data = readString(conn);
            conn.disconnect();
            timeStop();
            d("post: " + timeDuration + "ms " + url + ": " + data);
            return data;
        } catch (Exception e) {
            e("Post: " + url);
        }
        return null;
    }

    public static String post(String url, byte[] bytes) {
        try {
            timeStart();
            HttpURLConnection conn = connectPost(url, bytes);
            String data = readString(conn);
            conn.disconnect();
            timeStop();
            d("post: " + timeDuration + "ms " + url + ": " + data);
            return data;
        } catch (Exception e) {
            e("Post: " + url);
        }
        return null;
    }


    /**
     * Joins the entries as key=value with & between them, in HashMap iteration order. Values are
     * URL-encoded as UTF-8, so spaces become +, but keys are added as they are. For example {a: "x
     * y"} gives a=x+y. An empty map gives an empty string, and every value must be non-null for
     * URLEncoder.
     */
    private static String param(HashMap<String, String> data) {
        StringBuilder params = new StringBuilder();
        int i = 0;
        for (String key : data.keySet()) {
            try {
                if (i++ != 0) {
                    params.append("&");
                }
                params.append(key).append("=").append(URLEncoder.encode(data.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return params.toString();
    }

    /**
     * The connection is opened before the body is written. writeBytes keeps only the low byte of
     * each char, so params must be ASCII, which param's encoding ensures.
     */
    private static HttpURLConnection connectPost(String url, String params) throws Exception {
        HttpURLConnection conn = connection(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.connect();

        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.writeBytes(params);
        wr.flush();
        wr.close();

        return conn;
    }

    /**
     * Same steps as the String version, but the raw bytes are written unchanged.
     */
    private static HttpURLConnection connectPost(String url, byte[] bytes) throws Exception {
        HttpURLConnection conn = connection(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.connect();

        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.write(bytes);
        wr.flush();
        wr.close();

        return conn;
    }

    private static HttpURLConnection connectGet(String url) throws Exception {
        return connectGet(url, null);
    }

    /**
     * A null or empty params leaves the url as it is. Otherwise spaces become + and the query is
     * joined with ?, so url u with params "q=a b" requests u?q=a+b.
     */
    private static HttpURLConnection connectGet(String url, String params) throws Exception {
        if (params != null && params.length() != 0) {
            params = params.replaceAll(" ", "+");
            url += "?" + params;
        }
        HttpURLConnection conn = connection(url);
        conn.setRequestMethod("GET");
        conn.connect();

        return conn;
    }

    /**
     * Decodes with the platform default charset and appends \n after every line. A non-empty body
     * therefore always ends with a newline, and CRLF line endings come back as LF.
     */
    private static String readString(HttpURLConnection conn) throws Exception {
        InputStream is = new BufferedInputStream(conn.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        return sb.toString();
    }

    /**
     * The User-Agent is G.aris, G.device, G.android and "aid." followed by G.infoAndroidId,
     * separated by spaces.
     */
    private static HttpURLConnection connection(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Accept-Charset", "UTF-8");

        String ua = G.aris + " " + G.device + " " + G.android + " aid." + G.infoAndroidId;
        conn.setRequestProperty("User-Agent", ua);

        conn.setConnectTimeout(T.SEC_30);
        conn.setReadTimeout(T.SEC_30);
        return conn;
    }

    private static void timeStart() {
        timeDuration = 0;
        timeStart = System.currentTimeMillis();
    }

    private static void timeStop() {
        long curr = System.currentTimeMillis();
        timeDuration = curr - timeStart;
        timeStart = 0;
    }

    private static void d(String msg) {
        Alog.w("HttpClient", msg);
    }

    private static void e(String msg) {
        Alog.e("HttpClient", msg);
    }

}
