/*
 * Walks and turns the player on map 1 and checks both game state (xMap, yMap, direction,
 * compassDirec, status) and pixels of the emulator's screen read through GameDriver.pixel. Screen
 * checks poll with until, because a frame is drawn some time after a key is read. The last test
 * starts a 96 by 65 screen to check where the compact layout puts the view, HP bar, inventory and
 * map.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExploreTest
{
    /**
     * RGB values without alpha, as GameDriver.pixel returns them: the map marker alternates BLUE
     * and PALE_GREEN, YELLOW is the HP bar and SLOT an inventory slot.
     */
    private static final int BLUE = 0x0000FF, PALE_GREEN = 0xACD373, YELLOW = 0xFFFF00,
            SLOT = 0x95C0A2;

    @Test
    public void movesAndTurnsAreBlockedByWallsAndClosedDoors()
    {
        GameDriver d = GameDriver.newGame();
        d.press(GameDriver.UP, 1);
        // Level 1 starts at (2,16) facing east, so one UP reaches x 3, and of the three DOWNs two
        // step back to x 1 and the third meets the rock.
        assertEquals(3, d.gm.xMap);
        d.press(GameDriver.DOWN, 3);
        assertEquals("rock at x 0", 1, d.gm.xMap);
        d.press(GameDriver.SIDE_LEFT, 1);
        d.press(GameDriver.SIDE_RIGHT, 1);
        // Whether each side step is taken or blocked, the left and right pair must end on row 16.
        assertEquals(16, d.gm.yMap);
        d.press(GameDriver.LEFT, 1);
        // LEFT from east (1) turns to direction 0, the way of falling y.
        assertEquals(0, d.gm.direction);
        d.until("compass", () -> d.gm.compassDirec == 0);
        // Straight ahead the view shows the wall texture, gfx 1.
        assertEquals(1, d.gm.view.startEndZ[60][3]);
        assertNotEquals(0, GameDriver.pixel(64, 44));

        d.walkTo(6, 0);
        d.press(GameDriver.UP, 1);
        assertEquals("closed door (6,15)", 16, d.gm.yMap);
        d.press(GameDriver.SIDE_RIGHT, 1);
        assertEquals(7, d.gm.xMap);
        d.press(GameDriver.RIGHT, 1);
        assertEquals(1, d.gm.direction);
        d.until("compass", () -> d.gm.compassDirec == 1);
    }

    @Test
    public void mapShowsTheCellsSeenWithABlinkingMarker()
    {
        GameDriver d = GameDriver.newGame();
        d.press(GameDriver.UP, 1);
        d.press(GameDriver.MODE, 2);
        // MODE steps from play (status 2) to the inventory (3) and then the map (7); one more
        // press returns to play.
        assertEquals(7, d.gm.status);
        // Bit 4 of mapItem marks a cell as seen: (6,16) on the walked corridor is, the far (20,12)
        // is not.
        assertTrue((d.gm.view.mapItem[6][16] & 4) != 0);
        assertTrue((d.gm.view.mapItem[20][12] & 4) == 0);
        // The map starts 42 pixels right and 8 down of the view at (4,4), two pixels a cell.
        d.until("marker blue", () -> GameDriver.pixel(52, 44) == BLUE);
        // Waiting for blue and then green shows the marker blinks, not only that it is drawn.
        d.until("marker green", () -> GameDriver.pixel(52, 44) == PALE_GREEN);
        d.press(GameDriver.MODE, 1);
        assertEquals(2, d.gm.status);
    }

    @Test
    public void compactScreenLaysOutViewHpBarInventoryAndMap()
    {
        GameDriver d = GameDriver.start("96", "65");
        d.press(GameDriver.FIRE);
        d.until("story", () -> d.gm.status == 5);
        d.press(GameDriver.FIRE);
        d.until("level 1", () -> d.gm.status == 2);
        assertEquals(96, d.gm.view.xSize);
        assertEquals(70, d.gm.view.ySize);
        // The view is 96 by 70 placed at y -5, so on the 65-pixel-high screen it starts above the
        // top edge.
        assertEquals(-5, d.gm.view.yLoc);
        d.until("HP bar", () -> GameDriver.pixel(1, 16) == YELLOW);
        d.press(GameDriver.RIGHT, 1);
        d.until("compass", () -> d.gm.compassDirec == 2);
        d.press(GameDriver.MODE, 1);
        d.until("inventory", () -> GameDriver.pixel(8, 8) == SLOT);
        d.press(GameDriver.MODE, 1);
        d.until("map marker", () -> GameDriver.pixel(28, 32) == BLUE);
    }
}
