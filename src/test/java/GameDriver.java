import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import com.nokia.mid.ui.FullCanvas;

/**
 * Starts OneMIDlet as the host does (MicroEmulator's headless launcher) and plays it through the
 * canvas it shows. Map 1 of src/main/resources: level 1 starts at (2,16) facing east, in a
 * corridor along y 16 from x 1 to 28 that ends at (28,16).
 */
class GameDriver
{
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE, SIDE_LEFT = Canvas.GAME_A, SIDE_RIGHT = Canvas.GAME_B,
            MODE = Canvas.GAME_C;

    /** The game last started; its thread is stopped when the next one starts. */
    private static GameDriver current;

    final NokiaCloseableCanvas canvas;
    final GameManager gm;

    private GameDriver(Object previous)
    {
        canvas = (NokiaCloseableCanvas) waitFor(previous);
        gm = canvas.gameManager;
        current = this;
        until("title menu", () -> gm.status == 0 && gm.isPaused());
    }

    static GameDriver start(String width, String height)
    {
        if (current != null)
        {
            // The next start destroys the last MIDlet, whose quick save would then go into the
            // new emulator's record store: status 0 stores none.
            current.gm.stop();
            current.gm.status = 0;
        }
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", width, height,
                "OneMIDlet"});
        return new GameDriver(null);
    }

    static GameDriver start()
    {
        return start("128", "128");
    }

    /** Starts a new game from the title menu and ends level 1's story. */
    static GameDriver newGame()
    {
        GameDriver d = start();
        d.press(FIRE);
        d.until("story", () -> d.gm.status == 5);
        d.press(FIRE);
        d.until("level 1", () -> d.gm.status == 2);
        return d;
    }

    /** Leaves the MIDlet as the host does and starts it again in the same emulator. */
    GameDriver restart() throws Exception
    {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        gm.stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new GameDriver(canvas);
    }

    private static Object waitFor(Object previous)
    {
        for (int i = 0; i < 400; i++)
        {
            Object shown = display() == null ? null : display().getCurrent();
            if (shown instanceof NokiaCloseableCanvas && shown != previous)
                return shown;
            sleep(50);
        }
        throw new AssertionError("the MIDlet showed no canvas");
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    void key(int keyCode)
    {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** Presses the key of a game action, as the handset names it. */
    void press(int action)
    {
        key(canvas.getKeyCode(action));
    }

    void softKey()
    {
        key(FullCanvas.KEY_SOFTKEY1);
    }

    /** Opens the pause menu with the soft key; the game does not tick while it shows. */
    void pause()
    {
        softKey();
        until("pause menu", () -> gm.isPaused());
    }

    /**
     * Presses the key of a game action several times, each once the game has read the last, and
     * waits a few more frames.
     */
    void press(int action, int times)
    {
        for (int i = 0; i < times; i++)
        {
            press(action);
            sleep(120);
            until("key read", () -> gm.gameActionCurrent == gm.gameActionCount);
        }
        sleep(250);
    }

    void until(String what, BooleanSupplier condition)
    {
        for (int i = 0; i < 1200; i++)
        {
            if (condition.getAsBoolean())
                return;
            sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Walks from (xMap, y) along the corridor's row to (x, y), then faces the given direction. */
    void walkTo(int x, int direction)
    {
        turn(x > gm.xMap ? 1 : 3);
        press(UP, Math.abs(x - gm.xMap));
        turn(direction);
    }

    void turn(int direction)
    {
        while (gm.direction != direction)
            press(RIGHT, 1);
    }

    int door(int x, int y)
    {
        return gm.view.mapDoors[x][y] - 1;
    }

    /** The colour of a pixel on the emulator's screen. */
    static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        screen().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** How many pixels of the screen have the given colour. */
    static int pixels(int colour)
    {
        Image screen = screen();
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int n = 0;
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xFFFFFF) == colour)
                n++;
        return n;
    }

    private static Image screen()
    {
        return ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
