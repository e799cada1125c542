/*
 * Calls Grease's static command methods and an S3 client directly against a BackendServer, which
 * is started on a free port in a fresh temporary directory for each test. setUp points
 * dordanor.server.url at that server, and tearDown stops it and clears the properties. Each test
 * makes a user with CreateUser and then uses its token or its Credentials. An error answer from
 * the server comes back as GreaseException and a stopped server as IOException, while
 * storageClient and the TransferUtility test send S3 requests to the same URL.
 */
package com.dordanor.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.dordanor.stubs.backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The backend client against the backend stand-in: answers, refusals, a server error, the server
 * being down, storage credentials expiring, and a TransferUtility upload and download.
 */
@RunWith(RobolectricTestRunner.class)
public class GreaseTest {
    /**
     * Bucket the server keeps user files in; object keys begin with the user id.
     */
    private static final String BUCKET = "com.dordanor.usercontent";

    private BackendServer mServer;
    private String mUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, which getPort then reports.
        mServer = BackendServer.start(0, Files.createTempDirectory("backend").toFile());
        mUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getPort();
        System.setProperty("dordanor.server.url", mUrl + "/");
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("dordanor.server.url");
        // Cleared after every test so the one-second credential life set in expiredCredentials
        // does not carry over.
        System.clearProperty("dordanor.storage.credentials.seconds");
    }

    @Test
    public void answersAndRefusals() throws Exception {
        // CreateUser needs no token and answers with the new user, its access token, its
        // credentials and Code 0.
        JSONObject user = Grease.executeCommand("api/v2/user", "CreateUser");
        String token = user.getJSONObject("AccessToken").getString("Token");
        assertEquals(0, user.getInt("Code"));

        JSONObject mail = new JSONObject().put("UserMail", "Someone@Example.com");
        JSONObject updated = Grease.executeCommandWithToken("api/v2/user",
            new JSONObject().put("Command", "UpdateUser").put("User", mail), token);
        // The server keeps the mail in lower case.
        assertEquals("someone@example.com", updated.getJSONObject("User").getString("UserMail"));

        try {
            Grease.executeCommandWithToken("api/v2/user", new JSONObject().put("Command", "GetTemporaryCredentials"), "not-a-token");
            fail("a bad token is refused");
        } catch (Grease.GreaseException exc) {
            // The refusal code is both the exception's code and the Code in the response it keeps.
            assertEquals(101, exc.getCode());
            assertEquals(101, exc.getResJSON().getInt("Code"));
        }

        try {
            Grease.executeCommandWithToken("api/coupons", new JSONObject().put("Command", "CheckCoupon").put("Code", "WRONG"), token);
            fail("a wrong coupon is refused");
        } catch (Grease.GreaseException exc) {
            assertTrue(exc.getMessage().contains("WRONG"));
        }
    }

    @Test
    public void serverError() throws Exception {
        String token = Grease.executeCommand("api/v2/user", "CreateUser").getJSONObject("AccessToken").getString("Token");
        try {
            // "Notifs" missing: the server fails
            Grease.executeCommandWithToken("api/v2/user", new JSONObject().put("Command", "UpdateNotifs"), token);
            fail("a server error becomes an exception");
        } catch (Grease.GreaseException exc) {
            // The HTTP 500 becomes the exception's code, and the response body carries a Details
            // entry.
            assertEquals(500, exc.getCode());
            assertTrue(exc.getResJSON().has("Details"));
        }
    }

    @Test
    public void networkDown() throws Exception {
        mServer.stop();
        try {
            Grease.executeCommand("api/v2/user", "CreateUser");
            fail("no server, no answer");
        } catch (Grease.GreaseException exc) {
            // Tells the two failures apart: with no connection the call must throw IOException,
            // not GreaseException.
            fail("a network failure is not a server answer");
        } catch (IOException exc) {
            // expected
        }
    }

    @Test
    public void expiredCredentials() throws Exception {
        // Credentials handed out from here on last 1 second, so the 1500 ms sleep below outlasts
        // them.
        System.setProperty("dordanor.storage.credentials.seconds", "1");
        JSONObject user = Grease.executeCommand("api/v2/user", "CreateUser");
        AmazonS3Client s3 = storageClient(user.getJSONObject("Credentials"));
        String folder = user.getJSONObject("User").getString("UserId") + "/";
        // The put is made while the credentials are still fresh.
        s3.putObject(BUCKET, folder + "album_1/metadata.txt", "data");

        Thread.sleep(1500);
        try {
            // (a HEAD answer has no body to carry the error code)
            s3.listObjects(BUCKET, folder);
            fail("expired credentials are refused");
        } catch (AmazonS3Exception exc) {
            assertEquals("ExpiredToken", exc.getErrorCode());
        }
    }

    @Test
    public void uploadAndDownload() throws Exception {
        JSONObject user = Grease.executeCommand("api/v2/user", "CreateUser");
        String key = user.getJSONObject("User").getString("UserId") + "/album_1/photo.jpg";
        // TransferUtility is given the S3 client aimed at the server and the application context.
        TransferUtility transfers = TransferUtility.builder().s3Client(storageClient(user.getJSONObject("Credentials")))
            .context(RuntimeEnvironment.getApplication()).build();

        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), "photo bytes".getBytes(StandardCharsets.UTF_8));
        TransferState[] state = new TransferState[1];
        transfers.upload(BUCKET, key, photo).setTransferListener(listener(state));
        waitFor(state);
        assertEquals(TransferState.COMPLETED, state[0]);

        File copy = File.createTempFile("copy", ".jpg");
        // Reset so waitFor does not return at once on the upload's COMPLETED state.
        state[0] = null;
        transfers.download(BUCKET, key, copy, listener(state));
        waitFor(state);
        assertEquals(TransferState.COMPLETED, state[0]);
        assertEquals("photo bytes", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    private AmazonS3Client storageClient(JSONObject credentials) throws Exception {
        AmazonS3Client s3 = new AmazonS3Client(new BasicSessionCredentials(credentials.getString("AccessKeyId"),
            credentials.getString("SecretAccessKey"), credentials.getString("SessionToken")), new ClientConfiguration());
        // Sends the client's requests to the server's URL.
        s3.setEndpoint(mUrl);
        return s3;
    }

    /**
     * Keeps only the latest state in state[0]; the progress and error callbacks do nothing.
     */
    private static TransferListener listener(TransferState[] state) {
        return new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState newState) {
                state[0] = newState;
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
            }
        };
    }

    private static void waitFor(TransferState[] state) throws InterruptedException {
        // Up to 100 rounds of about 100 ms, ending early at COMPLETED or FAILED; after that the
        // caller's assert reports the last state seen.
        for (int i = 0; i < 100 && state[0] != TransferState.COMPLETED && state[0] != TransferState.FAILED; i++) {
            // Idling the main looper runs posted work, so the listener's state changes are
            // delivered while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
