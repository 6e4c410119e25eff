package xyz.allavan.shippy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Position of an entity on the screen, or an offset to move one by; either value may be null.
 *
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Coordinates {
    /**
     * The one mapper that every request body is read and written with.
     */
    @Getter
    private static final ObjectMapper mapper = new ObjectMapper();

    private Integer x;
    private Integer y;

    /**
     * @return Whether both values are set, so the position can be drawn.
     */
    @JsonIgnore
    public boolean isValid() {
        return x != null && y != null;
    }

    /**
     * Move this position in place.
     * @param offsets Offsets to add to x and y.
     */
    public void applyOffset(Coordinates offsets) {
        x += offsets.getX();
        y += offsets.getY();
    }
}
