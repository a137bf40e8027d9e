// Stand-in server: replaces, on this machine, the outside servers that the app talks to:
// the update server (hybridx update), the SDK's business host (market-URL configuration, splash
// ads, policy pages, upload, files to download) and the account-opening service. Every answer is
// computed from the request and the data in stubs/server/data.
// Run: java stubs/server/standin/StandInServer.java [port] [data-dir]   (default 8765, stubs/server/data)

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private final Path data;
    private HttpServer server;

    public StandInServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        new StandInServer(data).start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/ with data " + data.toAbsolutePath());
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        // update server routes
        if (path.equals("/v1/versions/latest")) {
            updateLatest(exchange);
            return;
        }
        if (path.startsWith("/v1/packages/")) {
            updatePackage(exchange, path.substring("/v1/packages/".length()));
            return;
        }

        // business host routes
        if (path.equals("/market/config") || path.equals("/ad/splash") || path.matches("/(policy|ad)/[\\w.-]+\\.(html|png)")) {
            business(exchange, path);
            return;
        }
        if (path.equals("/upload")) {
            upload(exchange);
            return;
        }
        if (path.startsWith("/files/")) {
            Path file = data.resolve("business/files").resolve(fileName(path));
            file = Files.isRegularFile(file) || uploads == null ? file : uploads.resolve(fileName(path));
            if (Files.isRegularFile(file)) {
                String type = Files.probeContentType(file);
                send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
                return;
            }
        }

        // account-opening service routes
        if (path.equals("/cfmmc/getCfmmcUrl")) {
            cfmmcUrl(exchange);
            return;
        }

        send(exchange, 404, "text/plain", ("no route " + path).getBytes(StandardCharsets.UTF_8));
    }

    // update server
    // Data in update/: apps.properties (app key = secret) and versions.properties (one version a
    // line, keyed by package id: type 0 APK / 1 H5 package, mode, mainCode, subCode, name, the file
    // or folder beside it, what is new). Requests carry app_key, timestamp, nonce and signature =
    // hex HMAC-SHA256(secret, app_key + timestamp + nonce); a package comes with the header
    // Signature = hex HMAC-SHA256(secret, hex MD5 of the body).

    private void updateLatest(HttpExchange exchange) throws Exception {
        java.util.Map<String, String> q = query(exchange);
        String secret = updateSecret(q);
        if (secret == null) {
            send(exchange, 401, "application/json", "{\"status\":401,\"message\":\"bad signature\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int main = Integer.parseInt(q.getOrDefault("main_code", "0"));
        int sub = Integer.parseInt(q.getOrDefault("sub_code", "0"));
        String[] newMain = null;
        String[] newSub = null;
        for (java.util.Map.Entry<Object, Object> e : updateProps("versions.properties").entrySet()) {
            String[] v = (e.getKey() + "," + e.getValue()).split(",", 8);
            int vMain = Integer.parseInt(v[3]);
            int vSub = Integer.parseInt(v[4]);
            // a native version is newer by its main code; an H5 package by its sub code, for the
            // same main code
            if (v[1].equals("0") && vMain > main && (newMain == null || vMain > Integer.parseInt(newMain[3]))) {
                newMain = v;
            } else if (v[1].equals("1") && vMain == main && vSub > sub && (newSub == null || vSub > Integer.parseInt(newSub[4]))) {
                newSub = v;
            }
        }
        StringBuilder content = new StringBuilder();
        if (newMain != null) content.append("\"main\":").append(updateVersionJson(newMain));
        if (newSub != null) content.append(content.length() > 0 ? "," : "").append("\"sub\":").append(updateVersionJson(newSub));
        String body = "{\"status\":0,\"message\":\"ok\",\"content\":{" + content + "}}";
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private void updatePackage(HttpExchange exchange, String id) throws Exception {
        String secret = updateSecret(query(exchange));
        String line = updateProps("versions.properties").getProperty(id);
        if (secret == null || line == null) {
            send(exchange, secret == null ? 401 : 404, "text/plain", (secret == null ? "bad signature" : "no package " + id).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] v = (id + "," + line).split(",", 8);
        byte[] body = updatePackageBytes(v);
        String md5 = updateHex(java.security.MessageDigest.getInstance("MD5").digest(body));
        exchange.getResponseHeaders().set("Signature", updateHmac(secret, md5));
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + updatePackageName(v) + "\"");
        send(exchange, 200, "application/octet-stream", body);
    }

    private String updateVersionJson(String[] v) throws IOException {
        String text = updateJson(v[7]);
        return "{\"id\":" + v[0] + ",\"name\":" + updateJson(v[5]) + ",\"type\":" + v[1] + ",\"mode\":" + v[2]
                + ",\"mainCode\":" + v[3] + ",\"subCode\":" + v[4] + ",\"desc\":" + text
                + ",\"release\":{\"id\":" + v[0] + ",\"backlog\":" + text + ",\"pkg\":{\"id\":" + v[0]
                + ",\"name\":" + updateJson(updatePackageName(v)) + ",\"size\":" + updatePackageBytes(v).length + "}}}";
    }

    private static String updatePackageName(String[] v) {
        return v[1].equals("1") ? v[6] + ".zip" : v[6];
    }

    /** An APK file as it is; an H5 folder zipped now, its files at the archive's root. */
    private byte[] updatePackageBytes(String[] v) throws IOException {
        Path file = data.resolve("update").resolve(v[6]);
        if (!v[1].equals("1")) return java.nio.file.Files.readAllBytes(file);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes); java.util.stream.Stream<Path> walk = java.nio.file.Files.walk(file)) {
            for (Path p : (Iterable<Path>) walk.filter(java.nio.file.Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new java.util.zip.ZipEntry(file.relativize(p).toString().replace('\\', '/')));
                zip.write(java.nio.file.Files.readAllBytes(p));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The app's secret when the request is signed with it, else null. */
    private String updateSecret(java.util.Map<String, String> q) throws IOException {
        String secret = updateProps("apps.properties").getProperty(q.getOrDefault("app_key", ""));
        String expected = secret == null ? null : updateHmac(secret, q.get("app_key") + q.get("timestamp") + q.get("nonce"));
        return expected != null && expected.equalsIgnoreCase(q.get("signature")) ? secret : null;
    }

    private java.util.Properties updateProps(String name) throws IOException {
        java.util.Properties props = new java.util.Properties();
        try (java.io.Reader in = java.nio.file.Files.newBufferedReader(data.resolve("update").resolve(name), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        return props;
    }

    private static java.util.Map<String, String> query(HttpExchange exchange) {
        java.util.Map<String, String> q = new java.util.HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String updateHmac(String secret, String text) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return updateHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String updateHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String updateJson(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }


    // business host
    /**
     * The market-URL configuration (data business/market/<tagId>.json, else default.json), the
     * splash ad list (business/ads.json), policy pages and ad images (files under business/).
     * In JSON answers "{addr}" becomes the host:port that the request was sent to.
     */
    private void business(HttpExchange exchange, String path) throws IOException {
        Path dir = data.resolve("business");
        Path file = dir.resolve(path.substring(1));
        if (path.equals("/market/config")) {
            file = dir.resolve("market/default.json");
            for (String param : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                Path tagged = param.matches("tagId=\\w+") ? dir.resolve("market/" + param.substring(6) + ".json") : file;
                file = java.nio.file.Files.isRegularFile(tagged) ? tagged : file;
            }
        } else if (path.equals("/ad/splash")) {
            file = dir.resolve("ads.json");
        }
        if (!java.nio.file.Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", ("no file " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = java.nio.file.Files.readAllBytes(file);
        String name = file.getFileName().toString();
        if (name.endsWith(".json")) {
            String addr = exchange.getRequestHeaders().getFirst("Host");
            body = new String(body, StandardCharsets.UTF_8).replace("{addr}", addr).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".html")
                ? "text/html; charset=utf-8" : "application/json; charset=utf-8", body);
    }

    private Path uploads;

    private static String fileName(String path) {
        return Paths.get(path).getFileName().toString();
    }

    /** POST /upload, a multipart form: stores each file part, answers where to download it. */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (uploads == null) {
            uploads = Files.createTempDirectory("standin-uploads");
        }
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        StringBuilder items = new StringBuilder();
        for (int at = indexOf(body, boundary, 0), next; at >= 0; at = next) {
            int start = at + boundary.length + 2;
            next = indexOf(body, boundary, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                String file = fileName(name.group(1));
                Files.write(uploads.resolve(file), Arrays.copyOfRange(body, headEnd + 4, next - 2));
                Matcher mime = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
                items.append(items.length() == 0 ? "" : ",").append(String.format(
                        "{\"filePath\":\"%s\",\"fileName\":\"%s\",\"fileType\":\"%s\"}",
                        host + file, file, mime.find() ? mime.group(1) : ""));
            }
        }
        String answer = "{\"code\":0,\"msg\":\"ok\",\"data\":[" + items + "]}";
        send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // account-opening service

    /**
     * A broker's account-opening address: {"sysStatus","sysInfo","flag","url","isIPV6"} from
     * data/account/{brokerId}.properties (flag, url); sysStatus "1" for a broker with no file, an
     * empty answer for an empty file. isIPV6 tells whether one of the client's addresses ("ip",
     * comma-separated) is IPv6.
     */
    private void cfmmcUrl(HttpExchange exchange) throws IOException {
        java.util.Map<String, String> query = query(exchange);
        String brokerId = query.getOrDefault("brokerId", "");
        Path file = data.resolve("account").resolve(brokerId + ".properties");
        String answer;
        if (!brokerId.matches("\\w+") || !Files.isRegularFile(file)) {
            answer = "{\"sysStatus\":\"1\",\"sysInfo\":\"期货公司" + brokerId + "未开通开户云\"}";
        } else {
            java.util.Properties broker = new java.util.Properties();
            try (java.io.Reader in = Files.newBufferedReader(file)) {
                broker.load(in);
            }
            boolean ipv6 = query.getOrDefault("ip", "").contains(":");
            answer = broker.isEmpty() ? "" : "{\"sysStatus\":\"0\",\"sysInfo\":\"\",\"flag\":\"" + broker.getProperty("flag", "")
                    + "\",\"url\":\"" + broker.getProperty("url", "") + "\",\"isIPV6\":\"" + ipv6 + "\"}";
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
