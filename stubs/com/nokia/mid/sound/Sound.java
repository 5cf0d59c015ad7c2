/*
 * Stand-in for the handset's own Nokia UI API class, which no registry serves. The phone's
 * sound hardware is not here: stopping does nothing.
 */
package com.nokia.mid.sound;

public class Sound
{
    public void stop()
    {
    }
}
