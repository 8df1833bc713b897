/*
 * Stand-in for the cloud backend and the SDK's internet probe (replaces the remote Endpoints API
 * server behind api.example / api-dev.example / api-test.example and clients3.google.com): an
 * HTTPS server on port 443 of this machine (stubs/hosts points those names here, the key comes
 * from stubs/make-cert.sh) that serves the REST calls of com.appspot.welnovan_info_app_dev.* from
 * an in-memory store seeded by stubs/cloud-data.json. The API-key verification always refuses.
 */
package com.welnovan.stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServer {
    private static final String DATA_FILE = "stubs/cloud-data.json";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    /** JVM-wide (system properties): the running server, also when another class loader started it */
    private static final String RUNNING = "com.welnovan.stubs.cloud.server";
    private static final String API = "/_ah/api/";
    private static final long TOKEN_LIFETIME_MS = 3600_000L;
    private static final long DOWNLOAD_LIFETIME_MS = 600_000L;
    private static final Gson GSON = new Gson();

    private static HttpServer server;
    private static CloudData data;
    private static final Map<String, String[]> tokens = new HashMap<>(); // token → {user, expires}
    private static final Map<String, List<JsonObject>> posted = new HashMap<>();
    private static final Map<String, byte[]> images = new HashMap<>(); // "hardwareId/firmwareId" → image

    private CloudServer() {
    }

    /** Starts the server on 443 with a fresh store; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            // A Robolectric sandbox has its own copy of this class: the newest copy takes the port.
            Object running = System.getProperties().get(RUNNING);
            if (running instanceof HttpServer) {
                ((HttpServer) running).stop(0);
            }
            File trustStore = new File(System.getProperty("javax.net.ssl.trustStore"));
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(trustStore.getParentFile(), "server.p12"))) {
                keyStore.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, STORE_PASSWORD);
            // the first TLS provider: under Robolectric that is Conscrypt, whose EC parameters the
            // JDK's own TLS cannot use
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", CloudServer::handle);
            reset();
            https.start();
            server = https;
            System.getProperties().put(RUNNING, https);
        } catch (Exception e) {
            throw new IllegalStateException("cloud stand-in did not start", e);
        }
    }

    /** Reloads the store from the data file and forgets tokens and posted items. */
    public static synchronized void reset() {
        try (Reader reader = new FileReader(DATA_FILE, StandardCharsets.UTF_8)) {
            data = GSON.fromJson(reader, CloudData.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        tokens.clear();
        posted.clear();
        images.clear();
        for (CloudData.Firmware firmware : data.firmwares) {
            images.put(firmware.hardwareId + "/" + firmware.firmwareId, oadImage(firmware));
        }
    }

    /**
     * What clients posted to a method: "blukiistats" (one BlukiiStat each), "reportInfoPointV2",
     * "reportInfoStatistic" (the request bodies).
     */
    public static synchronized List<JsonObject> posted(String method) {
        return new ArrayList<>(posted.getOrDefault(method, new ArrayList<>()));
    }

    /** The stored configuration of a welnovan, or null. */
    public static synchronized JsonObject configuration(String welnovanId) {
        JsonObject config = data.configurations.get(welnovanId);
        return config == null ? null : config.deepCopy();
    }

    /** Changes a configData value of a stored configuration, as an edit in the cloud's manager does. */
    public static synchronized void setConfigData(String welnovanId, String key, String value) {
        JsonObject config = data.configurations.get(welnovanId);
        config.getAsJsonObject("configData").addProperty(key, value);
        config.addProperty("configDataModified", String.valueOf(System.currentTimeMillis()));
    }

    /** The firmware image served for this hardware and firmware id, or null. */
    public static synchronized byte[] image(String hardwareId, String firmwareId) {
        return images.get(hardwareId + "/" + firmwareId);
    }

    /** Lets every issued token expire, so the next use gets 401 TOKEN_EXPIRED. */
    public static synchronized void expireTokens() {
        for (String[] token : tokens.values()) {
            token[1] = "0";
        }
    }

    private static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (CloudServer.class) {
                String request = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
                String[] m;
                if (request.equals("GET /generate_204")) {
                    // the probe wants 204 with a Content-Length of 0
                    ex.getResponseHeaders().set("Content-Length", "0");
                    ex.sendResponseHeaders(204, -1);
                } else if ((m = match(request, "GET /firmware/([^/]+/[^/]+)")) != null) {
                    byte[] image = images.get(m[0]);
                    if (image == null) {
                        throw new ApiError(404, "NOT_FOUND");
                    }
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, image.length);
                    ex.getResponseBody().write(image);
                } else {
                    send(ex, 200, route(ex, request));
                }
            }
        } catch (ApiError e) {
            sendError(ex, e.code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            sendError(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static JsonElement route(HttpExchange ex, String request) throws IOException {
        // the whole request is read before any answer (an empty body reads as {})
        JsonObject body = body(ex);
        String[] m;
        if (request.equals("GET " + API + "auth/v1/token")) {
            return createToken(ex);
        }
        if (request.equals("DELETE " + API + "auth/v1/token")) {
            if (tokens.remove(bearer(ex)) == null) {
                throw new ApiError(401, "UNAUTHORIZED");
            }
            return null;
        }
        if (match(request, "(GET|POST) " + API + "auth/v1/apprights/verifyApiKey") != null) {
            throw new ApiError(403, "API_KEY_NOT_LICENSED");
        }
        if ((m = match(request, "GET " + API + "config/v1/welnovanConfiguration/([^/]+)")) != null) {
            if (!account(ex).welnovans.contains(m[0])) {
                throw new ApiError(400, "NODATA");
            }
            return outgoing(data.configurations.get(m[0]), false);
        }
        if (request.equals("POST " + API + "config/v1/welnovanConfigurationsGet")) {
            return getConfigurations(account(ex), body);
        }
        if (request.equals("POST " + API + "config/v1/welnovanConfigurations")) {
            return setConfigurations(account(ex), body);
        }
        if ((m = match(request, "POST " + API + "config/v1/assignBlukiis/([^/]+)")) != null) {
            return assign(account(ex), m[0]);
        }
        if ((m = match(request, "GET " + API + "devices/v1/hardwares/([^/]+)/firmwares/([^/]+)/downloadurl")) != null) {
            account(ex);
            if (!images.containsKey(m[0] + "/" + m[1])) {
                throw new ApiError(400, "NODATA");
            }
            JsonObject download = new JsonObject();
            download.addProperty("downloadUrl", "https://" + ex.getRequestHeaders().getFirst("Host") + "/firmware/" + m[0] + "/" + m[1]);
            download.addProperty("downloadExpires", String.valueOf(System.currentTimeMillis() + DOWNLOAD_LIFETIME_MS));
            return download;
        }
        if (request.equals("POST " + API + "monitoring/v1/blukiistats")) {
            apiKey(ex);
            JsonArray items = body.getAsJsonArray("items");
            for (JsonElement item : items == null ? new JsonArray() : items) {
                post("blukiistats", item.getAsJsonObject());
            }
            return null;
        }
        if (request.equals("POST " + API + "securebeacon/v1/getSecureBeacons")) {
            CloudData.Account account = account(ex);
            JsonArray keys = body.getAsJsonArray("values");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject beacon : data.secureBeacons) {
                if (keys != null && keys.contains(beacon.get("secureBeaconResult"))
                        && account.welnovans.contains(beacon.get("id").getAsString())) {
                    found.add(beacon);
                }
            }
            return collection(found);
        }
        if ((m = match(request, "POST " + API + "mobileclient/v1/(getBlukiisInfoV2|getInfoBundles|reportInfoPointV2|reportInfoStatistic)")) != null) {
            apiKey(ex);
            return mobileClient(m[0], body);
        }
        throw new ApiError(404, "NOT_FOUND");
    }

    private static JsonObject createToken(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String apiKey = ex.getRequestHeaders().getFirst("X-APIKEY");
        if (auth == null || !auth.startsWith("Basic ") || apiKey == null || apiKey.isEmpty()) {
            throw new ApiError(401, "UNAUTHORIZED");
        }
        String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        CloudData.Account account = data.accounts.get(credentials[0]);
        if (account == null || credentials.length < 2 || !account.password.equals(credentials[1])) {
            throw new ApiError(401, "UNAUTHORIZED");
        }
        String token = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        tokens.put(token, new String[]{credentials[0], String.valueOf(expires)});
        JsonObject tokenData = new JsonObject();
        tokenData.addProperty("token", token);
        tokenData.addProperty("role", account.role);
        tokenData.addProperty("expires", String.valueOf(expires));
        tokenData.addProperty("expireDate", Instant.ofEpochMilli(expires).toString());
        return tokenData;
    }

    /** The changed configurations of the account; all of its own when no ids are given. */
    private static JsonObject getConfigurations(CloudData.Account account, JsonObject request) {
        long since = request.has("timeStamp") ? request.get("timeStamp").getAsLong() : 0;
        boolean onlyStatus = request.has("onlyStatus") && request.get("onlyStatus").getAsBoolean();
        JsonArray ids = request.getAsJsonArray("welnovanIds");
        List<JsonObject> items = new ArrayList<>();
        for (String id : account.welnovans) {
            JsonObject config = data.configurations.get(id);
            if ((ids == null || ids.isEmpty() || ids.contains(new JsonPrimitive(id)))
                    && config.get("configDataModified").getAsLong() > since) {
                items.add(outgoing(config, onlyStatus));
            }
        }
        return collection(items);
    }

    /** Stores the sent values; ids that are not the account's are answered as rejected. */
    private static JsonObject setConfigurations(CloudData.Account account, JsonObject request) {
        JsonObject rejected = new JsonObject();
        int stored = 0;
        JsonArray configs = request.getAsJsonArray("welnovanConfigurations");
        for (JsonElement element : configs == null ? new JsonArray() : configs) {
            JsonObject sent = element.getAsJsonObject();
            String id = sent.get("id").getAsString();
            if (!account.welnovans.contains(id)) {
                rejected.addProperty(id, "UNAUTHORIZED");
                continue;
            }
            JsonObject config = data.configurations.get(id);
            for (String map : new String[]{"configData", "metaData"}) {
                if (sent.has(map)) {
                    if (!config.has(map)) {
                        config.add(map, new JsonObject());
                    }
                    sent.getAsJsonObject(map).entrySet().forEach(e -> config.getAsJsonObject(map).add(e.getKey(), e.getValue()));
                }
            }
            for (String field : new String[]{"description", "deviceUpToDate"}) {
                if (sent.has(field)) {
                    config.add(field, sent.get(field));
                }
            }
            config.addProperty("configDataModified", String.valueOf(System.currentTimeMillis()));
            stored++;
        }
        return responseData(stored, rejected);
    }

    /**
     * status: count of newly assigned ids, or minus the count already assigned, 0 for an unknown
     * order code; data: the new ids.
     */
    private static JsonObject assign(CloudData.Account account, String orderCode) {
        List<String> ids = data.orderCodes.getOrDefault(orderCode, new ArrayList<>());
        JsonObject assigned = new JsonObject();
        for (String id : ids) {
            if (!account.welnovans.contains(id)) {
                account.welnovans.add(id);
                JsonObject config = data.configurations.get(id);
                config.addProperty("orderCode", orderCode);
                config.addProperty("configDataModified", String.valueOf(System.currentTimeMillis()));
                assigned.addProperty(id, "ASSIGNED");
            }
        }
        return responseData(assigned.size() > 0 ? assigned.size() : -ids.size(), assigned);
    }

    private static JsonObject mobileClient(String method, JsonObject request) {
        List<JsonObject> items = new ArrayList<>();
        if (method.equals("getBlukiisInfoV2")) {
            JsonArray requested = request.getAsJsonArray("blukiis");
            for (JsonElement element : requested == null ? new JsonArray() : requested) {
                JsonElement id = element.getAsJsonObject().get("id");
                for (JsonObject infoPoint : data.infoPoints) {
                    if (infoPoint.getAsJsonArray("blukiis").contains(id)) {
                        JsonObject info = new JsonObject();
                        info.add("id", id);
                        info.add("infoPoint", infoPoint);
                        items.add(info);
                    }
                }
            }
        } else if (method.equals("getInfoBundles")) {
            JsonArray requested = request.getAsJsonArray("infoBundles");
            for (JsonElement element : requested == null ? new JsonArray() : requested) {
                JsonObject wanted = element.getAsJsonObject();
                for (JsonObject bundle : data.infoBundles) {
                    if (bundle.get("id").equals(wanted.get("infoBundleId"))
                            && bundle.get("infoProviderId").getAsLong() == wanted.get("infoProviderId").getAsLong()) {
                        items.add(withInfoPoints(bundle));
                    }
                }
            }
        } else {
            post(method, request);
            return null;
        }
        return collection(items);
    }

    private static JsonObject withInfoPoints(JsonObject bundle) {
        JsonObject copy = bundle.deepCopy();
        for (JsonElement item : copy.getAsJsonArray("infoBundleItems")) {
            JsonObject bundleItem = item.getAsJsonObject();
            for (JsonObject infoPoint : data.infoPoints) {
                if (infoPoint.get("id").equals(bundleItem.get("infoPoint"))) {
                    bundleItem.add("infoPoint", infoPoint);
                }
            }
        }
        return copy;
    }

    /** A configuration as sent: without its configData when only the status is asked for. */
    private static JsonObject outgoing(JsonObject config, boolean onlyStatus) {
        JsonObject copy = config.deepCopy();
        copy.addProperty("configDataAvailable", copy.has("configData") && copy.getAsJsonObject("configData").size() > 0);
        if (onlyStatus) {
            copy.remove("configData");
        }
        return copy;
    }

    private static JsonObject collection(List<JsonObject> items) {
        JsonObject collection = new JsonObject();
        collection.add("items", GSON.toJsonTree(items));
        return collection;
    }

    private static JsonObject responseData(int status, JsonObject data) {
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        response.add("data", data);
        return response;
    }

    private static void post(String method, JsonObject item) {
        posted.computeIfAbsent(method, k -> new ArrayList<>()).add(item);
    }

    private static CloudData.Account account(HttpExchange ex) {
        String[] token = tokens.get(bearer(ex));
        if (token == null) {
            throw new ApiError(401, "UNAUTHORIZED");
        }
        if (Long.parseLong(token[1]) < System.currentTimeMillis()) {
            throw new ApiError(401, "TOKEN_EXPIRED");
        }
        return data.accounts.get(token[0]);
    }

    private static void apiKey(HttpExchange ex) {
        String key = bearer(ex);
        if (key == null || key.isEmpty() || key.equals("null")) {
            throw new ApiError(401, "UNAUTHORIZED");
        }
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        JsonObject body = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        return body == null ? new JsonObject() : body;
    }

    private static String[] match(String request, String regex) {
        Matcher m = Pattern.compile(regex).matcher(request);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = m.group(i + 1);
        }
        return groups;
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(204, -1);
            return;
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A Google JSON error body, which the clients read through getDetails(). */
    private static void sendError(HttpExchange ex, int code, String message) throws IOException {
        String reason = code == 400 ? "badRequest" : code == 401 ? "required" : code == 403 ? "forbidden"
                : code == 404 ? "notFound" : "backendError";
        JsonObject error = new JsonObject();
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(item);
        error.add("errors", errors);
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(ex, code, body);
    }

    /**
     * A TI OAD image as OadImageHeader reads it: the 44-byte core header, the security segment
     * with the SDK's signer info (zeros in a broken image), then filler; the software version holds
     * the firmware id ("006.002" → "0602").
     */
    private static byte[] oadImage(CloudData.Firmware firmware) {
        Random random = new Random((firmware.hardwareId + firmware.firmwareId).hashCode());
        byte[] image = new byte[firmware.size];
        random.nextBytes(image);
        String[] version = firmware.firmwareId.split("\\.");
        ByteBuffer b = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        b.put(headerConstant("IMAGE_INFORMATION_ID_WELNOVAN"));
        b.putInt(0);                                   // CRC32, set below
        b.put((byte) 3).put((byte) 1);                 // BIM version, header version
        b.putShort((short) 0xFFFE);                    // wireless technology: BLE
        b.put(new byte[]{(byte) 0xFF, (byte) 0xFE, 1, 0}); // copy status, CRC status, type app, number
        b.putInt(0);                                   // validation
        b.putInt(image.length);                        // image length
        b.putInt(0);                                   // program entry address
        b.put(String.format("%02X%02X", Integer.parseInt(version[0]), Integer.parseInt(version[1]))
                .getBytes(StandardCharsets.US_ASCII)); // software version
        b.putInt(image.length - 1);                    // end address
        b.putShort((short) 44);                        // header length
        b.putShort((short) 0xFFFF);                    // reserved
        b.put((byte) 3);                               // security segment
        b.putShort((short) 0xFFFE);
        b.put((byte) 1);                               // verification status
        b.putInt(85);                                  // segment length
        b.put((byte) 1);                               // segment version
        b.putInt(0);                                   // timestamp
        b.put(firmware.broken ? new byte[8] : headerConstant("IMAGE_SECURITY_SIGNERINFO_WELNOVAN")); // then 64 bytes of public key (filler)
        CRC32 crc = new CRC32();
        crc.update(image, 12, image.length - 12);
        b.putInt(8, (int) crc.getValue());
        return image;
    }

    /** The SDK's own header constants, so the image matches what it checks. */
    private static byte[] headerConstant(String name) {
        try {
            Field field = Class.forName("com.welnovan.sdk.config.OadImageHeader").getDeclaredField(name);
            field.setAccessible(true);
            return (byte[]) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
