import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the game is shown on. Painting and keys go to the GameManager, the soft
 * keys to its closePressed.
 */
public class NokiaCloseableCanvas extends FullCanvas implements SettableDelegate
{
    GameManager gameManager;

    public void setDelegate(GameManager gameManager)
    {
        this.gameManager = gameManager;
    }

    protected void paint(Graphics g)
    {
        gameManager.paint(g);
    }

    protected void keyPressed(int keyCode)
    {
        if (keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY2)
            gameManager.closePressed();
        else
            gameManager.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        gameManager.keyReleased(keyCode);
    }
}
