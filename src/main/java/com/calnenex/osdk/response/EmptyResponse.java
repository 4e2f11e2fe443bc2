/*
 * Adds nothing; it keeps only the base code, msg, mark and data parsing.
 */
package com.calnenex.osdk.response;

import com.calnenex.http.HttpTransport;

/**
 * 空响应
 */
public final class EmptyResponse extends BaseResponse {

	public EmptyResponse(HttpTransport httpClient) {
		super(httpClient);
	}
}
