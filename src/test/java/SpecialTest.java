/*
 * Plays map 1 through GameDriver to check its specials: wall switches, key sockets, and floor pads
 * that open, relock or flip doors and walls, plus one pad that turns the player. Most tests walk
 * to a corridor x with a facing, act with press, and wait with until when a door's state settles
 * after the key press. padRules pauses the game and calls View.checkMap and doorUpdate itself, so
 * the doorStatus values it expects come from those calls alone. Some tests write View arrays
 * directly to add a socket, change a pad's type or give the pack a second key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Map 1's specials: a switch on the corridor's south wall at x 17 unlocks door (18,15), a socket
 * there at x 21 (code 1) opens door (22,15), and a switch on its north wall at x 25 opens the
 * wall (26,15). Pads off the corridor: (8,18) opens door (8,20), (14,17) and (14,19) open door
 * (14,18) and relock it, (20,17) flips the wall (21,18) and (24,18) turns the player.
 */
public class SpecialTest
{
    /**
     * Facings as walkTo takes them and as gm.direction reports them.
     */
    private static final int NORTH = 0, EAST = 1, SOUTH = 2;

    /**
     * The socket tests rely on the crystal key, picked up one step forward from the start, sitting
     * in slot 6.
     */
    private static GameDriver withTheKey()
    {
        GameDriver d = GameDriver.newGame();
        d.press(GameDriver.UP, 1);
        d.press(GameDriver.FIRE, 1); // the crystal key goes to slot 6
        return d;
    }

    private static boolean open(View v, int x, int y)
    {
        // Bit 0 of a mapOne cell marks it open; cells run 32 to a row, so (26,15) reads index 26 +
        // 15 * 32 = 506.
        return (v.mapOne[x + (y << 5)] & 1) != 0;
    }

    @Test
    public void aKeyInTheSocketOpensItsDoorAndSwitchesOpenDoorsAndWalls()
    {
        GameDriver d = withTheKey();
        View v = d.gm.view;
        d.walkTo(21, SOUTH);
        d.press(GameDriver.FIRE, 1);
        assertEquals(0, d.gm.invItem[6]);
        d.until("socket door open", () -> v.doorStatus[d.door(22, 15)] == View.DOOR_OPEN);
        // A second FIRE at the same socket takes the key back into slot 6 and returns the socket's
        // specType to 1.
        d.press(GameDriver.FIRE, 1);
        assertEquals("the key taken back", 7, d.gm.invItem[6]);
        assertEquals(1, v.specType[1]);

        d.walkTo(17, SOUTH);
        d.press(GameDriver.FIRE, 1);
        assertEquals(Dictionary.TEXT_STRANGE_NOISE, d.gm.showText);
        d.until("switched door open", () -> v.doorStatus[d.door(18, 15)] == View.DOOR_OPEN);

        d.walkTo(25, NORTH);
        d.press(GameDriver.FIRE, 1);
        assertTrue(open(v, 26, 15));
        d.walkTo(26, NORTH);
        // Two steps north cross the opened wall at y 15 into row 14.
        d.press(GameDriver.UP, 2);
        assertEquals(14, d.gm.yMap);
    }

    @Test
    public void takingAKeyBackNeedsAFreePackSlot()
    {
        GameDriver d = withTheKey();
        d.walkTo(21, SOUTH);
        d.press(GameDriver.FIRE, 1);
        d.walkTo(3, EAST);
        d.press(GameDriver.FIRE, 1); // the boots fill the pack
        d.walkTo(21, SOUTH);
        // With no free slot the socket keeps the key, so its specType stays 2, as it was after the
        // key went in.
        d.press(GameDriver.FIRE, 1);
        assertEquals(Dictionary.TEXT_INVENTORY_FULL, d.gm.showText);
        assertEquals("the socket keeps the key", 2, d.gm.view.specType[1]);
    }

    @Test
    public void socketsOfAGroupOpenTheDoorOfTheirSummedCode()
    {
        GameDriver d = withTheKey();
        View v = d.gm.view;
        int door = d.door(22, 15);
        // With door code 3, neither socket's code opens the door alone; only their sum, 1 + 2,
        // does.
        v.doorCode[door] = 3;
        // A second socket of group 31, code 2, on the corridor's north wall at x 20.
        v.specType[5] = 1;
        v.specX[5] = 20;
        v.specY[5] = 16;
        // The group number goes in specWallX; 31 groups this socket with the map's own socket so
        // that their codes add.
        v.specWallX[5] = 31;
        v.specCode[5] = 2;
        v.mapBlocks[20][16] += 6 << 12;

        d.walkTo(21, SOUTH);
        d.press(GameDriver.FIRE, 1);
        assertEquals("code 1 alone", View.DOOR_LOCKED, v.doorStatus[door]);
        // The test pairs itemType[40] with the invItem value 41, making the pack's slot 6 hold a
        // second key of type 49.
        v.itemType[40] = 49; // a second crystal key
        d.gm.invItem[6] = 41;
        d.walkTo(20, NORTH);
        d.press(GameDriver.FIRE, 1);
        assertEquals(3, v.specType[5]);
        d.until("codes 1 and 2 open code 3", () -> v.doorStatus[door] == View.DOOR_OPEN);
        d.press(GameDriver.FIRE, 1);
        assertEquals(1, v.specType[5]);
        // The wait lets any relock started by taking the key back show in doorStatus before the
        // check.
        GameDriver.sleep(300);
        assertEquals("taking a key back does not relock", View.DOOR_OPEN, v.doorStatus[door]);
    }

    @Test
    public void padsOpenDoorsRelockThemFlipWallsAndTurnThePlayer()
    {
        GameDriver d = GameDriver.newGame();
        View v = d.gm.view;
        d.walkTo(8, SOUTH);
        // Facing south from the corridor, two steps forward land on the pad at (8,18).
        d.press(GameDriver.UP, 2);
        d.until("pad 0 door open", () -> v.doorStatus[d.door(8, 20)] == View.DOOR_OPEN);

        d.press(GameDriver.DOWN, 2);
        d.walkTo(14, SOUTH);
        d.press(GameDriver.UP, 1);
        int door = d.door(14, 18);
        d.until("pad 1 door open", () -> v.doorStatus[door] == View.DOOR_OPEN);
        // Stepping back off pad (14,17) is what starts the relock.
        d.press(GameDriver.DOWN, 1);
        d.until("relocked", () -> v.doorStatus[door] == View.DOOR_LOCKED);

        d.walkTo(20, SOUTH);
        // Two steps cross pad (20,17); the return trip crosses it again and flips the wall back.
        d.press(GameDriver.UP, 2);
        assertTrue("opened on entry, left open on leaving", open(v, 21, 18));
        d.press(GameDriver.DOWN, 2);
        assertFalse("closed on the next entry", open(v, 21, 18));

        d.walkTo(24, SOUTH);
        d.press(GameDriver.UP, 2);
        assertEquals(18, d.gm.yMap);
        assertEquals(EAST, d.gm.direction);
        assertEquals(Dictionary.TEXT_DIZZY, d.gm.showText);
    }

    @Test
    public void padRules()
    {
        GameDriver d = GameDriver.newGame();
        d.pause();
        View v = d.gm.view;
        int door = d.door(14, 18);
        // Here true passes as an entry onto the cell and false as a leaving of it.
        v.checkMap(14, 17, true);
        assertEquals(0x18, v.doorStatus[door]);
        v.doorStatus[door] = View.DOOR_OPEN;
        v.checkMap(14, 17, false);
        assertEquals(0x20, v.doorStatus[door]);
        v.doorUpdate();
        v.checkMap(14, 19, true);
        assertEquals("a relocking door turns round", 0x11, v.doorStatus[door]);

        v.padType[1] = 3; // (20,17) as a hole: open while it is stood on
        v.checkMap(20, 17, true);
        assertTrue(open(v, 21, 18));
        v.checkMap(20, 17, false);
        assertFalse(open(v, 21, 18));

        int pad0door = d.door(8, 20);
        // An item on pad 0's cell makes checkMap return true, yet the pad leaves its door locked.
        v.dropItem(8, 18, 0, false);
        assertTrue("an item on a pad", v.checkMap(8, 18, true));
        assertEquals(View.DOOR_LOCKED, v.doorStatus[pad0door]);
    }

    @Test
    public void aSecretCellSaysSecretFound()
    {
        GameDriver d = GameDriver.newGame();
        d.walkTo(6, NORTH);
        // One FIRE facing north at x 6 opens door (6,15); four steps north then reach row 12 and
        // its secret cell.
        d.press(GameDriver.FIRE);
        d.until("door open", () -> d.gm.view.doorStatus[d.door(6, 15)] == View.DOOR_OPEN);
        d.press(GameDriver.UP, 4);
        assertEquals(12, d.gm.yMap);
        assertEquals(1, d.gm.view.secretFound[0]);
        assertEquals(Dictionary.TEXT_SECRET_FOUND, d.gm.showText);
    }
}
