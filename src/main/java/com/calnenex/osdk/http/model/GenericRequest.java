/*
 * The caller fills in endpoint and params directly, and both overrides return these same fields
 * rather than copies of them.
 */
package com.calnenex.osdk.http.model;

import java.util.LinkedHashMap;

/**
 * A request to any endpoint: sends the given fields, and cacheFile when it is set.
 */
public final class GenericRequest extends BaseRequest {
    public String endpoint;
    public LinkedHashMap params = new LinkedHashMap();

    @Override
    public final LinkedHashMap getParams() {
        return params;
    }

    @Override
    public final String getEndpoint() {
        return endpoint;
    }
}
