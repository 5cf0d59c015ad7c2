/*
 * Stand-in for the handset's own Nokia UI API class, which no registry serves: a Canvas that
 * takes the whole screen, with the soft key codes the emulator sends.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    /** Left soft key. */
    public static final int KEY_SOFTKEY1 = -6;
    /** Right soft key. */
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
