package com.dordanor.Cloud;

import com.dordanor.Application;
import com.dordanor.Content.Library;
import com.dordanor.base.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's backend. A command is a JSON object ("Command" plus its parameters and the
 * user's "Token") posted to the server url followed by the endpoint, e.g. "api/v2/user". The
 * answer is a JSON object whose "Code" is 0 on success; any other code becomes a GreaseException
 * carrying the answer ("Code", "Message", "Details").
 * The server url is the string resource cloud_server_url, or the system property
 * dordanor.server.url when it is set.
 */
public class Grease {
    private static final int TIMEOUT_MS = 30000;

    public static class GreaseException extends Exception {
        private final int mCode;
        JSONObject mResJSON;

        public GreaseException(String message, int code, JSONObject resJSON) {
            super(message);
            mCode = code;
            mResJSON = resJSON;
        }

        public int getCode() {
            return mCode;
        }

        public JSONObject getResJSON() {
            return mResJSON;
        }
    }

    /**
     * Sends the command with the given key/value pairs and the user's token from the Cloud prefs.
     */
    public static JSONObject executeCommand(String endpoint, String command, Object... keyValuePairs) throws Exception {
        JSONObject request = new JSONObject();
        request.put("Command", command);
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            request.put((String) keyValuePairs[i], keyValuePairs[i + 1]);
        }

        String token = Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString("Token", null);
        return executeCommandWithToken(endpoint, request, token);
    }

    /**
     * Sends the request (which holds "Command") with the given token instead of the user's own.
     */
    public static JSONObject executeCommandWithToken(String endpoint, JSONObject request, String token) throws Exception {
        JSONObject body = new JSONObject(request.toString());
        if (token != null && !body.has("Token")) {
            body.put("Token", token);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl() + endpoint).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : readAll(in);

            JSONObject res;
            try {
                res = new JSONObject(text);
            } catch (JSONException exc) {
                // not an answer of the backend (e.g. a proxy's error page)
                JSONObject details = new JSONObject();
                details.put("Code", status);
                details.put("Details", new JSONObject());
                throw new GreaseException("Bad answer from server (HTTP " + status + ")", status, details);
            }

            int code = res.optInt("Code", status < 400 ? 0 : status);
            if (code != 0) {
                throw new GreaseException(res.optString("Message", "Server error " + code), code, res);
            }
            return res;
        } finally {
            connection.disconnect();
        }
    }

    public static String getServerUrl() {
        String url = System.getProperty("dordanor.server.url");
        if (url == null) {
            url = Application.get().getString(R.string.cloud_server_url);
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private static String readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
