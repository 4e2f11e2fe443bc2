/*
 * Asks for the SDK parameters: it takes no input and always sends the single field app_type with
 * the value "android" to a fixed endpoint.
 */
package com.calnenex.osdk.http.model;

import java.util.LinkedHashMap;

public final class SdkParamsRequest extends BaseRequest {
    private final String PLATFORM = "android";

    @Override
    @SuppressWarnings({"MethodMayBeStatic", "DefaultFileTemplate"})
    public final String getEndpoint() {
        return "/api/iphone/Params/GetSdkParams/?auth_code=YOUR_AUTH_CODE";
    }

    @Override
    public final LinkedHashMap getParams() {
        LinkedHashMap dataMap = new LinkedHashMap();
        dataMap.put("app_type", PLATFORM);
        return dataMap;
    }
}
