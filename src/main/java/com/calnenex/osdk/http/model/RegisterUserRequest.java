/*
 * Carries user registration values, checks them and turns them into form fields. setFields stores
 * nine values at once. validate checks lengths through UrlValidator.isTooLong and then the phone
 * and mail formats. getParams sends each value for which isValid is false, in a fixed order that
 * becomes the part order of the upload.
 */
package com.calnenex.osdk.http.model;

import com.calnenex.http.util.UrlValidator;
import com.calnenex.osdk.http.api.RequestKeys;

import java.util.LinkedHashMap;

public final class RegisterUserRequest extends BaseRequest {
    /**
     * Passed as the third argument to every isTooLong call in validate.
     */
    private static final boolean ENABLED = true;
	public String userName;
	public String otherId;
	public String appId;
	public String appName;
	public String userOrgId;
	public String userOrgName;
	public String phone;
	public String fullName;
	public String appTypeName;
	public String sex;
	public String age;
	public String cardNo;
	public String mail;
	public String address;
	public String medicalType;

	/**
	 * phone is stored but not among the checked values; sex, age, cardNo, mail, address and
	 * medicalType are set only through their public fields.
	 */
	private boolean setFields(String userName, String otherId, String appId,
	                          String appName, String userOrgId, String userOrgName, String phone,
	                          String fullName ,String appTypeName) {
		if (isValid(userName) || isValid(otherId) || isValid(appId) ||
				isValid(appName) || isValid(userOrgId) || isValid(userOrgName) ||
				isValid(appTypeName) || isValid(fullName)) {
			return false;
		}
		this.userName = userName;
		this.otherId = otherId;
		this.appId = appId;
		this.appName = appName;
		this.userOrgId = userOrgId;
		this.userOrgName = userOrgName;
		this.phone = phone;
		this.fullName = fullName;
		this.appTypeName = appTypeName;
		return true;
	}

	private boolean validate() {
		// Any one isTooLong hit returns false before the format checks; appId, userOrgId,
		// appTypeName, sex and age get no length check here.
		if (UrlValidator.isTooLong(userName, 50, ENABLED) || UrlValidator.isTooLong(otherId, 45, ENABLED) ||
				UrlValidator.isTooLong(appName, 25, ENABLED) || UrlValidator.isTooLong(userOrgName, 25, ENABLED) ||
				UrlValidator.isTooLong(address, 30, ENABLED) || UrlValidator.isTooLong(phone, 11, ENABLED) ||
				UrlValidator.isTooLong(fullName, 20, ENABLED) || UrlValidator.isTooLong(cardNo, 19, ENABLED) ||
				UrlValidator.isTooLong(medicalType, 10, ENABLED) || UrlValidator.isTooLong(mail, 50, ENABLED)) {
			return false;
		}
		// phone passes when isValid is true for it or isPhone accepts it, and mail likewise with
		// isEmail; both must pass.
		if ((isValid(phone) || UrlValidator.isPhone(phone)) &&
				(isValid(mail) || UrlValidator.isEmail(mail))) {
			return true;
		}
		return false;
	}

	@Override
	public LinkedHashMap getParams() {
		LinkedHashMap dataMap = new LinkedHashMap();
		if (!isValid(userName)) {
			// userName is sent under the key "name".
			dataMap.put("name", userName);
		}
		if (!isValid(otherId)) {
			dataMap.put(RequestKeys.OTHER_ID, otherId);
		}
		if (!isValid(appId)) {
			dataMap.put(RequestKeys.APP_ID, appId);
		}
		if (!isValid(appName)) {
			dataMap.put("app_name", appName);
		}
		if (!isValid(userOrgId)) {
			// Keys use mixed styles, as in "User_Org_Id" next to "app_name", and are sent exactly
			// as written.
			dataMap.put("User_Org_Id", userOrgId);
		}
		if (!isValid(userOrgName)) {
			dataMap.put("User_Org_Name", userOrgName);
		}
		if (!isValid(fullName)) {
			dataMap.put("full_name", fullName);
		}
		if (!isValid(sex)) {
			dataMap.put("sex", sex);
		}
		if (!isValid(age)) {
			dataMap.put("age", age);
		}
		if (!isValid(phone)) {
			dataMap.put("phone", phone);
		}
		if (!isValid(cardNo)) {
			dataMap.put("card_no", cardNo);
		}
		if (!isValid(mail)) {
			dataMap.put("mail", mail);
		}
		if (!isValid(address)) {
			dataMap.put("address", address);
		}
		if (!isValid(medicalType)) {
			dataMap.put("medical_type", medicalType);
		}
		if (!isValid(appTypeName)) {
			dataMap.put(RequestKeys.APP_TYPE_NAME, appTypeName);
		}
		return dataMap;
	}


	@Override
	public final String getEndpoint() {
		return "/api/iphone/sdk/RegisterUser/?auth_code=YOUR_AUTH_CODE";
	}
}
