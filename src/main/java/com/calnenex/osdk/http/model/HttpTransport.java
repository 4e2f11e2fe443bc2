/*
 * Adapts MultipartUploader to UploadClient: each upload call becomes one multipart POST of the
 * given fields and optional file, and its response is returned as is.
 */
package com.calnenex.osdk.http.model;

import com.calnenex.http.HttpResponse;
import com.calnenex.http.UploadClient;
import com.calnenex.osdk.http.MultipartUploader;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

public final class HttpTransport implements UploadClient {
    @Override
    public final HttpResponse upload(String endpoint, LinkedHashMap fieldParams, File attachedFile)
            throws IOException {
        return MultipartUploader.post(endpoint, fieldParams, attachedFile);
    }
}
