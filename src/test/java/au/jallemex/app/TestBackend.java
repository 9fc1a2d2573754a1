package au.jallemex.app;

import au.jallemex.backend.BackendServer;

import java.io.IOException;

/**
 * Starts the backend stand-in once per test run on a free port of this machine and points the
 * app's base URL and internet probe settings at it.
 */
public final class TestBackend {
    private static BackendServer server;

    public static synchronized BackendServer start() {
        if (server == null) {
            try {
                server = new BackendServer(0).start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("jallemex.api.protocol", "http");
            System.setProperty("jallemex.api.site", "127.0.0.1:" + server.port());
            System.setProperty("jallemex.probe.host", "http://127.0.0.1/generate_204");
            System.setProperty("jallemex.probe.port", String.valueOf(server.port()));
            System.setProperty("jallemex.admin.url", server.baseUrl());
        }
        return server;
    }
}
