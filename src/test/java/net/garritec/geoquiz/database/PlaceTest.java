/*
 * Checks that Place equality rests on the id alone. The same id with another name and latitude is
 * equal, another id with the same name is not, and equals(null) returns false.
 */
package net.garritec.geoquiz.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PlaceTest {

    /**
     * Fills only the id and the name, the two fields these checks vary.
     */
    private static Place place(int id, String name) {
        Place place = new Place();
        place.setPlaceId(id);
        place.setPlaceName(name);
        return place;
    }

    @Test
    public void placesAreEqualByIdAlone() {
        Place paris = place(2988507, "Paris");
        Place renamed = place(2988507, "Lutetia");
        renamed.setLat(1);

        assertEquals(paris, renamed);
        assertNotEquals(paris, place(2643743, "Paris"));
        assertFalse(paris.equals(null));
    }
}
