/*
 * After the base parsing, reads "Validate_Type" from data when it passes the check. An absent key
 * sets null, and an exception keeps the previous value, "" at first.
 */
package com.calnenex.osdk.response;

import com.calnenex.http.HttpTransport;

/**
 * 验证类型响应
 */
public final class ValidateResponse extends BaseResponse {
	
	/** 验证类型 **/
	public String validateType = "";

	
	public ValidateResponse(HttpTransport httpClient) {
		super(httpClient);
	}
	
	@Override
	public void process() {
		super.process();
		if(!isValid(data)) {
			try {
				validateType = request("Validate_Type", data);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String getValidateType() {
		return validateType;
	}

}
