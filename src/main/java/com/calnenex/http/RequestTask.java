/*
 * Base for work driven by an HttpResponse: RequestExecutor stores the response and calls process,
 * subclasses read it back through getResponse, and request delegates to the HttpTransport given at
 * construction.
 */
package com.calnenex.http;

import com.calnenex.http.util.UrlValidator;

public abstract class RequestTask {
	HttpResponse response;
	private HttpTransport transport;

	public RequestTask(HttpTransport httpTransport) {
		this.transport = httpTransport;
	}

	/**
	 * A null response is ignored: the previous one is kept and process is not called.
	 */
	private void setResponse(HttpResponse response) throws Exception {
		if (response != null) {
			this.response = response;
			process();
		}
	}

	public abstract boolean checkResult();

	public abstract void process();

	public final String request(String field, String json) throws Exception {
		return transport.request(field, json);
	}

	public final HttpResponse getResponse() {
		return response;
	}

	private boolean isSuccess() {
		if ((response != null) && (response.responseCode == 200)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 while no response has been stored, otherwise the stored code.
	 */
	public int getResponseCode() {
		if (response == null) {
			return 0;
		}
		return response.responseCode;
	}

	private String describeResponse() {
		if (response == null) {
			return "[Result null]";
		}
		return response.toString();
	}

	/**
	 * With no response yet this reads "[ " plus the class's simple name plus "::[Result null] ]".
	 */
	public String toString() {
		return "[ " + getClass().getSimpleName() +
				"::" +
				describeResponse() +
				" ]";
	}

	public static boolean isValid(String text) {
		return UrlValidator.isValid(text);
	}
}
