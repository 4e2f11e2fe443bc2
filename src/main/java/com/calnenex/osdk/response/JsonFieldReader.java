/*
 * Parses the JSON text again on every call and returns the named field as a string, or null when
 * the key is absent; text that is not JSON throws from the JSONObject constructor.
 */
package com.calnenex.osdk.response;

import com.calnenex.http.HttpTransport;
import com.calnenex.http.util.UrlValidator;

import org.json.JSONObject;

/**
 * 查询JSON字段值
 */
@SuppressWarnings("UnusedDeclaration")
public final class JsonFieldReader implements HttpTransport {

	@Override
	public String request(String field, String json) throws Exception {
		JSONObject object = new JSONObject(json);
		if(object.has(field)) {
			return object.getString(field);
		}
		return null;
	}

	private static boolean isBlank(String text) {
		return UrlValidator.isValid(text);
	}
}
