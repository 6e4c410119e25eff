package xyz.allavan.shippy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What Compositor draws for EntityManager's entities, joined as Main joins them, read back from a file
 * used as the terminal device (with no answer to its size query Lanterna takes 80x24).
 * Needs a controlling terminal, as Lanterna runs stty on /dev/tty.
 *
 */
class CompositorTest {

    private static final Pattern OUTPUT = Pattern.compile("\u001b\\[([?\\d;]*)([A-Za-z])|(.)", Pattern.DOTALL);

    /**
     * Start a compositor on a file, let the entities be changed, and read the screen after the next redraw.
     * @return Each written cell as its SGR colour code and glyph (e.g. "34>"), by row and column.
     */
    private static String[][] draw(Consumer<EntityManager> change) throws Exception {
        Path device = Files.createTempFile("ttyAMA0", null);
        EntityManager em = new EntityManager();
        new Compositor(em::fishSupplier, em::submarineSupplier, em::starSupplier, device.toString());
        change.accept(em);
        // Redraws come every second from construction on: read between two of them.
        Thread.sleep(1500);
        String[][] cells = new String[24][80];
        int row = 0;
        int col = 0;
        String colour = "39";
        Matcher m = OUTPUT.matcher(Files.readString(device));
        while (m.find()) {
            if (m.group(3) != null) {
                if (row < 24 && col < 80) {
                    cells[row][col] = colour + m.group(3);
                }
                col++;
            } else if (m.group(2).equals("H")) {
                String[] at = m.group(1).split(";");
                row = Integer.parseInt(at[0]) - 1;
                col = Integer.parseInt(at[1]) - 1;
            } else if (m.group(2).equals("m")) {
                colour = m.group(1);
            } else if (m.group(0).equals("\u001b[2J")) {
                cells = new String[24][80];
            }
        }
        return cells;
    }

    private static String text(String[][] cells, int x, int y, int length) {
        return String.join("", Arrays.copyOfRange(cells[y], x, x + length));
    }

    @Test
    void drawsEntitiesInTheirColoursAtTheirCoordinates() throws Exception {
        String[][] cells = draw(em -> {
            em.addFish(new Coordinates(2, 1));
            em.addFish(new Coordinates(40, 10));
            em.updateArtifact(new Coordinates(3, 1));
            em.moveSubmarine(new Coordinates(20, 5));
        });
        // The artifact is drawn over the first fish.
        assertEquals("34>31*34>", text(cells, 2, 1, 3));
        assertEquals("34>34<34>", text(cells, 40, 10, 3));
        assertEquals("32 32 32 32_32|32_", text(cells, 20, 5, 6));
        assertEquals("32<32=32=32=32=32=32>", text(cells, 20, 6, 7));
    }

    @Test
    void clipsOffScreenCellsAndSkipsUnsetCoordinates() throws Exception {
        String[][] cells = draw(em -> {
            em.moveSubmarine(new Coordinates(-3, -1));
            em.addFish(new Coordinates(78, 23));
            em.addFish(new Coordinates(null, 3));
            em.updateArtifact(new Coordinates(5, null));
        });
        assertEquals("32=32=32=32>", text(cells, 0, 0, 4));
        assertEquals("34>34<", text(cells, 78, 23, 2));
        assertEquals(6, Arrays.stream(cells).flatMap(Arrays::stream).filter(Objects::nonNull).count());
    }
}
