package xyz.allavan.shippy;

import com.google.common.io.Resources;
import com.googlecode.lanterna.TextCharacter;
import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.screen.Screen;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.DefaultTerminalFactory;
import com.googlecode.lanterna.terminal.Terminal;

import lombok.SneakyThrows;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Entity compositor, responsible for displaying entities (e.g. submarine, fish, etc.) on the screen.
 *
 */
public class Compositor {
    /**
     * One scheduler thread, so redraws never overlap each other and run off the caller's thread.
     */
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1);
    private final char[][] fishMatrix;
    private final char[][] submarineMatrix;
    private final char[][] starMatrix;
    private final Supplier<Stream<Coordinates>> fishSupplier;
    private final Supplier<Stream<Coordinates>> submarineSupplier;
    private final Supplier<Stream<Coordinates>> starSupplier;
    private final Terminal terminal;
    private final Screen screen;

    /**
     * Create a compositor,
     * @param fishSupplier Supplier of fish coordinates.
     * @param submarineSupplier Supplier of submarine coordinates.
     * @param starSupplier Supplier of artifact coordinates.
     * @param terminalDescriptor Path to TTY device (for example /dev/ttyAMA0).
     */
    @SneakyThrows
    public Compositor(Supplier<Stream<Coordinates>> fishSupplier, Supplier<Stream<Coordinates>> submarineSupplier, Supplier<Stream<Coordinates>> starSupplier, String terminalDescriptor) {
        this.fishSupplier = fishSupplier;
        this.submarineSupplier = submarineSupplier;
        this.starSupplier = starSupplier;

        // A sprite whose file fails to read becomes an empty matrix and draws nothing.
        this.fishMatrix = readResourceFile("fish.txt");
        this.submarineMatrix = readResourceFile("submarine.txt");
        this.starMatrix = readResourceFile("star.txt");

        terminal = new DefaultTerminalFactory(
                new FileOutputStream(terminalDescriptor),
                new FileInputStream(terminalDescriptor),
                Charset.defaultCharset()).createTerminal();
        terminal.setCursorVisible(false);
        screen = new TerminalScreen(terminal);
        screen.startScreen();
        screen.refresh();
        // The first redraw comes one second after construction, then one every second. If a redraw
        // throws, the executor cancels all later runs and the display stops updating.
        timer.scheduleAtFixedRate(this::redraw, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Repaint all entities.
     */
    @SneakyThrows
    void redraw() {
        int width = screen.getTerminalSize().getColumns();
        int height = screen.getTerminalSize().getRows();
        // Clearing first keeps moved entities from leaving old copies behind.
        screen.clear();
        // Later draws overwrite earlier ones, so the submarine shows over the star and the star
        // shows over fish.
        drawEntity(height, width, fishSupplier, fishMatrix, TextColor.ANSI.BLUE);
        drawEntity(height, width, starSupplier, starMatrix, TextColor.ANSI.RED);
        drawEntity(height, width, submarineSupplier, submarineMatrix, TextColor.ANSI.GREEN);
        screen.refresh();
    }

    /**
     * Draw an entity on the screen.
     * @param height Height of the screen in characters.
     * @param width Width of the screen in characters.
     * @param supplier Supplier of position coordinates.
     * @param matrix Matrix that defines object shape.
     * @param color Color to draw object with.
     */
    void drawEntity(int height, int width, Supplier<Stream<Coordinates>> supplier, char[][] matrix, TextColor color) {
        // The supplier is called on every pass because a stream can be consumed only once.
        supplier.get()
                .filter(Coordinates::isValid)
                .forEach(crd -> {
                    for (int i = 0; i < matrix.length; i++) {
                        for (int j = 0; j < matrix[i].length; j++) {
                            // The sprite's top-left cell sits at the coordinates. With crd (10,
                            // 3), row 1 column 2 lands at x 12, y 4.
                            int x = j + crd.getX();
                            int y = i + crd.getY();
                            // Cells are clipped one by one, so a sprite partly off screen, even at
                            // negative coordinates, still shows its visible part.
                            if (0 <= x && x < width && 0 <= y && y < height) {
                                // Blank sprite cells are written too, hiding whatever lies beneath
                                // them.
                                screen.setCharacter(x, y, new TextCharacter(matrix[i][j], color, TextColor.ANSI.DEFAULT));
                            }
                        }
                    }
                });
    }

    /**
     * Read a sprite matrix from a text file located in resources.
     * @param res Path to resource.
     * @return Read sprite as char matrix.
     */
    private static char[][] readResourceFile(String res) {
        try {
            URL sourceUrl = Resources.getResource(res);
            return Arrays.stream(
                            Resources.toString(sourceUrl, StandardCharsets.UTF_8).split("\n")
                    )
                    .map(l -> l.replaceAll("\n", ""))
                    .filter(s -> !s.isEmpty())
                    .map(String::toCharArray)
                    .toArray(char[][]::new);
        } catch (IOException e) {
            return new char[0][0];
        }
    }
}
