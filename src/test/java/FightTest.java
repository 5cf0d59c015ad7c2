/*
 * Plays fights in the room behind door (12,15): meetMonster walks there, opens the door, steps
 * into the doorway and waits until a live monster stands in the cell beyond. The tests then strike
 * with FIRE or set HP directly, reading monster and player state from View and GameManager.
 * SaveTest also calls meetMonster to get a killed monster.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest
{
    /** Opens the monster room's door (12,15), steps into the doorway and waits for a monster. */
    static int meetMonster(GameDriver d)
    {
        d.walkTo(12, 0);
        d.press(GameDriver.FIRE);
        d.until("door open", () -> d.gm.view.doorStatus[d.door(12, 15)] == View.DOOR_OPEN);
        d.press(GameDriver.UP, 1);
        d.until("a monster ahead", () -> monsterAhead(d) >= 0);
        return monsterAhead(d);
    }

    private static int monsterAhead(GameDriver d)
    {
        // The low bits kept by MON_AND hold one plus the monster's index, so an empty cell gives
        // -1.
        int m = (d.gm.view.mapMonster[12][14] & View.MON_AND) - 1;
        // A monsterAction of 0 marks a dead monster, so a corpse on the cell also counts as no
        // monster.
        return m >= 0 && d.gm.view.monsterAction[m] != 0 ? m : -1;
    }

    @Test
    public void monstersChaseAndStrikeAndAKilledOneLeavesACorpseAndItsItem()
    {
        GameDriver d = GameDriver.newGame();
        int m = meetMonster(d);
        View v = d.gm.view;
        d.until("a strike", () -> d.gm.showBlood[0][1] > 0);
        d.press(GameDriver.UP, 1);
        assertEquals("the monster blocks the way", 15, d.gm.yMap);

        boolean hit = false;
        // Hits are rolled, so FIRE is pressed up to 100 times until the monster dies; each press
        // that lowers its HP without killing it must set iHit to the loss and iRecovery from 1 to
        // iDex.
        for (int i = 0; i < 100 && v.monsterAction[m] != 0; i++)
        {
            int hp = v.monsterHP[m];
            d.press(GameDriver.FIRE, 1);
            if (v.monsterAction[m] != 0 && v.monsterHP[m] < hp)
            {
                hit = true;
                assertEquals(hp - v.monsterHP[m], d.gm.iHit);
                assertTrue(d.gm.iRecovery > 0 && d.gm.iRecovery <= d.gm.iDex);
            }
        }
        assertEquals("killed", 0, v.monsterAction[m]);
        // The killing blow ends the loop without the check, so iHit covers a monster killed by its
        // first hit.
        assertTrue("damage dealt before the kill", hit || d.gm.iHit > 0);
        assertTrue("corpse", (v.mapItem[12][14] & 2) != 0);
        // The monster's item is dropped on its cell (12,14), where bit 1 of mapItem then marks an
        // item.
        int item = v.monsterItem[m];
        assertEquals(12, v.itemX[item]);
        assertEquals(14, v.itemY[item]);
        assertTrue((v.mapItem[12][14] & 1) != 0);
    }

    @Test
    public void hpBelowZeroPlaysTheFallingBarsAndWithdrawsContinue() throws Exception
    {
        GameDriver d = GameDriver.newGame();
        d.pause();
        d.softKey();
        d.until("play", () -> !d.gm.isPaused());
        meetMonster(d);
        d.gm.HP = 0;
        // Status 4 with itemType[0] above 1 shows the falling bars running, before the game
        // returns to the paused title menu.
        d.until("falling bars", () -> d.gm.status == 4 && d.gm.view != null && d.gm.view.itemType[0] > 1);
        d.until("title menu", () -> d.gm.status == 0 && d.gm.isPaused());
        // After death CONTINUE (options[0]) is off and no quick save is stored under GM_CONT.
        assertFalse(d.gm.options[0]);
        assertFalse(Settings.getValue(Settings.GM_CONT, new StringBuffer("DUNSET")));
    }
}
