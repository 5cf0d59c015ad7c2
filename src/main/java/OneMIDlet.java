import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Handles the application lifecycle: builds the game on first start and
 * stores a quick save when the application is destroyed mid-game.
 */
public class OneMIDlet extends MIDlet
{
    private final GameEffects gameEffects;

	private Dictionary dictionary;

    private GameManager gameManager = null;

    public OneMIDlet()
    {
        // Throws IllegalArgumentException from the constructor when the Nokia classes are absent,
        // so the MIDlet cannot be built on other devices.
        gameEffects = makeGameEffects();
    }

    private GameEffects makeGameEffects()
    {
        try
        {
            // Probing by name fails here, before GameEffects is loaded, since GameEffects imports
            // these classes.
            Class.forName("com.nokia.mid.sound.Sound");
            Class.forName("com.nokia.mid.ui.DeviceControl");
            Class.forName("com.nokia.mid.ui.DirectUtils");
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Nokia Specific");
        }

        return new GameEffects();
    }

    private Canvas makeCloseableCanvas()
    {
        try
        {
	        // the canvas is loaded by name so it only resolves when the Nokia API is present
		    Class.forName("com.nokia.mid.ui.FullCanvas");

            // The class needs a public no-argument constructor. It must also implement
            // SettableDelegate, because mainMenuNewGame casts it.
            return (Canvas) Class.forName("NokiaCloseableCanvas").newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Nokia Full Canvas Required");
		}
    }

    protected void startApp() throws MIDletStateChangeException
    {
        Display d = Display.getDisplay(this);
        d.getCurrent(); // may be null

        // startApp also runs on every resume from the paused state. Each later call goes through
        // init() and start(false).
        mainMenuNewGame(false);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
		if (gameManager != null)
		{
			// Only play, the inventory and the map write a quick save. Otherwise the previous
			// quick save is left as it was.
			if (gameManager.status == GameManager.GM_PLAY ||
				gameManager.status == GameManager.GM_INV ||
				gameManager.status == GameManager.GM_MAP )
			{
				if (gameManager.view != null)
				{
					// storeGame reports failure by throwing IllegalArgumentException.
					Settings.storeGame(true, gameManager, gameManager.view);
				}
			}
		}
    }

    void mainMenuNewGame(boolean continueLevel)
    {
        if (gameManager == null)
        {
            Canvas g = makeCloseableCanvas();

            // Built after the canvas because the control-hint strings read its key names.
            dictionary = new Dictionary(g,
                        System.getProperty("microedition.locale"),
                        System.getProperty("microedition.encoding"));

            gameManager = new GameManager(this, dictionary, gameEffects, g);

            SettableDelegate sdg = (SettableDelegate) g;
            // The delegate can only be set once the GameManager exists, so this comes after its
            // construction.
            sdg.setDelegate(gameManager);
        }
        else
        {
            gameManager.init();
        }
		gameManager.start(continueLevel);

		Display d = Display.getDisplay(this);
		d.setCurrent(gameManager.getCanvas());
    }
}
