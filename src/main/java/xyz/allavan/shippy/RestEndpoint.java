/*
 * Exposes the shared entity manager over HTTP with Javalin. GET routes serialize the current
 * submarine, fish and artifact coordinates as JSON, and POST routes parse a JSON body into
 * Coordinates and pass it to the manager. All routes are registered before start binds the server.
 */
package xyz.allavan.shippy;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.javalin.Javalin;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RESTful endpoint.
 *
 */
public class RestEndpoint {

    private static final Logger log = LoggerFactory.getLogger(RestEndpoint.class);

    /**
     * Initialize RESTful endpoint.
     * @param port The port to bind to.
     * @param manager Entity manager to manipulate.
     */
    public RestEndpoint(EntityManager manager, int port) {
        // Responses default to JSON, so handlers only set the body string.
        Javalin javalin = Javalin.create(c -> {
            c.defaultContentType = "application/json";
            c.showJavalinBanner = false;
        });

        javalin.get("/api/submarine", context -> {
            context.result(
                    Coordinates.getMapper().writeValueAsString(manager.submarineSupplier().findAny().orElse(null))
            );
        });

        // Collecting into a list makes the mapper write a JSON array of the current fish, at most
        // five since the manager drops the oldest.
        javalin.get("/api/fish", context -> {
            context.result(
                    Coordinates.getMapper().writeValueAsString(
                            manager.fishSupplier().collect(Collectors.toList())
                    )
            );
        });

        javalin.get("/api/artifact", context -> {
            context.result(
                    manager.starSupplier()
                            .map(c -> {
                                // The checked serialization exception is caught here because a
                                // stream map function cannot throw it; a failure is logged and
                                // falls back to an empty object.
                                try {
                                    return Coordinates.getMapper().writeValueAsString(c);
                                }catch (JsonProcessingException e) {
                                    log.warn("Failed to serialize artifact position", e);
                                    return "{}";
                                }
                            })
                            .findAny()
                            .orElse("{}")
            );
        });

        javalin.post("/api/submarine/move", context -> {
            // Parse failures from readValue are not caught here and propagate out of the handler
            // to Javalin.
            Coordinates coordinates = Coordinates.getMapper().readValue(context.body(), Coordinates.class);
            manager.moveSubmarine(coordinates);
        });

        javalin.post("/api/fish/add", context -> {
            Coordinates coordinates = Coordinates.getMapper().readValue(context.body(), Coordinates.class);
            manager.addFish(coordinates);
        });

        javalin.post("/api/artifact/update", context -> {
            Coordinates coordinates = Coordinates.getMapper().readValue(context.body(), Coordinates.class);
            manager.updateArtifact(coordinates);
        });

        javalin.start("0.0.0.0", port);
    }
}
