package com.calnenex.osdk.http.api;

/**
 * Where ApiClient sends its requests: each prefix is the server's address, such as
 * "http://host:port", and the request's endpoint is appended to it.
 */
public final class ServerConfig {
    /** Prefix of the requests without a file */
    public String apiUrlPrefix1;
    /** Prefix of the requests with a cacheFile */
    public String apiUrlPrefix2;
}
