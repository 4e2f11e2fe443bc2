/*
 * Common supertype for this package's requests; it adds nothing to HttpRequest.
 */
package com.calnenex.osdk.http.model;

import com.calnenex.http.HttpRequest;

public abstract class BaseRequest extends HttpRequest {
}
