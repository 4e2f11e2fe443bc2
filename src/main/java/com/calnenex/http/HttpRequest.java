/*
 * Describes an upload request: subclasses supply ordered parameters and an endpoint, and
 * RequestExecutor passes both the parameters and cacheFile to UploadClient.
 */
package com.calnenex.http;

import com.calnenex.http.util.UrlValidator;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public abstract class HttpRequest {
	public File cacheFile;

	public abstract LinkedHashMap getParams();

	public abstract String getEndpoint();

	public static boolean isValid(String json) {
		return UrlValidator.isValid(json);
	}

	/**
	 * Writes each entry as a space, key, comma, value and semicolon. A non-String key or value
	 * throws ClassCastException, and an empty map gives "".
	 */
	public String toString() {
		LinkedHashMap params = getParams();
		Set keys = params.keySet();
		StringBuilder builder = new StringBuilder();
		Iterator iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String value = (String) params.get(key);
			StringBuilder entry = new StringBuilder();
			entry.append(" ");
			entry.append(key);
			entry.append(",");
			entry.append(value);
			entry.append(";");
			builder.append(entry.toString());
		}
		return builder.toString();
	}
}
