// Stand-in for the vendor's servers (licence, account, push/TMPN, PMAC, uploads, downloads, reputation, URL rating), on loopback only.
package com.pelsavio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** Routes: TMPN (/tmpn/), licence (/license/, always refuses), Omega (/omega/v1/), downloads (/update/), reputation, URL rating (/wrs/rate), uploads (/upload/), PMAC (/pmac/) and the support-log SOAP service (/ProductWS/). */
public class StandInServer {
    public interface Route { Reply handle(Request req) throws Exception; }

    public static class Request {
        public final String method, path, query, body;
        public final Map<String, String> headers;

        Request(String method, String path, String query, String body, Map<String, String> headers) {
            this.method = method; this.path = path; this.query = query; this.body = body; this.headers = headers;
        }

        public String param(String name) {
            if (query == null) return null;
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                if (decode(k).equals(name)) return eq < 0 ? "" : decode(kv.substring(eq + 1));
            }
            return null;
        }

        public JSONObject json() throws Exception {
            return body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    public static class Reply {
        final int status; final byte[] bytes; final Map<String, String> headers = new HashMap<>();

        Reply(int status, byte[] bytes) { this.status = status; this.bytes = bytes; }

        public static Reply ok(String body) { return of(200, body); }

        public static Reply of(int status, String body) { return new Reply(status, body.getBytes(StandardCharsets.UTF_8)); }
    }

    private static StandInServer instance;
    private final HttpServer server;
    private final File folder;
    private final TreeMap<String, Route> routes = new TreeMap<>();
    private final List<Request> kept = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, String> passwords = new ConcurrentHashMap<>();      // e-mail -> password
    private final Map<String, String[]> names = new ConcurrentHashMap<>();      // e-mail -> first and last name
    private final Map<String, String> credentials = new ConcurrentHashMap<>();    // credential id -> e-mail
    private final Map<String, String> credentialTokens = new ConcurrentHashMap<>(); // credential id -> client token
    private final Map<String, String> authKeys = new ConcurrentHashMap<>();       // auth key -> e-mail
    private final Map<String, String> queued = new ConcurrentHashMap<>();         // transaction id -> command / popup
    private final Map<String, int[]> ratings = new ConcurrentHashMap<>();
    private final Map<String, Object[]> reputations = new ConcurrentHashMap<>();
    private final Map<String, String> categories = new ConcurrentHashMap<>();

    public static synchronized StandInServer get() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        System.setProperty("tmms.server", instance.baseUrl());
        return instance;
    }

    private StandInServer() throws Exception {
        folder = Files.createTempDirectory("standin").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        route("/tmpn/", this::tmpn);
        route("/license/", req -> json("98000004", "licence refused"));
        route("/omega/v1/", this::omega);
        route("/update/", this::update);
        route("/reputation", this::reputation);
        route("/wrs/rate", this::rating);
        route("/upload/", req -> Reply.ok(new JSONObject().put("responseCode", "200").put("received", req.body.length()).toString()));
        route("/pmac/", this::pmac);
        route("/ProductWS/", this::ctis);
        server.start();
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public synchronized void route(String pathPrefix, Route r) { routes.put(pathPrefix, r); }

    public File folder() { return folder; }

    public List<Request> received(String pathPrefix) {
        List<Request> out = new ArrayList<>();
        synchronized (kept) {
            for (Request r : kept) if (r.path.startsWith(pathPrefix)) out.add(r);
        }
        return out;
    }

    public void rateUrl(String urlOrHost, int type, int score, int risk) { ratings.put(urlOrHost, new int[]{type, score, risk}); }

    public void setReputation(String fingerprint, String virusName, int privacyLevel, long leakBits) {
        reputations.put(fingerprint, new Object[]{virusName, privacyLevel, leakBits});
    }

    /** The app category (e.g. "12007" finance, "12019" shopping) the reputation service names for this fingerprint. */
    public void setCategory(String fingerprint, String category) { categories.put(fingerprint, category); }

    /** What ConfirmCommand / GetPopupByDevice answer for this transaction. */
    public void queueCommand(String transactionId, String payload) { queued.put(transactionId, payload); }

    private void serve(HttpExchange ex) {
        try {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                    new String(buf.toByteArray(), StandardCharsets.UTF_8), headers);
            kept.add(req);
            Route route = null;
            synchronized (this) {
                for (Map.Entry<String, Route> e : routes.descendingMap().entrySet()) {
                    if (req.path.startsWith(e.getKey())) { route = e.getValue(); break; }
                }
            }
            Reply reply;
            try {
                reply = route == null ? Reply.of(404, "{}") : route.handle(req);
            } catch (Exception e) {
                reply = Reply.of(400, new JSONObject().put("error", String.valueOf(e)).toString());
            }
            for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.bytes);
            out.close();
        } catch (Exception e) {
            ex.close();
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Reply json(String code, String error) throws Exception {
        return Reply.ok(new JSONObject().put("responseCode", code).put("responseError", error).toString());
    }

    /** The support-log service (SOAP): a token and upload folder, then start and complete of the upload. */
    private Reply ctis(Request req) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(?:\\w+:)?(GetSupportTokenWithoutGuid|ProductLogToStartWithoutGuid|ProductLogToCompleteWithoutGuid)[\\s>/]").matcher(req.body);
        if (!m.find()) {
            return Reply.of(500, "unknown method");
        }
        String method = m.group(1), result;
        if (method.equals("GetSupportTokenWithoutGuid")) {
            String token = String.valueOf(10000000 + Math.abs(UUID.randomUUID().hashCode() % 90000000));
            result = "<Token>" + token + "</Token><GUID>/support/" + token + "</GUID>";
        } else {
            result = method.startsWith("ProductLogToStart") ? String.valueOf(received("/ProductWS/").size()) : "true";
        }
        return Reply.ok("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<" + method + "Response xmlns=\"" + baseUrl() + "/\"><" + method + "Result>" + result + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>");
    }

    private Reply account(String email) throws Exception {
        String authKey = UUID.randomUUID().toString();
        authKeys.put(authKey, email);
        return Reply.ok(new JSONObject().put("responseCode", "200").put("AuthKey", authKey).put("Account", email)
                .put("AccountID", Integer.toHexString(email.hashCode())).put("SuperKey", Integer.toHexString(authKey.hashCode()))
                .put("LicenseStatus", "0").put("BizType", "").put("ExpireDate", "").put("AutoRenew", "N").toString());
    }

    private Reply tmpn(Request req) throws Exception {
        String name = req.path.substring("/tmpn/".length());
        JSONObject in = req.json();
        switch (name) {
            case "GetAuthKey": {
                String email = in.optString("Account");
                String pw = passwords.get(email);
                return pw != null && pw.equals(in.optString("Password")) ? account(email) : json("95000505", "wrong account or password");
            }
            case "GetAuthKeyByCredential": {
                String email = credentials.get(in.optString("CredentialID"));
                return email != null ? account(email) : json("95000505", "unknown credential");
            }
            case "GetClientAuthentication": {
                String email = in.optString("Email");
                if ("check".equals(in.optString("Mode"))) {
                    return Reply.ok(new JSONObject().put("responseCode", "200").put("IsExist", passwords.containsKey(email) ? "Y" : "N").toString());
                }
                if ("register".equals(in.optString("Mode"))) {
                    if (passwords.putIfAbsent(email, in.optString("Password")) != null) return json("95000501", "account exists");
                    names.put(email, new String[]{in.optString("FirstName"), in.optString("LastName")});
                    return account(email);
                }
                String email2 = authKeys.get(in.optString("AuthKey"));
                return email2 == null ? json("95000506", "unknown auth key")
                        : Reply.ok(new JSONObject().put("responseCode", "200").put("SuperKey", Integer.toHexString(in.optString("AuthKey").hashCode())).toString());
            }
            case "ConfirmCommand":
                return Reply.ok(new JSONObject().put("responseCode", "200")
                        .put("Command", queued.containsKey(in.optString("TransactionID")) ? queued.get(in.optString("TransactionID")) : JSONObject.NULL).toString());
            case "GetPopupByDevice": {
                String p = queued.get(in.optString("TransactionID"));
                return Reply.ok(new JSONObject().put("responseCode", "200").put("Popup", p == null ? "" : p).toString());
            }
            case "DRSToken":
                return Reply.ok(new JSONObject().put("responseCode", "200").put("Token", UUID.randomUUID().toString()).toString());
            default:
                in.put("responseCode", "200");
                return Reply.ok(in.toString());
        }
    }

    private Reply omega(Request req) throws Exception {
        String name = req.path.substring("/omega/v1/".length());
        if (name.equals("access_token")) {
            return Reply.ok(new JSONObject().put("access_token", UUID.randomUUID().toString())
                    .put("token_secret_key", UUID.randomUUID().toString()).toString());
        }
        if (name.equals("account.credentials") && req.method.equals("POST")) {
            JSONObject in = req.json();
            String email = in.optString("email");
            String pw = passwords.get(email);
            if (pw == null || !pw.equals(in.optString("password"))) return Reply.of(403, "{\"error\":\"invalid credential\"}");
            String id = UUID.randomUUID().toString();
            String token = in.optString("client_token", "");
            if (token.isEmpty()) token = UUID.randomUUID().toString();
            credentials.put(id, email);
            credentialTokens.put(id, token);
            return Reply.ok(new JSONObject().put("credential_id", id).put("consumer_account_id", Integer.toHexString(email.hashCode()))
                    .put("client_token", token).toString());
        }
        if (name.equals("account.credentials") && req.method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> e : credentialTokens.entrySet()) {
                if (e.getValue().equals(req.param("client_token"))) {
                    String email = credentials.get(e.getKey());
                    String[] given = names.containsKey(email) ? names.get(email) : new String[]{"", ""};
                    list.put(new JSONObject().put("credential_id", e.getKey()).put("account_info", new JSONObject()
                            .put("email", email).put("first_name", given[0]).put("last_name", given[1])));
                }
            }
            return Reply.ok(list.toString());
        }
        if (name.equals("account.credentials") && req.method.equals("DELETE")) {
            String id = req.json().optString("credential_id");
            credentials.remove(id);
            credentialTokens.remove(id);
            return Reply.ok("{}");
        }
        if (name.equals("account.credentials.choice")) {
            return credentials.containsKey(req.json().optString("credential_id")) ? Reply.ok("{}") : Reply.of(404, "{}");
        }
        return Reply.of(404, "{}");
    }

    private String version(File f) throws Exception {
        File v = new File(folder, f.getName() + ".version");
        return v.isFile() ? new String(Files.readAllBytes(v.toPath()), StandardCharsets.UTF_8).trim() : String.valueOf(f.lastModified());
    }

    private Reply update(Request req) throws Exception {
        String name = req.path.substring("/update/".length());
        if (name.equals("index.json")) {
            JSONArray files = new JSONArray();
            File[] all = folder.listFiles();
            if (all != null) {
                for (File f : all) {
                    if (!f.isFile() || f.getName().endsWith(".version")) continue;
                    files.put(new JSONObject().put("name", f.getName()).put("version", version(f)).put("size", f.length())
                            .put("url", baseUrl() + "/update/" + f.getName()));
                }
            }
            return Reply.ok(new JSONObject().put("files", files).toString());
        }
        File f = new File(folder, name);
        if (name.contains("/") || !f.isFile()) return Reply.of(404, "");
        Reply r = new Reply(200, Files.readAllBytes(f.toPath()));
        r.headers.put("X-Version", version(f));
        return r;
    }

    private JSONObject reputationOf(String fp) throws Exception {
        Object[] r = reputations.get(fp);
        JSONObject o = new JSONObject().put("fingerprint", fp).putOpt("category", categories.get(fp));
        return r == null ? o.put("result", "unknown") : o.put("virusName", r[0]).put("privacyLevel", r[1]).put("leakBits", r[2]);
    }

    private Reply reputation(Request req) throws Exception {
        if (req.param("fp") != null) return Reply.ok(reputationOf(req.param("fp")).toString());
        JSONArray fps = req.json().optJSONArray("fingerprints");
        JSONArray out = new JSONArray();
        for (int i = 0; fps != null && i < fps.length(); i++) out.put(reputationOf(fps.getString(i)));
        return Reply.ok(new JSONObject().put("results", out).toString());
    }

    private Reply rating(Request req) throws Exception {
        String host = req.param("host");
        String path = req.param("path");
        String p = path == null ? "" : path;
        int[] r = ratings.get(host + p);
        if (r == null) r = ratings.get(host + p.replaceFirst("[?#].*", ""));
        if (r == null) r = ratings.get(host);
        return Reply.ok(r == null ? "{\"result\":\"unknown\"}"
                : new JSONObject().put("type", r[0]).put("score", r[1]).put("risk", r[2]).toString());
    }

    private Reply pmac(Request req) throws Exception {
        if (req.path.equals("/pmac/upgrade")) {
            File f = new File(folder, "pmac_upgrade.json");
            return Reply.ok(f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "{\"Notification\":\"\",\"URL\":\"\"}");
        }
        return Reply.ok("OK");
    }
}
