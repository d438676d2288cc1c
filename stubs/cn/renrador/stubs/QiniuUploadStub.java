/*
 * handle takes the operation from the first path segment. It turns a Refused into that exception's
 * status with a JSON error, and any other exception into 400. The blocks map carries state across
 * requests: mkblk opens a block, bput appends at its current length, and mkfile removes each
 * listed block, so the calls must come in that order.
 */
package cn.renrador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in for Qiniu's upload service, which can't be had here; the tests and the example start
 * it. It listens on loopback at a free port, takes the form upload (a multipart POST to "/" with
 * token, key, file and crc32) and the block upload that the SDK uses for large files ("mkblk",
 * "bput", "mkfile", answering each chunk's crc32), checks each upload token's signature against
 * the keys it is started with, its deadline, and its scope against the key, and stores what it
 * takes under its folder as bucket/key.
 */
public class QiniuUploadStub implements HttpHandler {
    private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final String accessKey;
    private final String secretKey;
    private final File folder;
    private final HttpServer server;

    /**
     * The blocks of the block uploads under way, by their ctx.
     */
    private final Map<String, Block> blocks = new HashMap<>();

    private static class Block {
        final int size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Block(int size) {
            this.size = size;
        }
    }

    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public QiniuUploadStub(String accessKey, String secretKey, File folder) throws IOException {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * "host:port", as the SDK's FixedZone takes it.
     */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Where an upload to bucket and key is stored.
     */
    public File stored(String bucket, String key) {
        return new File(folder, bucket + "/" + key);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            // "/mkblk/4194304" splits into "", "mkblk", "4194304"; "/" into nothing.
            String[] path = exchange.getRequestURI().getPath().split("/");
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            token = token == null ? null : token.substring("UpToken ".length());
            String operation = path.length > 1 ? path[1] : "";
            switch (operation) {
                case "":
                    answer = formUpload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    break;
                case "mkblk":
                    checkToken(token);
                    String ctx = UUID.randomUUID().toString();
                    blocks.put(ctx, new Block(Integer.parseInt(path[2])));
                    answer = putChunk(ctx, 0, body);
                    break;
                case "bput":
                    checkToken(token);
                    answer = putChunk(path[2], Integer.parseInt(path[3]), body);
                    break;
                case "mkfile":
                    answer = makeFile(token, Long.parseLong(path[2]), path, body);
                    break;
                default:
                    throw new Refused(404, "no such operation");
            }
        } catch (Refused e) {
            status = e.status;
            answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String formUpload(String contentType, byte[] body) throws Exception {
        Map<String, byte[]> fields = parseMultipart(contentType, body);
        // Qiniu lets the key be left out and then names the file by its hash, but this stub
        // refuses a form upload that has no key.
        if (!fields.containsKey("token") || !fields.containsKey("key") || !fields.containsKey("file")) {
            throw new Refused(400, "token, key and file are needed");
        }
        String key = new String(fields.get("key"), StandardCharsets.UTF_8);
        String bucket = bucketFor(new String(fields.get("token"), StandardCharsets.UTF_8), key);
        byte[] file = fields.get("file");
        if (fields.containsKey("crc32")
                && Long.parseLong(new String(fields.get("crc32"), StandardCharsets.UTF_8)) != crc32(file)) {
            throw new Refused(406, "crc32 does not match the file");
        }
        return store(bucket, key, file);
    }

    private String putChunk(String ctx, int offset, byte[] chunk) throws Exception {
        Block block = blocks.get(ctx);
        if (block == null || block.data.size() != offset) {
            throw new Refused(701, "no block at this ctx and offset");
        }
        if (offset + chunk.length > block.size) {
            throw new Refused(400, "chunk goes past its block");
        }
        block.data.write(chunk);
        return new JSONObject().put("ctx", ctx).put("checksum", "").put("crc32", crc32(chunk))
                .put("offset", block.data.size()).put("host", "http://" + host()).toString();
    }

    /**
     * path is "", "mkfile", size, then name and value pairs such as "key", urlsafe_b64(key); the
     * body is the ctx of each block, in order, joined by ",".
     */
    private String makeFile(String token, long size, String[] path, byte[] body) throws Exception {
        String key = null;
        // Only the key pair is read here; the mimeType and x: variables that Qiniu honours are
        // ignored. Without a key pair, key stays null and the file is stored at bucket/null, where
        // Qiniu would name it by its hash.
        for (int i = 3; i + 1 < path.length; i += 2) {
            if (path[i].equals("key")) {
                key = new String(Base64.getUrlDecoder().decode(path[i + 1]), StandardCharsets.UTF_8);
            }
        }
        String bucket = bucketFor(token, key);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
            Block block = blocks.remove(ctx);
            if (block == null || block.data.size() != block.size) {
                throw new Refused(701, "block " + ctx + " is missing or not whole");
            }
            block.data.writeTo(file);
        }
        if (file.size() != size) {
            throw new Refused(400, "the blocks hold " + file.size() + " bytes, not " + size);
        }
        return store(bucket, key, file.toByteArray());
    }

    private String store(String bucket, String key, byte[] data) throws Exception {
        File file = stored(bucket, key);
        file.getParentFile().mkdirs();
        // Files.write replaces whatever is stored at bucket/key, even under a token scoped to the
        // bucket alone, where Qiniu refuses to overwrite a file with different content.
        Files.write(file.toPath(), data);
        // The answer is always key and fsize, and the policy's returnBody is ignored, while Qiniu
        // answers with hash and key by default.
        return new JSONObject().put("key", key).put("fsize", data.length).toString();
    }

    /**
     * Checks the token's access key, signature and deadline, and returns its scope.
     */
    private String checkToken(String token) throws Exception {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !parts[0].equals(accessKey) || !parts[1].equals(sign(parts[2]))) {
            throw new Refused(401, "bad token");
        }
        JSONObject policy = new JSONObject(
                new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
        if (policy.getLong("deadline") < System.currentTimeMillis() / 1000) {
            throw new Refused(401, "expired token");
        }
        return policy.getString("scope");
    }

    /**
     * The bucket that the token lets key go into: its scope is "bucket" for any key, or
     * "bucket:key" for that key alone.
     */
    private String bucketFor(String token, String key) throws Exception {
        String scope = checkToken(token);
        int colon = scope.indexOf(':');
        if (colon < 0) {
            return scope;
        }
        if (!scope.substring(colon + 1).equals(key)) {
            throw new Refused(403, "key doesn't match with scope");
        }
        return scope.substring(0, colon);
    }

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    /**
     * The fields of a multipart/form-data body by name. ISO-8859-1 keeps each byte as one char.
     */
    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        Map<String, byte[]> fields = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = FIELD_NAME.matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            // The content ends before the "\r\n" that comes ahead of the next boundary.
            String content = part.substring(headersEnd + 4, part.length() - 2);
            fields.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
