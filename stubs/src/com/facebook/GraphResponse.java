// Stand-in for the Facebook SDK's GraphResponse (Facebook Graph API, not reachable here): carries the error of a request.
package com.facebook;

public final class GraphResponse {
    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }
}
