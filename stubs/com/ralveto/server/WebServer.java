/*
 * Stand-in for the app's web server (the hosts named in appshared/web/Sync.java: /web/api/* and
 * /web/sync/*) and for S3 (the buckets of util/AWSZone), neither of which can be reached here.
 * A JDK HttpServer on loopback does the server's work on state kept in memory: accounts, messages
 * and the synced records, kept generically as JSON by list name. Beside it, the served S3Proxy
 * (org.gaul:s3proxy, transient store, no authorization) holds one bucket per AWSZone.
 *
 * The app is pointed at both by one setting, CommonPreferences.setServerUrl: it holds the base
 * URL printed here, e.g. "http://127.0.0.1:8080/web". Sync.getServerUrl then uses it in place of
 * its constants, and S3Utils uses S3 on the same host at the next port up (8081), path-style:
 * start() always puts S3 at the web server's port + 1. LocationUtils.queryLocationIQ asks the
 * routing stand-in under /web/v1/ (see route).
 *
 * Run: java -cp ... com.ralveto.server.WebServer [port]   (free ports when none is given)
 * In-process: WebServer s = WebServer.start(0); ... s.baseUrl ... s.stop();
 */
package com.ralveto.server;

import com.ralveto.util.AWSZone;
import com.ralveto.util.DigestUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebServer {
    /** The lists of each sync batch (SyncRequest.getClassObjectBatches): parents before children. */
    private static final List<List<String>> BATCHES = Arrays.asList(
            Arrays.asList("taxRates", "categories", "transactionTypes", "vehicles", "locations"),
            Arrays.asList("stateMileages", "expenses", "trips"), Arrays.asList("gases", "receipts"),
            Arrays.asList("routes"));
    private static final List<String> CALLS = Arrays.asList("register", "dontKnowPassword", "login", "gcm",
            "sendMessage", "messageReceived", "listMessages");
    private static final int PAGE = 50;
    private static final double EARTH_RADIUS = 6371008.8; // meters
    /** Of the routing stand-in: 50 km/h, in meters a second. */
    private static final double AVERAGE_SPEED = 50 / 3.6;
    private static final ObjectMapper json = new ObjectMapper();

    public final String baseUrl;
    public final int port;
    public final int s3Port;
    private final HttpServer http;
    private final BlobStoreContext blobs;
    private final S3Proxy s3;

    /** Accounts by lowercase email. */
    private final Map<String, ObjectNode> accounts = new HashMap<>();
    /** By user id, list name and server id; a null record is a deleted one (tombstone). */
    private final Map<Long, Map<String, Map<Long, ObjectNode>>> records = new HashMap<>();
    private final Map<Long, List<ObjectNode>> messages = new HashMap<>();
    private final Set<Long> received = new HashSet<>();
    /** By user id: when the records last changed, and by which client. */
    private final Map<Long, Long> changedAt = new HashMap<>();
    private final Map<Long, String> changedBy = new HashMap<>();
    private long nextId = 1;

    public static void main(final String[] args) throws Exception {
        final WebServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("web " + s.port + ", S3 " + s.s3Port + "; setting (CommonPreferences.setServerUrl): " + s.baseUrl);
    }

    /** Starts both servers on loopback: the web server on port (0: a free one), S3 on port + 1. */
    public static WebServer start(final int port) throws Exception {
        return new WebServer(port);
    }

    private WebServer(final int wanted) throws Exception {
        final InetAddress lo = InetAddress.getLoopbackAddress();
        HttpServer h;
        while (true) {
            h = HttpServer.create(new InetSocketAddress(lo, wanted), 0);
            try {
                new ServerSocket(h.getAddress().getPort() + 1, 0, lo).close();
                break;
            } catch (final IOException e) {
                h.stop(0);
                if (wanted != 0) {
                    throw e;
                }
            }
        }
        http = h;
        port = h.getAddress().getPort();
        s3Port = port + 1;
        baseUrl = "http://" + lo.getHostAddress() + ":" + port + "/web";

        // Buckets and their objects are held only in memory and are gone after stop(), unlike S3,
        // which keeps them.
        blobs = ContextBuilder.newBuilder("transient").credentials("none", "none").build(BlobStoreContext.class);
        for (final AWSZone zone : AWSZone.values()) {
            blobs.getBlobStore().createContainerInLocation(null, zone.getS3Bucket());
        }
        // Requests are accepted without any signature check, unlike S3, which refuses unsigned
        // requests to private buckets.
        s3 = S3Proxy.builder().blobStore(blobs.getBlobStore())
                .endpoint(URI.create("http://" + lo.getHostAddress() + ":" + s3Port))
                .awsAuthentication(AuthenticationType.NONE, null, null).build();
        s3.start();
        http.createContext("/web/", this::handle);
        http.start();
    }

    public void stop() throws Exception {
        http.stop(0);
        s3.stop();
        blobs.close();
    }

    private synchronized void handle(final HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath().substring("/web/".length());
        int code = 200;
        byte[] body;
        try {
            final ObjectNode in = "POST".equals(ex.getRequestMethod())
                    ? (ObjectNode) json.readTree(ex.getRequestBody()) : null;
            final ObjectNode out = path.startsWith("sync/") ? sync(path.substring(5).split("/"), in)
                    : path.startsWith("api/") ? api(path.substring(4), in)
                    : path.startsWith("v1/") ? route(path.substring(3)) : null;
            if (out == null || out.has("error")) {
                code = 404;
            }
            body = json.writeValueAsBytes(out);
        } catch (final Exception e) {
            code = 500;
            body = json.writeValueAsBytes(String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static ObjectNode error(final ObjectNode out, final String message) {
        out.put("errorMessage", message);
        return out;
    }

    private static String lower(final String s) {
        return s == null ? null : s.trim().toLowerCase();
    }

    // *** /web/v1/{api}: the routing service that LocationUtils.queryLocationIQ asks ***

    /**
     * A plain stand-in, since road routing can't be rebuilt here: matrix/driving/{lon,lat;lon,lat}
     * answers the great-circle distance in meters and the time in seconds at AVERAGE_SPEED. Any
     * other call (address search, reverse lookup) finds nothing, as the service answers then.
     */
    private static ObjectNode route(final String api) {
        final ObjectNode out = json.createObjectNode();
        // Address search and reverse lookup always get this error, which handle turns into a 404,
        // where LocationIQ would return places.
        if (!api.startsWith("matrix/driving/")) {
            out.put("error", "Unable to geocode");
            return out;
        }
        final String[] c = api.substring("matrix/driving/".length()).split("[,;]");
        final double lon1 = Math.toRadians(Double.parseDouble(c[0])), lat1 = Math.toRadians(Double.parseDouble(c[1]));
        final double lon2 = Math.toRadians(Double.parseDouble(c[2])), lat2 = Math.toRadians(Double.parseDouble(c[3]));
        // Haversine great-circle distance on a sphere, not a road route as LocationIQ's matrix
        // gives. For example, the path matrix/driving/0,0;0,1 (longitude first) is one degree of
        // latitude, about 111,195 m.
        final double meters = 2 * EARTH_RADIUS * Math.asin(Math.sqrt(Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2)));
        // Holds a single cell, from the first point to the second, and any further points are
        // ignored, where the service's matrix has a row and a column for every point.
        out.putArray("distances").addArray().add(meters);
        // Time at a flat AVERAGE_SPEED of about 13.89 m/s, so 111,195 m takes about 8,006 s, where
        // LocationIQ times the route by road.
        out.putArray("durations").addArray().add(meters / AVERAGE_SPEED);
        return out;
    }

    // *** /web/api/{call}: LoginRequest (and its subclasses), RegisterRequest, DontKnowPasswordRequest ***

    private ObjectNode api(final String call, final ObjectNode in) {
        if (!CALLS.contains(call)) {
            return null;
        }
        final ObjectNode out = json.createObjectNode();
        out.putNull("errorMessage");
        final String email = lower(in.path("email").getTextValue());
        ObjectNode acc = accounts.get(email);
        final String password = in.path("password").getTextValue();
        if ("register".equals(call)) {
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return error(out, "Invalid email");
            }
            if (password == null || !password.matches("[0-9a-f]{40}")) {
                return error(out, "Invalid password");
            }
            if (acc != null) {
                return error(out, "Email already registered");
            }
            acc = json.createObjectNode();
            acc.putAll(in);
            acc.put("email", email);
            acc.put("userId", nextId++);
            acc.put("plan", "BUSINESS");
            acc.put("trial", true);
            acc.put("nextBillDate", System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
            acc.put("admin", true);
            accounts.put(email, acc);
            return out;
        }
        if (acc == null) {
            return error(out, "Email not found");
        }
        if ("dontKnowPassword".equals(call)) {
            return out;
        }
        if (password == null || !password.equals(acc.get("password").getTextValue())
                && !password.equals(DigestUtils.hash(email + "AUTO_LOGIN", "SHA1"))) {
            return error(out, "Wrong password");
        }
        final long userId = acc.get("userId").getLongValue();
        final List<ObjectNode> msgs = messages.computeIfAbsent(userId, k -> new ArrayList<>());
        final JsonNode msg = in.path("message");
        switch (call) {
            case "login":
                for (final String f : new String[]{"password", "plan", "trial", "nextBillDate", "admin"}) {
                    out.put(f, acc.get(f));
                }
                return out;
            case "gcm":
                acc.put("regId", in.path("regId").getTextValue());
                return out;
            case "sendMessage":
                final ObjectNode m = json.createObjectNode();
                m.put("serverId", nextId++);
                final String name = acc.path("name").getTextValue();
                m.put("sender", name == null || name.trim().isEmpty() ? email : name);
                m.put("text", msg.path("text").getTextValue());
                m.put("time", msg.path("time").isNumber() ? msg.get("time").getLongValue() : System.currentTimeMillis());
                m.put("location", msg.path("location").asBoolean());
                m.put("pending", false);
                msgs.add(m);
                return out;
            case "messageReceived":
                final long id = msg.path("serverId").asLong(-1);
                for (final ObjectNode each : msgs) {
                    if (each.get("serverId").getLongValue() == id) {
                        received.add(id);
                        return out;
                    }
                }
                return error(out, "Message not found");
            default: // listMessages: page 0 is the newest PAGE messages, oldest first within a page
                final int page = in.path("page").asInt();
                final int to = Math.max(0, msgs.size() - page * PAGE);
                out.putArray("messages").addAll(new ArrayList<JsonNode>(msgs.subList(Math.max(0, to - PAGE), to)));
                return out;
        }
    }

    // *** /web/sync/{email}/{passwordHash}/{time}/{clientInfo}[/{vehicleServerId}]: SyncRequest, SyncResponse ***

    private ObjectNode sync(final String[] p, final ObjectNode in) {
        final ObjectNode out = json.createObjectNode();
        final ObjectNode acc = p.length < 4 ? null : accounts.get(lower(p[0]));
        final String plan = acc == null ? null : acc.get("plan").getTextValue();
        out.put("status", acc == null ? "EMAIL_NOT_FOUND" : !p[1].equals(acc.get("password").getTextValue())
                ? "LOGIN_FAILED" : !"BUSINESS".equals(plan) && !"ENTERPRISE".equals(plan) ? "APP_ONLY" : "DONE");
        if (!"DONE".equals(out.get("status").getTextValue())) {
            return out;
        }
        final long userId = acc.get("userId").getLongValue();
        final long now = System.currentTimeMillis();
        final Map<String, Map<Long, ObjectNode>> data = records.computeIfAbsent(userId, k -> new HashMap<>());
        out.put("userId", userId);
        out.put("syncTime", now);

        if (in == null) { // GET: the login check, or the highest odometer of a linked vehicle's trips
            if (p.length > 4) {
                Integer max = null;
                for (final ObjectNode trip : data.getOrDefault("trips", new HashMap<>()).values()) {
                    if (trip != null && p[4].equals(trip.path("vehicle").asText())) {
                        max = Math.max(max == null ? 0 : max, trip.path("endOdometer").asInt());
                    }
                }
                out.put("vehicleMaxOdometer", max);
            }
            return out;
        }

        final String command = in.path("command").getTextValue();
        final String client = p[3];
        final boolean sync = "SYNC".equals(command) || "PUSH".equals(command);
        if ("SAVE".equals(command) && changedAt.getOrDefault(userId, 0L) > Long.parseLong(p[2])
                && !client.equals(changedBy.get(userId))) {
            out.put("status", "SYNC_REQUIRED"); // another device changed data since this one's last sync
            return out;
        }
        final List<String> lists = new ArrayList<>();
        if (sync) {
            lists.addAll(BATCHES.get(in.path("batch").asInt()));
        } else {
            for (final Iterator<String> it = in.getFieldNames(); it.hasNext(); ) {
                final String name = it.next();
                if (in.get(name).isArray()) {
                    lists.add(name);
                }
            }
        }
        boolean changed = false;
        for (final String list : lists) {
            final Map<Long, ObjectNode> stored = data.computeIfAbsent(list, k -> new HashMap<>());
            final ArrayNode back = out.putArray(list);
            final Set<Long> seen = new HashSet<>();
            for (final JsonNode r : in.path(list)) {
                final JsonNode id = r.get("id");
                Long serverId = r.path("serverId").isNumber() ? r.get("serverId").getLongValue() : null;
                if ("DELETE".equals(command)) { // echoed without id: the device drops its Trash row
                    if (serverId != null) {
                        changed |= stored.put(serverId, null) != null;
                    }
                    final ObjectNode e = back.addObject();
                    e.putNull("id");
                    e.put("serverId", serverId);
                    e.putNull("syncTime");
                    continue;
                }
                ObjectNode s = serverId == null ? null : stored.get(serverId);
                if (s == null && serverId != null && stored.containsKey(serverId) && !"PUSH".equals(command)) {
                    final ObjectNode e = back.addObject(); // deleted here: the device deletes it too
                    e.put("id", id);
                    e.putNull("serverId");
                    continue;
                }
                if (s == null || "PUSH".equals(command) || r.path("syncTime").asLong() >= s.path("syncTime").asLong()) {
                    if (serverId == null) {
                        serverId = nextId++;
                    }
                    s = json.createObjectNode();
                    s.putAll((ObjectNode) r);
                    s.remove("id");
                    s.put("serverId", serverId);
                    if (!s.path("syncTime").isNumber()) {
                        s.put("syncTime", now);
                    }
                    stored.put(serverId, s);
                    changed = true;
                }
                seen.add(serverId);
                final ObjectNode e = json.createObjectNode(); // the newer side, with the device's id
                e.putAll(s);
                e.put("id", id);
                back.add(e);
            }
            if (sync) {
                for (final Map.Entry<Long, ObjectNode> e : stored.entrySet()) {
                    if (e.getValue() == null || seen.contains(e.getKey())) {
                        continue;
                    }
                    if ("PUSH".equals(command)) { // the device's data replaces the server's
                        e.setValue(null);
                        changed = true;
                    } else { // a record only the server has: the device inserts it
                        final ObjectNode n = back.addObject();
                        n.putAll(e.getValue());
                        n.putNull("id");
                    }
                }
            }
        }
        if (changed) {
            changedAt.put(userId, now);
            changedBy.put(userId, client);
        }
        return out;
    }
}
