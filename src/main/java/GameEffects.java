import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;

import javax.microedition.lcdui.Image;

class GameEffects
{
    /**
     * Starts paused until resume() is called.
     */
    private volatile boolean isPaused = true;

    private Sound sound = null;
    private volatile int currentPriority = 0;

	private synchronized void setIsPaused(boolean isPaused)
	{
		this.isPaused = isPaused;
	}

    /**
     * Stops any playing sound and the vibration.
     */
    void pause()
    {
		setIsPaused(true);

		// No sound may have been assigned, so stop only when there is one.
		if (sound != null)
			sound.stop();

		DeviceControl.stopVibra();
    }

    void resume()
    {
		setIsPaused(false);
    }

    /**
     * Turns the display backlight on at full brightness.
     */
    void lightsOn()
    {
        DeviceControl.setLights(0, 100);
    }


    /**
     * Loads an image resource; returns null if it cannot be read.
     */
    Image getGfx(String imagePath)
    {
        Image image;
        try
        {
            image = Image.createImage(imagePath);
        }
        catch (IOException e)
        {
            image = null;
        }
        return image;
    }
}
