/*
 * Stand-in for the platform's servers (not to be had here): one HTTP server on the loopback
 * address, with in-memory state, that serves the REST API under /v1 the way the SDK's web layer
 * calls it. Every answer is computed from the request and what earlier requests stored. Errors
 * have the platform's form {"error":{"code","message","payload"}}.
 */
package jp.cyriria.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {

    /** The platform's error: an HTTP status and the body's code and message. */
    static class ApiError extends Exception {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final int NOT_FOUND = 10100;
    static final int SESSION_LOST = 10101;
    static final int WRONG_PASSWORD = 10102;
    static final int NOT_AUTHORIZED = 10103;
    static final int INVALID_PARAMETER = 10001;
    static final int INVALID_API_KEY = 10002;
    static final int INSUFFICIENT_BALANCE = 10300;
    static final int STORE_TRANSACTION_DONE = 10405;

    final HttpServer server;
    final String apiKey;
    final AtomicInteger sequence = new AtomicInteger();

    /** The RMS socket.io server that the RMS API hands out for every channel. */
    public volatile String rmsUrl;

    /** The store's public key that sessions hand the app (store_key), or none. */
    public volatile String storeKey;

    /** When set, sessions name this store instead of the one the device asks for. */
    public volatile String store;

    /** Device uiid -> guid. */
    final Map<String, String> devices = new HashMap<String, String>();
    /** Session id -> guid. */
    final Map<String, String> sessions = new HashMap<String, String>();
    /** guid -> User. */
    final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    /** guid -> reset token. */
    final Map<String, String> resetTokens = new HashMap<String, String>();
    /** guid -> (friend guid -> UserFriend). */
    final Map<String, Map<String, JSONObject>> friendships = new HashMap<String, Map<String, JSONObject>>();
    /** app id + "/" + guid -> AppProfile. */
    final Map<String, JSONObject> appProfiles = new HashMap<String, JSONObject>();
    /** code -> {guid, password, is_available}. */
    final Map<String, JSONObject> inheritCodes = new HashMap<String, JSONObject>();
    /** guid -> birth month. */
    final Map<String, String> birthMonths = new HashMap<String, String>();
    /** guid -> Terms flags. */
    final Map<String, JSONObject> terms = new HashMap<String, JSONObject>();
    /** Agreement type -> revision. */
    final Map<String, Integer> agreementRevs = new LinkedHashMap<String, Integer>();
    /** guid -> (provider -> UserSNS): the linked SNS accounts. */
    final Map<String, Map<String, JSONObject>> externals = new HashMap<String, Map<String, JSONObject>>();
    /** What was posted to SNS for the users: {guid, provider, external_uid, form...}. */
    public final List<JSONObject> posts = new ArrayList<JSONObject>();
    /** guid + "/" + uiid -> PushToken (with its protocol, GCM or ADM). */
    public final Map<String, JSONObject> pushTokens = new HashMap<String, JSONObject>();
    /** identity token -> guid. */
    final Map<String, String> identityTokens = new HashMap<String, String>();
    /** STS access key id -> expiry; Kinesis takes calls signed with a live one. */
    public final Map<String, Long> accessKeys = new HashMap<String, Long>();
    /** The Kinesis streams there are, and the records put in each (their data, decoded). */
    public final Map<String, List<JSONObject>> streams = new LinkedHashMap<String, List<JSONObject>>();
    /** The NG words the operators set, and the chat filters: {type, guid, message_id}. */
    public final List<String> ngWords = new ArrayList<String>();
    public final List<JSONObject> chatFilters = new ArrayList<JSONObject>();
    /** The catalogue: product id -> Product (plus on_sale); free items: item id -> quantity. */
    public final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    public final Map<String, Integer> freeItems = new HashMap<String, Integer>();
    /** guid -> {paid, free}; deposit id -> Deposit; the order ids whose receipts were taken. */
    final Map<String, int[]> wallets = new HashMap<String, int[]>();
    public final Map<String, JSONObject> deposits = new HashMap<String, JSONObject>();
    public final Map<String, JSONObject> receipts = new LinkedHashMap<String, JSONObject>();
    /** Every request, as "METHOD path". */
    public final List<String> requests = new ArrayList<String>();

    PlatformServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        for (String type : new String[] {"usepolicy", "tradelaw", "currency", "privacypolicy"}) {
            agreementRevs.put(type, 1);
        }
        for (String stream : new String[] {"bridge-sb-active", "bridge-sb-standby", "bridge-chat-sb"}) {
            streams.put(stream, new ArrayList<JSONObject>());
        }
        try {
            addProduct("gem_100", "100 gems", 120, 100, true);
            addProduct("gem_550", "550 gems", 600, 550, true);
            addProduct("gem_old", "Old gem pack", 240, 200, false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        freeItems.put("login_bonus", 10);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the loopback port of the given URL (the config's serverUrl). */
    public static PlatformServer start(String serverUrl, String apiKey) throws IOException {
        PlatformServer server = new PlatformServer(URI.create(serverUrl).getPort(), apiKey);
        server.server.start();
        return server;
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every session, as when they expire on the server. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    public synchronized void addProduct(String id, String name, int price, int gems, boolean onSale) throws JSONException {
        products.put(id, new JSONObject().put("product_id", id).put("name", name).put("type", "consumable")
                .put("payment", price).put("currency", gems).put("on_sale", onSale));
    }

    /** A deposit started for the user's purchase of the product (as the app's call starts one). */
    public synchronized String startDeposit(String guid, String productId) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("product_id", productId);
        return ((JSONObject) payment(guid, "POST payment/deposit/start", params)).getString("deposit_id");
    }

    /** Another device registers (as withNewDevice would); returns its user's guid. */
    public synchronized String newDevice() throws JSONException {
        String guid = newUser();
        devices.put(UUID.randomUUID().toString(), guid);
        return guid;
    }

    public synchronized JSONObject user(String guid) {
        return users.get(guid);
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            String requestBody = read(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(requestBody));
            }
            synchronized (this) {
                requests.add(method + " " + path);
                if (path.equals("/") && method.equals("POST")) {
                    aws(exchange, params, requestBody);
                    return;
                }
                if (path.equals("/channel/serverurl")) {
                    // the RMS API: the socket.io server of a channel
                    body = new JSONObject().put("server_url", rmsUrl).toString();
                    respond(exchange, rmsUrl == null ? 503 : 200, "application/json", body);
                    return;
                }
                if (!path.startsWith("/v1/")) {
                    page(exchange, path, params);
                    return;
                }
                body = route(exchange, method, path, params, requestBody).toString();
            }
        } catch (ApiError e) {
            status = e.status;
            body = error(e.code, e.getMessage()).toString();
        } catch (Exception e) {
            status = 500;
            body = error(500, String.valueOf(e)).toString();
        }
        respond(exchange, status, "application/json", body);
    }

    Object route(HttpExchange exchange, String method, String path, Map<String, String> params, String body)
            throws Exception {
        String[] p = path.replaceAll("/+$", "").split("/");
        if (p.length < 3 || !p[1].equals("v1")) {
            throw new ApiError(404, NOT_FOUND, "no such page: " + path);
        }
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("CYRIRIA_APIKEY"))) {
            throw new ApiError(403, INVALID_API_KEY, "invalid api key");
        }
        String call = method + " " + String.join("/", java.util.Arrays.copyOfRange(p, 2, p.length));
        if (p[2].equals("authenticates")) {
            return authenticate(call, params);
        }
        String guid = sessionGuid(exchange);
        if (call.equals("POST users/identitytoken")) {
            String token = UUID.randomUUID().toString();
            identityTokens.put(token, guid);
            return new JSONObject().put("identity_id", "odins:" + guid).put("identity_token", token)
                    .put("identity_token_duration", 3600);
        }
        if (p[2].equals("users")) {
            if (p.length < 5 || !p[3].equals(guid)) {
                throw new ApiError(403, NOT_AUTHORIZED, "the guid is not the session's");
            }
            return userCall(guid, method, java.util.Arrays.copyOfRange(p, 4, p.length), params);
        }
        if (call.equals("GET profiles") ) {
            JSONArray list = new JSONArray();
            for (String g : required(params, "guids").split(",")) {
                if (users.containsKey(g)) {
                    list.put(users.get(g));
                }
            }
            return page(list);
        }
        if (p[2].equals("profiles") && p.length == 4 && method.equals("GET")) {
            return existingUser(p[3]);
        }
        if (p[2].equals("apps") && p.length >= 5 && p[4].equals("profiles")) {
            return appProfile(method, p[3], p.length > 5 ? p[5] : null, guid, params);
        }
        if (call.startsWith("GET agreement/") && agreementRevs.containsKey(p[3])) {
            return new JSONObject().put("type", p[3]).put("rev", agreementRevs.get(p[3]))
                    .put("title", p[3] + " rev " + agreementRevs.get(p[3]))
                    .put("body", "<p>The " + p[3] + " of the application, revision " + agreementRevs.get(p[3]) + ".</p>");
        }
        if (call.equals("GET products") || call.equals("GET allproducts")) {
            JSONArray list = new JSONArray();
            for (JSONObject product : products.values()) {
                if (call.equals("GET allproducts") || product.getBoolean("on_sale")) {
                    JSONObject item = new JSONObject(product.toString());
                    item.remove("on_sale");
                    list.put(item);
                }
            }
            return page(list);
        }
        if (call.equals("GET ngword")) {
            return new JSONObject().put("ng_words", new JSONArray(ngWords));
        }
        if (call.equals("POST ngword")) {
            String message = java.text.Normalizer.normalize(required(params, "message"), java.text.Normalizer.Form.NFKC).toUpperCase();
            JSONArray found = new JSONArray();
            for (String word : ngWords) {
                if (message.contains(word.toUpperCase())) {
                    found.put(word);
                }
            }
            return new JSONObject().put("valid", found.length() == 0).put("ng_words", found);
        }
        if (call.equals("GET chatfilters")) {
            JSONArray list = new JSONArray();
            for (JSONObject filter : chatFilters) {
                if ("all".equals(params.get("type")) || filter.getString("type").equals(params.get("type"))) {
                    list.put(filter);
                }
            }
            return page(list);
        }
        if (call.equals("GET debugs/removeuser")) {
            removeUser(guid);
            return new JSONObject().put("status", "success");
        }
        throw new ApiError(404, NOT_FOUND, "no such call: " + method + " " + path);
    }

    /**
     * The web pages. A login page logs the device in to its account (a new account for a new
     * device), a settings page needs the session, a connect page links the SNS account to the
     * session's user; each then sends the browser to its return_url with status (and code when
     * it fails). The terms and community pages just show.
     */
    void page(HttpExchange exchange, String path, Map<String, String> params) throws IOException, JSONException {
        String returnUrl = params.get("return_url");
        String failure = null;
        String guid = sessions.get(params.getOrDefault("session_id", params.get("exss")));
        String text;
        if (path.equals("/users/login") || path.equals("/users/enishlogin") || path.startsWith("/externals/loginby/")) {
            String uiid = params.get("uiid");
            if (uiid == null || uiid.isEmpty() || returnUrl == null) {
                failure = String.valueOf(INVALID_PARAMETER);
            } else if (!devices.containsKey(uiid)) {
                devices.put(uiid, newUser());
            }
            text = "Log in";
        } else if (path.startsWith("/externals/connectto/")) {
            String provider = path.substring("/externals/connectto/".length());
            if (guid == null) {
                failure = String.valueOf(SESSION_LOST);
            } else if (!provider.equals("facebook") && !provider.equals("twitter")) {
                failure = String.valueOf(INVALID_PARAMETER);
            } else {
                externals.computeIfAbsent(guid, g -> new LinkedHashMap<String, JSONObject>()).put(provider,
                        new JSONObject().put("guid", guid).put("provider", provider)
                                .put("external_uid", provider + "-" + sequence.incrementAndGet())
                                .put("nickname", users.get(guid).getString("nickname")).put("profile", new JSONObject())
                                .put("credential", new JSONObject().put("tokens", new JSONObject()).put("signature", "").toString()));
            }
            text = "Connect to " + provider;
        } else if (path.equals("/users/settings")) {
            failure = guid == null ? String.valueOf(SESSION_LOST) : null;
            text = "Account settings";
        } else if (path.equals("/agreement/usepolicy")) {
            text = "Terms of use, revision " + agreementRevs.get("usepolicy");
        } else if (path.equals("/login")) {
            text = guid == null ? "Community (guest)" : "Community of " + users.get(guid).getString("nickname");
        } else {
            respond(exchange, 404, "text/html", "<html><body>no such page</body></html>");
            return;
        }
        if (returnUrl != null) {
            String location = returnUrl + (failure == null ? "?status=success" : "?status=fail&code=" + failure);
            exchange.getResponseHeaders().set("Location", location);
            respond(exchange, 302, "text/html", "<html><body><a href=\"" + location + "\">" + text + "</a></body></html>");
        } else {
            respond(exchange, 200, "text/html", "<html><body><h1>" + text + "</h1></body></html>");
        }
    }

    /**
     * AWS on the loopback: STS AssumeRoleWithWebIdentity (XML) for an identity token the server
     * issued, and Kinesis PutRecord / PutRecords (JSON) into the streams there are; the action-log
     * endpoint takes PutRecord too, into the stream it names (made on first use).
     */
    void aws(HttpExchange exchange, Map<String, String> params, String body) throws IOException, JSONException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        // In this stub, unlike STS, only the form's Action is checked. RoleArn, RoleSessionName
        // and DurationSeconds are ignored, while STS requires the first two and honours the third.
        if ("AssumeRoleWithWebIdentity".equals(params.get("Action"))) {
            // A web identity token is accepted only if POST users/identitytoken on this server
            // issued it. It is matched as a plain string, whereas STS validates a JWT from the
            // identity provider.
            String guid = identityTokens.get(params.get("WebIdentityToken"));
            if (guid == null) {
                respond(exchange, 400, "text/xml", "<ErrorResponse><Error><Code>InvalidIdentityToken</Code></Error></ErrorResponse>");
                return;
            }
            // Only this access key id is kept, in accessKeys. The secret key and session token
            // below are random UUIDs, and no later call checks them.
            String key = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            // Credentials here always last one hour. STS instead honours DurationSeconds and uses
            // 3600 seconds only by default.
            long expiry = System.currentTimeMillis() + 3600 * 1000L;
            accessKeys.put(key, expiry);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The response has no XML namespace and no AssumedRoleUser, Provider, Audience or
            // ResponseMetadata elements, all of which STS returns. The client gets back only the
            // credentials and the subject, which here is the user's guid.
            respond(exchange, 200, "text/xml", "<AssumeRoleWithWebIdentityResponse><AssumeRoleWithWebIdentityResult>"
                    + "<SubjectFromWebIdentityToken>" + guid + "</SubjectFromWebIdentityToken><Credentials>"
                    + "<SessionToken>" + UUID.randomUUID() + "</SessionToken><SecretAccessKey>" + UUID.randomUUID()
                    + "</SecretAccessKey><Expiration>" + format.format(new Date(expiry)) + "</Expiration>"
                    + "<AccessKeyId>" + key + "</AccessKeyId></Credentials></AssumeRoleWithWebIdentityResult>"
                    + "</AssumeRoleWithWebIdentityResponse>");
            return;
        }
        JSONObject request = new JSONObject(body);
        // StreamName is read before the X-Amz-Target is looked at. A body that is not JSON, or
        // lacks StreamName, throws a JSONException, which handle turns into a 500 with the
        // platform's error body. Kinesis would answer 400 with a ValidationException.
        String name = request.getString("StreamName");
        // PutRecord here checks no signature or access key. It makes an unknown stream on first
        // use, where Kinesis answers ResourceNotFoundException. PartitionKey is ignored.
        if ("Kinesis_20131202.PutRecord".equals(target)) {
            List<JSONObject> stream = streams.computeIfAbsent(name, n -> new ArrayList<JSONObject>());
            stream.add(decode(request.getString("Data")));
            // SequenceNumber is the record's 1-based position in its stream, so the third record
            // put into a stream gets "3". Kinesis hands out long opaque numbers instead, and
            // ShardId depends on the partition key's hash there. Here it is always the one fixed
            // shard.
            respond(exchange, 200, "application/json", new JSONObject().put("SequenceNumber", String.valueOf(stream.size()))
                    .put("ShardId", "shardId-000000000000").toString());
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Only the access key id in the Authorization header's Credential scope is read, and the
        // signature is never verified. String.valueOf turns a missing header into "null", so
        // find() fails and the call gets ExpiredTokenException. AWS would report an unknown key as
        // UnrecognizedClientException.
        java.util.regex.Matcher key = java.util.regex.Pattern.compile("Credential=([^/]+)/").matcher(String.valueOf(authorization));
        String type;
        if (!"Kinesis_20131202.PutRecords".equals(target)) {
            type = "UnknownOperationException";
        } else if (!key.find() || accessKeys.getOrDefault(key.group(1), 0L) < System.currentTimeMillis()) {
            type = "ExpiredTokenException";
        } else if (!streams.containsKey(name)) {
            type = "ResourceNotFoundException";
        } else {
            JSONArray results = new JSONArray();
            // Every record is stored, so FailedRecordCount is always 0. Kinesis can fail records
            // one by one and takes at most 500 per call, and this loop has no such limit. Each
            // result's SequenceNumber is the stream's size after that record, so two records put
            // into an empty stream get "1" and "2".
            JSONArray records = request.getJSONArray("Records");
            for (int i = 0; i < records.length(); i++) {
                streams.get(name).add(decode(records.getJSONObject(i).getString("Data")));
                results.put(new JSONObject().put("SequenceNumber", String.valueOf(streams.get(name).size()))
                        .put("ShardId", "shardId-000000000000"));
            }
            respond(exchange, 200, "application/x-amz-json-1.1",
                    new JSONObject().put("FailedRecordCount", 0).put("Records", results).toString());
            return;
        }
        // The error type goes both in the x-amzn-ErrorType header and in the body's __type. The
        // message names the stream, which for UnknownOperationException is whatever StreamName the
        // body held.
        exchange.getResponseHeaders().set("x-amzn-ErrorType", type);
        respond(exchange, 400, "application/x-amz-json-1.1",
                new JSONObject().put("__type", type).put("message", type + ": " + name).toString());
    }

    /**
     * Kinesis stores record data as arbitrary bytes. Here the base64 data must decode to UTF-8
     * JSON, or the JSONException ends the call as a 500. The MIME decoder also accepts base64
     * split by line breaks, which the basic decoder would reject.
     */
    static JSONObject decode(String data) throws JSONException {
        return new JSONObject(new String(java.util.Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8));
    }

    static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    Object authenticate(String call, Map<String, String> params) throws Exception {
        String uiid = required(params, "uiid");
        if (call.equals("GET authenticates/withDevice")) {
            String guid = devices.get(uiid);
            if (guid == null) {
                throw new ApiError(400, NOT_FOUND, "unknown device");
            }
            return newSession(guid, params);
        }
        if (call.equals("POST authenticates/withNewDevice")) {
            String guid = newUser();
            devices.put(uiid, guid);
            return newSession(guid, params);
        }
        if (call.equals("POST authenticates/withCode")) {
            JSONObject code = inheritCodes.get(required(params, "code"));
            if (code == null || !code.getBoolean("is_available")) {
                throw new ApiError(400, NOT_FOUND, "unknown inherit code");
            }
            if (!code.getString("password").equals(params.get("password"))) {
                throw new ApiError(400, WRONG_PASSWORD, "wrong password");
            }
            String guid = code.getString("guid");
            if ("true".equals(params.get("is_exclusive"))) {
                devices.values().removeIf(guid::equals);
            }
            code.put("is_available", false);
            devices.put(uiid, guid);
            return newSession(guid, params);
        }
        if (call.equals("POST authenticates/resetGuid")) {
            String token = required(params, "reset_token");
            String old = null;
            for (Map.Entry<String, String> entry : resetTokens.entrySet()) {
                if (entry.getValue().equals(token)) {
                    old = entry.getKey();
                }
            }
            if (old == null) {
                throw new ApiError(400, NOT_FOUND, "unknown reset token");
            }
            removeUser(old);
            String guid = newUser();
            devices.put(uiid, guid);
            return newSession(guid, params);
        }
        throw new ApiError(404, NOT_FOUND, "no such call: " + call);
    }

    Object userCall(String guid, String method, String[] p, Map<String, String> params) throws Exception {
        String call = method + " " + String.join("/", p);
        if (p[0].equals("friendships")) {
            Map<String, JSONObject> friends = friendships.computeIfAbsent(guid, g -> new LinkedHashMap<String, JSONObject>());
            if (call.equals("POST friendships")) {
                String target = required(params, "target_guid");
                existingUser(target);
                if (target.equals(guid)) {
                    throw new ApiError(400, INVALID_PARAMETER, "a user is not their own friend");
                }
                JSONObject friend = new JSONObject().put("guid", guid).put("friend_guid", target)
                        .put("apps", new JSONObject()).put("externals", new JSONObject());
                friends.put(target, friend);
                return friend;
            }
            if (call.equals("GET friendships")) {
                int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
                int limit = Integer.parseInt(params.getOrDefault("limit", "20"));
                List<JSONObject> all = new ArrayList<JSONObject>(friends.values());
                JSONArray list = new JSONArray();
                for (int i = offset; i < all.size() && list.length() < limit; i++) {
                    list.put(all.get(i));
                }
                return new JSONObject().put("total_count", all.size()).put("list", list);
            }
            JSONObject friend = p.length == 2 ? friends.get(p[1]) : null;
            if (friend == null) {
                throw new ApiError(404, NOT_FOUND, "not a friend");
            }
            if (method.equals("DELETE")) {
                friends.remove(p[1]);
                return new JSONObject().put("del_date", now());
            }
            return friend;
        }
        if (p[0].equals("externals")) {
            Map<String, JSONObject> linked = externals.computeIfAbsent(guid, g -> new LinkedHashMap<String, JSONObject>());
            if (p.length == 1) {
                return page(new JSONArray(linked.values()));
            }
            JSONObject account = linked.get(p[1]);
            if (account == null) {
                throw new ApiError(400, NOT_AUTHORIZED, p[1] + " is not linked");
            }
            if (p.length == 2 && method.equals("DELETE")) {
                linked.remove(p[1]);
                return new JSONObject().put("del_date", now());
            }
            if (p.length == 3 && method.equals("POST")) {
                if ("".equals(params.get("message"))) {
                    // the network takes no empty post
                    return new JSONObject().put("status", "fail");
                }
                JSONObject post = new JSONObject(params).put("guid", guid).put("provider", p[1])
                        .put("external_uid", account.getString("external_uid")).put("kind", p[2]);
                posts.add(post);
                return new JSONObject().put("status", "success");
            }
            return account;
        }
        if (p[0].equals("wallet") || p[0].equals("payment")) {
            return payment(guid, call, params);
        }
        if (call.equals("POST pushtokens")) {
            JSONObject token = new JSONObject().put("uiid", required(params, "uiid")).put("guid", guid)
                    .put("platform", "android").put("token", required(params, "token"))
                    .put("protocol", params.getOrDefault("protocol", "GCM"));
            pushTokens.put(guid + "/" + token.getString("uiid"), token);
            return token;
        }
        if (p[0].equals("ageverification")) {
            if (method.equals("POST")) {
                String month = required(params, "birthmonth");
                if (!month.matches("\\d{4}-(0[1-9]|1[0-2])")) {
                    throw new ApiError(400, INVALID_PARAMETER, "birthmonth must be yyyy-MM");
                }
                birthMonths.put(guid, month);
            } else if (!birthMonths.containsKey(guid)) {
                throw new ApiError(400, NOT_FOUND, "age not verified");
            }
            return new JSONObject().put("platform", "android").put("app_id", params.get("app_id"))
                    .put("birthmonth", birthMonths.get(guid)).put("monthly_total_payment", "0");
        }
        if (p[0].equals("inheritcodes")) {
            String password = required(params, "password");
            JSONObject code;
            if (call.equals("POST inheritcodes")) {
                code = new JSONObject().put("code", String.format("%08d", sequence.incrementAndGet() * 7919 % 100000000))
                        .put("guid", guid).put("app_id", params.get("app_id"));
                inheritCodes.put(code.getString("code"), code);
            } else {
                code = p.length == 2 ? inheritCodes.get(p[1]) : null;
                if (code == null || !code.getString("guid").equals(guid)) {
                    throw new ApiError(404, NOT_FOUND, "unknown inherit code");
                }
            }
            code.put("password", password).put("is_available", true);
            JSONObject answer = new JSONObject(code.toString());
            answer.remove("password");
            return answer;
        }
        if (p[0].equals("terms")) {
            JSONObject flags = terms.computeIfAbsent(guid, g -> new JSONObject());
            if (method.equals("PUT")) {
                boolean all = true;
                for (String item : new String[] {"app", "tradelaw", "currency", "privacypolicy"}) {
                    all &= !params.containsKey(item);
                }
                for (String item : new String[] {"app", "tradelaw", "currency", "privacypolicy"}) {
                    if (all || "true".equals(params.get(item))) {
                        flags.put(item, true);
                    }
                }
            }
            return new JSONObject().put("app", flags.optBoolean("app")).put("usepolicy_rev", agreementRevs.get("usepolicy"))
                    .put("tradelaw", flags.optBoolean("tradelaw")).put("tradelaw_rev", agreementRevs.get("tradelaw"))
                    .put("currency", flags.optBoolean("currency")).put("currency_rev", agreementRevs.get("currency"))
                    .put("privacypolicy", flags.optBoolean("privacypolicy"))
                    .put("privacypolicy_rev", agreementRevs.get("privacypolicy"));
        }
        throw new ApiError(404, NOT_FOUND, "no such call: " + call);
    }

    /**
     * The wallet: free deposits of known items, withdrawals within the balance, and paid deposits:
     * a started deposit is credited by one receipt of its product; an order's receipt is taken once.
     */
    Object payment(String guid, String call, Map<String, String> params) throws Exception {
        int[] wallet = wallets.computeIfAbsent(guid, g -> new int[2]);
        int[] change = new int[2];
        String operation;
        if (call.equals("GET wallet")) {
            return balance(guid, params.get("app_id"), wallet);
        } else if (call.equals("POST payment/deposit/free")) {
            Integer quantity = freeItems.get(required(params, "item_id"));
            if (quantity == null) {
                throw new ApiError(400, NOT_FOUND, "unknown item");
            }
            change[1] = quantity;
            operation = "deposit";
        } else if (call.equals("POST payment/withdrawal/currency")) {
            int amount = Integer.parseInt(required(params, "amount"));
            required(params, "order_id");
            if (amount <= 0 || amount > wallet[0] + wallet[1]) {
                throw new ApiError(400, INSUFFICIENT_BALANCE, "the balance is " + (wallet[0] + wallet[1]));
            }
            change[1] = -Math.min(amount, wallet[1]);
            change[0] = -(amount + change[1]);
            operation = "withdrawal";
        } else if (call.equals("POST payment/deposit/start")) {
            JSONObject product = products.get(required(params, "product_id"));
            if (product == null || !product.getBoolean("on_sale")) {
                throw new ApiError(400, NOT_FOUND, "no such product on sale");
            }
            String id = "d" + sequence.incrementAndGet();
            JSONObject deposit = new JSONObject().put("app_id", params.get("app_id")).put("deposit_id", id).put("guid", guid)
                    .put("managed_type", product.getString("type")).put("platform", "android")
                    .put("product_id", product.getString("product_id")).put("status", "started").put("ins_date", now())
                    .put("last_mod_date", now());
            deposits.put(id, deposit);
            return deposit;
        } else if (call.equals("POST payment/deposit/receipt")) {
            JSONObject deposit = deposits.get(required(params, "deposit_id"));
            String order = required(params, "order_id");
            required(params, "receipt");
            if (deposit == null || !deposit.getString("guid").equals(guid)
                    || !deposit.getString("product_id").equals(params.get("product_id"))) {
                throw new ApiError(400, NOT_FOUND, "no such deposit for the product");
            }
            if (receipts.containsKey(order) || !deposit.getString("status").equals("started")) {
                throw new ApiError(400, STORE_TRANSACTION_DONE, "the receipt was already taken");
            }
            receipts.put(order, new JSONObject(params));
            deposit.put("status", "completed").put("last_mod_date", now());
            JSONObject product = products.get(deposit.getString("product_id"));
            change[0] = product.getInt("currency");
            operation = "deposit";
            wallet[0] += change[0];
            return new JSONObject().put("operation", operation)
                    .put("currency", new JSONObject().put("paid_quantity", change[0]).put("free_quantity", 0))
                    .put("payment", new JSONObject().put("paid_quantity", product.getInt("payment")).put("free_quantity", 0))
                    .put("balance", balance(guid, params.get("app_id"), wallet));
        } else {
            throw new ApiError(404, NOT_FOUND, "no such call: " + call);
        }
        wallet[0] += change[0];
        wallet[1] += change[1];
        return new JSONObject().put("operation", operation)
                .put("currency", new JSONObject().put("paid_quantity", Math.abs(change[0])).put("free_quantity", Math.abs(change[1])))
                .put("payment", new JSONObject().put("paid_quantity", 0).put("free_quantity", 0))
                .put("balance", balance(guid, params.get("app_id"), wallet));
    }

    static JSONObject balance(String guid, String appId, int[] wallet) throws JSONException {
        return new JSONObject().put("guid", guid).put("platform", "android").put("app_id", appId)
                .put("currency", wallet[0] + wallet[1]).put("paid_currency", wallet[0]).put("free_currency", wallet[1]);
    }

    Object appProfile(String method, String appId, String guid, String sessionGuid, Map<String, String> params)
            throws Exception {
        if (guid == null) {
            JSONArray list = new JSONArray();
            for (String g : required(params, "guids").split(",")) {
                if (users.containsKey(g)) {
                    list.put(profileOf(appId, g));
                }
            }
            return page(list);
        }
        existingUser(guid);
        JSONObject profile = profileOf(appId, guid);
        if (method.equals("PUT")) {
            if (!guid.equals(sessionGuid)) {
                throw new ApiError(403, NOT_AUTHORIZED, "only the user's own profile can be changed");
            }
            for (String key : new String[] {"level", "nickname", "url", "avatar_url", "birthday"}) {
                if (params.containsKey(key)) {
                    profile.put(key, params.get(key));
                }
            }
            if (params.containsKey("params")) {
                profile.put("params", new JSONArray(params.get("params")));
            }
        }
        return profile;
    }

    JSONObject profileOf(String appId, String guid) throws JSONException {
        JSONObject profile = appProfiles.get(appId + "/" + guid);
        if (profile == null) {
            profile = new JSONObject().put("guid", guid).put("app_id", appId).put("level", "1")
                    .put("nickname", users.get(guid).getString("nickname")).put("url", "").put("avatar_url", "")
                    .put("birthday", "").put("params", new JSONArray());
            appProfiles.put(appId + "/" + guid, profile);
        }
        return profile;
    }

    String newUser() throws JSONException {
        int n = sequence.incrementAndGet();
        String guid = "g" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        JSONObject user = new JSONObject();
        for (String key : new String[] {"address", "bio", "birthday", "blood_type", "city_code", "cover_image", "email",
                "first_name", "gender", "icon_image", "last_name", "locale", "timezone", "website"}) {
            user.put(key, "");
        }
        user.put("guid", guid).put("nickname", "player" + n);
        users.put(guid, user);
        return guid;
    }

    void removeUser(String guid) {
        users.remove(guid);
        devices.values().removeIf(guid::equals);
        sessions.values().removeIf(guid::equals);
        resetTokens.remove(guid);
        friendships.remove(guid);
    }

    JSONObject newSession(String guid, Map<String, String> params) throws JSONException {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, guid);
        String token = resetTokens.computeIfAbsent(guid, g -> UUID.randomUUID().toString());
        return new JSONObject().put("session_id", sessionId).put("guid", guid).put("app_id", params.get("app_id"))
                .put("platform", "android").put("exp_date", now())
                .put("store", store != null ? store : params.getOrDefault("store", "GooglePlay"))
                .put("lang", params.getOrDefault("lang", "ja")).put("store_app_id", "null").put("store_key", storeKey != null ? storeKey : "null")
                .put("country", params.getOrDefault("country", "jp")).put("reset_token", token)
                .put("identity_token", "null").put("identity_token_duration", 0)
                .put("usepolicy_rev", agreementRevs.get("usepolicy")).put("tradelaw_rev", agreementRevs.get("tradelaw"))
                .put("currency_rev", agreementRevs.get("currency"))
                .put("privacypolicy_rev", agreementRevs.get("privacypolicy")).put("photon_app_id", "photon-" + params.get("app_id"));
    }

    /** The guid of the request's session; a session the server does not know is lost (401). */
    String sessionGuid(HttpExchange exchange) throws ApiError {
        String id = exchange.getRequestHeaders().getFirst("CYRIRIA_SESSID");
        String guid = id == null ? null : sessions.get(id);
        if (guid == null) {
            throw new ApiError(401, SESSION_LOST, "session lost");
        }
        return guid;
    }

    JSONObject existingUser(String guid) throws ApiError {
        JSONObject user = users.get(guid);
        if (user == null) {
            throw new ApiError(404, NOT_FOUND, "unknown user " + guid);
        }
        return user;
    }

    static String required(Map<String, String> params, String key) throws ApiError {
        String value = params.get(key);
        if (value == null || value.isEmpty()) {
            throw new ApiError(400, INVALID_PARAMETER, key + " is required");
        }
        return value;
    }

    static JSONObject page(JSONArray list) throws JSONException {
        return new JSONObject().put("total_count", list.length()).put("list", list);
    }

    static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error",
                    new JSONObject().put("code", code).put("message", message).put("payload", new JSONObject()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
