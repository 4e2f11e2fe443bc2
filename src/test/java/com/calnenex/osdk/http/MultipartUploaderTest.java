/*
 * Tests MultipartUploader.post, which sends a map of text fields and an optional file as one
 * multipart request and returns the reply as an HttpResponse. The first test uses CloudApiServer,
 * which saves uploaded files in a folder and answers with the fields it parsed under data. The
 * second uses a bare echo server so the raw request body can be read back.
 */
package com.calnenex.osdk.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnenex.http.HttpResponse;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import server.CloudApiServer;

public class MultipartUploaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void postSendsFieldsAndFileByteForByte() throws Exception {
        File uploads = folder.newFolder("uploads");
        CloudApiServer server = new CloudApiServer(uploads);
        try {
            // i * 7 wraps as a byte, and since 7 shares no factor with 256, the 3000 bytes cover
            // every byte value, CR and LF included.
            byte[] bytes = new byte[3000];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (i * 7);
            }
            File file = folder.newFile("x.MED");
            Files.write(file.toPath(), bytes);
            LinkedHashMap data = new LinkedHashMap();
            data.put("user", "u42");
            // A value with CR LF inside checks that the uploader does not cut field values at line
            // breaks.
            data.put("note", "two\r\nlines");
            String url = server.url() + "/api/upload/";
            HttpResponse response = MultipartUploader.post(url, data, file);
            assertEquals(200, response.responseCode);
            // CloudApiServer puts the requested URL in the message, so this shows the post went to
            // the given address.
            assertEquals(url, response.message);
            JSONObject received = new JSONObject(response.responseString).getJSONObject("data");
            assertEquals("u42", received.getString("user"));
            assertEquals("two\r\nlines", received.getString("note"));
            assertEquals("x.MED", received.getString("fname"));
            assertArrayEquals(bytes, Files.readAllBytes(new File(uploads, "x.MED").toPath()));

            // A missing file is skipped and the fields are still sent.
            response = MultipartUploader.post(url, data, new File(folder.getRoot(), "gone.MED"));
            received = new JSONObject(response.responseString).getJSONObject("data");
            assertEquals("u42", received.getString("user"));
            // No fname means no file part was sent for the absent file.
            assertFalse(received.has("fname"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void fieldsWithoutAFileEndWithTheClosingBoundary() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        try {
            LinkedHashMap data = new LinkedHashMap();
            data.put("user", "u42");
            String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/";
            // The reply joins the body's lines, so it starts "--boundary" and must end "--boundary--".
            String body = MultipartUploader.post(url, data, null).responseString;
            // The first 38 characters are taken as the opening delimiter line. The body must end
            // with that line plus two dashes, the multipart closing delimiter, even when no file
            // part follows.
            assertTrue(body, body.endsWith(body.substring(0, 38) + "--"));
        } finally {
            echo.stop(0);
        }
    }
}
