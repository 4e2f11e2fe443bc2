/*
 * Extends the base parsing with a "user_id" read from the data field and a remap of the code text
 * through codeMap into statusCode. Mapped text codes such as "SDK_4" become numbers the base parse
 * could not produce, while unmapped codes keep whatever statusCode the base parse left.
 */
package com.calnenex.osdk.response;

import com.calnenex.http.HttpTransport;

import java.util.HashMap;

/**
 * 获取用户ID响应
 */
public final class UserIdResponse extends BaseResponse {

	/** 接口请求成功 **/
    public final static int CODE_SUCCESS = 200;
    public final static int CODE_ZERO = 0;
	public final static int CODE_SDK_6 = 1006;
	public final static int CODE_SDK_1 = 1001;
	public final static int CODE_SDK_4 = 1004;
	public final static int CODE_SDK_5 = 1005;
	public final static int CODE_SDK_8 = 1008;
	
	/**
	 * Filled in each constructor; its String keys are code texts and its values are Integer
	 * statuses.
	 */
	public final HashMap codeMap;

	public UserIdResponse(HttpTransport httpClient) {
		super(httpClient);
		codeMap = new HashMap();
		// Numeric codes are keyed by their decimal text, so "200" and "0" map to themselves.
		codeMap.put(Integer.toString(CODE_SUCCESS), Integer.valueOf(CODE_SUCCESS));
		codeMap.put(Integer.toString(CODE_ZERO), Integer.valueOf(CODE_ZERO));
		codeMap.put("SDK_6", Integer.valueOf(CODE_SDK_6));
		codeMap.put("SDK_1", Integer.valueOf(CODE_SDK_1));
		codeMap.put("SDK_4", Integer.valueOf(CODE_SDK_4));
		codeMap.put("SDK_5", Integer.valueOf(CODE_SDK_5));
		codeMap.put("SDK_8", Integer.valueOf(CODE_SDK_8));
	}
	
	/** 用户ID **/
	private String userId;

	private String getUserId() {
		return userId;
	}

	@Override
	public String toString() {
		String superStr = super.toString();
		StringBuilder builder = new StringBuilder(superStr);
		builder.append("==[");

		builder.append(getClass().getSimpleName());
		builder.append(" user_id" + ":" + userId + "]");

		return builder.toString();
	}

	@Override
	public void process() {
		super.process();

		try {
			if(!isValid(data)) {
				// An absent key makes request return null, so userId becomes null too.
				userId = request("user_id", data);
			}
		} catch(Exception e) {
			// After an exception the trace is printed and userId keeps its previous value, null at
			// first.
			e.printStackTrace();
		}
		if(!isValid(code)) {
			// Example: code "SDK_4" gives 1004 and "200" gives 200 again. A code of "500" has no
			// entry, so statusCode stays at the 500 the base parse set.
			Integer integer = (Integer) codeMap.get(code);
			if(integer != null) {
				this.statusCode = integer.intValue();
			}
		}

	}

	private void mapStatusCode() {
		if(!isValid(code)) {
			Integer integer = (Integer) codeMap.get(code);
			if(integer != null) {
				this.statusCode = integer.intValue();
			}
		}
	}

	private static HashMap createCodeMap() {
		HashMap map = new HashMap();
		map.put(Integer.toString(CODE_SUCCESS), Integer.valueOf(CODE_SUCCESS));
		map.put(Integer.toString(CODE_ZERO), Integer.valueOf(CODE_ZERO));
		map.put("SDK_6", Integer.valueOf(CODE_SDK_6));
		map.put("SDK_1", Integer.valueOf(CODE_SDK_1));
		map.put("SDK_4", Integer.valueOf(CODE_SDK_4));
		map.put("SDK_5", Integer.valueOf(CODE_SDK_5));
		map.put("SDK_8", Integer.valueOf(CODE_SDK_8));
		return map;
	}

}
