package xyz.allavan.shippy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Entity manager, stores all important entities and does any logical transformations on them.
 *
 */
public class EntityManager {

    /**
     * Streamed by redraws while requests add to it, so each stream reads a snapshot.
     */
    private final List<Coordinates> fishes = new CopyOnWriteArrayList<>();
    /**
     * This one instance is changed in place by applyOffset and never replaced.
     */
    private final Coordinates submarine = new Coordinates(0, 0);
    /**
     * Holds null coordinates until the first update.
     */
    private Coordinates star = new Coordinates(null, null);

    public synchronized void moveSubmarine(Coordinates offsets) {
        submarine.applyOffset(offsets);
    }

    public synchronized void addFish(Coordinates coordinates) {
        // At most five fish are kept, and the oldest is evicted first.
        if (fishes.size() == 5) {
            fishes.remove(0);
        }
        fishes.add(coordinates);
    }

    public void updateArtifact(Coordinates coordinates) {
        star = coordinates;
    }

    public Stream<Coordinates> fishSupplier() {
        return fishes.stream();
    }

    public Stream<Coordinates> submarineSupplier() {
        return Stream.of(submarine);
    }

    public Stream<Coordinates> starSupplier() {
        return Stream.of(star);
    }
}
