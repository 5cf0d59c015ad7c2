/*
 * Stand-in for the handset's own Nokia UI API interface, which no registry serves: drawing and
 * reading 16-bit pixels, and drawing images turned or mirrored.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /** Mirrors the image left to right, after any turn. */
    int FLIP_HORIZONTAL = 0x2000;
    /** Turns the image 270 degrees counter-clockwise. */
    int ROTATE_270 = 270;
    /** 4 bits each of red, green and blue, in bits 8-11, 4-7 and 0-3. */
    int TYPE_USHORT_444_RGB = 444;
    /** As TYPE_USHORT_444_RGB with 4 bits of alpha in bits 12-15. */
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format);

    int getNativePixelFormat();
}
