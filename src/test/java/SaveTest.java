/*
 * Checks that a stored game comes back whole. state joins what a save keeps into one string, save
 * and load work the pause menu's SAVE GAME and LOAD GAME, and each test compares the string from
 * before with the one after, so any field a load gets wrong shows as a string difference. Monsters
 * are frozen through scrolls[0] before a state is taken so their moves cannot change it. The quick
 * save written when the MIDlet is destroyed and a load with nothing stored are covered as well.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class SaveTest
{
    /** What a save keeps, as text, so that two states compare in one assertion. */
    private static String state(GameManager gm)
    {
        View v = gm.view;
        StringBuilder explored = new StringBuilder();
        // Of each of the 32 by 32 cells only the seen and corpse bits are kept; items are compared
        // through itemType, itemX and itemY instead.
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 32; y++)
                explored.append(v.mapItem[x][y] & 6); // seen 4, corpse 2
        byte[] walls = new byte[v.mapOne.length];
        for (int i = 0; i < walls.length; i++)
            walls[i] = (byte) (v.mapOne[i] & 1);
        return Arrays.asList(gm.gameLevel, gm.xMap, gm.yMap, gm.direction, gm.HP, gm.iAtt,
                gm.iDef, gm.iDex, Arrays.toString(gm.invItem), Arrays.toString(v.doorStatus),
                Arrays.toString(v.monsterX), Arrays.toString(v.monsterY),
                Arrays.toString(v.monsterHP), Arrays.toString(v.itemType),
                Arrays.toString(v.itemX), Arrays.toString(v.itemY), Arrays.toString(walls),
                explored, Arrays.toString(v.secretFound)).toString();
    }

    @Test
    public void loadGameRestoresWhatSaveGameStored()
    {
        GameDriver d = GameDriver.newGame();
        d.press(GameDriver.UP, 1);
        d.press(GameDriver.FIRE, 1);
        d.press(GameDriver.MODE, 1);
        d.press(GameDriver.FIRE, 1);
        d.press(GameDriver.RIGHT, 2);
        d.press(GameDriver.FIRE, 1); // helmet on
        d.press(GameDriver.MODE, 2);
        d.walkTo(25, 0);
        d.press(GameDriver.FIRE, 1); // the wall (26,15) opens
        d.walkTo(6, 0);
        d.press(GameDriver.FIRE);
        d.until("door open", () -> d.gm.view.doorStatus[d.door(6, 15)] == View.DOOR_OPEN);
        d.press(GameDriver.UP, 4); // the secret (6,12)
        d.gm.view.scrolls[0] = 127; // monsters hold still, before and after loading

        String saved = save(d);
        // Walking back and shutting the door change position and doorStatus, so a load that
        // restored nothing would fail the comparison.
        d.press(GameDriver.DOWN, 4);
        d.press(GameDriver.FIRE, 1); // the door shuts
        assertEquals(saved, load(d));
    }

    @Test
    public void loadKeepsTheCorpseOfAKilledMonster()
    {
        GameDriver d = GameDriver.newGame();
        int m = FightTest.meetMonster(d);
        for (int i = 0; i < 100 && d.gm.view.monsterAction[m] != 0; i++)
            d.press(GameDriver.FIRE, 1);
        assertTrue("corpse", (d.gm.view.mapItem[12][14] & 2) != 0);
        d.gm.view.scrolls[0] = 127; // monsters hold still
        assertEquals(save(d), load(d));
    }

    /** Saves with the pause menu's SAVE GAME and returns the state saved. */
    private static String save(GameDriver d)
    {
        d.pause();
        // The state is read while paused, so no tick can change it between reading and saving.
        String saved = state(d.gm);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.DOWN); // SAVE GAME
        d.press(GameDriver.FIRE);
        // LOAD GAME (options[2]) turning on shows a save now exists, and the menu closes once
        // saving is done.
        d.until("saved", () -> d.gm.options[2] && !d.gm.isPaused());
        return saved;
    }

    /** Loads with the pause menu's LOAD GAME and returns the state loaded. */
    private static String load(GameDriver d)
    {
        // A load builds a new View, so waiting for one other than before tells the loaded game
        // from the old one.
        View before = d.gm.view;
        d.pause();
        d.press(GameDriver.DOWN);
        d.press(GameDriver.DOWN); // LOAD GAME
        d.press(GameDriver.FIRE);
        d.until("loaded", () -> d.gm.status == 2 && d.gm.view != null && d.gm.view != before);
        GameDriver.sleep(300);
        return state(d.gm);
    }

    @Test
    public void continueResumesTheQuickSaveLeftByDestroyApp() throws Exception
    {
        GameDriver d = GameDriver.newGame();
        d.press(GameDriver.UP, 1);
        d.press(GameDriver.FIRE, 1);
        d.press(GameDriver.LEFT, 1);
        d.gm.view.scrolls[0] = 127; // monsters hold still
        String left = state(d.gm);
        // restart destroys the MIDlet as the host does, which writes the quick save, and starts it
        // again in the same emulator, so CONTINUE (options[0]) must be on.
        GameDriver again = d.restart();
        assertTrue(again.gm.options[0]);
        again.press(GameDriver.FIRE); // CONTINUE is highlighted
        again.until("play", () -> again.gm.status == 2 && again.gm.view != null);
        GameDriver.sleep(300);
        assertEquals(left, state(again.gm));
    }

    @Test
    public void loadingWithNoGameStoredFails() throws Exception
    {
        GameDriver d = GameDriver.newGame();
        d.pause();
        try
        {
            // With nothing stored, getGame must throw IllegalArgumentException with the message
            // Load failed.
            Settings.getGame(false, d.gm, d.gm.view, true);
            fail("loaded a game that was never saved");
        }
        catch (IllegalArgumentException e)
        {
            assertEquals("Load failed", e.getMessage());
        }
        // The failed load closed its store, so the settings go to their own.
        Settings.setValue(Settings.GM_LOAD, true, new StringBuffer("DUNSET"));
        // Reading back the value just written shows the settings store still works after the
        // failed load.
        assertTrue(Settings.getValue(Settings.GM_LOAD, new StringBuffer("DUNSET")));
    }
}
