package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud API server, which can't be had: a small HTTP server on loopback, on a port
 * chosen at start, for the tests. It reads the multipart form that MultipartUploader posts and
 * answers JSON with code, msg and data, as the response classes read it:
 * - ValidateSdk, the SDK licence check: always refused (code "0").
 * - ValidateUser and RegisterUser, sign-in: a plain stand-in that answers from the request's own
 *   fields (the user id is other_id); a missing field gives code "SDK_1".
 * - GetSdkParams: the version in {@link #sdkVersion}.
 * - /api/upload/: an upload; the file part is written into the upload folder, and the reply's
 *   data holds the fields with the file's name and size.
 * - any other path: refused (code "0").
 */
public final class CloudApiServer {
    private static final Pattern NAME = Pattern.compile("(?<!file)name=\"?([^\";\r\n]+)");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** The version that GetSdkParams answers */
    public volatile String sdkVersion = "1.0.0";
    private final File uploadFolder;
    private final HttpServer server;

    public CloudApiServer(File uploadFolder) throws IOException {
        this.uploadFolder = uploadFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to use as ServerConfig's prefixes, e.g. "http://127.0.0.1:40123" */
    public String url() throws IOException {
        InetSocketAddress address = server.getAddress();
        return new URL("http", address.getAddress().getHostAddress(), address.getPort(), "").toString();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            LinkedHashMap<String, String> fields = new LinkedHashMap<>();
            File file = readForm(exchange, fields);
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/ValidateSdk/")) {
                reply.put("code", "0").put("msg", "SDK licence refused");
            } else if (path.endsWith("/ValidateUser/")) {
                if (has(fields, "other_id", "app_id", "app_org_id", "app_type_name")) {
                    reply.put("code", "200").put("data", new JSONObject()
                            .put("User_ID", fields.get("other_id"))
                            .put("User_Accont", fields.get("app_org_id") + "/" + fields.get("other_id")));
                } else {
                    reply.put("code", "SDK_1").put("msg", "missing user credentials");
                }
            } else if (path.endsWith("/RegisterUser/")) {
                if (has(fields, "name", "other_id", "app_id")) {
                    reply.put("code", "200").put("data", new JSONObject().put("user_id", fields.get("other_id")));
                } else {
                    reply.put("code", "SDK_1").put("msg", "missing user fields");
                }
            } else if (path.endsWith("/GetSdkParams/")) {
                reply.put("code", "200").put("data", new JSONObject().put("version", sdkVersion));
            } else if (path.equals("/api/upload/")) {
                JSONObject data = new JSONObject(fields);
                if (file != null) {
                    data.put("fname", file.getName()).put("size", String.valueOf(file.length()));
                }
                reply.put("code", "200").put("data", data);
            } else {
                reply.put("code", "0").put("msg", "unknown path");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean has(LinkedHashMap<String, String> fields, String... names) {
        for (String name : names) {
            if (fields.get(name) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits the multipart body at its boundary: text parts go into fields, and the file part is
     * written into the upload folder, byte for byte. A body without the closing boundary is read
     * the same way.
     */
    private File readForm(HttpExchange exchange, LinkedHashMap<String, String> fields) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        // ISO-8859-1 keeps each byte as one char, so the file part's bytes come back unchanged.
        String body = new String(bytes, StandardCharsets.ISO_8859_1);
        File file = null;
        for (String part : body.split(Pattern.quote("--" + type.substring(at + 9).trim()))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (head < 0 || !name.find() || name.start() > head) {
                continue;
            }
            String headers = part.substring(0, head);
            byte[] content = part.substring(head + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0))
                    .getBytes(StandardCharsets.ISO_8859_1);
            Matcher filename = FILENAME.matcher(headers);
            if (filename.find()) {
                file = new File(uploadFolder, new File(filename.group(1)).getName());
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(content);
                }
            } else {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
