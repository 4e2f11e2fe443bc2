/*
 * Sends a multipart/form-data POST through HttpURLConnection and returns the status code and body
 * text. The public post writes the fields from buildFormFields first. It then writes either the
 * file part from buildFilePart, which ends with the closing delimiter itself, or a bare closing
 * delimiter, and reads the reply. One random boundary per call is shared by the Content-Type
 * header and every delimiter line, so all parts must be built with that same value.
 */
package com.calnenex.osdk.http;

import com.calnenex.http.HttpResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

public final class MultipartUploader {
    private static final String TAG = "HttpPost";
    private static final String BOUNDARY_PREFIX = "--";
    private static final String CRLF = "\r\n";
    private static final String CHARSET = "utf-8";
    private static final String MULTIPART_CONTENT_TYPE = "multipart/form-data";
    private static final int TIMEOUT_MS = 60000;
    public static final boolean DEBUG = false;

    /**
     * Sends fields only; with non-empty data the closing delimiter comes from the else branch in
     * post.
     */
    private static HttpResponse post(String url, LinkedHashMap data) throws IOException {
        return post(url, data, null);
    }

    /**
     * Form fields go first and the file part goes last, because the file part writes the closing
     * "--boundary--" line; without one, it follows the fields. Throws IOException if the
     * connection or the read fails.
     */
    public static HttpResponse post(String url, LinkedHashMap data, File file) throws IOException {
        String boundary = UUID.randomUUID().toString();
        URL uri = new URL(url);
        HttpURLConnection httpconnectNormal = (HttpURLConnection) uri.openConnection();
        httpconnectNormal.setReadTimeout(TIMEOUT_MS);
        httpconnectNormal.setConnectTimeout(TIMEOUT_MS);
        httpconnectNormal.setDoInput(true); // 允许输入流
        httpconnectNormal.setDoOutput(true); // 允许输出流
        httpconnectNormal.setUseCaches(false); // 不允许使用缓存
        httpconnectNormal.setRequestMethod("POST"); // 请求方式
        httpconnectNormal.setRequestProperty("Charset", CHARSET); // 设置编码
        httpconnectNormal.setRequestProperty("connection", "keep-alive");
        httpconnectNormal.setRequestProperty("Content-Type", MULTIPART_CONTENT_TYPE + ";boundary=" + boundary);
        // All request properties must be set before this call, since getOutputStream connects and
        // later setRequestProperty calls throw IllegalStateException.
        OutputStream outputStream = httpconnectNormal.getOutputStream();
        DataOutputStream dos = new DataOutputStream(outputStream);
        if (data != null && !data.isEmpty()) {
            // 将格式化的字符串传送给服务器
            byte[] tmpByte = buildFormFields(data, boundary).getBytes();
            dos.write(tmpByte);
        }
        // A missing or unreadable file is treated as no file at all.
        if (file != null && file.exists() && file.canRead()) {
            byte[] filePart = buildFilePart(file, boundary);
            if (filePart != null) {
                dos.write(filePart);
            }
        } else if (data != null && !data.isEmpty()) {
            dos.write((BOUNDARY_PREFIX + boundary + BOUNDARY_PREFIX + CRLF).getBytes());
        }
        dos.flush();
        dos.close();
        // Blocks until the server answers; for an error status, getInputStream below throws
        // IOException instead of the method returning the code.
        int res = httpconnectNormal.getResponseCode();
        //read response
        BufferedReader bufread = new BufferedReader(
                new InputStreamReader(httpconnectNormal.getInputStream()));
        StringBuilder strBuilder = new StringBuilder();
        String responseLine;
        try {
            // readLine drops line breaks, so a body "a\nb" comes back as "ab".
            while ((responseLine = bufread.readLine()) != null) {
                strBuilder.append(responseLine);
            }
        } finally {
            bufread.close();
        }
        HttpResponse result = new HttpResponse();
        result.responseCode = res;
        result.responseString = strBuilder.toString();
        // message carries the request URL, not a server message.
        result.message = url;
        return result;
    }

    /**
     * Reads the whole file into memory, under the part name "fname" with the file's own name as
     * filename. The part ends with the closing delimiter, so it must be the last part written.
     * Returns null for a null or missing file.
     */
    private static byte[] buildFilePart(File file, String boundary) throws IOException {
        if (file == null) {
            return null;
        }
        if (!file.exists()) {
            return null;
        }
        ByteArrayOutputStream byStream = new ByteArrayOutputStream();
        StringBuffer sb = new StringBuffer();
        sb.append(BOUNDARY_PREFIX + boundary);
        sb.append(CRLF);
        sb.append("Content-Disposition: form-data; " + "name=\"" + "fname" + "\"; filename=\""
                + file.getName() + "\"" + CRLF);
        sb.append("Content-Type: application/octet-stream; charset=" + CHARSET + CRLF);
        sb.append(CRLF);
        byStream.write(sb.toString().getBytes());
        InputStream is = new FileInputStream(file);
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) != -1) {
            byStream.write(buf, 0, len);
        }
        is.close();
        // This CRLF ends the file content before the delimiter line.
        byStream.write(CRLF.getBytes());
        byStream.write((BOUNDARY_PREFIX + boundary + BOUNDARY_PREFIX + CRLF).getBytes());
        return byStream.toByteArray();
    }


    /**
     * Emits one part per entry in the map's insertion order. Keys and values are cast to String,
     * so other types throw ClassCastException, and a null value is written as "null". Example:
     * {app_id=7} with boundary B gives "--B", CRLF, "Content-Disposition: form-data; name=app_id",
     * CRLF, CRLF, "7", CRLF.
     */
    private static String buildFormFields(LinkedHashMap data, String boundary) {
        Set keySet = data.keySet();
        StringBuilder fileFormString = new StringBuilder();
        for (Object aKeySet : keySet) {
            String key = (String) aKeySet;
            String val = (String) data.get(key);
            StringBuilder tmpTitle = new StringBuilder();
            tmpTitle.append(BOUNDARY_PREFIX);
            tmpTitle.append(boundary);
            tmpTitle.append(CRLF);
            tmpTitle.append("Content-Disposition: form-data; ");
            tmpTitle.append(("name=" + "" + key + ""));
            tmpTitle.append(CRLF);
            tmpTitle.append(CRLF);
            tmpTitle.append(val);
            tmpTitle.append(CRLF);
            fileFormString.append(tmpTitle.toString());
        }
        return fileFormString.toString();
    }

}
