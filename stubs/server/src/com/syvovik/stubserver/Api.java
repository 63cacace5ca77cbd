// Stands in for the app's backend on this machine: the /api/v2 calls (being written for issue 3).
package com.syvovik.stubserver;

import com.google.gson.JsonElement;

final class Api {

    static final int MISSING_PARAM = 1;
    static final int VALIDATION = 1005;

    private final StubServer server;

    Api(StubServer server) {
        this.server = server;
    }

    JsonElement handle(StubServer.Req req) {
        return null;
    }
}
