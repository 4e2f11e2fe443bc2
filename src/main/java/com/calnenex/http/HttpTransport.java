package com.calnenex.http;

public abstract interface HttpTransport {
	/**
	 * Returns the value of field in the JSON text json.
	 */
	public abstract String request(String field, String json) throws Exception;
}
