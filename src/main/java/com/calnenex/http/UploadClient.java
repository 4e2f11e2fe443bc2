/*
 * Uploads the parameter map and file to url and returns the reply as an HttpResponse;
 * RequestExecutor is the caller.
 */
package com.calnenex.http;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

public abstract interface UploadClient {
	public abstract HttpResponse upload(String url, LinkedHashMap params, File file) throws IOException;
}
