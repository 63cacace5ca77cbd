// Stands in for the app's backend on this machine: the /api/v2 calls the app makes, each one
// answered from what earlier calls left in the Store (accounts, sessions, provider trees, shares,
// links, notes, recent files, pending sign-ins, conversions), with push events as it goes.
package com.syvovik.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Api {

    /** A missing parameter is bad input like any other: the validation code, naming the field. */
    static final int MISSING_PARAM = 1005;
    static final int VALIDATION = 1005;
    static final int SESSION_EXPIRED = 1002;
    static final int INVALID_TOKEN = 1350;
    static final int PURCHASE_NOT_VERIFIED = -3;
    /** Any other refused operation (no such item, no access); the app shows the message. */
    static final int REFUSED = 1000;

    /** The apps the server can run: id, name, can create new documents, extensions (first = default). */
    private static final String[][] APPS = {
            {"word", "Word", "true", "docx", "doc", "rtf", "txt"},
            {"excel", "Excel", "true", "xlsx", "xls", "csv"},
            {"powerpoint", "PowerPoint", "true", "pptx", "ppt"},
            {"viewer", "Viewer", "false", "pdf", "jpg", "jpeg", "png"}};
    /** The paid tier's products: product id, name, purchase type, days. */
    private static final Object[][] PRO = {
            {"co.play.all.pro.month", "per month", "subscription", 31},
            {"co.play.all.pro.week", "per week", "one-time", 7}};
    private static final String SHARED_URI = "shared";
    private static final String OPEN = "CONNECTED";
    private static final String PAUSED = "PAUSED";
    private static final String CLOSED = "CLOSED";

    private final StubServer server;
    private final Store store;

    Api(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    JsonElement handle(StubServer.Req req) {
        synchronized (store) {
            return switch (req.path) {
                case "/login" -> login(req);
                case "/registerUser" -> registerUser(req);
                case "/forgotPassword" -> forgotPassword(req);
                case "/logout" -> logout(req);
                case "/deleteUser" -> deleteUser(req);
                case "/setUserDetails" -> setUserDetails(req);
                case "/updateUserProfile" -> updateUserProfile(req);
                case "/getUserProfile" -> getUserProfile(req);
                case "/supportedAuthServices" -> supportedAuthServices(req);
                case "/startOAuthProcess" -> startOAuthProcess(req);
                case "/finalizeOAuthProcess" -> finalizeOAuthProcess(req);
                case "/heartbeat" -> heartbeat(req);
                case "/logMessage" -> logMessage(req);
                case "/clientConfig" -> clientConfig(req);
                case "/supportedStorageProviders" -> supportedStorageProviders(req);
                case "/requestStorageProviderAuthLink" -> requestStorageProviderAuthLink(req);
                case "/registerStorageProvider" -> registerStorageProvider(req);
                case "/supportedApps" -> supportedApps(req);
                case "/listFiles" -> listFiles(req);
                case "/metadata" -> metadata(req);
                case "/fileops/createFolder" -> createFolder(req);
                case "/fileops/copy" -> copy(req);
                case "/fileops/move" -> move(req);
                case "/fileops/delete" -> delete(req);
                case "/shareFile" -> shareFile(req);
                case "/shareLink" -> shareLink(req);
                case "/unshareFile" -> unshareFile(req);
                case "/listShared" -> listShared(req);
                case "/getRecentFiles" -> getRecentFiles(req);
                case "/viewFile" -> viewFile(req);
                case "/closeFile" -> closeFile(req);
                case "/listEvents" -> listEvents(req);
                case "/addNote" -> addNote(req);
                case "/editNote" -> editNote(req);
                case "/removeNote" -> removeNote(req);
                case "/convertTo" -> convertTo(req);
                case "/listProducts" -> listProducts(req);
                case "/validatePurchase" -> validatePurchase(req);
                default -> null;
            };
        }
    }

    // ---------------------------------------------------------------------------------------
    // Accounts and sessions

    private JsonElement login(StubServer.Req req) {
        Store.User u = store.userByEmail(req.need("user"));
        if (u == null || !u.password.equals(req.need("pass"))) {
            throw new StubServer.ApiError(VALIDATION, "pass", "The e-mail address or the password is wrong.");
        }
        return loginDto(u);
    }

    private JsonElement registerUser(StubServer.Req req) {
        String email = req.need("user").trim().toLowerCase();
        String pass = req.need("pass");
        if (!isEmail(email)) {
            throw new StubServer.ApiError(VALIDATION, "user", "Please enter a valid e-mail address.");
        }
        if (store.userByEmail(email) != null) {
            throw new StubServer.ApiError(VALIDATION, "user", "An account with this e-mail address already exists.");
        }
        if (pass.isEmpty()) {
            throw new StubServer.ApiError(VALIDATION, "pass", "Please choose a password.");
        }
        Store.User u = store.addUser(email, pass);
        for (Store.Share s : store.shares.values()) {
            if (s.sharee == null && email.equals(s.pendingEmail)) {
                s.sharee = u;
                s.pendingEmail = null;
                push(u, event(100, s.file.owner.displayName() + " shared a file with you", s.file.name,
                        extension(s.file.name), "Incoming share", fileAction("viewFile", item(s.file, u))));
            }
        }
        return loginDto(u);
    }

    private JsonObject loginDto(Store.User u) {
        Store.Session s = store.newSession(u);
        JsonObject pubnub = obj("publishKey", "pub-" + store.token(8), "subscribeKey", "sub-" + store.token(8),
                "secretKey", "sec-" + store.token(8), "cipherKey", "", "usingSSL", false,
                "unicastChannelId", u.unicastChannel, "broadcastChannelId", store.broadcastChannel);
        JsonArray stun = new JsonArray();
        stun.add(obj("ip", "127.0.0.1", "port", "3478"));
        return obj("sessionId", s.id, "sessionSecret", s.secret, "minutesLeft", s.minutes,
                "clientLibLogSeverity", "warning", "unicastChannelId", u.unicastChannel,
                "broadcastChannelId", store.broadcastChannel, "pubnub", pubnub, "stun", stun, "userId", u.id,
                "userSessionId", s.trackingId);
    }

    /** The caller's session; an unknown or ended one, or a wrong secret, is error 1002. */
    private Store.Session session(StubServer.Req req, boolean withSecret) {
        long now = System.currentTimeMillis();
        Store.Session s = store.sessions.get(req.get("sessionId", ""));
        if (s != null && s.expiresAt < now) {
            store.sessions.remove(s.id);
            s = null;
        }
        String secret = req.get("sessionSecret");
        if (s == null || (withSecret || secret != null) && !s.secret.equals(secret)) {
            throw new StubServer.ApiError(SESSION_EXPIRED, "Your session has expired. Please sign in again.");
        }
        s.expiresAt = now + s.minutes * 60_000L;
        return s;
    }

    private Store.User user(StubServer.Req req, boolean withSecret) {
        return session(req, withSecret).user;
    }

    private JsonElement forgotPassword(StubServer.Req req) {
        if (store.userByEmail(req.need("user")) == null) {
            throw new StubServer.ApiError(VALIDATION, "user", "There is no account with this e-mail address.");
        }
        return ok();
    }

    private JsonElement logout(StubServer.Req req) {
        store.sessions.remove(session(req, false).id);
        return ok();
    }

    private JsonElement deleteUser(StubServer.Req req) {
        Store.User u = user(req, false);
        for (Store.Node root : new ArrayList<>(u.providers.values())) {
            deleteTree(root, u);
        }
        for (Store.Share s : new ArrayList<>(store.shares.values())) {
            if (s.sharee == u) {
                store.shares.remove(s.id);
            } else if (s.notifyOnOpen == u) {
                s.notifyOnOpen = null;
            }
        }
        store.links.values().removeIf(l -> l.owner == u);
        store.notes.removeIf(n -> n.author == u);
        store.recents.removeIf(r -> r.user == u);
        store.pending.values().removeIf(p -> p.user == u);
        store.sessions.values().removeIf(s -> s.user == u);
        store.users.remove(u.email);
        return ok();
    }

    private JsonElement setUserDetails(StubServer.Req req) {
        Store.User u = user(req, false);
        if (!u.password.equals(req.get("pass"))) {
            throw new StubServer.ApiError(VALIDATION, "pass", "The current password is wrong.");
        }
        String newPassword = req.need("newPassword");
        if (newPassword.length() < 6) {
            throw new StubServer.ApiError(VALIDATION, "newPassword", "The new password must have at least 6 characters.");
        }
        u.password = newPassword;
        return ok("name", u.displayName(), "email", u.email);
    }

    private JsonElement updateUserProfile(StubServer.Req req) {
        Store.User u = user(req, false);
        String birthdate = blankToNull(req.get("birthdate"));
        if (birthdate != null) {
            try {
                if (LocalDate.parse(birthdate).isAfter(LocalDate.now())) {
                    throw new StubServer.ApiError(VALIDATION, "birthdate", "The birth date cannot be in the future.");
                }
            } catch (DateTimeParseException e) {
                throw new StubServer.ApiError(VALIDATION, "birthdate", "The birth date must be given as yyyy-MM-dd.");
            }
        }
        String country = blankToNull(req.get("country"));
        if (country != null && !Set.of(Locale.getISOCountries()).contains(country)) {
            throw new StubServer.ApiError(VALIDATION, "country", "Unknown country: " + country);
        }
        u.firstName = blankToNull(req.get("firstName"));
        u.lastName = blankToNull(req.get("lastName"));
        u.birthdate = birthdate;
        u.company = blankToNull(req.get("company"));
        u.title = blankToNull(req.get("title"));
        u.country = country;
        u.imageUrl = blankToNull(req.get("imageUrl"));
        return ok();
    }

    private JsonElement getUserProfile(StubServer.Req req) {
        String serviceId = req.get("authServiceId");
        Store.User u = user(req, serviceId != null);
        if (serviceId == null) {
            return ok("profile", obj("firstName", u.firstName, "lastName", u.lastName, "title", u.title,
                    "company", u.company, "country", u.country, "imageUrl", u.imageUrl, "birthdate", u.birthdate));
        }
        Store.AuthService s = authService(serviceId, "authServiceId");
        if (!u.authTokens.contains(s.id)) {
            throw new StubServer.ApiError(INVALID_TOKEN, "Please sign in to " + s.displayName + " again.");
        }
        // What the service knows of the account: the name in the e-mail address, an avatar and,
        // for a professional network, the company of the mail domain.
        String local = u.email.substring(0, u.email.indexOf('@'));
        String[] names = local.split("[._\\-+]+");
        String domain = u.email.substring(u.email.indexOf('@') + 1);
        return ok("profile", obj("firstName", capitalize(names[0]),
                "lastName", names.length > 1 ? capitalize(names[names.length - 1]) : null,
                "company", s.id.equals("linkedin") ? capitalize(domain.substring(0, domain.indexOf('.'))) : null,
                "country", u.country, "imageUrl", server.rootUrl() + "/pages/avatar/" + s.id + "-" + u.id + ".png"));
    }

    private JsonElement supportedAuthServices(StubServer.Req req) {
        Store.User u = user(req, false);
        JsonArray services = new JsonArray();
        for (Store.AuthService s : store.authServices) {
            services.add(obj("authServiceId", s.id, "displayName", s.displayName, "icon", s.id,
                    "hasToken", u.authTokens.contains(s.id)));
        }
        return ok("authType", "oauth", "services", services);
    }

    private JsonElement startOAuthProcess(StubServer.Req req) {
        Store.User u = user(req, false);
        if (!"oauth".equals(req.need("authType"))) {
            throw new StubServer.ApiError(VALIDATION, "authType", "Unsupported sign-in type: " + req.get("authType"));
        }
        Store.Pending p = pending(u, authService(req.need("serviceId"), "serviceId").id, true);
        return obj("oauthURL", server.rootUrl() + "/pages/oauth?payload=" + p.payload,
                "stopDomain", server.rootUrl() + "/oauth-done", "payload", p.payload);
    }

    private JsonElement finalizeOAuthProcess(StubServer.Req req) {
        Store.User u = user(req, true);
        Store.Pending p = redeem(req, u, req.need("serviceId"), true);
        u.authTokens.add(p.target);
        return ok();
    }

    private Store.AuthService authService(String id, String field) {
        Store.AuthService s = store.authService(id);
        if (s == null) {
            throw new StubServer.ApiError(VALIDATION, field, "Unknown service: " + id);
        }
        return s;
    }

    private Store.Pending pending(Store.User u, String target, boolean oauth) {
        Store.Pending p = new Store.Pending();
        p.payload = store.token(12);
        p.code = store.token(8);
        p.target = target;
        p.oauth = oauth;
        p.user = u;
        store.pending.put(p.payload, p);
        return p;
    }

    /** Takes a started sign-in back, once: the redirect must carry its code and state. */
    private Store.Pending redeem(StubServer.Req req, Store.User u, String target, boolean oauth) {
        Store.Pending p = store.pending.get(req.need("payload"));
        String link = req.need("redirectLink");
        if (p == null || p.user != u || p.oauth != oauth || !p.target.equals(target)) {
            throw new StubServer.ApiError(REFUSED, "This sign-in has expired. Please try again.");
        }
        if (!link.contains("code=" + p.code) || !link.contains("state=" + p.payload)) {
            throw new StubServer.ApiError(REFUSED, "Access was not granted.");
        }
        store.pending.remove(p.payload);
        return p;
    }

    private JsonElement heartbeat(StubServer.Req req) {
        Store.Session s = session(req, false);
        return ok("minutesLeft", s.minutes);
    }

    private JsonElement logMessage(StubServer.Req req) {
        session(req, false);
        store.loggedMessages.add(req.get("severity", "info") + " " + req.get("errorCode", "0") + " " + req.get("text", ""));
        return ok();
    }

    private JsonElement clientConfig(StubServer.Req req) {
        if (!"accountProfile".equals(req.need("section"))) {
            throw new StubServer.ApiError(VALIDATION, "section", "Unknown section: " + req.get("section"));
        }
        List<String[]> list = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            list.add(new String[] {code, new Locale("", code).getDisplayCountry(Locale.ENGLISH)});
        }
        list.sort(Comparator.comparing(c -> c[1]));
        JsonArray countries = new JsonArray();
        for (String[] c : list) {
            countries.add(obj("code", c[0], "displayName", c[1]));
        }
        return obj("countries", countries, "defaultTextFieldLength", 50);
    }

    // ---------------------------------------------------------------------------------------
    // Storage providers and apps

    private JsonElement supportedStorageProviders(StubServer.Req req) {
        user(req, true);
        JsonArray out = new JsonArray();
        for (Store.Provider p : store.providers) {
            out.add(obj("id", p.id, "name", p.name, "canCreateNewAccount", p.canCreateNewAccount,
                    "maxFilenameSize", p.maxFilenameSize));
        }
        return out;
    }

    private JsonElement requestStorageProviderAuthLink(StubServer.Req req) {
        Store.User u = user(req, true);
        Store.Provider prov = provider(req.need("storageProviderType"));
        boolean signup = req.bool("createNewAccount");
        if (signup && !prov.canCreateNewAccount) {
            throw new StubServer.ApiError(VALIDATION, "createNewAccount", "New " + prov.name + " accounts can't be created here.");
        }
        Store.Pending p = pending(u, prov.id, false);
        JsonObject out = obj("authLink", server.rootUrl() + "/pages/provider-signin?payload=" + p.payload
                + (signup ? "&signup=true" : ""), "payload", p.payload);
        if (u.providers.containsKey(prov.id)) {
            out.add("warning", obj("allowCancel", true, "msg", "Your " + prov.name
                    + " account is already connected. Signing in again keeps your files."));
        }
        return out;
    }

    private JsonElement registerStorageProvider(StubServer.Req req) {
        Store.User u = user(req, true);
        Store.Provider prov = provider(req.need("storageProviderType"));
        if (!u.email.equalsIgnoreCase(req.get("syvovikUsername", "")) || !u.password.equals(req.get("syvovikPass"))) {
            throw new StubServer.ApiError(REFUSED, "Your account details could not be confirmed.");
        }
        redeem(req, u, prov.id, false);
        if (!u.providers.containsKey(prov.id)) {
            u.providers.put(prov.id, store.seedTree(prov, u));
        }
        return ok();
    }

    private Store.Provider provider(String id) {
        Store.Provider p = store.provider(id);
        if (p == null) {
            throw new StubServer.ApiError(VALIDATION, "storageProviderType", "Unknown storage provider: " + id);
        }
        return p;
    }

    private JsonElement supportedApps(StubServer.Req req) {
        user(req, true);
        JsonArray out = new JsonArray();
        for (String[] a : APPS) {
            JsonArray ext = new JsonArray();
            for (int i = 3; i < a.length; i++) {
                ext.add(a[i]);
            }
            out.add(obj("id", a[0], "name", a[1], "launch", Boolean.parseBoolean(a[2]), "ext", ext));
        }
        return out;
    }

    private static String[] appFor(String fileName) {
        String ext = extension(fileName);
        for (String[] a : APPS) {
            for (int i = 3; i < a.length; i++) {
                if (a[i].equals(ext)) {
                    return a;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Files and folders

    private JsonElement listFiles(StubServer.Req req) {
        Store.User u = user(req, true);
        String uri = req.get("uri", "");
        JsonArray contents = new JsonArray();
        if (uri.isEmpty()) {
            StringBuilder hash = new StringBuilder();
            for (Store.Node root : u.providers.values()) {
                contents.add(item(root, u));
                hash.append(root.uri()).append(root.modified);
            }
            return obj("name", "", "uri", "", "hash", Integer.toHexString(hash.toString().hashCode()),
                    "permissions", obj("read", true), "contents", contents);
        }
        Store.Node dir = owned(u, uri);
        if (!dir.dir) {
            throw new StubServer.ApiError(REFUSED, "\"" + dir.name + "\" is not a folder.");
        }
        for (Store.Node c : dir.children) {
            contents.add(item(c, u));
        }
        Store.Node root = dir;
        while (!root.isRoot()) {
            root = root.parent;
        }
        return obj("name", name(dir), "uri", dir.uri(), "hash", hash(dir), "storageUri", root.uri(),
                "permissions", permissions(dir, u), "contents", contents);
    }

    private String hash(Store.Node dir) {
        StringBuilder sb = new StringBuilder();
        for (Store.Node c : dir.children) {
            sb.append(c.id).append('/').append(c.name).append('/').append(c.modified).append('/').append(c.size)
                    .append('/').append(store.sharesOf(c).size()).append(';');
        }
        return Integer.toHexString(sb.toString().hashCode());
    }

    private JsonElement metadata(StubServer.Req req) {
        Store.User u = user(req, true);
        Store.Node n = readable(u, req.need("uri"));
        JsonObject item = item(n, u);
        if ("onlyShareInfo".equals(req.get("type"))) {
            item = obj("type", item.get("type"), "name", item.get("name"), "uri", item.get("uri"),
                    "shareInfo", item.get("shareInfo"));
        }
        return withStatus(item);
    }

    private JsonElement createFolder(StubServer.Req req) {
        Store.User u = user(req, true);
        Store.Node parent = ownedFolder(u, req.need("parentUri"));
        String name = checkName(parent, req.need("name"), "name", null);
        Store.Node dir = store.newNode(parent.providerId, u, parent, name, true, 0, Store.nowSeconds());
        parent.modified = dir.modified;
        return ok("uri", dir.uri(), "name", dir.name);
    }

    /** A copy (uri, dstParentUri, dstName) or a duplicate (uri, srcParentUri: next to the original). */
    private JsonElement copy(StubServer.Req req) {
        Store.User u = user(req, true);
        Store.Node src = readable(u, req.need("uri"));
        if (src.isRoot()) {
            throw new StubServer.ApiError(REFUSED, "A whole storage account can't be copied.");
        }
        Store.Node dst = req.get("dstParentUri") != null ? ownedFolder(u, req.get("dstParentUri"))
                : ownedFolder(u, src.parent.uri());
        if (src.dir && dst.isInside(src)) {
            throw new StubServer.ApiError(REFUSED, "A folder can't be copied into itself.");
        }
        String name = checkName(dst, freeName(dst, req.get("dstName", src.name), src.dir), "dstName", null);
        Store.Node copy = store.copyTree(src, dst, name, u);
        dst.modified = copy.modified;
        if (!copy.dir) {
            activity(copy, u, 5, "copied this file from \"" + src.name + "\"");
        }
        return ok("newUri", copy.uri(), "newName", copy.name, "resource", item(copy, u));
    }

    /** A move (dstParentUri given) or a rename (only dstName). */
    private JsonElement move(StubServer.Req req) {
        Store.User u = user(req, true);
        Store.Node n = owned(u, req.need("uri"));
        if (n.isRoot()) {
            throw new StubServer.ApiError(REFUSED, "A storage account can't be renamed or moved.");
        }
        String oldName = n.name;
        if (req.get("dstParentUri") == null) {
            n.name = checkName(n.parent, req.need("dstName"), "dstName", n);
            if (!n.dir && !n.name.equals(oldName)) {
                activity(n, u, 3, "renamed this file from \"" + oldName + "\" to \"" + n.name + "\"");
            }
        } else {
            Store.Node dst = ownedFolder(u, req.get("dstParentUri"));
            if (dst.isInside(n)) {
                throw new StubServer.ApiError(REFUSED, "A folder can't be moved into itself.");
            }
            String name = checkName(dst, req.get("dstName", n.name), "dstName", n);
            if (dst != n.parent) {
                n.parent.modified = Store.nowSeconds();
                store.moveTree(n, dst);
                dst.modified = Store.nowSeconds();
            }
            n.name = name;
            if (!n.dir) {
                activity(n, u, 4, "moved this file to \"" + name(dst) + "\"");
            }
        }
        return ok("newUri", n.uri(), "newName", n.name, "resource", item(n, u));
    }

    private JsonElement delete(StubServer.Req req) {
        Store.User u = user(req, true);
        Store.Node n = owned(u, req.need("uri"));
        if (n.isRoot()) {
            throw new StubServer.ApiError(REFUSED, "A storage account can't be deleted.");
        }
        n.parent.modified = Store.nowSeconds();
        deleteTree(n, u);
        return ok();
    }

    /** Removes a subtree with its shares, links, notes and recent entries; sharees are told. */
    private void deleteTree(Store.Node n, Store.User by) {
        List<Store.Node> all = new ArrayList<>();
        store.collect(n, all);
        for (Store.Node x : all) {
            for (Store.Share s : store.sharesOf(x)) {
                if (s.sharee != null) {
                    push(s.sharee, event(103, by.displayName() + " deleted a file shared with you", x.name,
                            extension(x.name), "Owner deleted shared file", fileAction("fileNotExist", item(x, s.sharee))));
                }
                store.shares.remove(s.id);
            }
            store.links.values().removeIf(l -> l.file == x);
            store.notes.removeIf(no -> no.file == x);
            store.recents.removeIf(r -> nodeOf(r) == x);
            store.nodes.remove(x.id);
        }
        if (n.isRoot()) {
            n.owner.providers.remove(n.providerId);
        } else {
            n.parent.children.remove(n);
        }
    }

    private JsonObject item(Store.Node n, Store.User viewer) {
        JsonObject o = obj("type", n.isRoot() ? "storageProvider" : n.dir ? "directory" : "file", "name", name(n),
                "uri", n.uri(), "parentUri", n.isRoot() ? "" : n.owner == viewer ? n.parent.uri() : SHARED_URI,
                "permissions", permissions(n, viewer), "lastModified", n.modified);
        if (n.isRoot()) {
            o.addProperty("accountId", n.owner.email);
        }
        if (!n.dir) {
            o.addProperty("numBytes", String.valueOf(n.size));
        }
        JsonObject shareInfo = shareInfo(n, viewer);
        if (shareInfo != null) {
            o.add("shareInfo", shareInfo);
        }
        if (n.owner != viewer && !n.isInside(n.owner.providers.get(n.providerId))) {
            // A share whose owner's storage account is no longer linked can't be reached.
            o.add("fileError", obj("id", String.valueOf(REFUSED), "message", "\"" + n.name
                    + "\" is not available: its owner's storage account is disconnected."));
        }
        return o;
    }

    private String name(Store.Node n) {
        return n.isRoot() ? store.provider(n.providerId).name : n.name;
    }

    private JsonObject permissions(Store.Node n, Store.User u) {
        boolean own = n.owner == u;
        boolean sharee = !own && store.shareFor(n, u) != null;
        boolean file = !n.dir;
        boolean change = own && !n.isRoot();
        return obj("rename", change, "modify", own || sharee, "delete", change, "read", true, "move", change,
                "shareable", file && (own || sharee), "shareFile", file && (own || sharee),
                "unshareFile", own ? !store.sharesOf(n).isEmpty() : sharee, "attachToEmail", file,
                "duplicate", change && file, "copy", !n.isRoot());
    }

    /** Null when the file is not shared, or when the viewer only holds a link to it. */
    private JsonObject shareInfo(Store.Node n, Store.User viewer) {
        List<Store.Share> shares = store.sharesOf(n);
        Store.Share mine = store.shareFor(n, viewer);
        if (n.owner == viewer ? shares.isEmpty() : mine == null) {
            return null;
        }
        JsonArray with = new JsonArray();
        boolean anyOpened = false;
        for (Store.Share s : shares) {
            with.add(obj("shareId", s.id, "sharee", userDto(s.sharee, s.shareeEmail()), "new", !s.opened));
            anyOpened |= s.opened;
        }
        return obj("status", "ok", "owned", n.owner == viewer, "opened", mine != null ? mine.opened : anyOpened,
                "changed", false, "shareId", mine == null ? null : mine.id, "owner", userDto(n.owner, n.owner.email),
                "sharedWith", with);
    }

    private static JsonObject userDto(Store.User u, String email) {
        return obj("userDisplayName", u == null ? null : u.displayName(), "userEmail", email);
    }

    private Store.Node node(String uri) {
        Store.Node n = store.nodeByUri(uri);
        if (n == null) {
            throw new StubServer.ApiError(REFUSED, "This file or folder no longer exists.");
        }
        return n;
    }

    private Store.Node owned(Store.User u, String uri) {
        Store.Node n = node(uri);
        if (n.owner != u) {
            throw new StubServer.ApiError(REFUSED, "Only the owner can do this with \"" + n.name + "\".");
        }
        return n;
    }

    private Store.Node ownedFolder(Store.User u, String uri) {
        Store.Node n = owned(u, uri);
        if (!n.dir) {
            throw new StubServer.ApiError(REFUSED, "\"" + n.name + "\" is not a folder.");
        }
        return n;
    }

    private Store.Node readable(Store.User u, String uri) {
        Store.Node n = node(uri);
        if (!canRead(u, n)) {
            throw new StubServer.ApiError(REFUSED, "You don't have access to \"" + n.name + "\".");
        }
        return n;
    }

    private boolean canRead(Store.User u, Store.Node n) {
        if (n.owner == u || store.shareFor(n, u) != null) {
            return true;
        }
        for (Store.Link l : store.links.values()) {
            if (l.file == n && l.to.contains(u.email)) {
                return true;
            }
        }
        return false;
    }

    private String checkName(Store.Node dir, String name, String field, Store.Node self) {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty() || n.equals(".") || n.equals("..")) {
            throw new StubServer.ApiError(VALIDATION, field, "Please enter a name.");
        }
        if (n.matches(".*[/\\\\:*?\"<>|].*")) {
            throw new StubServer.ApiError(VALIDATION, field, "A name can't contain any of / \\ : * ? \" < > |");
        }
        Store.Provider p = store.provider(dir.providerId);
        if (n.length() > p.maxFilenameSize) {
            throw new StubServer.ApiError(VALIDATION, field, "Names on " + p.name + " can have at most "
                    + p.maxFilenameSize + " characters.");
        }
        Store.Node clash = store.child(dir, n);
        if (clash != null && clash != self) {
            throw new StubServer.ApiError(VALIDATION, field, "\"" + n + "\" already exists in this folder.");
        }
        return n;
    }

    /** The name itself if free in dir, else "name (2).ext", "name (3).ext", ... */
    private String freeName(Store.Node dir, String name, boolean folder) {
        if (store.child(dir, name) == null) {
            return name;
        }
        int dot = folder ? -1 : name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 2; ; i++) {
            if (store.child(dir, base + " (" + i + ")" + ext) == null) {
                return base + " (" + i + ")" + ext;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sharing

    private JsonElement shareFile(StubServer.Req req) {
        Store.User u = user(req, true);
        Store.Node n = shareable(u, req.need("uri"));
        List<String> to = recipients(req, u);
        String sender = senderName(req, u);
        String comment = req.get("comment", "").trim();
        List<String> added = new ArrayList<>();
        for (String email : to) {
            if (email.equals(n.owner.email) || hasShare(n, email)) {
                continue;
            }
            Store.Share s = new Store.Share();
            s.id = "share-" + store.token(6);
            s.file = n;
            s.sharee = store.userByEmail(email);
            s.pendingEmail = s.sharee == null ? email : null;
            s.created = System.currentTimeMillis();
            s.notifyOnOpen = req.bool("notifyMe") ? u : null;
            store.shares.put(s.id, s);
            added.add(email);
        }
        for (String email : added) {
            Store.User sharee = store.userByEmail(email);
            if (sharee != null) {
                push(sharee, event(100, sender + " shared a file with you", n.name + (comment.isEmpty() ? "" : ": " + comment),
                        extension(n.name), "Incoming share", fileAction("viewFile", item(n, sharee))));
            }
        }
        if (!added.isEmpty()) {
            activity(n, u, 20, "shared this file with " + String.join(", ", added));
            if (n.owner != u) {
                push(n.owner, event(105, u.displayName() + " shared your file", n.name + " with " + String.join(", ", added),
                        extension(n.name), "Someone shared your file", fileAction("viewFile", item(n, n.owner))));
            }
        }
        return withStatus(item(n, u));
    }

    private JsonElement shareLink(StubServer.Req req) {
        Store.User u = user(req, true);
        Store.Node n = shareable(u, req.need("uri"));
        Store.Link l = new Store.Link();
        l.id = "link-" + store.token(6);
        l.file = n;
        l.owner = u;
        l.to.addAll(recipients(req, u));
        store.links.put(l.id, l);
        String sender = senderName(req, u);
        String comment = req.get("comment", "").trim();
        for (String email : l.to) {
            Store.User r = store.userByEmail(email);
            if (r != null && r != u) {
                push(r, event(100, sender + " sent you a link to a file", n.name + (comment.isEmpty() ? "" : ": " + comment),
                        extension(n.name), "Incoming link", fileAction("viewFile", item(n, r))));
            }
        }
        activity(n, u, 10, "sent a link to this file to " + String.join(", ", l.to));
        // newUri is the link the recipients get by e-mail (its linkId opens the file, origin "web").
        return ok("newUri", "https://channel.docsapp.example/?source=Share_Link&linkId=" + l.id, "newName", n.name,
                "resource", item(n, u));
    }

    /** Kicks sharees (the owner) or leaves a share (a sharee giving their own share id). */
    private JsonElement unshareFile(StubServer.Req req) {
        Store.User u = user(req, true);
        List<Store.Share> shares = new ArrayList<>();
        for (String id : req.all("shareId")) {
            Store.Share s = store.shares.get(id);
            if (s == null) {
                throw new StubServer.ApiError(REFUSED, "This share no longer exists.");
            }
            if (s.file.owner != u && s.sharee != u) {
                throw new StubServer.ApiError(REFUSED, "You can't change the sharing of \"" + s.file.name + "\".");
            }
            shares.add(s);
        }
        if (shares.isEmpty()) {
            throw new StubServer.ApiError(MISSING_PARAM, "shareId", "Missing parameter: shareId");
        }
        for (Store.Share s : shares) {
            Store.Node n = s.file;
            store.shares.remove(s.id);
            if (n.owner == u) {
                activity(n, u, 21, "stopped sharing this file with " + s.shareeEmail());
                if (s.sharee != null) {
                    push(s.sharee, event(104, u.displayName() + " stopped sharing a file with you", n.name,
                            extension(n.name), "Owner removed you from shared file", fileAction("fileNotExist", item(n, s.sharee))));
                }
            } else {
                activity(n, u, 23, "left this shared file");
                push(n.owner, event(102, u.displayName() + " left your shared file", n.name, extension(n.name),
                        "Editor left shared file", fileAction("viewFile", item(n, n.owner))));
            }
        }
        Store.Node n = shares.get(0).file;
        return withStatus(n.owner == u ? item(n, u) : obj("type", "file", "name", n.name, "uri", n.uri()));
    }

    private JsonElement listShared(StubServer.Req req) {
        Store.User u = user(req, true);
        Set<Store.Node> files = new LinkedHashSet<>();
        List<Store.Share> shares = new ArrayList<>(store.shares.values());
        shares.sort(Comparator.comparingLong((Store.Share s) -> s.created).reversed());
        for (Store.Share s : shares) {
            if (s.sharee == u || s.file.owner == u) {
                files.add(s.file);
            }
        }
        if (req.bool("count")) {
            return obj("count", String.valueOf(files.size()));
        }
        JsonArray contents = new JsonArray();
        StringBuilder hash = new StringBuilder();
        for (Store.Node n : files) {
            contents.add(item(n, u));
            hash.append(n.id).append(n.name).append(n.modified).append(store.sharesOf(n).size());
        }
        return obj("name", "Shared", "uri", SHARED_URI, "hash", Integer.toHexString(hash.toString().hashCode()),
                "permissions", obj("read", true), "contents", contents);
    }

    private Store.Node shareable(Store.User u, String uri) {
        Store.Node n = readable(u, uri);
        if (n.dir) {
            throw new StubServer.ApiError(REFUSED, "Only files can be shared.");
        }
        if (n.owner != u && store.shareFor(n, u) == null) {
            throw new StubServer.ApiError(REFUSED, "You can't share \"" + n.name + "\".");
        }
        return n;
    }

    private boolean hasShare(Store.Node n, String email) {
        for (Store.Share s : store.sharesOf(n)) {
            if (email.equals(s.shareeEmail())) {
                return true;
            }
        }
        return false;
    }

    private List<String> recipients(StubServer.Req req, Store.User u) {
        List<String> out = new ArrayList<>();
        for (String raw : req.all("to")) {
            for (String part : raw.split("[,;\\s]+")) {
                String email = part.trim().toLowerCase();
                if (email.isEmpty() || out.contains(email)) {
                    continue;
                }
                if (!isEmail(email)) {
                    throw new StubServer.ApiError(VALIDATION, "to", email + " is not a valid e-mail address.");
                }
                if (email.equals(u.email)) {
                    throw new StubServer.ApiError(VALIDATION, "to", "You can't share a file with yourself.");
                }
                out.add(email);
            }
        }
        if (out.isEmpty()) {
            throw new StubServer.ApiError(VALIDATION, "to", "Please enter at least one e-mail address.");
        }
        return out;
    }

    private static String senderName(StubServer.Req req, Store.User u) {
        String name = blankToNull(req.get("displayName"));
        return name == null ? u.displayName() : name;
    }

    // ---------------------------------------------------------------------------------------
    // Viewing, recent files, conversion

    private JsonElement viewFile(StubServer.Req req) {
        Store.Session session = session(req, true);
        Store.User u = session.user;
        String origin = req.need("origin");
        // Files opened from a share or a link are kept among the recent files by their own uri,
        // so the recent entry, its file space and a reopen all go through origin "storage".
        Store.Node n = null;
        switch (origin) {
            case "storage" -> n = readable(u, req.need("fileUri"));
            case "new" -> {
                Store.Node parent = ownedFolder(u, req.need("parentUri"));
                String title = checkName(parent, req.need("title"), "title", null);
                if (appFor(title) == null) {
                    throw new StubServer.ApiError(VALIDATION, "title", "New documents need the extension of an app.");
                }
                n = store.newNode(parent.providerId, u, parent, title, false, 0, Store.nowSeconds());
                parent.modified = n.modified;
                activity(n, u, 1, "created this file");
            }
            case "shareFile" -> {
                Store.Share s = store.shares.get(req.need("shareFileId"));
                if (s != null && s.sharee == null && u.email.equals(s.pendingEmail)) {
                    s.sharee = u;
                    s.pendingEmail = null;
                }
                if (s == null || s.sharee != u && s.file.owner != u) {
                    throw new StubServer.ApiError(REFUSED, "This file is no longer shared with you.");
                }
                n = s.file;
            }
            case "web" -> {
                Store.Link l = store.links.get(req.need("shareLinkId"));
                if (l == null) {
                    throw new StubServer.ApiError(REFUSED, "This link no longer works.");
                }
                if (!canRead(u, l.file)) {
                    l.to.add(u.email);
                }
                n = l.file;
            }
            case "external" -> req.need("devicePath");
            default -> throw new StubServer.ApiError(VALIDATION, "origin", "Unknown origin: " + origin);
        }
        String recentUri = n != null ? n.uri() : req.get("devicePath");
        boolean readOnly = n != null && n.owner != u && store.shareFor(n, u) == null;
        if (n != null && n.dir) {
            throw new StubServer.ApiError(REFUSED, "A folder can't be opened.");
        }
        String name = n != null ? n.name : req.get("title", "x");
        String[] app = appFor(name);
        if (req.get("openWith") != null) {
            app = null;
            for (String[] a : APPS) {
                if (a[0].equalsIgnoreCase(req.get("openWith"))) {
                    app = a;
                }
            }
            if (app == null) {
                throw new StubServer.ApiError(VALIDATION, "openWith", "Unknown app: " + req.get("openWith"));
            }
        }
        if (app == null) {
            throw new StubServer.ApiError(REFUSED, "Files like \"" + name + "\" can't be opened.");
        }

        Store.Share mine = n == null ? null : store.shareFor(n, u);
        if (mine != null && !mine.opened) {
            mine.opened = true;
            activity(n, u, 22, "accepted the invitation and opened this file");
            if (mine.notifyOnOpen != null && mine.notifyOnOpen != u) {
                push(mine.notifyOnOpen, event(101, u.displayName() + " opened a file you shared", n.name,
                        extension(n.name), "New editor opened shared file", fileAction("viewFile", item(n, mine.notifyOnOpen))));
            }
        }

        JsonObject inUse = null;
        if (n != null && !readOnly) {
            Store.Recent editor = editorOf(n, u);
            if (editor != null) {
                readOnly = true;
                inUse = event(106, "\"" + n.name + "\" is being edited by " + editor.user.displayName(),
                        "It opens read-only for you.", extension(n.name), "Read-only file in use",
                        fileAction("viewFile", item(n, u)));
            }
        }

        // One file streams at a time: the caller's other open files are paused, which frees them.
        Store.Recent r = null;
        for (Store.Recent x : new ArrayList<>(store.recents)) {
            if (x.user == u && (x.vabId != null && x.vabId.equals(req.get("vabId"))
                    || (n != null ? nodeOf(x) == n : x.nodeUri == null && recentUri.equals(x.uri)))) {
                r = x;
            } else if (x.user == u && OPEN.equals(x.state)) {
                release(x, PAUSED);
            }
        }
        if (r == null) {
            r = new Store.Recent();
            r.user = u;
            r.vabId = "vab-" + store.token(8);
            store.recents.add(r);
        }
        r.origin = n != null ? "STORAGE" : "EXTERNAL";
        r.uri = recentUri;
        r.nodeUri = n == null ? null : n.uri();
        r.parentUri = n == null ? "" : n.owner == u ? n.parent.uri() : SHARED_URI;
        r.title = name;
        r.openWith = app[0];
        r.screenWidth = String.valueOf(req.intOf("screenWidth", 0));
        r.screenHeight = String.valueOf(req.intOf("screenHeight", 0));
        r.state = OPEN;
        r.readOnly = readOnly;
        r.opened = System.currentTimeMillis();

        // The renderer's connection string: the document's name and app, its password when it
        // has one, and its resource as the autosave callback hands it back.
        JsonObject params = obj("name", name, "app", app[0], "readOnly", readOnly);
        if (n != null) {
            JsonObject resource = item(n, u);
            JsonElement shareInfo = resource.remove("shareInfo");
            if (shareInfo != null) {
                resource.add("sharedInfo", shareInfo);
            }
            params.add("resource", resource);
            params.addProperty("password", n.password);
        }
        return ok("vabServerIP", "127.0.0.1", "httpsIp", "127.0.0.1", "httpIp", "127.0.0.1",
                "udpIp", "127.0.0.1", "tcpIp", "127.0.0.1", "httpPort", server.getPort(), "httpsPort", server.getPort(),
                "udpPort", server.getPort(), "tcpPort", server.getPort(), "fileHandle", recentUri,
                "vabKey", store.token(8), "vabId", r.vabId, "clientKey", store.token(8), "actualFilename", name,
                "params", StubServer.GSON.toJson(params), "minutesLeft", session.minutes, "readOnly", readOnly,
                "fileResource", n == null ? null : item(n, u), "notification", inUse);
    }

    /** Someone else holding the file open for editing, while still signed in. */
    private Store.Recent editorOf(Store.Node n, Store.User except) {
        long now = System.currentTimeMillis();
        for (Store.Recent r : store.recents) {
            if (r.user != except && !r.readOnly && OPEN.equals(r.state) && nodeOf(r) == n
                    && store.sessions.values().stream().anyMatch(s -> s.user == r.user && s.expiresAt >= now)) {
                return r;
            }
        }
        return null;
    }

    /** Ends or pauses an open file; when its editor lets go, those reading it are told. */
    private void release(Store.Recent r, String state) {
        boolean wasEditing = OPEN.equals(r.state) && !r.readOnly;
        r.state = state;
        Store.Node n = nodeOf(r);
        if (wasEditing && n != null) {
            for (Store.Recent o : store.recents) {
                if (o.user != r.user && o.readOnly && OPEN.equals(o.state) && nodeOf(o) == n) {
                    push(o.user, event(108, "\"" + n.name + "\" is free for editing", "Open it again to make changes.",
                            extension(n.name), "File available for editing", fileAction("viewFile", item(n, o.user))));
                }
            }
        }
    }

    private Store.Node nodeOf(Store.Recent r) {
        if (r.nodeUri == null) {
            return null;
        }
        try {
            return store.nodes.get(Long.parseLong(r.nodeUri.substring(r.nodeUri.lastIndexOf(':') + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The caller's recent files, newest first; entries whose file went away are dropped. */
    private List<Store.Recent> recents(Store.User u) {
        store.recents.removeIf(r -> r.user == u && r.nodeUri != null && (nodeOf(r) == null || !canRead(u, nodeOf(r))));
        List<Store.Recent> out = new ArrayList<>();
        for (Store.Recent r : store.recents) {
            if (r.user == u) {
                Store.Node n = nodeOf(r);
                if (n != null) {
                    r.title = n.name;
                    r.uri = n.uri();
                    r.nodeUri = n.uri();
                    r.parentUri = n.owner == u ? n.parent.uri() : SHARED_URI;
                }
                out.add(r);
            }
        }
        out.sort(Comparator.comparingLong((Store.Recent r) -> r.opened).reversed());
        return out;
    }

    private JsonElement getRecentFiles(StubServer.Req req) {
        Store.User u = user(req, true);
        List<Store.Recent> list = recents(u);
        if (req.bool("count")) {
            return obj("count", String.valueOf(list.size()));
        }
        JsonArray out = new JsonArray();
        for (Store.Recent r : list) {
            out.add(obj("viewFileRequest", obj("origin", r.origin, "uri", r.uri, "parentUri", r.parentUri,
                    "title", r.title, "vabId", r.vabId, "openWith", r.openWith, "screenWidth", r.screenWidth,
                    "screenHeight", r.screenHeight), "vabState", r.state));
        }
        return out;
    }

    private JsonElement closeFile(StubServer.Req req) {
        Store.User u = user(req, true);
        String vabId = req.get("vabId");
        String uri = req.get("uri");
        Store.Recent r = null;
        for (Store.Recent x : recents(u)) {
            if (r == null && (vabId != null && vabId.equals(x.vabId) || vabId == null && uri != null && uri.equals(x.uri))) {
                r = x;
            }
        }
        if (r == null) {
            throw new StubServer.ApiError(REFUSED, "This file is not among your recent files.");
        }
        release(r, CLOSED);
        if (req.bool("remove")) {
            store.recents.remove(r);
        }
        return ok();
    }

    /** The renderer's word that the viewer session ended: the file it held open is closed. */
    void sessionEnded(String vabId) {
        synchronized (store) {
            for (Store.Recent r : store.recents) {
                if (vabId.equals(r.vabId) && OPEN.equals(r.state)) {
                    release(r, CLOSED);
                }
            }
        }
    }

    private JsonElement convertTo(StubServer.Req req) {
        Store.User u = user(req, true);
        Store.Node n = readable(u, req.need("uri"));
        if (n.dir) {
            throw new StubServer.ApiError(REFUSED, "A folder can't be converted.");
        }
        if (!"pdf".equalsIgnoreCase(req.need("extension"))) {
            throw new StubServer.ApiError(VALIDATION, "extension", "Files can only be converted to PDF.");
        }
        String source = req.get("filename", n.name);
        String pdfName = (source.lastIndexOf('.') > 0 ? source.substring(0, source.lastIndexOf('.')) : source) + ".pdf";
        Store.Converted c = new Store.Converted();
        c.name = pdfName;
        c.bytes = Generated.pdf(List.of(n.name, "Owner: " + n.owner.displayName(), "Size: " + n.size + " bytes",
                "Last modified: " + Instant.ofEpochSecond(n.modified), "Converted for " + u.email + " at " + Instant.now()));
        String id = store.token(8);
        store.converted.put(id, c);
        long now = Store.nowSeconds();
        return ok("notification", obj("messageId", store.nextMessageId(), "time", now, "type", "conversion",
                "percent", "100", "stage", "done", "fileName", pdfName,
                "url", server.rootUrl() + "/files/" + id + "/" + StubServer.encode(pdfName).replace("+", "%20"),
                "mimeType", "application/pdf", "expires", now + 3600));
    }

    // ---------------------------------------------------------------------------------------
    // Notes and activity

    private JsonElement listEvents(StubServer.Req req) {
        Store.User u = user(req, false);
        Store.Node n = readable(u, req.need("fileUri"));
        int size = Math.max(1, req.intOf("pageSize", 25));
        int page = Math.max(0, req.intOf("pageNumber", 0));
        int type = req.intOf("filterByEventType", 0);
        List<Store.Note> visible = new ArrayList<>();
        for (Store.Note no : store.notes) {
            if (no.file == n && (no.privacyLevel != 1 || no.author == u) && (type == 0 || no.type == type)) {
                visible.add(no);
            }
        }
        visible.sort(Comparator.comparingLong((Store.Note no) -> no.id).reversed());
        JsonArray events = new JsonArray();
        for (int i = page * size; i < Math.min(visible.size(), (page + 1) * size); i++) {
            Store.Note no = visible.get(i);
            String creator = no.author == u ? "you" : no.author.displayName();
            events.add(obj("eventId", String.valueOf(no.id), "eventType", no.type, "eventSubType", no.subType,
                    "text", no.text, "messageFormat", no.type == 2 ? "%2$s" : "%1$s %2$s",
                    "displayMessage", no.type == 2 ? no.text : (no.author == u ? "You" : creator) + " " + no.text,
                    "createTime", no.created, "updateTime", no.updated, "userId", String.valueOf(no.author.id),
                    "syvovikUri", n.uri(), "eventCreator", creator, "privacyLevel", no.privacyLevel));
        }
        return obj("hasMorePages", visible.size() > (page + 1) * size, "events", events);
    }

    private JsonElement addNote(StubServer.Req req) {
        Store.User u = user(req, false);
        Store.Node n = readable(u, req.need("fileUri"));
        Store.Note no = store.addNote(n, u, 2, 0, noteText(req), "1".equals(req.get("privacyLevel")) ? 1 : 0);
        return ok("eventId", String.valueOf(no.id));
    }

    private JsonElement editNote(StubServer.Req req) {
        Store.User u = user(req, false);
        Store.Note no = ownNote(req, u);
        no.text = noteText(req);
        no.privacyLevel = req.bool("privateEvent") ? 1 : 0;
        no.updated = System.currentTimeMillis();
        return ok();
    }

    private JsonElement removeNote(StubServer.Req req) {
        Store.User u = user(req, false);
        store.notes.remove(ownNote(req, u));
        return ok();
    }

    private Store.Note ownNote(StubServer.Req req, Store.User u) {
        Store.Note no = store.note(req.need("eventId"));
        if (no == null || no.type != 2 || !canRead(u, no.file)) {
            throw new StubServer.ApiError(REFUSED, "This note no longer exists.");
        }
        if (no.author != u) {
            throw new StubServer.ApiError(REFUSED, "You can only change your own notes.");
        }
        return no;
    }

    private static String noteText(StubServer.Req req) {
        String text = req.get("text", "").trim();
        if (text.isEmpty()) {
            throw new StubServer.ApiError(VALIDATION, "text", "Please write a note.");
        }
        return text;
    }

    private void activity(Store.Node n, Store.User u, int subType, String text) {
        store.addNote(n, u, 1, subType, text, 0);
    }

    // ---------------------------------------------------------------------------------------
    // Products (nothing is ever purchased here)

    private JsonElement listProducts(StubServer.Req req) {
        user(req, false);
        String embedded = req.need("embeddedProductId");
        JsonArray tiers = new JsonArray();
        switch (req.get("filter", "active")) {
            case "active" -> {
                if (req.bool("showFree")) {
                    JsonArray products = new JsonArray();
                    products.add(product(1, embedded, 1, "Free", "active", "free", 0));
                    tiers.add(obj("tierId", 1, "name", "Free", "products", products));
                }
            }
            case "forPurchase" -> {
                JsonArray products = new JsonArray();
                for (int i = 0; i < PRO.length; i++) {
                    products.add(product(2, (String) PRO[i][0], i + 2, (String) PRO[i][1], "forPurchase",
                            (String) PRO[i][2], (Integer) PRO[i][3] * 86_400L));
                }
                tiers.add(obj("tierId", 2, "name", "SyvoVik Pro", "products", products));
            }
            default -> throw new StubServer.ApiError(VALIDATION, "filter", "Unknown filter: " + req.get("filter"));
        }
        return ok("tiers", tiers);
    }

    private static JsonObject product(int tier, String id, int internalId, String name, String status, String type,
            long duration) {
        return obj("tierId", tier, "status", status, "productId", id, "internalProductId", internalId,
                "storeProductId", id, "fullPriceStoreProductId", id, "name", name, "timeLeftSeconds", 0,
                "durationSeconds", duration, "purchasedAt", 0, "purchaseType", type);
    }

    private JsonElement validatePurchase(StubServer.Req req) {
        user(req, false);
        String productId = req.need("productId");
        boolean known = false;
        for (Object[] p : PRO) {
            known |= p[0].equals(productId);
        }
        if (!known) {
            throw new StubServer.ApiError(VALIDATION, "productId", "Unknown product: " + productId);
        }
        req.need("storeProductId");
        JsonElement token = null;
        try {
            token = JsonParser.parseString(req.need("playPurchase")).getAsJsonObject().get("token");
        } catch (RuntimeException e) {
            // no token to check
        }
        if (token == null || token.isJsonNull()) {
            throw new StubServer.ApiError(VALIDATION, "playPurchase", "The purchase carries no token.");
        }
        // No store can be asked here, so no purchase token ever checks out.
        throw new StubServer.ApiError(PURCHASE_NOT_VERIFIED, "The store has no record of this purchase.");
    }

    // ---------------------------------------------------------------------------------------
    // Push events

    private JsonObject event(int notificationClass, String line1, String line2, String icon, String name, JsonObject action) {
        long now = Store.nowSeconds();
        JsonArray actions = new JsonArray();
        actions.add(action);
        return obj("messageId", store.nextMessageId(), "type", "growl", "line1", line1, "line2", line2, "time", now,
                "expires", now + 24 * 3600, "sticky", notificationClass == 100, "iconName", icon, "event", name,
                "notificationClass", notificationClass, "actions", actions);
    }

    private static JsonObject fileAction(String type, JsonObject fileResource) {
        return obj("type", type, "id", 1, "automatic", false, "params", obj("fileResource", fileResource));
    }

    private void push(Store.User u, JsonObject event) {
        server.push.publish(u.unicastChannel, event);
    }

    // ---------------------------------------------------------------------------------------
    // Small helpers

    /** An object from name/value pairs; null values are left out. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object v = pairs[i + 1];
            if (v instanceof JsonElement e) {
                o.add(key, e);
            } else if (v instanceof Number num) {
                o.addProperty(key, num);
            } else if (v instanceof Boolean b) {
                o.addProperty(key, b);
            } else if (v != null) {
                o.addProperty(key, v.toString());
            }
        }
        return o;
    }

    private static JsonObject ok(Object... pairs) {
        JsonObject o = obj("status", "ok");
        obj(pairs).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private static JsonObject withStatus(JsonObject o) {
        JsonObject out = ok();
        o.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
        return out;
    }

    private static boolean isEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
