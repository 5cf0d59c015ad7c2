/*
 * Checks doors two ways: the first test plays a started game with keys through GameDriver and
 * waits on doorStatus, and the second pauses the game so its own ticks leave View alone, then
 * steps doorUpdate and calls doorOpenClose by hand. The stepped test writes raw doorStatus values
 * and checks where each run of steps ends, so it relies on View's step counts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DoorTest
{
    @Test
    public void fireSlidesADoorOpenAndShutAndALockedOneSaysLocked()
    {
        GameDriver d = GameDriver.newGame();
        d.walkTo(6, 0);
        int door = d.door(6, 15);
        d.press(GameDriver.FIRE);
        // FIRE only starts the slide, and DOOR_OPEN is reached over later frames, so the test
        // polls instead of asserting at once.
        d.until("door open", () -> d.gm.view.doorStatus[door] == View.DOOR_OPEN);
        d.press(GameDriver.UP, 1);
        // Going from y 16 to 15 shows the player stepped into the open doorway at (6,15).
        assertEquals(15, d.gm.yMap);
        d.press(GameDriver.DOWN, 1);
        d.press(GameDriver.FIRE);
        d.until("door shut", () -> d.gm.view.doorStatus[door] == View.DOOR_CLOSED);

        d.walkTo(18, 0);
        d.press(GameDriver.FIRE, 1);
        assertEquals(Dictionary.TEXT_LOCKED, d.gm.showText);
        assertEquals(View.DOOR_LOCKED, d.gm.view.doorStatus[d.door(18, 15)]);
    }

    @Test
    public void doorStatesStepAndReverse()
    {
        GameDriver d = GameDriver.newGame();
        // While the pause menu shows the game does not tick, so only the step calls below change
        // doorStatus.
        d.pause();
        View v = d.gm.view;
        int door = d.door(6, 15);

        v.doorStatus[door] = 0x18; // opening
        step(v, 8);
        assertEquals(View.DOOR_OPEN, v.doorStatus[door]);
        step(v, 1);
        assertEquals(View.DOOR_OPEN, v.doorStatus[door]);

        assertTrue(v.doorOpenClose(6, 15));
        assertEquals(0, v.doorStatus[door]); // closing
        step(v, 3);
        assertTrue(v.doorOpenClose(6, 15));
        assertEquals("turns round where it is", 0x13, v.doorStatus[door]);

        v.doorStatus[door] = 0x20; // closing to relock
        assertTrue(v.doorOpenClose(6, 15));
        assertEquals("a relocking door is left alone", 0x20, v.doorStatus[door]);
        step(v, 8);
        assertEquals(View.CLOSE_LOCK, v.doorStatus[door]);
        step(v, 1);
        assertEquals(View.DOOR_LOCKED, v.doorStatus[door]);

        assertFalse("no door", v.doorOpenClose(5, 16));
        v.doorStatus[door] = View.DOOR_CLOSED;
        // mapMonster holds one plus a monster's index, so 1 puts monster 0 in the doorway, and
        // doorOpenClose must then refuse and leave the door closed.
        v.mapMonster[6][15] = 1;
        assertFalse("monster in the doorway", v.doorOpenClose(6, 15));
        assertEquals(View.DOOR_CLOSED, v.doorStatus[door]);
    }

    private static void step(View v, int times)
    {
        for (int i = 0; i < times; i++)
            v.doorUpdate();
    }
}
