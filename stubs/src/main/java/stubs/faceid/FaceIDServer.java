// Stand-in for the FaceID server (Megvii's, can't be had here): a small working replacement that
// serves POST /faceid/v3/sdk/get_biz_token over HTTPS for one api key and secret. It checks the
// sign (key, HMAC-SHA1 by the secret, time window) and the fields that comparison_type needs, and
// answers a new random biz_token, or 400/403 with error_message. Its key store is the file that
// javax.net.ssl.trustStore names (stubs/faceid.p12, a self-signed certificate for api.megvii.com);
// stubs/hosts points that name at this machine.
package stubs.faceid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class FaceIDServer implements HttpHandler {

    public static final String PATH = "/faceid/v3/sdk/get_biz_token";
    private static final int HMAC_LENGTH = 20;

    private final String apiKey;
    private final String secret;
    private HttpsServer server;

    public FaceIDServer(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public void start(int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // Listens on the loopback address only, so unlike the public service it answers only
        // clients running on this same machine.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        long started = System.currentTimeMillis();
        try {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!"POST".equals(exchange.getRequestMethod()) || contentType == null
                    || !contentType.startsWith("multipart/form-data; boundary=")) {
                answer(exchange, 400, error("BAD_ARGUMENTS: not a multipart/form-data POST"));
                return;
            }
            Map<String, byte[]> parts = parse(readAll(exchange.getRequestBody()),
                    contentType.substring(contentType.indexOf("boundary=") + 9));
            String problem = checkSign(parts);
            if (problem != null) {
                answer(exchange, 403, error(problem));
                return;
            }
            problem = checkFields(parts);
            if (problem != null) {
                answer(exchange, 400, error(problem));
                return;
            }
            JSONObject ok = new JSONObject();
            ok.put("request_id", started + "," + UUID.randomUUID());
            ok.put("time_used", System.currentTimeMillis() - started);
            ok.put("biz_token", started + "," + UUID.randomUUID());
            answer(exchange, 200, ok);
        } catch (Exception e) {
            answer(exchange, 500, error("INTERNAL_ERROR"));
        }
    }

    /** Returns what is wrong with the sign, or null when it is this key's, unforged and in time. */
    private String checkSign(Map<String, byte[]> parts) throws Exception {
        String sign = text(parts, "sign");
        if (sign == null) {
            return "MISSING_ARGUMENTS: sign";
        }
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(sign);
        } catch (IllegalArgumentException e) {
            return "AUTHENTICATION_ERROR: sign is not Base64";
        }
        if (decoded.length <= HMAC_LENGTH) {
            return "AUTHENTICATION_ERROR: sign is too short";
        }
        byte[] raw = new byte[decoded.length - HMAC_LENGTH];
        System.arraycopy(decoded, HMAC_LENGTH, raw, 0, raw.length);
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : new String(raw, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (!apiKey.equals(fields.get("a"))) {
            return "AUTHENTICATION_ERROR: unknown api_key";
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] expected = mac.doFinal(raw);
        byte[] given = new byte[HMAC_LENGTH];
        System.arraycopy(decoded, 0, given, 0, HMAC_LENGTH);
        if (!MessageDigest.isEqual(expected, given)) {
            return "AUTHENTICATION_ERROR: sign does not match";
        }
        long now = System.currentTimeMillis() / 1000;
        try {
            long start = Long.parseLong(fields.get("c"));
            long finish = Long.parseLong(fields.get("b"));
            if (now < start || now > finish) {
                return "AUTHENTICATION_ERROR: sign is out of its time window";
            }
        } catch (NumberFormatException e) {
            return "AUTHENTICATION_ERROR: sign has no time window";
        }
        return null;
    }

    /** Returns what is missing or wrong among the arguments, or null. */
    private String checkFields(Map<String, byte[]> parts) {
        if (!"hmac_sha1".equals(text(parts, "sign_version"))) {
            return "BAD_ARGUMENTS: sign_version";
        }
        String comparisonType = text(parts, "comparison_type");
        if ("1".equals(comparisonType)) {
            if (text(parts, "idcard_name") == null) {
                return "MISSING_ARGUMENTS: idcard_name";
            }
            if (text(parts, "idcard_number") == null) {
                return "MISSING_ARGUMENTS: idcard_number";
            }
        } else if ("0".equals(comparisonType)) {
            // Only checks that image_ref1 holds some bytes, so any non-empty content passes here;
            // the real service has to read this part as the reference photo it compares faces
            // against.
            if (!parts.containsKey("image_ref1") || parts.get("image_ref1").length == 0) {
                return "MISSING_ARGUMENTS: image_ref1";
            }
        } else {
            return comparisonType == null ? "MISSING_ARGUMENTS: comparison_type" : "BAD_ARGUMENTS: comparison_type";
        }
        return null;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null || value.length == 0 ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** Splits a multipart/form-data body into its parts' names and bytes. */
    private static Map<String, byte[]> parse(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        // ISO-8859-1 maps each byte to one char, so binary parts come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : text.split("\r\n" + java.util.regex.Pattern.quote(delimiter))) {
            if (part.startsWith(delimiter)) {
                part = part.substring(delimiter.length());
            }
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            parts.put(name, part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject error(String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("error_message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return error;
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
