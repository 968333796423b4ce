package pt.elsif.bluetoothprinterlib;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Prints a Bitmap, centred, as ESC/POS commands on the printer's open stream (it is never closed here).
 * mode 24: 24-dot double-density columns (ESC * 33); any other mode: raster image (GS v 0).
 * A pixel is black when it is opaque (alpha >= 128) and dark (luma < 128).
 */
public class ESCPOSApi {

    private static final int MAX_DOTS = 576; // 72 mm at 203 dpi

    private OutputStream mOutputStream;

    public ESCPOSApi(OutputStream outputStream) {
        mOutputStream = outputStream;
    }

    public void printImage(Bitmap bmp, int mode) throws IOException {
        if (mOutputStream == null)
            throw new IOException("Impressora não ligada");
        if (bmp == null)
            throw new IllegalArgumentException("Imagem inexistente");

        if (bmp.getWidth() > MAX_DOTS)
            bmp = Bitmap.createScaledBitmap(bmp, MAX_DOTS, Math.max(1, bmp.getHeight() * MAX_DOTS / bmp.getWidth()), true);
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);

        mOutputStream.write(new byte[]{0x1B, 0x61, 0x01}); // ESC a 1: centre
        if (mode == 24) {
            mOutputStream.write(new byte[]{0x1B, 0x33, 24}); // ESC 3 24: line spacing 24 dots
            for (int y0 = 0; y0 < h; y0 += 24) {
                byte[] b = new byte[5 + 3 * w + 1];
                b[0] = 0x1B; b[1] = 0x2A; b[2] = 33; b[3] = (byte) (w & 0xFF); b[4] = (byte) (w >> 8);
                for (int x = 0; x < w; x++)
                    for (int y = y0; y < y0 + 24 && y < h; y++)
                        if (preto(px[y * w + x]))
                            b[5 + 3 * x + (y - y0) / 8] |= (byte) (0x80 >> ((y - y0) % 8));
                b[b.length - 1] = 0x0A;
                mOutputStream.write(b);
            }
            mOutputStream.write(new byte[]{0x1B, 0x32}); // ESC 2: default line spacing
        } else {
            int bw = (w + 7) / 8;
            for (int y0 = 0; y0 < h; y0 += 128) {
                int n = Math.min(128, h - y0);
                byte[] b = new byte[8 + bw * n];
                b[0] = 0x1D; b[1] = 0x76; b[2] = 0x30; b[3] = 0;
                b[4] = (byte) (bw & 0xFF); b[5] = (byte) (bw >> 8); b[6] = (byte) (n & 0xFF); b[7] = (byte) (n >> 8);
                for (int y = 0; y < n; y++)
                    for (int x = 0; x < w; x++)
                        if (preto(px[(y0 + y) * w + x]))
                            b[8 + y * bw + x / 8] |= (byte) (0x80 >> (x % 8));
                mOutputStream.write(b);
            }
        }
        mOutputStream.write(new byte[]{0x1B, 0x61, 0x00}); // ESC a 0: left
        mOutputStream.flush();
    }

    private static boolean preto(int p) {
        int luma = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
        return (p >>> 24) >= 128 && luma < 128;
    }
}
