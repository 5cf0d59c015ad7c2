/*
 * Stand-in for the handset's own Nokia UI API class, which no registry serves. Its DirectGraphics
 * works in TYPE_USHORT_444_RGB. Reading pixels back needs the image behind the Graphics, which
 * MicroEmulator hands out for the Graphics of a mutable image (DisplayGraphics.getImage).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new Direct(g);
    }

    private static class Direct implements DirectGraphics
    {
        private final Graphics g;

        Direct(Graphics g)
        {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation)
        {
            int w = img.getWidth();
            int h = img.getHeight();
            int[] src = new int[w * h];
            img.getRGB(src, 0, w, 0, 0, w, h);
            boolean turn = (manipulation & ~FLIP_HORIZONTAL) == ROTATE_270;
            boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
            int outW = turn ? h : w;
            int outH = turn ? w : h;
            int[] out = new int[w * h];
            for (int v = 0; v < h; v++)
            {
                for (int u = 0; u < w; u++)
                {
                    // A quarter turn clockwise takes (u, v) to (h-1-v, u).
                    int a = turn ? h - 1 - v : u;
                    int b = turn ? u : v;
                    if (flip)
                        a = outW - 1 - a;
                    out[b * outW + a] = src[v * w + u];
                }
            }
            g.drawImage(Image.createRGBImage(out, outW, outH, true), x, y, anchor);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format)
        {
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++)
            {
                for (int col = 0; col < width; col++)
                {
                    int p = pixels[offset + row * scanlength + col];
                    // Each 4-bit channel n widens to n * 17, so 0xF gives 0xFF.
                    argb[row * width + col] = 0xFF000000 | ((p >> 8) & 0xF) * 0x110000
                            | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
                }
            }
            // Drawn as an image, which is clipped to the screen; the emulator's drawRGB is not.
            g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y,
                    Graphics.TOP | Graphics.LEFT);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
                int height, int format)
        {
            int[] argb = new int[width * height];
            ((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x, y, width, height);
            for (int row = 0; row < height; row++)
            {
                for (int col = 0; col < width; col++)
                {
                    int p = argb[row * width + col];
                    pixels[offset + row * scanlength + col] =
                            (short) (((p >> 12) & 0xF00) | ((p >> 8) & 0xF0) | ((p >> 4) & 0xF));
                }
            }
        }

        public int getNativePixelFormat()
        {
            return TYPE_USHORT_444_RGB;
        }
    }
}
