/*
 * Starts a RestEndpoint over a fresh EntityManager on a free local port before each test, then
 * drives it with JSON POSTs and GETs through the JDK HttpClient, checking response bodies and
 * status codes. JUnit creates a new instance per test, so each test gets its own manager and port.
 * The concurrency test also reads the manager directly, after the HTTP calls, to check the state
 * they built up.
 */
package xyz.allavan.shippy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.concurrent.Executors;

/**
 * REST calls against RestEndpoint and EntityManager, joined as Main joins them.
 *
 */
class RestEndpointTest {

    private final HttpClient client = HttpClient.newHttpClient();
    private final EntityManager em = new EntityManager();
    private String base;

    @BeforeEach
    void start() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed before RestEndpoint
        // binds that same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new RestEndpoint(em, port);
        base = "http://localhost:" + port;
    }

    /**
     * Reads the whole response body as a String; get returns only the body, post only the status
     * code.
     */
    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private String get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path))).body();
    }

    private int post(String path, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body))).statusCode();
    }

    @Test
    void submarineStartsAtOrigin() throws Exception {
        assertEquals("{\"x\":0,\"y\":0}", get("/api/submarine"));
    }

    @Test
    void moveAddsOffsetsToSubmarine() throws Exception {
        // Each move adds its offsets, so two moves of (3,-1) from (0,0) give (6,-2).
        assertEquals(200, post("/api/submarine/move", "{\"x\":3,\"y\":-1}"));
        post("/api/submarine/move", "{\"x\":3,\"y\":-1}");
        assertEquals("{\"x\":6,\"y\":-2}", get("/api/submarine"));
    }

    @Test
    void sixthFishEvictsOldest() throws Exception {
        // Posts fish at x = 0 to 5; the list keeps five, so the one at x = 0 is dropped.
        for (int i = 0; i < 6; i++) {
            post("/api/fish/add", "{\"x\":" + i + ",\"y\":0}");
        }
        assertEquals("[{\"x\":1,\"y\":0},{\"x\":2,\"y\":0},{\"x\":3,\"y\":0},{\"x\":4,\"y\":0},{\"x\":5,\"y\":0}]", get("/api/fish"));
    }

    @Test
    void parallelRequestsLoseNoMoveAndKeepFiveFish() throws Exception {
        // Four threads each send 500 moves of (1,1), so the submarine must end at (2000,2000) if
        // no update is lost.
        Executors.newFixedThreadPool(4).invokeAll(Collections.nCopies(4, () -> {
            for (int i = 0; i < 500; i++) {
                post("/api/fish/add", "{\"x\":1,\"y\":1}");
                post("/api/submarine/move", "{\"x\":1,\"y\":1}");
            }
            return null;
        }));
        // Each fish is added again while the list is streamed, as a redraw streams it.
        em.fishSupplier().forEach(em::addFish);
        assertEquals(5, em.fishSupplier().count());
        assertEquals("{\"x\":2000,\"y\":2000}", get("/api/submarine"));
    }

    @Test
    void artifactIsUnsetUntilUpdated() throws Exception {
        assertEquals("{\"x\":null,\"y\":null}", get("/api/artifact"));
        post("/api/artifact/update", "{\"x\":4,\"y\":7}");
        assertEquals("{\"x\":4,\"y\":7}", get("/api/artifact"));
    }

    @Test
    void malformedBodiesAreRejectedAndChangeNothing() throws Exception {
        for (String path : new String[] {"/api/submarine/move", "/api/fish/add", "/api/artifact/update"}) {
            // A body that is not JSON yields status 500 on each of the three write paths, and the
            // GETs below show the state unchanged.
            assertEquals(500, post(path, "not json"), path);
        }
        assertEquals("{\"x\":0,\"y\":0}", get("/api/submarine"));
        assertEquals("[]", get("/api/fish"));
        assertEquals("{\"x\":null,\"y\":null}", get("/api/artifact"));
    }
}
