/*
 * Plain holder for an HTTP status code, body text and message; toString leaves out the message.
 */
package com.calnenex.http;

public final class HttpResponse {
	public int responseCode;
	public String responseString;
	public String message;

	public final String toString() {
	  return "[Response responseCode:" + this.responseCode + ",responseString:" + this.responseString + "]";
	}
}
