/*
 * Works the title and pause menus with keys and reads gm.options, the enabled flags of five
 * entries which the tests use in the order CONTINUE, NEW GAME, LOAD GAME, SAVE GAME, CONTROLS. UP
 * and DOWN skip disabled entries and wrap at both ends, and FIRE applies the highlighted one, as
 * does the soft key in the pause menu. Status 0 is the title, 5 a story, 2 play and 8 the controls
 * screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void titleMenuOffersNewGameAndControlsOnly()
    {
        GameDriver d = GameDriver.start();
        // With nothing saved, only NEW GAME and CONTROLS are on at the title.
        assertArrayEquals(new boolean[] {false, true, false, false, true}, d.gm.options);
        // From NEW GAME, DOWN skips the disabled LOAD GAME and SAVE GAME to CONTROLS.
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        d.until("controls", () -> d.gm.status == 8);
    }

    @Test
    public void menuCursorWrapsOverEnabledEntries()
    {
        GameDriver d = GameDriver.start();
        d.press(GameDriver.UP);   // NEW GAME wraps up to CONTROLS
        d.press(GameDriver.DOWN); // and back down to NEW GAME
        d.press(GameDriver.DOWN); // CONTROLS
        d.press(GameDriver.DOWN); // wraps to NEW GAME
        d.press(GameDriver.FIRE);
        d.until("story", () -> d.gm.status == 5);
    }

    @Test
    public void softKeyPausesPlayAndAppliesTheHighlightedEntry()
    {
        GameDriver d = GameDriver.newGame();
        d.pause();
        // Paused in play, CONTINUE and SAVE GAME are on as well, while LOAD GAME stays off with no
        // game saved.
        assertArrayEquals(new boolean[] {true, true, false, true, true}, d.gm.options);
        d.softKey(); // CONTINUE
        d.until("play", () -> !d.gm.isPaused());
        d.pause();
        d.press(GameDriver.UP); // CONTROLS
        // The soft key applies CONTROLS and closes the menu, so the check needs status 8 and no
        // pause.
        d.softKey();
        d.until("controls", () -> d.gm.status == 8 && !d.gm.isPaused());
    }

    @Test
    public void continueIsOfferedOnlyWhenAQuickSaveIsStored() throws Exception
    {
        GameDriver d = GameDriver.newGame();
        d.pause();
        d.press(GameDriver.DOWN); // NEW GAME
        d.press(GameDriver.FIRE);
        d.until("story", () -> d.gm.status == 5);
        // Left during the story, the MIDlet writes no quick save.
        assertFalse(d.restart().gm.options[0]);
    }

    @Test
    public void softKeyIsIgnoredDuringTheStory()
    {
        GameDriver d = GameDriver.start();
        d.press(GameDriver.FIRE);
        d.until("story", () -> d.gm.status == 5);
        d.softKey();
        // An ignored press changes nothing, so the test can only wait a while and check the game
        // is still not paused.
        GameDriver.sleep(300);
        assertFalse(d.gm.isPaused());
    }

    @Test
    public void controlsShowTheHandsetKeyNamesAndFireReturns()
    {
        GameDriver d = GameDriver.newGame();
        d.pause();
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        d.until("controls", () -> d.gm.status == 8);
        // The controls lines I1 to I1+7 must each start with the handset's name for one action's
        // key and a space, in the order of actions below.
        Dictionary dict = new Dictionary(d.canvas, null, null);
        int[] actions = {GameDriver.UP, GameDriver.DOWN, GameDriver.LEFT, GameDriver.RIGHT,
                GameDriver.SIDE_LEFT, GameDriver.SIDE_RIGHT, GameDriver.FIRE, GameDriver.MODE};
        for (int i = 0; i < 8; i++)
            assertTrue(dict.getString(Dictionary.I1 + i)
                    .startsWith(d.canvas.getKeyName(d.canvas.getKeyCode(actions[i])) + " "));
        // FIRE on the controls screen returns to play.
        d.press(GameDriver.FIRE);
        d.until("play", () -> d.gm.status == 2);
    }
}
