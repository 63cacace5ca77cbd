// Stands in for the app's backend on this machine: the in-memory state of the replacement server
// (users, sessions, storage trees, shares, notes, recent files, pending sign-ins, conversions).
package com.syvovik.stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain data holder. Every access happens while holding the lock of the Store instance.
 */
final class Store {

    /** A storage provider the server supports. */
    static final class Provider {
        final String id;
        final String name;
        final boolean canCreateNewAccount;
        final int maxFilenameSize;

        Provider(String id, String name, boolean canCreateNewAccount, int maxFilenameSize) {
            this.id = id;
            this.name = name;
            this.canCreateNewAccount = canCreateNewAccount;
            this.maxFilenameSize = maxFilenameSize;
        }
    }

    /** An auth service that can supply profile data. */
    static final class AuthService {
        final String id;
        final String displayName;

        AuthService(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }

    static final class User {
        int id;
        String email;
        String password;
        String unicastChannel;
        String firstName;
        String lastName;
        String company;
        String title;
        String country;
        String imageUrl;
        String birthdate;
        /** provider id -> root folder of that provider's tree, in registration order */
        final Map<String, Node> providers = new LinkedHashMap<>();
        /** auth service ids whose profile data is available */
        final Set<String> authTokens = new HashSet<>();

        String displayName() {
            String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
            return full.isEmpty() ? email.substring(0, email.indexOf('@')) : full;
        }
    }

    static final class Session {
        String id;
        String secret;
        String trackingId;
        User user;
        int minutes;
        long expiresAt;
    }

    /** A file or folder of a provider tree. A provider's root folder has no parent. */
    static final class Node {
        long id;
        String providerId;
        User owner;
        String name;
        boolean dir;
        Node parent;
        final List<Node> children = new ArrayList<>();
        long size;
        long modified;
        /** Set for a password-protected document; the viewer asks for it before opening. */
        String password;

        String uri() {
            return providerId + ":" + id;
        }

        boolean isRoot() {
            return parent == null;
        }

        boolean isInside(Node other) {
            for (Node n = this; n != null; n = n.parent) {
                if (n == other) {
                    return true;
                }
            }
            return false;
        }
    }

    /** One file shared with one person. sharee is null while the e-mail has no account. */
    static final class Share {
        String id;
        Node file;
        User sharee;
        String pendingEmail;
        boolean opened;
        long created;
        /** The sharer who asked to be told when the sharee first opens the file, or null. */
        User notifyOnOpen;

        String shareeEmail() {
            return sharee != null ? sharee.email : pendingEmail;
        }
    }

    static final class Link {
        String id;
        Node file;
        User owner;
        final List<String> to = new ArrayList<>();
    }

    /** A note or an activity entry of a file. */
    static final class Note {
        long id;
        Node file;
        User author;
        int type;
        int subType;
        String text;
        long created;
        long updated;
        int privacyLevel;
    }

    static final class Recent {
        User user;
        String origin;
        String uri;
        String nodeUri;
        String parentUri;
        String title;
        String vabId;
        String openWith;
        String screenWidth;
        String screenHeight;
        String state;
        boolean readOnly;
        long opened;
    }

    /** A started provider or auth-service sign-in, waiting for its redirect. */
    static final class Pending {
        String payload;
        String code;
        String target;
        boolean oauth;
        User user;
    }

    static final class Converted {
        String name;
        byte[] bytes;
    }

    final List<Provider> providers = new ArrayList<>();
    final List<AuthService> authServices = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Long, Node> nodes = new HashMap<>();
    final Map<String, Share> shares = new LinkedHashMap<>();
    final Map<String, Link> links = new LinkedHashMap<>();
    final List<Note> notes = new ArrayList<>();
    final List<Recent> recents = new ArrayList<>();
    final Map<String, Pending> pending = new HashMap<>();
    final Map<String, Converted> converted = new HashMap<>();
    final List<String> loggedMessages = new ArrayList<>();
    final List<String> feedbacks = new ArrayList<>();
    final String broadcastChannel = "broadcast-all";
    int sessionMinutes = 60;

    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1;
    private long nextNodeId = 100;
    private long nextNoteId = 1;
    private long nextMessageId = 1;

    Store() {
        providers.add(new Provider("dropbox", "Dropbox", true, 255));
        providers.add(new Provider("box", "Box", true, 255));
        providers.add(new Provider("gdrive", "Google Drive", false, 100));
        authServices.add(new AuthService("google", "Google"));
        authServices.add(new AuthService("linkedin", "LinkedIn"));
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    Provider provider(String id) {
        for (Provider p : providers) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    AuthService authService(String id) {
        for (AuthService s : authServices) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    User userByEmail(String email) {
        return email == null ? null : users.get(email.trim().toLowerCase());
    }

    User addUser(String email, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.email = email.trim().toLowerCase();
        u.password = password;
        u.unicastChannel = "user-" + u.id + "-" + token(6);
        users.put(u.email, u);
        return u;
    }

    Session newSession(User u) {
        Session s = new Session();
        s.id = token(16);
        s.secret = token(16);
        s.trackingId = token(8);
        s.user = u;
        s.minutes = sessionMinutes;
        s.expiresAt = System.currentTimeMillis() + sessionMinutes * 60_000L;
        sessions.put(s.id, s);
        return s;
    }

    String nextMessageId() {
        return "msg-" + (nextMessageId++);
    }

    /**
     * Finds a node by its uri; the provider prefix must match the node's current provider. Box
     * nodes are also found by the form the Box app's ids take in the app, box:file:id and
     * box:folder:id.
     */
    Node nodeByUri(String uri) {
        if (uri == null) {
            return null;
        }
        int colon = uri.lastIndexOf(':');
        if (colon <= 0) {
            return null;
        }
        try {
            Node n = nodes.get(Long.parseLong(uri.substring(colon + 1)));
            String provider = uri.substring(0, colon).replaceFirst("^box:(file|folder)$", "box");
            return n != null && n.providerId.equals(provider) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Node newNode(String providerId, User owner, Node parent, String name, boolean dir, long size, long modified) {
        Node n = new Node();
        n.id = nextNodeId++;
        n.providerId = providerId;
        n.owner = owner;
        n.name = name;
        n.dir = dir;
        n.size = size;
        n.modified = modified;
        if (parent != null) {
            n.parent = parent;
            parent.children.add(n);
        }
        nodes.put(n.id, n);
        return n;
    }

    Node child(Node dir, String name) {
        for (Node c : dir.children) {
            if (c.name.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    /** Builds the tree a newly linked provider account holds. */
    Node seedTree(Provider p, User u) {
        long now = nowSeconds();
        long day = 24 * 3600;
        Node root = newNode(p.id, u, null, p.name, true, 0, now);
        Node docs = newNode(p.id, u, root, "Documents", true, 0, now - 3 * day);
        newNode(p.id, u, docs, "Project plan.docx", false, 24_576, now - 3 * day);
        newNode(p.id, u, docs, "Budget 2024.xlsx", false, 18_432, now - 10 * day);
        newNode(p.id, u, docs, "Salaries (protected).xlsx", false, 9_216, now - 40 * day).password = "1234";
        Node pres = newNode(p.id, u, root, "Presentations", true, 0, now - 7 * day);
        newNode(p.id, u, pres, "Quarterly review.pptx", false, 512_000, now - 7 * day);
        Node photos = newNode(p.id, u, root, "Photos", true, 0, now - 30 * day);
        newNode(p.id, u, photos, "Holiday.jpg", false, 1_048_576, now - 30 * day);
        newNode(p.id, u, root, "Welcome.docx", false, 12_288, now - day);
        newNode(p.id, u, root, "Archive.zip", false, 204_800, now - 60 * day);
        return root;
    }

    Node copyTree(Node src, Node dstParent, String name, User owner) {
        Node c = newNode(dstParent.providerId, owner, dstParent, name, src.dir, src.size, nowSeconds());
        c.password = src.password;
        for (Node child : new ArrayList<>(src.children)) {
            copyTree(child, c, child.name, owner);
        }
        return c;
    }

    /** Moves a subtree under another folder, possibly of another provider. */
    void moveTree(Node n, Node dstParent) {
        n.parent.children.remove(n);
        n.parent = dstParent;
        dstParent.children.add(n);
        setProvider(n, dstParent.providerId);
    }

    private void setProvider(Node n, String providerId) {
        n.providerId = providerId;
        for (Node c : n.children) {
            setProvider(c, providerId);
        }
    }

    void collect(Node n, List<Node> out) {
        out.add(n);
        for (Node c : n.children) {
            collect(c, out);
        }
    }

    List<Share> sharesOf(Node file) {
        List<Share> out = new ArrayList<>();
        for (Share s : shares.values()) {
            if (s.file == file) {
                out.add(s);
            }
        }
        return out;
    }

    Share shareFor(Node file, User sharee) {
        for (Share s : shares.values()) {
            if (s.file == file && s.sharee == sharee) {
                return s;
            }
        }
        return null;
    }

    Note addNote(Node file, User author, int type, int subType, String text, int privacyLevel) {
        Note n = new Note();
        n.id = nextNoteId++;
        n.file = file;
        n.author = author;
        n.type = type;
        n.subType = subType;
        n.text = text;
        n.created = System.currentTimeMillis();
        n.updated = n.created;
        n.privacyLevel = privacyLevel;
        notes.add(n);
        return n;
    }

    Note note(String id) {
        for (Note n : notes) {
            if (String.valueOf(n.id).equals(id)) {
                return n;
            }
        }
        return null;
    }
}
