/*
 * Follows a game through its levels. The first test compares the story the game loaded with the
 * /1.txt resource and checks scrolling by counting white pixels on screen. The second takes the
 * items of (3,16), walks to each map's end cell, and passes the stories of levels 2 to 5 until the
 * title menu returns; levels 3 to 5 each need a door opened with throughTheDoor on the way.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class LevelTest
{
    /**
     * Directions as GameManager.direction holds them; WHITE is the story text colour that the
     * pixel counts look for.
     */
    private static final int EAST = 1, WEST = 3, WHITE = 0xFFFFFF;

    @Test
    public void newGameTellsLevelOnesStoryWhichScrollsAndEndsOnFire() throws Exception
    {
        GameDriver d = GameDriver.start();
        d.press(GameDriver.FIRE);
        d.until("story", () -> d.gm.status == 5 && d.gm.bStory != null);
        byte[] text = new byte[20];
        // Only the first 20 bytes are compared, enough to show bStory holds level 1's text.
        new DataInputStream(getClass().getResourceAsStream("/1.txt")).readFully(text);
        for (int i = 0; i < text.length; i++)
            assertEquals(text[i], d.gm.bStory[i]);
        d.until("text shown", () -> GameDriver.pixels(WHITE) > 0);
        // Twelve DOWNs scroll every line off screen, leaving no white pixel, and twelve UPs bring
        // the text back.
        d.press(GameDriver.DOWN, 12);
        d.until("scrolled past the end", () -> GameDriver.pixels(WHITE) == 0);
        d.press(GameDriver.UP, 12);
        d.until("scrolled back", () -> GameDriver.pixels(WHITE) > 0);
        d.press(GameDriver.FIRE);
        d.until("level 1", () -> d.gm.status == 2);
        assertEquals(1, d.gm.gameLevel);
        assertEquals(2, d.gm.xMap);
        assertEquals(16, d.gm.yMap);
        assertEquals(EAST, d.gm.direction);
    }

    @Test
    public void endCellsLeadThroughFiveLevelsWithTheCarriedItemsBackToTheTitle() throws Exception
    {
        GameDriver d = GameDriver.newGame();
        d.press(GameDriver.UP, 1);
        d.press(GameDriver.FIRE, 1); // eight items, the crystal key in slot 6
        d.walkTo(28, EAST);
        d.until("level complete", () -> d.gm.status == 6);
        assertEquals(2, d.gm.view.totSecret);
        nextLevel(d, 2);
        assertTrue("quick save", Settings.getValue(Settings.GM_CONT, new StringBuffer("DUNSET")));
        // Level 2 starts at x 27 facing west, so its end lies the other way, at x 1.
        assertEquals(27, d.gm.xMap);
        assertEquals(WEST, d.gm.direction);
        // The carried items become items 32 to 39 of the new level, so a pack slot holds 33 plus
        // the slot, one more than the item's index; slot 6, the crystal key, is not carried over
        // and is left empty with type 0.
        byte[] types = {1, 9, 17, 25, 33, 41, 0, 65};
        for (int slot = 0; slot < 8; slot++)
        {
            assertEquals(types[slot] == 0 ? 0 : 33 + slot, d.gm.invItem[slot]);
            assertEquals(types[slot], d.gm.view.itemType[32 + slot]);
        }
        d.walkTo(1, WEST);
        nextLevel(d, 3);
        throughTheDoor(d, 6, EAST, 9);
        nextLevel(d, 4);
        throughTheDoor(d, 8, WEST, 2);
        nextLevel(d, 5);
        throughTheDoor(d, 6, EAST, 9);
        // Ending level 5 leads to the paused title menu instead of another story.
        d.until("title menu", () -> d.gm.status == 0 && d.gm.isPaused());
    }

    private static void nextLevel(GameDriver d, int level)
    {
        // Each end cell gives status 6, then the next level's story (status 5), which FIRE ends to
        // start play (status 2).
        d.until("story of level " + level, () -> d.gm.status == 5 && d.gm.gameLevel == level);
        d.press(GameDriver.FIRE);
        d.until("level " + level, () -> d.gm.status == 2);
    }

    /** Maps 2 and 3: a door at (7,16) stands between start and end. */
    private static void throughTheDoor(GameDriver d, int x, int direction, int endX)
    {
        d.walkTo(x, direction);
        d.press(GameDriver.FIRE);
        d.until("door open", () -> d.gm.view.doorStatus[d.door(7, 16)] == View.DOOR_OPEN);
        d.walkTo(endX, direction);
    }
}
