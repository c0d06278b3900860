package com.lorrolor;

import android.graphics.Bitmap;
import android.renderscript.RenderScript;

/**
 * Blurs a bitmap for the player's background. Each repeat is one Gaussian-like blur of the given
 * radius (capped at 25, as RenderScript's blur intrinsic is), made of three box blurs run over
 * the pixel array in plain Java, so it gives the same result on every device and under tests.
 * The RenderScript context is kept for the callers that create one, but no script is needed.
 */
public class RSBlurProcessor {

    private static final float MAX_RADIUS = 25f;

    private final RenderScript rs;

    public RSBlurProcessor(RenderScript rs) {
        this.rs = rs;
    }

    /**
     * Returns a new mutable ARGB_8888 bitmap holding the blurred image; the input is left as it
     * is. A null input, or a radius below 1 with no repeat, returns the input unchanged.
     */
    public Bitmap blur(Bitmap image, float radius, int repeat) {
        if (image == null) {
            return null;
        }
        if (radius < 1f || repeat < 1) {
            return image;
        }
        radius = Math.min(radius, MAX_RADIUS);

        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);

        // A Gaussian of sigma s is close to three box blurs of radius s; the sigma follows the
        // radius the way RenderScript maps it (0.4 * radius + 0.6), e.g. radius 25 gives 11.
        int box = Math.max(1, Math.round(0.4f * radius + 0.6f));
        int[] buffer = new int[pixels.length];
        for (int r = 0; r < repeat; r++) {
            for (int pass = 0; pass < 3; pass++) {
                boxBlurHorizontal(pixels, buffer, width, height, box);
                boxBlurVertical(buffer, pixels, width, height, box);
            }
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    // Each output pixel is the mean of the 2 * box + 1 pixels around it in its row; pixels past
    // the edges repeat the edge pixel.
    private static void boxBlurHorizontal(int[] in, int[] out, int width, int height, int box) {
        int window = 2 * box + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -box; i <= box; i++) {
                int p = in[row + clamp(i, width)];
                sa += p >>> 24; sr += (p >> 16) & 0xFF; sg += (p >> 8) & 0xFF; sb += p & 0xFF;
            }
            for (int x = 0; x < width; x++) {
                out[row + x] = ((sa / window) << 24) | ((sr / window) << 16) | ((sg / window) << 8) | (sb / window);
                int add = in[row + clamp(x + box + 1, width)];
                int sub = in[row + clamp(x - box, width)];
                sa += (add >>> 24) - (sub >>> 24);
                sr += ((add >> 16) & 0xFF) - ((sub >> 16) & 0xFF);
                sg += ((add >> 8) & 0xFF) - ((sub >> 8) & 0xFF);
                sb += (add & 0xFF) - (sub & 0xFF);
            }
        }
    }

    // The same as boxBlurHorizontal, down each column.
    private static void boxBlurVertical(int[] in, int[] out, int width, int height, int box) {
        int window = 2 * box + 1;
        for (int x = 0; x < width; x++) {
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -box; i <= box; i++) {
                int p = in[clamp(i, height) * width + x];
                sa += p >>> 24; sr += (p >> 16) & 0xFF; sg += (p >> 8) & 0xFF; sb += p & 0xFF;
            }
            for (int y = 0; y < height; y++) {
                out[y * width + x] = ((sa / window) << 24) | ((sr / window) << 16) | ((sg / window) << 8) | (sb / window);
                int add = in[clamp(y + box + 1, height) * width + x];
                int sub = in[clamp(y - box, height) * width + x];
                sa += (add >>> 24) - (sub >>> 24);
                sr += ((add >> 16) & 0xFF) - ((sub >> 16) & 0xFF);
                sg += ((add >> 8) & 0xFF) - ((sub >> 8) & 0xFF);
                sb += (add & 0xFF) - (sub & 0xFF);
            }
        }
    }

    private static int clamp(int i, int size) {
        return i < 0 ? 0 : (i >= size ? size - 1 : i);
    }
}
