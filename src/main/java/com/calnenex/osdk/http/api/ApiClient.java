/*
 * Sends SDK requests to the server described by ServerConfig. send resolves a request's endpoint
 * against one of two URL prefixes and passes the URL, the request and its task to a
 * RequestExecutor built on this client's HttpTransport. The private typed methods only fix which
 * request goes with which response task, and all of them call send.
 */
package com.calnenex.osdk.http.api;

import com.calnenex.http.HttpRequest;
import com.calnenex.http.RequestExecutor;
import com.calnenex.http.RequestTask;
import com.calnenex.osdk.http.model.GenericRequest;
import com.calnenex.osdk.http.model.HttpTransport;
import com.calnenex.osdk.http.model.OrgCheckRequest;
import com.calnenex.osdk.http.model.RegisterUserRequest;
import com.calnenex.osdk.http.model.SdkParamsRequest;
import com.calnenex.osdk.http.model.ValidateUserRequest;
import com.calnenex.osdk.response.EmptyResponse;
import com.calnenex.osdk.response.UserIdResponse;
import com.calnenex.osdk.response.UserInfoResponse;
import com.calnenex.osdk.response.ValidateResponse;
import com.calnenex.osdk.response.VersionResponse;

public final class ApiClient {

    ServerConfig config;//服务器配置
    /**
     * One transport per client, shared by every executor that send creates.
     */
    HttpTransport transport = new HttpTransport();//请求的具体实现

    public ApiClient(ServerConfig config) {
        this.config = config;
    }

    /**
     * The endpoint is appended with no separator; the endpoints in this package begin with '/', so
     * prefix "P" and "/api/x" give "P/api/x".
     */
    private String configPrefixOne(String url) {
        StringBuilder sb = new StringBuilder();
        sb.append(config.apiUrlPrefix1).append(url);
        return sb.toString();
    }

    private String configPrefixTwo(String url) {
        StringBuilder sb = new StringBuilder();
        sb.append(config.apiUrlPrefix2).append(url);
        return sb.toString();
    }

    private void sendOrgCheck(OrgCheckRequest orgCheckRequest, ValidateResponse requestTask) throws Exception {
        send(orgCheckRequest, requestTask);
    }

    private void sendValidateUser(ValidateUserRequest validateUserRequest, UserInfoResponse requestTask) throws Exception {
        send(validateUserRequest, requestTask);
    }

    private void sendRegisterUser(RegisterUserRequest registerUserRequest, UserIdResponse requestTask) throws Exception {
        send(registerUserRequest, requestTask);
    }

    private void sendGeneric(GenericRequest request, EmptyResponse requestTask) throws Exception {
        send(request, requestTask);
    }

    private void sendSdkParams(SdkParamsRequest request, VersionResponse requestTask) throws Exception {
        send(request, requestTask);
    }


    /**
     * @param request     请求
     * @param requestTask 任务处理类
     */
    public final void send(HttpRequest request, RequestTask requestTask) throws Exception {
        String reqEndpoint = request.getEndpoint();
        // A request with no cacheFile uses the first prefix; one with a cacheFile uses the second.
        String uri = (request.cacheFile == null ?
                configPrefixOne(reqEndpoint) : configPrefixTwo(reqEndpoint));
        // A new executor is built for every call.
        RequestExecutor executor = new RequestExecutor(transport);
        executor.execute(uri, request, requestTask);
    }
}
