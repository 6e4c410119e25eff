/*
 * Builds one shared entity manager, then starts the terminal renderer and the HTTP API over it.
 */
package xyz.allavan.shippy;

import lombok.val;

/**
 * Application main.
 *
 */
public class Main {

    public static void main( String[] args ) {
        val em = new EntityManager();
        new Compositor(em::fishSupplier, em::submarineSupplier, em::starSupplier, "/dev/ttyAMA0");
        new RestEndpoint(em, 80);
    }
}
