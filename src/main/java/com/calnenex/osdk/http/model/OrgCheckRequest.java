/*
 * Carries the organization check values and turns them into form fields for a fixed endpoint.
 * getParams sends each value for which isValid is false, keyed by the upper-cased key name, such
 * as "APP_TYPE_NAME".
 */
package com.calnenex.osdk.http.model;

import com.calnenex.osdk.http.api.RequestKeys;

import java.util.LinkedHashMap;
import java.util.Locale;

public final
class OrgCheckRequest extends BaseRequest {

	public String appTypeName;
	public String appId;
	public String appOrgId;
	public String deviceSn;

	/**
	 * appTypeName, appId and appOrgId are all required and deviceSn is not; on refusal nothing is
	 * stored and false is returned.
	 */
	private boolean setFields(String appTypeName, String appId, String appOrgId, String deviceSn) {
		if (isValid(appTypeName) || isValid(appId) || isValid(appOrgId)) {
			return false;
		}
		this.appTypeName = appTypeName;
		this.appId = appId;
		this.appOrgId = appOrgId;
		this.deviceSn = deviceSn;
		return true;
	}

	@Override
	public LinkedHashMap getParams() {
		LinkedHashMap dataMap = new LinkedHashMap();
		if (!isValid(appTypeName)) {
			// A fixed locale keeps the case mapping the same on every device; under a Turkish
			// locale, "app_id" would not become "APP_ID".
			dataMap.put(RequestKeys.APP_TYPE_NAME.toUpperCase(Locale.CHINA), appTypeName);
		}
		if (!isValid(appId)) {
			dataMap.put(RequestKeys.APP_ID.toUpperCase(Locale.CHINA), appId);
		}
		if (!isValid(appOrgId)) {
			dataMap.put(RequestKeys.APP_ORG_ID.toUpperCase(Locale.CHINA), appOrgId);
		}
		if (!isValid(deviceSn)) {
			dataMap.put(RequestKeys.DEVICE_SN.toUpperCase(Locale.CHINA), deviceSn);
		}
		return dataMap;
	}

	@SuppressWarnings("StringBufferReplaceableByString")
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[OrgCheckRequest ")
				.append(RequestKeys.APP_TYPE_NAME).append(":")
				.append(appTypeName).append(",")
				.append(RequestKeys.APP_ID).append(":")
				.append(appId).append(",")
				.append(RequestKeys.APP_ORG_ID).append(":")
				.append(appOrgId).append(",")
				.append("deviceSN").append(":")
				.append(deviceSn)
				.append("]");
		return sb.toString();
	}

	@Override
	public final String getEndpoint() {
		return "/api/iphone/sdk/ValidateSdk/?auth_code=YOUR_AUTH_CODE";
	}
}
