import static org.junit.Assert.*;

import org.junit.Test;

/**
 * After picking up (3,16) the pack holds helmet, sword, shield, armour, ring, rations, crystal key
 * and a health potion in slots 0 to 7. The cursor starts on slot 0; RIGHT walks 0, 1, 8, 9 and
 * UP and DOWN move two slots.
 */
public class InventoryTest
{
    private static GameDriver pickUp()
    {
        GameDriver d = GameDriver.newGame();
        d.press(GameDriver.UP, 1);
        d.press(GameDriver.FIRE, 1);
        return d;
    }

    @Test
    public void fireOnACellTakesWhatFitsThePackAndLeavesTheRest()
    {
        GameDriver d = pickUp();
        View v = d.gm.view;
        for (int slot = 0; slot < 8; slot++)
        {
            assertEquals(slot + 1, d.gm.invItem[slot]);
            assertEquals(65, v.itemX[slot]);
        }
        assertEquals("the boots stay", 3, v.itemX[8]);
        assertTrue((v.mapItem[3][16] & 1) != 0);
    }

    @Test
    public void equippingTheHelmetRaisesDefenceAndTakingItOffLowersIt()
    {
        GameDriver d = pickUp();
        d.press(GameDriver.MODE, 1);
        assertEquals(3, d.gm.status);
        d.press(GameDriver.FIRE, 1);
        d.press(GameDriver.RIGHT, 2);
        d.press(GameDriver.FIRE, 1);
        assertEquals(1, d.gm.invItem[8]);
        assertEquals(6, d.gm.iDef);
        assertEquals(11, d.gm.iDex);
        d.press(GameDriver.FIRE, 1);
        d.press(GameDriver.LEFT, 2);
        d.press(GameDriver.FIRE, 1);
        assertEquals(1, d.gm.invItem[0]);
        assertEquals(5, d.gm.iDef);
        assertEquals(10, d.gm.iDex);
    }

    @Test
    public void slotsTakeOnlyTheirKindsRationsHealAndFireTwiceDrops()
    {
        GameDriver d = pickUp();
        GameManager gm = d.gm;
        d.press(GameDriver.MODE, 1);
        d.press(GameDriver.RIGHT, 1);
        d.press(GameDriver.FIRE, 1); // sword
        d.press(GameDriver.RIGHT, 1);
        d.press(GameDriver.FIRE, 1); // not on the helmet's slot 8
        assertEquals(0, gm.invItem[8]);
        assertEquals(2, gm.invItem[1]);
        d.press(GameDriver.DOWN, 2);
        d.press(GameDriver.FIRE, 1); // but in the hand, slot 12
        assertEquals(2, gm.invItem[12]);
        assertEquals(10, gm.iAtt);
        assertEquals(12, gm.iDex);

        d.press(GameDriver.LEFT, 1);
        d.press(GameDriver.FIRE, 1); // rations from slot 5
        d.press(GameDriver.UP, 2);
        d.press(GameDriver.RIGHT, 2);
        d.press(GameDriver.FIRE, 1); // eaten on slot 9
        assertEquals(0, gm.invItem[5]);
        assertEquals(42, gm.HP);

        d.press(GameDriver.LEFT, 3);
        d.press(GameDriver.DOWN, 3);
        d.press(GameDriver.FIRE, 1); // crystal key from slot 6
        d.press(GameDriver.RIGHT, 2);
        d.press(GameDriver.FIRE, 1); // fits no equipment slot
        assertEquals(0, gm.invItem[14]);
        d.press(GameDriver.LEFT, 2);
        d.press(GameDriver.UP, 1);
        d.press(GameDriver.RIGHT, 1);
        d.press(GameDriver.FIRE, 1); // to the empty pack slot 5
        assertEquals(7, gm.invItem[5]);
        d.press(GameDriver.FIRE, 2); // picked and dropped
        assertEquals(0, gm.invItem[5]);
        assertEquals(3, gm.view.itemX[6]);

        d.press(GameDriver.LEFT, 1);
        d.press(GameDriver.FIRE, 1); // ring from slot 4
        d.press(GameDriver.RIGHT, 3);
        d.press(GameDriver.FIRE, 1); // on slot 13
        assertEquals(5, gm.invItem[13]);
        assertEquals(13, gm.iAtt);
        assertEquals(8, gm.iDef);
    }

    @Test
    public void aHeldPotionIsUsedUpByFireWithNothingAhead()
    {
        GameDriver d = pickUp();
        d.press(GameDriver.MODE, 1);
        d.press(GameDriver.DOWN, 3);
        d.press(GameDriver.RIGHT, 1);
        d.press(GameDriver.FIRE, 1); // health potion from slot 7
        d.press(GameDriver.RIGHT, 1);
        d.press(GameDriver.UP, 1);
        d.press(GameDriver.FIRE, 1); // into the hand, slot 12
        d.press(GameDriver.MODE, 2);
        assertEquals(2, d.gm.status);
        d.press(GameDriver.UP, 1); // off the boots' cell
        d.press(GameDriver.FIRE, 1);
        assertEquals(0, d.gm.invItem[12]);
        assertEquals(0, d.gm.view.itemType[7]);
        assertEquals(62, d.gm.HP);
    }

    /** Pauses play at (4,16), facing east: nothing on the cell, ahead or in the hand. */
    private static GameDriver pausedInTheCorridor()
    {
        GameDriver d = GameDriver.newGame();
        d.press(GameDriver.UP, 2);
        d.pause();
        return d;
    }

    @Test
    public void eachScrollStartsItsOwnTimerWhoseIconCountsDown()
    {
        GameDriver d = pausedInTheCorridor();
        View v = d.gm.view;
        int[] timer = {2, 1, 0, 3, 4, 5}; // of item types 66 to 71
        for (int i = 0; i < timer.length; i++)
        {
            assertEquals(0, v.scrolls[timer[i]]);
            v.itemType[40] = (byte) (66 + i);
            d.gm.invItem[12] = 41;
            assertEquals(0, v.checkSpecial(4, 16));
            assertTrue(v.scrolls[timer[i]] > 100);
            assertEquals(0, d.gm.invItem[12]);
            assertEquals(0, v.itemType[40]);
        }
        d.softKey();
        d.until("the icons counting down", () -> v.scrolls[5] < 100
                && GameDriver.pixel(120, 10) == 0x808080);
    }

    @Test
    public void scrollsFreezeMonstersAndChangeWhatHitsDo()
    {
        GameDriver d = pausedInTheCorridor();
        View v = d.gm.view;
        GameManager gm = d.gm;
        byte[] x = v.monsterX.clone();
        v.scrolls[0] = 127; // frozen
        for (int i = 0; i < 32; i++)
            v.ai();
        v.scrolls[0] = 0;
        v.scrolls[5] = 1; // slowed: still on this call
        v.ai();
        assertArrayEquals(x, v.monsterX);
        v.scrolls[5] = 0;

        // Monster 0 stands east of the player, facing him.
        v.monsterX[0] = 5;
        v.monsterY[0] = 16;
        v.monsterDirec[0] = View.WEST;
        v.mapMonster[5][16] = 1;
        gm.HP = 60;
        v.scrolls[4] = 127; // no damage
        v.scrolls[1] = 127; // halved, and defence counts half again
        for (int i = 0; i < 10; i++)
            v.monAttack(0);
        v.scrolls[4] = 0;
        for (int i = 0; i < 10; i++)
            v.monAttack(0);
        assertEquals(60, gm.HP);
        v.scrolls[1] = 0;
        for (int i = 0; i < 10; i++)
            v.monAttack(0);
        assertTrue(gm.HP < 60);

        v.scrolls[2] = 127; // stronger: attack 6 against 0 rolls 3 to 9
        boolean over6 = false;
        for (int i = 0; i < 200; i++)
        {
            int roll = gm.calcHit(6, 10, 0, 10, true, false);
            assertTrue(roll >= 3 && roll <= 9);
            over6 |= roll > 6;
        }
        assertTrue(over6);

        v.scrolls[3] = 127; // life drain
        v.monsterHP[0] = 100;
        gm.HP = 20;
        int damage = 0;
        while (damage == 0)
            damage = v.attackMon(5, 16, 6, 10);
        assertEquals(20 + damage, gm.HP);
        v.itemType[40] = 66;
        gm.invItem[12] = 41;
        assertEquals("no attack with a scroll in hand", -1, v.attackMon(5, 16, 6, 10));
    }
}
