// Stands in for the app's backend on this machine: an HTTP server on 127.0.0.1 that answers the
// API the app calls (under /api/v2), its push channel, the feedback form and a few small pages,
// and the renderer's word that a viewer session ended, all computed from in-memory state. Start it in-process with start(port) or run main.
package com.syvovik.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final Store store = new Store();
    final PushChannels push = new PushChannels();
    private final HttpServer http;
    private final ExecutorService executor;
    private final Api api;

    private StubServer(HttpServer http, ExecutorService executor) {
        this.http = http;
        this.executor = executor;
        this.api = new Api(this);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            AtomicInteger count = new AtomicInteger();
            ExecutorService executor = Executors.newFixedThreadPool(16, r -> {
                Thread t = new Thread(r, "stub-server-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            StubServer server = new StubServer(http, executor);
            http.setExecutor(executor);
            http.createContext("/", ex -> server.answer(ex, null));
            http.createContext("/api/v2/", ex -> server.answer(ex, "api"));
            http.createContext("/push/subscribe", ex -> server.answer(ex, "push"));
            http.createContext("/feedback", ex -> server.answer(ex, "feedback"));
            http.createContext("/pages/", ex -> server.answer(ex, "pages"));
            http.createContext("/oauth-done", ex -> server.answer(ex, "oauthDone"));
            http.createContext("/files/", ex -> server.answer(ex, "files"));
            http.createContext("/vab/disconnect", ex -> server.answer(ex, "vabDisconnect"));
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL the app uses, e.g. http://127.0.0.1:18080/api/v2 */
    public String baseUrl() {
        return rootUrl() + "/api/v2";
    }

    String rootUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        push.wakeAll();
        executor.shutdownNow();
    }

    /** Lines received by /logMessage, as "severity errorCode text". */
    public List<String> loggedMessages() {
        synchronized (store) {
            return new ArrayList<>(store.loggedMessages);
        }
    }

    /** Appends an event to a push channel; subscribers get it with its sequence number. */
    public void publish(String channel, JsonObject event) {
        push.publish(channel, event);
    }

    /** Everything published on a channel so far. */
    public List<JsonObject> channelMessages(String channel) {
        return push.messages(channel);
    }

    /** The unicast push channel of an account, or null when there is no such account. */
    public String unicastChannelOf(String email) {
        synchronized (store) {
            Store.User u = store.userByEmail(email);
            return u == null ? null : u.unicastChannel;
        }
    }

    /** Ends every session at once, so the next call with any of them gets error 1002. */
    public void expireSessions() {
        synchronized (store) {
            store.sessions.clear();
        }
    }

    /**
     * For tests: an account as sign-up and provider sign-in would leave it, with each given
     * provider (id, e.g. "dropbox") linked and holding the tree a new link holds.
     */
    public void addAccount(String email, String password, String... providerIds) {
        synchronized (store) {
            Store.User u = store.addUser(email, password);
            for (String id : providerIds) {
                u.providers.put(id, store.seedTree(store.provider(id), u));
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StubServer server = start(port);
        System.out.println(server.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing

    /** A business error: answered with HTTP 200 and {"error":code,"msg":...}. */
    static final class ApiError extends RuntimeException {
        final int code;
        final String field;

        ApiError(int code, String msg) {
            this(code, null, msg);
        }

        ApiError(int code, String field, String msg) {
            super(msg);
            this.code = code;
            this.field = field;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("error", code);
            o.addProperty("msg", getMessage());
            if (code == Api.VALIDATION) {
                JsonArray list = new JsonArray();
                JsonObject v = new JsonObject();
                v.addProperty("field", field == null ? "" : field);
                v.addProperty("message", getMessage());
                list.add(v);
                o.add("validationErrors", list);
            }
            return o;
        }
    }

    /** A request: its method, its path below the context, and its parameters. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        /** The first value of a name; null when absent or sent bare (no '='). */
        String get(String name) {
            List<String> l = params.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        String get(String name, String def) {
            String v = get(name);
            return v == null ? def : v;
        }

        /** All non-null values of a repeated name. */
        List<String> all(String name) {
            List<String> out = new ArrayList<>();
            for (String v : params.getOrDefault(name, new ArrayList<>())) {
                if (v != null) {
                    out.add(v);
                }
            }
            return out;
        }

        String need(String name) {
            String v = get(name);
            if (v == null) {
                throw new ApiError(Api.MISSING_PARAM, name, "Missing parameter: " + name);
            }
            return v;
        }

        int intOf(String name, int def) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        boolean bool(String name) {
            return "true".equalsIgnoreCase(get(name)) || "1".equals(get(name));
        }

        static void parseInto(String encoded, Map<String, List<String>> into) {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String piece : encoded.split("&")) {
                if (piece.isEmpty()) {
                    continue;
                }
                int eq = piece.indexOf('=');
                String name = decode(eq < 0 ? piece : piece.substring(0, eq));
                String value = eq < 0 ? null : decode(piece.substring(eq + 1));
                into.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private void answer(HttpExchange ex, String kind) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Req req = readRequest(ex, path);
            if ("api".equals(kind)) {
                Req apiReq = new Req(req.method, path.substring("/api/v2".length()));
                apiReq.params.putAll(req.params);
                JsonElement out;
                try {
                    out = api.handle(apiReq);
                } catch (ApiError e) {
                    out = e.toJson();
                }
                if (out == null) {
                    sendText(ex, 404, "application/json", "{\"status\":\"not found\"}");
                } else {
                    sendText(ex, 200, "application/json; charset=UTF-8", GSON.toJson(out));
                }
            } else if ("push".equals(kind)) {
                String channel = req.get("channel", "");
                long since;
                try {
                    since = Long.parseLong(req.get("since", "0"));
                } catch (NumberFormatException e) {
                    since = 0;
                }
                sendText(ex, 200, "application/json; charset=UTF-8", GSON.toJson(push.poll(channel, since, 2000)));
            } else if ("feedback".equals(kind)) {
                feedback(ex, req);
            } else if ("pages".equals(kind)) {
                pages(ex, req);
            } else if ("oauthDone".equals(kind)) {
                sendText(ex, 200, "text/html; charset=UTF-8", html("Signed in", "<p>Sign-in complete. You can close this page.</p>", null));
            } else if ("files".equals(kind)) {
                convertedFile(ex, path);
            } else if ("vabDisconnect".equals(kind)) {
                api.sessionEnded(req.get("vabId", ""));
                sendText(ex, 200, "text/plain", "ok");
            } else {
                sendText(ex, 404, "text/plain", "not found");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            ex.close();
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            try {
                sendText(ex, 500, "text/plain", "internal error: " + e);
            } catch (IOException | RuntimeException ignored) {
                ex.close();
            }
        }
    }

    private static Req readRequest(HttpExchange ex, String path) throws IOException {
        Req req = new Req(ex.getRequestMethod().toUpperCase(), path);
        Req.parseInto(ex.getRequestURI().getRawQuery(), req.params);
        if ("POST".equals(req.method)) {
            Req.parseInto(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), req.params);
        }
        return req;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendText(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    // ---------------------------------------------------------------------------------------
    // Feedback form, pages and converted files

    /** The app posts "data=" followed by its form-encoded text. */
    private void feedback(HttpExchange ex, Req req) throws IOException {
        if (!"POST".equals(req.method)) {
            sendText(ex, 405, "text/plain", "POST only");
            return;
        }
        String data = req.get("data");
        if (data == null) {
            sendText(ex, 400, "text/html; charset=UTF-8", html("Feedback", "<p>No feedback was sent.</p>", null));
            return;
        }
        synchronized (store) {
            store.feedbacks.add(data);
        }
        sendText(ex, 200, "text/html; charset=UTF-8",
                html("Thank you", "<h1>Thank you!</h1><p>Your feedback was received.</p>", null));
    }

    private void pages(HttpExchange ex, Req req) throws IOException {
        String page = req.path.substring("/pages/".length());
        if (page.equals("provider-signin") || page.equals("oauth")) {
            Store.Pending p;
            synchronized (store) {
                p = store.pending.get(req.get("payload", ""));
            }
            if (p == null || p.oauth != page.equals("oauth")) {
                sendText(ex, 404, "text/html; charset=UTF-8", html("Expired", "<p>This sign-in link has expired.</p>", null));
                return;
            }
            String next;
            String title;
            if (p.oauth) {
                Store.AuthService s = store.authService(p.target);
                title = "Sign in with " + s.displayName;
                next = rootUrl() + "/oauth-done?service=" + encode(p.target) + "&code=" + p.code + "&state=" + p.payload;
            } else {
                Store.Provider prov = store.provider(p.target);
                title = ("true".equals(req.get("signup")) ? "Create a " : "Sign in to ") + prov.name + " account";
                next = "http://localhost/provider-callback?code=" + p.code + "&state=" + p.payload;
            }
            sendText(ex, 200, "text/html; charset=UTF-8", html(title,
                    "<h1>" + esc(title) + "</h1><p>Signed in as " + esc(p.user.email) + ".</p>"
                            + "<p><a id=\"allow\" href=\"" + esc(next) + "\">Allow access</a></p>", next));
        } else if (page.startsWith("avatar/") && page.endsWith(".png")) {
            send(ex, 200, "image/png", Generated.avatarPng(page.substring("avatar/".length(), page.length() - 4)));
        } else {
            sendText(ex, 404, "text/plain", "not found");
        }
    }

    private void convertedFile(HttpExchange ex, String path) throws IOException {
        String rest = path.substring("/files/".length());
        int slash = rest.indexOf('/');
        Store.Converted c;
        synchronized (store) {
            c = store.converted.get(slash < 0 ? rest : rest.substring(0, slash));
        }
        if (c == null) {
            sendText(ex, 404, "text/plain", "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + c.name.replace("\"", "") + "\"");
        send(ex, 200, "application/pdf", c.bytes);
    }

    static String html(String title, String body, String redirect) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>"
                + (redirect == null ? "" : "<meta http-equiv=\"refresh\" content=\"1;url=" + esc(redirect) + "\">")
                + "</head><body>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------------------------------
    // For tests: reading account state

    /** For tests: whether an account with this e-mail exists. */
    public boolean hasAccount(String email) {
        synchronized (store) {
            return store.userByEmail(email) != null;
        }
    }

    /** For tests: whether this is the account's current password. */
    public boolean passwordIs(String email, String password) {
        synchronized (store) {
            Store.User u = store.userByEmail(email);
            return u != null && u.password.equals(password);
        }
    }

    /** For tests: the profile the server holds, as "firstName lastName|title|company|country|birthdate". */
    public String profileOf(String email) {
        synchronized (store) {
            Store.User u = store.userByEmail(email);
            return u.firstName + " " + u.lastName + "|" + u.title + "|" + u.company + "|" + u.country + "|" + u.birthdate;
        }
    }

    // ---------------------------------------------------------------------------------------
    // For tests: provider trees

    /** For tests: links one more provider to an account, as a provider sign-in on another device would. */
    public void linkProvider(String email, String providerId) {
        synchronized (store) {
            Store.User u = store.userByEmail(email);
            u.providers.put(providerId, store.seedTree(store.provider(providerId), u));
        }
    }

    /** For tests: the names in a folder of a user's provider tree, given by a path of names ("" = its root). */
    public List<String> folderNames(String email, String providerId, String path) {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            for (Store.Node c : folder(email, providerId, path).children) {
                out.add(c.name);
            }
            return out;
        }
    }

    /** For tests: adds a folder behind the app's back, as another device of the user would. */
    public void addFolder(String email, String providerId, String path, String name) {
        synchronized (store) {
            store.newNode(providerId, store.userByEmail(email), folder(email, providerId, path), name, true, 0,
                    Store.nowSeconds());
        }
    }

    private Store.Node folder(String email, String providerId, String path) {
        Store.Node n = store.userByEmail(email).providers.get(providerId);
        for (String name : path.isEmpty() ? new String[0] : path.split("/")) {
            n = store.child(n, name);
        }
        return n;
    }

    /** For tests: the account loses its link to a storage provider; the files stay where they are. */
    public void disconnectProvider(String email, String providerId) {
        synchronized (store) {
            store.userByEmail(email).providers.remove(providerId);
        }
    }

    /** For tests: the file (by name) of an account's trees shared with another e-mail, as /shareFile leaves it. */
    public void shareFile(String ownerEmail, String fileName, String shareeEmail) {
        synchronized (store) {
            Store.Share s = new Store.Share();
            s.id = "share-" + store.token(6);
            s.file = fileNamed(ownerEmail, fileName);
            s.sharee = store.userByEmail(shareeEmail);
            s.pendingEmail = s.sharee == null ? shareeEmail : null;
            s.created = System.currentTimeMillis();
            store.shares.put(s.id, s);
        }
    }

    /** For tests: notes "Note 1".."Note n" that an account wrote on its file (by name), as /addNote leaves them. */
    public void addNotes(String email, String fileName, int count) {
        synchronized (store) {
            Store.Node n = fileNamed(email, fileName);
            for (int i = 1; i <= count; i++) {
                store.addNote(n, n.owner, 2, 0, "Note " + i, 0);
            }
        }
    }

    /** For tests: whether the account's push subscription has reached the server, so what is published now reaches it. */
    public boolean subscribed(String email) {
        return push.polled(unicastChannelOf(email));
    }

    private Store.Node fileNamed(String email, String fileName) {
        Store.User u = store.userByEmail(email);
        for (Store.Node n : store.nodes.values()) {
            if (n.owner == u && n.name.equals(fileName)) {
                return n;
            }
        }
        throw new IllegalArgumentException("no file " + fileName + " of " + email);
    }
}
