/*
 * Runs ApiClient against CloudApiServer, a local HTTP server that answers the cloud API, to check
 * how each request type is sent and how its response object reads the reply. The server starts
 * once for the class. Before each test, both URL prefixes in the ServerConfig are pointed at it,
 * and ApiClient uses the current values at each send, so a test can change a prefix between sends.
 * Each send fills the response object passed in, and refusals from the API show up as status codes
 * in that object.
 */
package com.calnenex.osdk.http.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnenex.osdk.http.model.GenericRequest;
import com.calnenex.osdk.http.model.OrgCheckRequest;
import com.calnenex.osdk.http.model.RegisterUserRequest;
import com.calnenex.osdk.http.model.SdkParamsRequest;
import com.calnenex.osdk.http.model.ValidateUserRequest;
import com.calnenex.osdk.response.EmptyResponse;
import com.calnenex.osdk.response.JsonFieldReader;
import com.calnenex.osdk.response.UserIdResponse;
import com.calnenex.osdk.response.UserInfoResponse;
import com.calnenex.osdk.response.ValidateResponse;
import com.calnenex.osdk.response.VersionResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import server.CloudApiServer;

public class ApiClientTest {
    /**
     * Class-level so the uploads folder lives as long as the shared server.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static CloudApiServer server;
    private final ServerConfig config = new ServerConfig();
    private final ApiClient client = new ApiClient(config);

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CloudApiServer(folder.newFolder("uploads"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() throws Exception {
        config.apiUrlPrefix1 = server.url();
        config.apiUrlPrefix2 = server.url();
    }

    @Test
    public void validateUserGivesTheUserAndMissingCredentialsAreNotSent() throws Exception {
        ValidateUserRequest request = new ValidateUserRequest();
        assertTrue(request.setCredentials("u42", "app7", "org3", "android"));
        UserInfoResponse response = new UserInfoResponse(new JsonFieldReader());
        client.send(request, response);
        assertEquals(200, response.statusCode);
        assertEquals("u42", response.userId);
        // The account comes back as the organisation id and the user id joined by a slash.
        assertEquals("org3/u42", response.userAccount);

        // A blank value refuses the whole set; an empty request is answered "SDK_1", mapped to 1001.
        ValidateUserRequest empty = new ValidateUserRequest();
        assertFalse(empty.setCredentials("u42", " ", "org3", "android"));
        // After a refused set no parameter is kept, so the request goes out empty.
        assertTrue(empty.getParams().isEmpty());
        UserInfoResponse refused = new UserInfoResponse(new JsonFieldReader());
        client.send(empty, refused);
        assertEquals(UserInfoResponse.CODE_SDK_1, refused.statusCode);
        // A refused response leaves userId empty rather than null.
        assertEquals("", refused.userId);
    }

    @Test
    public void registerUserGivesAUserId() throws Exception {
        RegisterUserRequest request = new RegisterUserRequest();
        request.userName = "Li Lei";
        request.otherId = "u77";
        request.appId = "app7";
        UserIdResponse response = new UserIdResponse(new JsonFieldReader());
        client.send(request, response);
        assertEquals(200, response.statusCode);
        // The id given as otherId comes back as the user id, checked through the response's
        // toString.
        assertTrue(response.toString(), response.toString().endsWith("user_id:u77]"));

        // Without a user name the server answers with the same SDK_1 refusal.
        request.userName = null;
        UserIdResponse refused = new UserIdResponse(new JsonFieldReader());
        client.send(request, refused);
        assertEquals(UserIdResponse.CODE_SDK_1, refused.statusCode);
    }

    @Test
    public void sdkParamsCheckFollowsTheVersionCompare() throws Exception {
        // checkResult fails for server versions 1.4.0 and 1.10.0 and passes for 1.3.2, so a server
        // version above 1.3.2 fails the check.
        server.sdkVersion = "1.4.0";
        VersionResponse newer = new VersionResponse(new JsonFieldReader());
        client.send(new SdkParamsRequest(), newer);
        assertEquals(200, newer.getResponseCode());
        assertFalse(newer.checkResult());

        // Parts compare as numbers: 1.10.0 is above 1.3.2.
        server.sdkVersion = "1.10.0";
        VersionResponse tenth = new VersionResponse(new JsonFieldReader());
        client.send(new SdkParamsRequest(), tenth);
        assertFalse(tenth.checkResult());

        server.sdkVersion = "1.3.2";
        VersionResponse same = new VersionResponse(new JsonFieldReader());
        client.send(new SdkParamsRequest(), same);
        assertTrue(same.checkResult());
    }

    @Test
    public void sdkLicenceCheckIsRefused() throws Exception {
        OrgCheckRequest request = new OrgCheckRequest();
        request.appTypeName = "android";
        request.appId = "app7";
        request.appOrgId = "org3";
        ValidateResponse response = new ValidateResponse(new JsonFieldReader());
        client.send(request, response);
        assertEquals(200, response.getResponseCode());
        // The HTTP call succeeds with 200, but the API's own status is 0 and checkResult is false:
        // the licence check is refused.
        assertEquals(0, response.statusCode);
        assertFalse(response.checkResult());

        // A prefix that hides the path in the query is refused too.
        config.apiUrlPrefix1 = server.url() + "/x?";
        ValidateResponse hidden = new ValidateResponse(new JsonFieldReader());
        client.send(request, hidden);
        assertEquals(200, hidden.getResponseCode());
        assertEquals(0, hidden.statusCode);
    }

    @Test
    public void requestWithAFileGoesToTheSecondPrefix() throws Exception {
        // Prefix 1 is null, so a success shows that a request carrying a cache file is sent with
        // prefix 2.
        config.apiUrlPrefix1 = null;
        GenericRequest request = new GenericRequest();
        request.endpoint = "/api/upload/";
        request.params.put("record", "r1");
        // The file is sent with the request and stored by the server under its own name in the
        // uploads folder.
        request.cacheFile = folder.newFile("r1.zip");
        Files.write(request.cacheFile.toPath(), new byte[] {1, 2, 3});
        EmptyResponse response = new EmptyResponse(new JsonFieldReader());
        client.send(request, response);
        assertEquals(200, response.statusCode);
        assertTrue(new File(folder.getRoot(), "uploads/r1.zip").exists());
    }
}
