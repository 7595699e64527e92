/*
 * Stand-in for the app's HTTPS server (the real one is outside code that can't be had here).
 * JDK only. Start from the project root: java stubs/TmvServer.java PORT
 * It keeps the devices it hears of in memory, keyed by GUID, and answers from what it holds:
 *   PUT  /tmv/device/ {GUID, VERN, ICEN, VREG, ...}  registers or refreshes the device
 *   POST /tmv/device/ {GUID, k, v}                   sets the device's value k to v (e.g. isLocked 1)
 *   POST /tmv/status/ {GUID, devEpoch, ...}          keeps the device's latest status
 * Every 200 reply is {"ICEN":..., "reg":..., "isLocked":...} of that device.
 * Values are kept as the JSON text they came in (the app sends flat objects only).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TmvServer {
    private static final Pattern PAIR =
            Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");
    private static final String EMPTY = "\"\"";

    /** GUID -> the device's values (key -> JSON text); "status" holds its latest status. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    public final HttpsServer server;

    public TmvServer(int port, String keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/tmv/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new TmvServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/localhost.p12");
        System.out.println("TMV stand-in server on https://localhost:" + args[0] + "/tmv/");
    }

    private static Map<String, String> parse(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = PAIR.matcher(json);
        while (m.find()) {
            map.put(m.group(1), m.group(2));
        }
        return map;
    }

    private static String unquote(String value) {
        return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + path + " " + body);
        Map<String, String> in = parse(body);
        String guid = in.get("GUID");
        boolean isDevice = path.equals("/tmv/device/");
        boolean put = method.equals("PUT");
        byte[] reply = new byte[0];
        int code = 200;
        if (!isDevice && !path.equals("/tmv/status/")) {
            code = 404;
        } else if (!method.equals("POST") && !(isDevice && put)) {
            code = 405;
        } else if (guid == null || isDevice && !put && !(in.containsKey("k") && in.containsKey("v"))) {
            code = 400;
        } else {
            Map<String, String> device = device(unquote(guid));
            if (!isDevice) {
                device.put("status", body);
            } else if (!put) {
                device.put(unquote(in.get("k")), in.get("v"));
            } else {
                // The app registers with empty ICEN and VREG: they keep what is stored.
                in.forEach((k, v) -> {
                    if (!v.equals(EMPTY) || !device.containsKey(k)) {
                        device.put(k, v);
                    }
                });
            }
            reply = ("{\"ICEN\":" + device.get("ICEN") + ",\"reg\":" + device.get("VREG")
                    + ",\"isLocked\":" + device.get("isLocked") + "}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(code, reply.length > 0 ? reply.length : -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private Map<String, String> device(String guid) {
        return devices.computeIfAbsent(guid, g -> {
            Map<String, String> device = new ConcurrentHashMap<>();
            device.put("ICEN", EMPTY);
            device.put("VREG", EMPTY);
            device.put("isLocked", "0");
            return device;
        });
    }
}
