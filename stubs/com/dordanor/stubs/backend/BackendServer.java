// Stands in for the app's backend server, which can't be had here: the JSON commands the app's
// Grease client posts (api/... and zip), plus the S3 storage CloudUploader's AmazonS3Client and
// TransferUtility talk to (S3Storage). A plain HTTP server on this machine (loopback only).
// Its state lives in a folder:
//   state.json       users, tokens, issued storage credentials, one-time codes, sent mails
//                    ("Outbox"), shares, slideshows, QR logins, animations (written by the server)
//   storage/<bucket>/<key>   the stored objects, one file each
// and these files, read on every request, so a test or a person can change them while it runs:
//   notifs.json      [{"id", "Text", "Link"[, "UserId"]}]                  push notifications
//   topcards.json    [{"Identifier", "Icon", "Text", "Link"[, "UserId"]}]  top cards
//   remotevars.json  {"Values": {name: value or [variant, ...]}}           remote variables, A/B tests
//   static/...       served as GET /static/... (accessories.json, card icons)
// The system property dordanor.animation.url names the animation service CreateDid hands the
// face to; dordanor.storage.credentials.seconds how long storage credentials last (3600);
// dordanor.sharpy.seconds how long a face PrepareSharpy answers with takes to show up (0);
// dordanor.storage.delay.ms how long each storage request waits (0).
// Start: java -cp <classes>:<android-all jar> com.dordanor.stubs.backend.BackendServer [port] [dir]
// or BackendServer.start(port, dir) in-process.
package com.dordanor.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class BackendServer implements HttpHandler {
    /** The bucket the user content goes to; the storage credentials are issued for it. */
    static final String USER_BUCKET = "com.dordanor.usercontent";
    private static final long IOS_EPOCH_SECS = 978307200L;
    /** User fields only the server sets: no plan, payment or licence can be verified here. */
    private static final Set<String> SERVER_FIELDS = new HashSet<>(Arrays.asList("UserId", "Upgraded",
        "BackupExpired", "BackupPayed", "BackupPlan", "BackupSKU", "BackupStart", "BackupExpireDate_secs",
        "BackupIsTrial", "BackupCancelled", "BackupIsInBillingRetry", "BackupRefundExpired",
        "FamilyShareCode", "FamilyShareCodeExpiration", "FirstLaunchDate", "LaunchCount", "Private"));

    private final HttpServer mServer;
    private final File mDir;
    private final JSONObject mState;
    private final S3Storage mStorage;
    private final SecureRandom mRandom = new SecureRandom();
    /** The faces PrepareSharpy answered with (path under the server) to when they show up. */
    private final Map<String, Long> mReadyAt = new ConcurrentHashMap<>();

    private static class Refusal extends Exception {
        final int mCode;
        final JSONObject mDetails;

        Refusal(int code, String message, JSONObject details) {
            super(message);
            mCode = code;
            mDetails = details;
        }
    }

    private BackendServer(int port, File dir) throws Exception {
        mDir = dir;
        dir.mkdirs();
        File stateFile = new File(dir, "state.json");
        mState = stateFile.exists() ? new JSONObject(read(stateFile)) : new JSONObject();
        for (String name : new String[] {"Users", "Tokens", "Keys", "Otps", "Shares", "Slideshows", "QrLogins", "Animations"}) {
            if (!mState.has(name)) {
                mState.put(name, new JSONObject());
            }
        }
        if (!mState.has("Outbox")) {
            mState.put("Outbox", new JSONArray());
        }
        mStorage = new S3Storage(dir, this);

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stub");
            thread.setDaemon(true);
            return thread;
        }));
        mServer.start();
    }

    public static BackendServer start(int port, File dir) throws Exception {
        return new BackendServer(port, dir);
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        File dir = new File(args.length > 1 ? args[1] : "target/backend");
        BackendServer server = start(port, dir);
        System.out.println("backend: http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
            + server.getPort() + "/ , data in " + dir.getAbsolutePath());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("POST") && (path.startsWith("/api/") || path.equals("/zip"))) {
                answerCommand(ex, path.substring(1).replaceAll("/+$", ""));
            } else if (method.equals("GET") && path.matches("/(static|vision|zips)/.+")) {
                String[] parts = path.split("/", 3);
                boolean ready = mReadyAt.getOrDefault(path.substring(1), 0L) <= System.currentTimeMillis();
                sendFile(ex, ready ? S3Storage.inside(new File(mDir, parts[1]), parts[2]) : null);
            } else if (method.equals("GET") && path.startsWith("/shares/")) {
                sendShare(ex, path.split("/"));
            } else {
                mStorage.handle(ex);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            send(ex, 500, "text/plain", exc.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ------------------------------------------------------------------ commands

    private void answerCommand(HttpExchange ex, String endpoint) throws Exception {
        JSONObject answer;
        int status = 200;
        String command = "?";
        try {
            JSONObject req = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            command = req.optString("Command");
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            synchronized (mState) {
                answer = command(endpoint, command, req, base);
                // whole or not at all, for whoever reads it meanwhile
                File temp = new File(mDir, "state.json.tmp");
                Files.write(temp.toPath(), mState.toString(1).getBytes(StandardCharsets.UTF_8));
                Files.move(temp.toPath(), new File(mDir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            answer.put("Code", 0);
        } catch (Refusal refusal) {
            status = 400;
            answer = new JSONObject().put("Code", refusal.mCode).put("Message", refusal.getMessage())
                .put("Details", refusal.mDetails != null ? refusal.mDetails : new JSONObject());
        } catch (Exception exc) {
            exc.printStackTrace();
            status = 500;
            answer = new JSONObject().put("Code", 500).put("Message", exc.toString()).put("Details", new JSONObject());
        }
        if (status != 200) {
            System.out.println("backend: " + endpoint + " " + command + " -> " + answer.getInt("Code") + " " + answer.optString("Message"));
        }
        send(ex, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject command(String endpoint, String command, JSONObject req, String base) throws Exception {
        switch (endpoint + " " + command) {
            case "api/v2/user CreateUser": {
                String userId = "u" + randomHex(12);
                JSONObject user = new JSONObject().put("UserId", userId).put("FirstLaunchDate", iosNow())
                    .put("LaunchCount", 1).put("BackupExpired", 1).put("BackupPayed", 0).put("Upgraded", 0)
                    .put("FamilyShareCode", newFamilyShareCode()).put("FamilyShareCodeExpiration", iosNow() + 30 * 86400.0);
                users().put(userId, user);
                return login(userId, false);
            }
            case "api/v2/user GetTemporaryCredentials": {
                JSONObject session = session(req);
                JSONObject user = users().getJSONObject(session.getString("UserId"));
                return new JSONObject().put("User", view(user))
                    .put("Credentials", credentials(user.getString("UserId"), session.optBoolean("Family")));
            }
            case "api/v2/user UpdateUser":
                return new JSONObject().put("User", view(updateUser(userOf(req), req.optJSONObject("User"))));
            case "api/v2/user RegisterGoogleToken":
                priv(userOf(req)).put("GoogleIDToken", req.getString("GoogleIDToken"));
                return new JSONObject();
            case "api/v2/user SyncUserStats": {
                JSONObject user = userOf(req);
                user.put("LaunchCount", user.optInt("LaunchCount") + 1).put("LastLaunchDate", iosNow());
                return new JSONObject().put("User", view(user));
            }
            case "api/v2/user CheckEmailExists":
                if (find("UserMail", req.getString("UserMail").toLowerCase()) == null) {
                    throw refuse(103, "No account uses this email", null);
                }
                return new JSONObject();
            case "api/v2/user RequestPasswordReset": {
                JSONObject user = find("UserMail", req.getString("UserMail").toLowerCase());
                if (user == null) {
                    throw refuse(103, "No account uses this email", null);
                }
                mail(user.getString("UserMail"), "Reset your password", "A new password was asked for this account.");
                return new JSONObject();
            }
            case "api/v2/user CreateAccessToken":
                return login(authenticate(req), false);
            case "api/v2/user UpdateNotifs": {
                JSONArray read = readNotifs(userOf(req));
                JSONArray ids = req.getJSONArray("Notifs");
                for (int i = 0; i < ids.length(); i++) {
                    if (!contains(read, ids.getString(i))) {
                        read.put(ids.getString(i));
                    }
                }
                return new JSONObject();
            }
            case "api/v2/user GetUserByReceipt": {
                JSONArray found = new JSONArray();
                for (JSONObject user : allUsers()) {
                    if (user.optString("BackupIdentifier").equals(req.getString("BackupIdentifier"))) {
                        found.put(new JSONObject().put("UserId", user.getString("UserId"))
                            .put("RealExtractedCount", mStorage.countPhotos(USER_BUCKET, user.getString("UserId")))
                            .put("LastLaunchDate", user.optLong("LastLaunchDate", user.optLong("FirstLaunchDate"))));
                    }
                }
                return new JSONObject().put("Array", found);
            }
            case "api/user VerifySubscription":
                // no purchase can be verified here: the user's plan stays as the server has it
                return new JSONObject().put("User", view(userOf(req)));
            case "api/user RequestOtp": {
                String phone = formatPhone(req.getString("PhoneNumber"), req.optString("CountryCode"));
                if (find("PhoneNumber", phone) == null) {
                    throw refuse(103, "No account uses this phone number", null);
                }
                String otp = String.format("%06d", mRandom.nextInt(1000000));
                mState.getJSONObject("Otps").put(phone, otp);
                mail(phone, "SMS", req.optString("Text", "%d").replace("%d", otp));
                return new JSONObject().put("PhoneNumber", phone);
            }
            case "api/user FormatPhoneNumber":
                return new JSONObject().put("PhoneNumber", formatPhone(req.getString("PhoneNumber"), req.optString("CountryCode")));
            case "api/push RegisterFCMToken": {
                JSONObject priv = priv(userOf(req));
                priv.put("FCMTokens", (priv.has("FCMTokens") ? priv.getJSONArray("FCMTokens") : new JSONArray()).put(req.getString("Token")));
                return new JSONObject();
            }
            case "api/coupons CheckCoupon":
            case "api/coupons RedeemCoupon":
                // stands in for a licence server: no coupon is valid
                userOf(req);
                throw refuse(103, "The code " + req.optString("Code") + " is not a valid coupon",
                    new JSONObject().put("Reason", "NOT_FOUND"));
            case "api/portal-link SendPortalLink": {
                JSONObject user = userOf(req);
                if (user.optString("UserMail").isEmpty()) {
                    throw refuse(103, "There is no email address on this account", null);
                }
                mail(user.getString("UserMail"), "Your photos on your computer", "Sign in with " + user.getString("UserMail"));
                return new JSONObject();
            }
            case "api/fs/v2/user CreateFamilyShareAccessToken": {
                JSONObject user = find("FamilyShareCode", req.getString("FamilySharePin"));
                if (user == null) {
                    throw refuse(108, "Wrong family share code", null);
                }
                if (user.getDouble("FamilyShareCodeExpiration") < iosNow()) {
                    throw refuse(107, "The family share code has expired", null);
                }
                return login(user.getString("UserId"), true);
            }
            case "api/qrcode LoginWithQrcode": {
                JSONObject user = userOf(req);
                if (mState.getJSONObject("QrLogins").has(req.getString("CodeId"))) {
                    throw refuse(107, "This code was already used", null);
                }
                mState.getJSONObject("QrLogins").put(req.getString("CodeId"),
                    new JSONObject().put("UserId", user.getString("UserId")).put("Date", iosNow()));
                return new JSONObject();
            }
            case "zip ZipKeys":
                return zip(userOf(req), req, base);
            case "api/slideshows CreateSlideshow": {
                JSONObject user = userOf(req);
                if (req.optJSONArray("Photos") == null || req.getJSONArray("Photos").length() == 0) {
                    throw refuse(100, "No photos", null);
                }
                String id = randomHex(8);
                mState.getJSONObject("Slideshows").put(id, new JSONObject().put("UserId", user.getString("UserId"))
                    .put("Photos", req.getJSONArray("Photos")).put("Status", "QUEUED").put("Date", iosNow()));
                return new JSONObject().put("Status", "OK").put("SlideshowId", id);
            }
            case "api/share CreateShare":
                return share(userOf(req), req, base);
            case "api/remotevar GetRemoteVariables":
                return remoteVariables(userOf(req));
            case "api/topcard PullTopCardFeed":
                return new JSONObject().put("TopCards", forUser(readList("topcards.json"), userOf(req), "Identifier", null));
            case "api/topcard PullNotifs": {
                JSONObject user = userOf(req);
                JSONArray notifs = forUser(readList("notifs.json"), user, "id", "Push");
                JSONArray cards = forUser(readList("topcards.json"), user, "Identifier", "TopCard");
                for (int i = 0; i < cards.length(); i++) {
                    notifs.put(cards.get(i));
                }
                return new JSONObject().put("Notifs", notifs);
            }
            case "api/vision PrepareSharpy": {
                // the face is made in the background: it shows up (at the URL answered) a while later
                String face = faceImage(userOf(req), req, base);
                mReadyAt.put(face.substring(base.length()), System.currentTimeMillis() + 1000L * Long.getLong("dordanor.sharpy.seconds", 0));
                return new JSONObject().put("Key", face);
            }
            case "api/vision CreateDid":
                return createAnimation(userOf(req), req, base);
            default:
                throw refuse(100, "Unknown command " + command + " at " + endpoint, null);
        }
    }

    private JSONObject updateUser(JSONObject user, JSONObject fields) throws Exception {
        if (fields == null) {
            return user;
        }
        if (fields.has("UserMail")) {
            fields.put("UserMail", fields.getString("UserMail").toLowerCase());
            checkNotTaken(user, "UserMail", fields.getString("UserMail"), 104, "This email is already used by another account");
        }
        if (fields.has("PhoneNumber")) {
            checkNotTaken(user, "PhoneNumber", fields.getString("PhoneNumber"), 112, "This phone number is already used by another account");
        }

        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("Password")) {
                priv(user).put("PasswordHash", hash(fields.getString(key)));
            } else if (key.equals("GoogleIDToken") || key.equals("FBBusinessToken")) {
                priv(user).put(key, fields.get(key));
            } else if (!SERVER_FIELDS.contains(key)) {
                user.put(key, fields.get(key));
            }
        }
        return user;
    }

    private void checkNotTaken(JSONObject user, String field, String value, int code, String message) throws Exception {
        JSONObject other = find(field, value);
        if (other != null && !other.getString("UserId").equals(user.getString("UserId"))) {
            JSONArray methods = new JSONArray();
            JSONObject priv = priv(other);
            if (priv.has("PasswordHash")) {
                methods.put("Password");
            }
            if (other.has("PhoneNumber")) {
                methods.put("PhoneNumber");
            }
            for (String method : new String[] {"FBBusinessToken", "GoogleIDToken"}) {
                if (priv.has(method)) {
                    methods.put(method);
                }
            }
            throw refuse(code, message, new JSONObject().put("LoginMethods", methods));
        }
    }

    /** Finds the user the CreateAccessToken credentials belong to. */
    private String authenticate(JSONObject req) throws Exception {
        JSONObject credentials = req.getJSONObject("Credentials");
        JSONObject user;
        if (credentials.has("BackupIdentifier") && req.has("UserId")) {
            user = users().optJSONObject(req.getString("UserId"));
            if (user == null || !credentials.getString("BackupIdentifier").equals(user.optString("BackupIdentifier"))) {
                throw refuse(103, "No account with this purchase", null);
            }
        } else if (credentials.has("UserMail") && credentials.has("Password")) {
            user = find("UserMail", credentials.getString("UserMail").toLowerCase());
            if (user == null) {
                throw refuse(103, "No account uses this email", null);
            }
            if (!hash(credentials.getString("Password")).equals(priv(user).optString("PasswordHash"))) {
                throw refuse(108, "Wrong password", null);
            }
        } else if (credentials.has("PhoneNumber") && credentials.has("OTP")) {
            String phone = credentials.getString("PhoneNumber");
            if (!credentials.getString("OTP").equals(mState.getJSONObject("Otps").optString(phone, null))) {
                throw refuse(102, "Wrong code", new JSONObject().put("Status", "BAD_OTP"));
            }
            mState.getJSONObject("Otps").remove(phone);
            user = find("PhoneNumber", phone);
        } else if (credentials.has("FBBusinessToken")) {
            user = find("FBBusinessToken", credentials.getString("FBBusinessToken"));
            if (user == null) {
                throw refuse(103, "No account uses this Facebook login", null);
            }
        } else if (credentials.has("GoogleIDToken")) {
            user = find("GoogleIDToken", credentials.getString("GoogleIDToken"));
            if (user == null) {
                throw refuse(102, "No account uses this Google login", new JSONObject().put("Status", "UNKNOWN_GOOGLE_ID"));
            }
        } else {
            throw refuse(100, "No credentials", null);
        }
        if (user == null) {
            throw refuse(103, "No such account", null);
        }
        if (user.optInt("Blocked") == 1) {
            throw refuse(102, "This account is blocked", new JSONObject().put("Status", "USER_BLOCKED"));
        }
        return user.getString("UserId");
    }

    private JSONObject login(String userId, boolean family) throws Exception {
        String token = randomHex(24);
        mState.getJSONObject("Tokens").put(token, new JSONObject().put("UserId", userId).put("Family", family));
        return new JSONObject().put("AccessToken", new JSONObject().put("Token", token))
            .put("User", view(users().getJSONObject(userId)))
            .put("Credentials", credentials(userId, family));
    }

    /** Issues storage credentials for the user's folder in the user-content bucket. */
    private JSONObject credentials(String userId, boolean readOnly) throws Exception {
        long now = System.currentTimeMillis();
        long expires = now + Long.getLong("dordanor.storage.credentials.seconds", 3600) * 1000;
        JSONObject keys = mState.getJSONObject("Keys");
        Iterator<String> keyIds = keys.keys();
        while (keyIds.hasNext()) {
            if (keys.getJSONObject(keyIds.next()).getLong("Expires") < now - 86400000L) {
                keyIds.remove();
            }
        }

        String keyId = "AKID" + randomHex(8).toUpperCase();
        String secret = randomHex(20);
        String sessionToken = randomHex(32);
        keys.put(keyId, new JSONObject().put("Secret", secret).put("SessionToken", sessionToken).put("Expires", expires)
            .put("Bucket", USER_BUCKET).put("Prefix", userId).put("ReadOnly", readOnly));

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("AccessKeyId", keyId).put("SecretAccessKey", secret)
            .put("SessionToken", sessionToken).put("Expiration", format.format(new Date(expires)));
    }

    /** The grant behind a storage access key id, or null if the server never issued it. */
    JSONObject storageGrant(String keyId) throws Exception {
        synchronized (mState) {
            JSONObject grant = mState.getJSONObject("Keys").optJSONObject(keyId);
            return grant == null ? null : new JSONObject(grant.toString());
        }
    }

    private JSONObject zip(JSONObject user, JSONObject req, String base) throws Exception {
        String id = randomHex(8);
        File zipFile = new File(mDir, "zips/" + id + ".zip");
        zipFile.getParentFile().mkdirs();
        JSONArray keys = req.getJSONArray("Keys");
        int count = 0;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (int i = 0; i < keys.length(); i++) {
                File photo = mStorage.objectFile(USER_BUCKET, user.getString("UserId") + "/" + keys.getString(i));
                if (photo != null && photo.isFile()) {
                    out.putNextEntry(new ZipEntry(keys.getString(i)));
                    Files.copy(photo.toPath(), out);
                    out.closeEntry();
                    count++;
                }
            }
        }
        if (count == 0) {
            zipFile.delete();
            throw refuse(103, "None of these photos is in the cloud yet", null);
        }
        String url = base + "zips/" + id + ".zip";
        mail(req.optString("UserMail"), req.optString("Subject"), req.optString("HTML") + "\n" + url);
        return new JSONObject().put("URL", url);
    }

    private JSONObject share(JSONObject user, JSONObject req, String base) throws Exception {
        JSONArray photos = req.getJSONArray("Photos");
        for (int i = 0; i < photos.length(); i++) {
            File photo = mStorage.objectFile(USER_BUCKET, user.getString("UserId") + "/" + photos.getJSONObject(i).getString("Key"));
            if (photo == null || !photo.isFile()) {
                throw refuse(103, "Not in the cloud yet: " + photos.getJSONObject(i).getString("Key"), null);
            }
        }
        String id = randomHex(8);
        JSONObject metadata = req.optJSONObject("Metadata") != null ? req.getJSONObject("Metadata") : new JSONObject();
        mState.getJSONObject("Shares").put(id, new JSONObject().put("UserId", user.getString("UserId"))
            .put("Photos", photos).put("Metadata", metadata).put("Date", iosNow()));
        String url = base + "shares/" + id;
        return new JSONObject().put("URL", url)
            .put("HTML", "<a href=\"" + url + "\">" + escape(metadata.optString("TITLE", "My photos")) + "</a>");
    }

    private void sendShare(HttpExchange ex, String[] parts) throws Exception {
        JSONObject share;
        synchronized (mState) {
            share = mState.getJSONObject("Shares").optJSONObject(parts.length > 2 ? parts[2] : "");
        }
        if (share == null) {
            send(ex, 404, "text/plain", "No such share".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray photos = share.getJSONArray("Photos");
        if (parts.length > 3) {
            int index = Integer.parseInt(parts[3]);
            sendFile(ex, index < photos.length() ? mStorage.objectFile(USER_BUCKET,
                share.getString("UserId") + "/" + photos.getJSONObject(index).getString("Key")) : null);
            return;
        }
        JSONObject metadata = share.getJSONObject("Metadata");
        StringBuilder html = new StringBuilder("<html><body><h1>").append(escape(metadata.optString("TITLE", "")));
        if (metadata.has("YEAR")) {
            html.append(" (").append(metadata.getInt("YEAR")).append(")");
        }
        html.append("</h1>");
        for (int i = 0; i < photos.length(); i++) {
            html.append("<img width=\"300\" src=\"/shares/").append(parts[2]).append("/").append(i).append("\">");
        }
        send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject remoteVariables(JSONObject user) throws Exception {
        File file = new File(mDir, "remotevars.json");
        JSONObject values = file.exists() ? new JSONObject(read(file)).optJSONObject("Values") : null;
        JSONObject result = new JSONObject();
        JSONArray events = new JSONArray();
        if (values != null) {
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = values.get(key);
                if (value instanceof JSONArray && ((JSONArray) value).length() > 0) {
                    // an A/B test: each user keeps one of the variants
                    JSONArray variants = (JSONArray) value;
                    value = variants.get(Math.floorMod((user.getString("UserId") + key).hashCode(), variants.length()));
                    events.put(new JSONObject().put("Event", "AB_" + key).put("Value", String.valueOf(value)));
                }
                result.put(key, value);
            }
        }
        return new JSONObject().put("Values", result).put("Events", events);
    }

    /** The entries meant for the user (no "UserId", or the user's) that the user hasn't read. */
    private JSONArray forUser(JSONArray entries, JSONObject user, String idField, String notifType) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray read = readNotifs(user);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = new JSONObject(entries.getJSONObject(i).toString());
            if (entry.optString("UserId", user.getString("UserId")).equals(user.getString("UserId"))
                && !contains(read, entry.optString(idField))) {
                if (notifType != null) {
                    entry.put("NotifType", notifType);
                }
                result.put(entry);
            }
        }
        return result;
    }

    /** A square crop of the user's stored photo around the face, served under /vision/. */
    private String faceImage(JSONObject user, JSONObject req, String base) throws Exception {
        File photo = mStorage.objectFile(USER_BUCKET, user.getString("UserId") + "/" + req.getString("Key"));
        if (photo == null || !photo.isFile()) {
            throw refuse(103, "Not in the cloud yet: " + req.getString("Key"), null);
        }
        String name = "vision/" + randomHex(8) + ".jpg";
        File face = new File(mDir, name);
        face.getParentFile().mkdirs();
        BufferedImage image = ImageIO.read(photo);
        if (image == null) {
            Files.copy(photo.toPath(), face.toPath());
        } else {
            int left = Math.max(0, Math.min(req.optInt("Left"), image.getWidth() - 1));
            int top = Math.max(0, Math.min(req.optInt("Top"), image.getHeight() - 1));
            int size = Math.max(1, Math.min(req.optInt("Size", image.getWidth()), Math.min(image.getWidth() - left, image.getHeight() - top)));
            BufferedImage crop = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            crop.setRGB(0, 0, size, size, image.getRGB(left, top, size, size, null, 0, size), 0, size);
            ImageIO.write(crop, "jpg", face);
        }
        return base + name;
    }

    /** Hands the face to the animation service and keeps the animation it started. */
    private JSONObject createAnimation(JSONObject user, JSONObject req, String base) throws Exception {
        String service = System.getProperty("dordanor.animation.url");
        if (service == null) {
            throw refuse(503, "No animation service is set (dordanor.animation.url)", null);
        }
        String source = req.has("Presign") ? req.getString("Presign") : faceImage(user, req, base);

        HttpURLConnection connection = (HttpURLConnection) new URL(service + (service.endsWith("/") ? "" : "/") + "animations").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("source_url", source).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() >= 300) {
            throw refuse(502, "The animation service answered HTTP " + connection.getResponseCode(), null);
        }
        String id = new JSONObject(new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8)).getString("id");
        mState.getJSONObject("Animations").put(id, new JSONObject().put("UserId", user.getString("UserId"))
            .put("Source", source).put("Paid", req.optBoolean("Paid")).put("Date", iosNow()));
        return new JSONObject().put("id", id);
    }

    // ------------------------------------------------------------------ helpers

    private JSONObject users() throws Exception {
        return mState.getJSONObject("Users");
    }

    private List<JSONObject> allUsers() throws Exception {
        List<JSONObject> result = new ArrayList<>();
        Iterator<String> ids = users().keys();
        while (ids.hasNext()) {
            result.add(users().getJSONObject(ids.next()));
        }
        return result;
    }

    /** The user with the field (public or private) of this value, or null. */
    private JSONObject find(String field, String value) throws Exception {
        for (JSONObject user : allUsers()) {
            if (value.equals(user.optString(field, null)) || value.equals(priv(user).optString(field, null))) {
                return user;
            }
        }
        return null;
    }

    private JSONObject session(JSONObject req) throws Exception {
        JSONObject session = mState.getJSONObject("Tokens").optJSONObject(req.optString("Token"));
        if (session == null) {
            throw refuse(101, "Bad or old token", null);
        }
        return session;
    }

    private JSONObject userOf(JSONObject req) throws Exception {
        return users().getJSONObject(session(req).getString("UserId"));
    }

    private static JSONObject priv(JSONObject user) throws Exception {
        if (!user.has("Private")) {
            user.put("Private", new JSONObject());
        }
        return user.getJSONObject("Private");
    }

    private static JSONArray readNotifs(JSONObject user) throws Exception {
        JSONObject priv = priv(user);
        if (!priv.has("ReadNotifs")) {
            priv.put("ReadNotifs", new JSONArray());
        }
        return priv.getJSONArray("ReadNotifs");
    }

    /** The user as answered: without the private part. */
    private static JSONObject view(JSONObject user) throws Exception {
        JSONObject view = new JSONObject(user.toString());
        view.remove("Private");
        return view;
    }

    /**
     * In this stub a message is only appended to the Outbox array in state.json and printed to
     * standard output, so no mail or SMS leaves the machine, unlike the real server's
     * password-reset mails, portal and zip links and OTP texts; the codes and links are read from
     * the Outbox instead.
     */
    private void mail(String to, String subject, String text) throws Exception {
        mState.getJSONArray("Outbox").put(new JSONObject().put("To", to).put("Subject", subject).put("Text", text).put("Date", iosNow()));
        System.out.println("backend: message to " + to + ": " + subject + ": " + text);
    }

    private String newFamilyShareCode() throws Exception {
        String code;
        do {
            code = String.format("%06d", mRandom.nextInt(1000000));
        } while (find("FamilyShareCode", code) != null);
        return code;
    }

    private static String formatPhone(String phone, String countryCode) throws Refusal {
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() < 6) {
            throw refuse(105, "Not a phone number: " + phone, null);
        }
        if (phone.trim().startsWith("+")) {
            return "+" + digits;
        }
        return "+" + countryCode.replaceAll("[^0-9]", "") + digits.replaceFirst("^0+", "");
    }

    private JSONArray readList(String name) throws Exception {
        File file = new File(mDir, name);
        return file.exists() ? new JSONArray(read(file)) : new JSONArray();
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static Refusal refuse(int code, String message, JSONObject details) {
        return new Refusal(code, message, details);
    }

    private static long iosNow() {
        return System.currentTimeMillis() / 1000 - IOS_EPOCH_SECS;
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        mRandom.nextBytes(data);
        return S3Storage.hex(data);
    }

    private static String hash(String password) throws Exception {
        return S3Storage.hex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    static void sendFile(HttpExchange ex, File file) throws IOException {
        if (file == null || !file.isFile()) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, S3Storage.contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
