// Stands in for Amazon S3 (part of the backend stand-in, see BackendServer): the storage the app's
// AmazonS3Client / TransferUtility are pointed at. Path-style requests /<bucket>/<key> for put
// (plain or aws-chunked body), get (with Range), head, list (ListObjects v1 with prefix,
// delimiter, marker, max-keys), copy, delete and multipart uploads; objects are kept as files
// under <dir>/storage/<bucket>/<key>. A request must carry an access key id and session token the
// backend issued, not expired (else ExpiredToken), and stay inside the folder they were issued
// for; signatures are not checked. The system property dordanor.storage.delay.ms makes each
// request wait that long before it is handled (a slow network).
package com.dordanor.stubs.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class S3Storage {
    private final File mRoot;
    private final File mUploads;
    private final BackendServer mBackend;
    /** path -> {length:lastModified, md5} */
    private final Map<String, String[]> mEtags = new HashMap<>();

    private static class S3Error extends Exception {
        final int mStatus;
        final String mCode;

        S3Error(int status, String code, String message) {
            super(message);
            mStatus = status;
            mCode = code;
        }
    }

    S3Storage(File dir, BackendServer backend) {
        mRoot = new File(dir, "storage");
        mUploads = new File(dir, "uploads");
        mRoot.mkdirs();
        mUploads.mkdirs();
        mBackend = backend;
    }

    void handle(HttpExchange ex) throws Exception {
        Thread.sleep(Long.getLong("dordanor.storage.delay.ms", 0));
        String method = ex.getRequestMethod();
        try {
            String path = ex.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());

            JSONObject grant = grant(ex.getRequestHeaders());
            String scope = grant.getString("Prefix") + "/";
            if (!bucket.equals(grant.getString("Bucket"))) {
                throw new S3Error(403, "AccessDenied", "Access Denied");
            }
            if (key.isEmpty()) {
                if (!method.equals("GET")) {
                    throw new S3Error(405, "MethodNotAllowed", "The method is not allowed against this resource.");
                }
                list(ex, bucket, query, scope);
                return;
            }
            boolean write = !method.equals("GET") && !method.equals("HEAD");
            if (!key.startsWith(scope) || (write && grant.optBoolean("ReadOnly"))) {
                throw new S3Error(403, "AccessDenied", "Access Denied");
            }
            File file = objectFile(bucket, key);
            if (file == null) {
                throw new S3Error(400, "InvalidArgument", "Bad key");
            }

            if (method.equals("GET") || method.equals("HEAD")) {
                sendObject(ex, file, method.equals("HEAD"));
            } else if (method.equals("PUT") && query.containsKey("uploadId")) {
                byte[] data = payload(ex);
                // A part number outside S3's range of 1 to 10000 is accepted here. A missing or
                // non-numeric partNumber raises NumberFormatException instead of the
                // InvalidArgument error S3 returns.
                File part = new File(uploadDir(query.get("uploadId")), Integer.parseInt(query.get("partNumber")) + "");
                Files.write(part.toPath(), data);
                ex.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(data)) + "\"");
                BackendServer.send(ex, 200, "application/xml", new byte[0]);
            } else if (method.equals("PUT") && ex.getRequestHeaders().getFirst("x-amz-copy-source") != null) {
                String source = URLDecoder.decode(ex.getRequestHeaders().getFirst("x-amz-copy-source").replace("+", "%2B"), "UTF-8");
                source = source.startsWith("/") ? source.substring(1) : source;
                int sourceSlash = source.indexOf('/');
                File sourceFile = sourceSlash < 0 ? null : objectFile(source.substring(0, sourceSlash), source.substring(sourceSlash + 1));
                if (!source.startsWith(bucket + "/" + scope)) {
                    throw new S3Error(403, "AccessDenied", "Access Denied");
                }
                if (sourceFile == null || !sourceFile.isFile()) {
                    throw new S3Error(404, "NoSuchKey", "The specified key does not exist.");
                }
                store(file, Files.readAllBytes(sourceFile.toPath()));
                sendXml(ex, 200, "<CopyObjectResult><LastModified>" + iso(file.lastModified()) + "</LastModified><ETag>&quot;"
                    + etag(file) + "&quot;</ETag></CopyObjectResult>");
            } else if (method.equals("PUT")) {
                store(file, payload(ex));
                ex.getResponseHeaders().set("ETag", "\"" + etag(file) + "\"");
                BackendServer.send(ex, 200, "application/xml", new byte[0]);
            } else if (method.equals("POST") && query.containsKey("uploads")) {
                String uploadId = hex(MessageDigest.getInstance("MD5").digest((key + System.nanoTime()).getBytes(StandardCharsets.UTF_8)));
                new File(mUploads, uploadId).mkdirs();
                sendXml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + xml(bucket) + "</Bucket><Key>" + xml(key)
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if (method.equals("POST") && query.containsKey("uploadId")) {
                File dir = uploadDir(query.get("uploadId"));
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                // Only the PartNumber values of the completion request are read, and the parts are
                // joined in the order they are listed. Their ETags, their order and their sizes
                // are not checked. S3, by contrast, rejects a part whose ETag does not match
                // (InvalidPart), parts not in ascending order (InvalidPartOrder) and parts other
                // than the last that are under 5 MB (EntityTooSmall).
                Matcher part = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>").matcher(new String(BackendServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                while (part.find()) {
                    data.write(Files.readAllBytes(new File(dir, Integer.parseInt(part.group(1)) + "").toPath()));
                }
                store(file, data.toByteArray());
                deleteTree(dir);
                // The ETag reported here is the plain MD5 of the whole joined object. S3 instead
                // gives a multipart object an ETag built from the parts' digests, followed by a
                // dash and the part count.
                sendXml(ex, 200, "<CompleteMultipartUploadResult><Location>/" + xml(bucket + "/" + key) + "</Location><Bucket>"
                    + xml(bucket) + "</Bucket><Key>" + xml(key) + "</Key><ETag>&quot;" + etag(file) + "&quot;</ETag></CompleteMultipartUploadResult>");
            } else if (method.equals("DELETE")) {
                if (query.containsKey("uploadId")) {
                    deleteTree(uploadDir(query.get("uploadId")));
                } else {
                    file.delete();
                }
                BackendServer.send(ex, 204, "application/xml", new byte[0]);
            } else {
                throw new S3Error(405, "MethodNotAllowed", "The method is not allowed against this resource.");
            }
        } catch (S3Error error) {
            if (method.equals("HEAD")) {
                ex.sendResponseHeaders(error.mStatus, -1);
            } else {
                sendXml(ex, error.mStatus, "<Error><Code>" + error.mCode + "</Code><Message>" + xml(error.getMessage()) + "</Message></Error>");
            }
        }
    }

    /** The grant of the credentials the request is signed with: issued by the backend and not expired. */
    private JSONObject grant(Headers headers) throws Exception {
        String auth = headers.getFirst("Authorization");
        String keyId = null;
        if (auth != null && auth.startsWith("AWS4-HMAC-SHA256") && auth.contains("Credential=")) {
            int start = auth.indexOf("Credential=") + "Credential=".length();
            keyId = auth.substring(start, auth.indexOf('/', start));
        } else if (auth != null && auth.startsWith("AWS ") && auth.indexOf(':') > 4) {
            keyId = auth.substring(4, auth.indexOf(':'));
        }
        JSONObject grant = keyId == null ? null : mBackend.storageGrant(keyId);
        if (grant == null) {
            throw new S3Error(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
        }
        if (!grant.getString("SessionToken").equals(headers.getFirst("x-amz-security-token"))) {
            throw new S3Error(403, "InvalidToken", "The provided token is malformed or otherwise invalid.");
        }
        if (grant.getLong("Expires") < System.currentTimeMillis()) {
            throw new S3Error(400, "ExpiredToken", "The provided token has expired.");
        }
        return grant;
    }

    private void list(HttpExchange ex, String bucket, Map<String, String> query, String scope) throws Exception {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.getOrDefault("delimiter", "");
        String marker = query.getOrDefault("marker", "");
        // A max-keys value above 1000 is used as given, so a page can hold more than 1000 entries.
        // S3 returns at most 1000 keys per page whatever max-keys asks for.
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));
        boolean urlEncoded = "url".equals(query.get("encoding-type"));
        if (!prefix.startsWith(scope)) {
            throw new S3Error(403, "AccessDenied", "Access Denied");
        }

        TreeMap<String, File> keys = new TreeMap<>();
        collect(new File(mRoot, bucket), "", prefix, keys);
        StringBuilder contents = new StringBuilder();
        List<String> commonPrefixes = new ArrayList<>();
        String last = null;
        boolean truncated = false;
        int count = 0;
        for (Map.Entry<String, File> entry : keys.tailMap(marker, false).entrySet()) {
            String key = entry.getKey();
            int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String commonPrefix = cut < 0 ? null : key.substring(0, cut + delimiter.length());
            if (commonPrefix != null && (commonPrefix.equals(last) || marker.equals(commonPrefix))) {
                continue;
            }
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            count++;
            last = commonPrefix != null ? commonPrefix : key;
            if (commonPrefix != null) {
                commonPrefixes.add(commonPrefix);
            } else {
                File file = entry.getValue();
                contents.append("<Contents><Key>").append(xml(encode(key, urlEncoded))).append("</Key><LastModified>")
                    .append(iso(file.lastModified())).append("</LastModified><ETag>&quot;").append(etag(file))
                    .append("&quot;</ETag><Size>").append(file.length()).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            }
        }

        StringBuilder result = new StringBuilder("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>")
            .append(xml(bucket)).append("</Name><Prefix>").append(xml(encode(prefix, urlEncoded)))
            .append("</Prefix><Marker>").append(xml(encode(marker, urlEncoded))).append("</Marker><MaxKeys>").append(maxKeys)
            .append("</MaxKeys><IsTruncated>").append(truncated).append("</IsTruncated>");
        if (!delimiter.isEmpty()) {
            result.append("<Delimiter>").append(xml(encode(delimiter, urlEncoded))).append("</Delimiter>");
        }
        if (truncated) {
            // NextMarker is sent whenever the listing is cut, even when no delimiter was given. S3
            // sends NextMarker only when a delimiter is set and otherwise leaves the client to
            // continue from the last key it received.
            result.append("<NextMarker>").append(xml(encode(last, urlEncoded))).append("</NextMarker>");
        }
        if (urlEncoded) {
            result.append("<EncodingType>url</EncodingType>");
        }
        result.append(contents);
        for (String commonPrefix : commonPrefixes) {
            result.append("<CommonPrefixes><Prefix>").append(xml(encode(commonPrefix, urlEncoded))).append("</Prefix></CommonPrefixes>");
        }
        sendXml(ex, 200, result.append("</ListBucketResult>").toString());
    }

    /** Adds the keys under dir (named relative + file name) that start with prefix. */
    private static void collect(File dir, String relative, String prefix, TreeMap<String, File> keys) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String key = relative + file.getName();
            if (file.isDirectory()) {
                String folder = key + "/";
                if (folder.startsWith(prefix) || prefix.startsWith(folder)) {
                    collect(file, folder, prefix, keys);
                }
            } else if (key.startsWith(prefix)) {
                keys.put(key, file);
            }
        }
    }

    private void sendObject(HttpExchange ex, File file, boolean headOnly) throws Exception {
        if (!file.isFile()) {
            throw new S3Error(404, "NoSuchKey", "The specified key does not exist.");
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && length > 0) {
            String[] bounds = range.substring(6).split("-", -1);
            start = bounds[0].isEmpty() ? Math.max(0, length - Long.parseLong(bounds[1])) : Long.parseLong(bounds[0]);
            end = bounds[0].isEmpty() || bounds[1].isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(bounds[1]));
            if (start > end) {
                throw new S3Error(416, "InvalidRange", "The requested range is not satisfiable");
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }

        Headers headers = ex.getResponseHeaders();
        // Content-Type is guessed from the file name on every read, where S3 returns the type
        // given at upload. No user metadata (x-amz-meta-*) is stored, copied or returned.
        headers.set("Content-Type", contentType(file.getName()));
        headers.set("ETag", "\"" + etag(file) + "\"");
        headers.set("Last-Modified", httpDate(file.lastModified()));
        headers.set("Accept-Ranges", "bytes");
        if (headOnly) {
            headers.set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        byte[] body = new byte[(int) (end - start + 1)];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(start);
            input.readFully(body);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The request body, with an aws-chunked body (signed chunks) decoded. */
    private static byte[] payload(HttpExchange ex) throws IOException {
        byte[] raw = BackendServer.readAll(ex.getRequestBody());
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (!(sha != null && sha.startsWith("STREAMING-")) && !(encoding != null && encoding.contains("aws-chunked"))) {
            return raw;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < raw.length) {
            int lineEnd = pos;
            while (lineEnd + 1 < raw.length && !(raw[lineEnd] == '\r' && raw[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            int size = Integer.parseInt(new String(raw, pos, lineEnd - pos, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
            pos = lineEnd + 2;
            if (size == 0) {
                break;
            }
            out.write(raw, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    /** Writes the object whole, with its time in whole seconds as S3 reports it. */
    private void store(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        File temp = File.createTempFile("put", ".tmp", mUploads);
        Files.write(temp.toPath(), data);
        temp.setLastModified(System.currentTimeMillis() / 1000 * 1000);
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The file of the object, or null for a key with "." or ".." steps. */
    File objectFile(String bucket, String key) {
        return ("/" + key + "/").matches(".*/\\.\\.?/.*") ? null : inside(new File(mRoot, bucket), key);
    }

    /** Number of photos (not thumbnails) the user has stored, in all albums. */
    int countPhotos(String bucket, String userId) {
        TreeMap<String, File> keys = new TreeMap<>();
        collect(new File(mRoot, bucket), "", userId + "/", keys);
        int count = 0;
        for (String key : keys.keySet()) {
            if (key.endsWith(".jpg") && !key.contains("thumb")) {
                count++;
            }
        }
        return count;
    }

    private File uploadDir(String uploadId) throws S3Error {
        File dir = inside(mUploads, uploadId);
        if (dir == null || !dir.isDirectory()) {
            throw new S3Error(404, "NoSuchUpload", "The specified upload does not exist.");
        }
        return dir;
    }

    private String etag(File file) throws Exception {
        String stamp = file.length() + ":" + file.lastModified();
        synchronized (mEtags) {
            String[] cached = mEtags.get(file.getPath());
            if (cached != null && cached[0].equals(stamp)) {
                return cached[1];
            }
        }
        String md5 = hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
        synchronized (mEtags) {
            mEtags.put(file.getPath(), new String[] {stamp, md5});
        }
        return md5;
    }

    static File inside(File root, String relative) {
        try {
            File file = new File(root, relative).getCanonicalFile();
            return file.getPath().startsWith(root.getCanonicalPath() + File.separator) ? file : null;
        } catch (IOException exc) {
            return null;
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private static Map<String, String> query(String rawQuery) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void sendXml(HttpExchange ex, int status, String body) throws IOException {
        BackendServer.send(ex, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(String value, boolean urlEncoded) throws Exception {
        return urlEncoded ? URLEncoder.encode(value, "UTF-8") : value;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String contentType(String name) {
        String type = java.net.URLConnection.guessContentTypeFromName(name);
        return type != null ? type : name.endsWith(".json") ? "application/json" : "application/octet-stream";
    }

    static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
