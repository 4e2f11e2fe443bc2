/*
 * Extends the base parsing with "User_ID" and "User_Accont" reads from the data field and a remap
 * of code text through codeMap. That map has two more entries than UserIdResponse's, for SDK_0 and
 * SDK_7. A status that ends at 200 is then cut to 0 when either user field fails the isValid
 * check.
 */
package com.calnenex.osdk.response;

import com.calnenex.http.HttpTransport;

import java.util.HashMap;

/**
 * 用户详细信息响应
 */
public final class UserInfoResponse extends BaseResponse {
	
	/** 接口请求成功 **/
    public final static int CODE_SUCCESS = 200;
    public final static int CODE_ZERO = 0;
	public final static int CODE_SDK_0 = 1000;
	public final static int CODE_SDK_6 = 1006;
	public final static int CODE_SDK_7 = 1007;
	public final static int CODE_SDK_1 = 1001;
	public final static int CODE_SDK_4 = 1004;
	public final static int CODE_SDK_5 = 1005;
	public final static int CODE_SDK_8 = 1008;

	public final HashMap codeMap;

	public UserInfoResponse(HttpTransport httpClient) {
		super(httpClient);
		codeMap = new HashMap();
		codeMap.put(Integer.toString(CODE_SUCCESS), Integer.valueOf(CODE_SUCCESS));
		codeMap.put(Integer.toString(CODE_ZERO), Integer.valueOf(CODE_ZERO));
		codeMap.put("SDK_0", Integer.valueOf(CODE_SDK_0));
		codeMap.put("SDK_6", Integer.valueOf(CODE_SDK_6));
		codeMap.put("SDK_7", Integer.valueOf(CODE_SDK_7));
		codeMap.put("SDK_1", Integer.valueOf(CODE_SDK_1));
		codeMap.put("SDK_4", Integer.valueOf(CODE_SDK_4));
		codeMap.put("SDK_5", Integer.valueOf(CODE_SDK_5));
		codeMap.put("SDK_8", Integer.valueOf(CODE_SDK_8));
	}
	
	/** 用户ID **/
	public String userId = "";
	/** 用户账号 **/
	public String userAccount = "";

	private String getUserId() {
		return userId;
	}

	private String getUserAccount() {
		return userAccount;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(super.toString());
		builder.append("-");
		builder.append("[");

		builder.append(" user_id:" + userId + ",");
		builder.append(" user_account:" + userAccount);

		builder.append(" ]");

		return builder.toString();
	}
	
	@Override
	public void process() {
		super.process();

		// Both user keys are skipped entirely when data fails the check.
		if(!isValid(data)) {
			try {
				// Separate try blocks let an error on the ID still allow the account read.
				String userId = request("User_ID", data);
				if(!isValid(userId)) {
					this.userId = userId;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				String userAccount = request("User_Accont", data);
				if(!isValid(userAccount)) {
					this.userAccount = userAccount;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(!isValid(code)) {
			// Example: code "SDK_7" gives 1007. A text code missing from the map keeps statusCode
			// at 0, the value it holds when the base parseInt fails.
			Integer integer = (Integer) codeMap.get(code);
			if(integer != null) {
				this.statusCode = integer.intValue();
			}
		}


		// 成功但缺少用户信息时置为失败
		if (checkResult()) {
			// This runs after the code mapping, so it checks the final status. If the mapping came
			// later, a "200" code would restore 200 after this step set 0.
			if (isValid(userId)) {
				statusCode = 0;
			}

			if (isValid(userAccount)) {
				statusCode = 0;
			}
		}


	}

	private void checkUserInfo() {
		if (!checkResult()) {
			return;
		}
		if (isValid(userId)) {
			statusCode = 0;
		}
		if (isValid(userAccount)) {
			statusCode = 0;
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
		map.put("SDK_0", Integer.valueOf(CODE_SDK_0));
		map.put("SDK_6", Integer.valueOf(CODE_SDK_6));
		map.put("SDK_7", Integer.valueOf(CODE_SDK_7));
		map.put("SDK_1", Integer.valueOf(CODE_SDK_1));
		map.put("SDK_4", Integer.valueOf(CODE_SDK_4));
		map.put("SDK_5", Integer.valueOf(CODE_SDK_5));
		map.put("SDK_8", Integer.valueOf(CODE_SDK_8));
		return map;
	}

}
