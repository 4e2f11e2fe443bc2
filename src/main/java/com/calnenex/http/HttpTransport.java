package com.calnenex.http;

public abstract interface HttpTransport {
	/**
	 * Sends the second argument to url and returns the reply as text.
	 */
	public abstract String request(String url, String json) throws Exception;
}
