/*
 * Carries the four values that identify a user for validation. They are private, so setCredentials
 * is the only way to set them, and getParams sends each one for which isValid is false under
 * lower-case keys.
 */
package com.calnenex.osdk.http.model;

import com.calnenex.osdk.http.api.RequestKeys;

import java.util.LinkedHashMap;

public final class ValidateUserRequest extends BaseRequest {
    private String otherId;
    private String appId;
    private String appOrgId;
	private String appTypeName;

    /**
     * All-or-nothing: if any argument is refused, false is returned and values from an earlier
     * successful call stay in place.
     */
    public final boolean setCredentials(String otherId, String appId, String appOrgId , String appTypeName) {
        // 任一参数为空则不设置
        if (isValid(otherId) || isValid(appId) || isValid(appOrgId) || isValid(appTypeName))
            return false;
        this.otherId = otherId;
        this.appId = appId;
        this.appOrgId = appOrgId;
	    this.appTypeName  = appTypeName;
        return true;
    }

    @Override
    public final LinkedHashMap getParams() {
        // Keys stay lower case here, unlike the upper-cased keys of OrgCheckRequest.
        LinkedHashMap dataMap = new LinkedHashMap();
        if (!isValid(otherId))
            dataMap.put(RequestKeys.OTHER_ID, otherId);
        if (!isValid(appId))
            dataMap.put(RequestKeys.APP_ID, appId);
        if (!isValid(appOrgId))
            dataMap.put(RequestKeys.APP_ORG_ID, appOrgId);
	    if (!isValid(appTypeName))
		    dataMap.put(RequestKeys.APP_TYPE_NAME, appTypeName);
        return dataMap;
    }

    /**
     * 请求路径
     */
    @SuppressWarnings("MethodMayBeStatic")
    @Override
    public final String getEndpoint() {
        return "/api/iphone/sdk/ValidateUser/?auth_code=YOUR_AUTH_CODE";
    }
}
