package com.cydanix.lyricwiki.misc;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Blurs a copy of a bitmap off the main thread (a box blur, run across then down) and hands it
 * back with the caller's bundle. The given bitmap is left as it is.
 */
public final class BlurBitmapTask extends AsyncTask<Void, Void, Bitmap> {

    private static final int RADIUS = 8;

    private final Bitmap mBitmap;
    private final Bundle mBundle;
    private final BlurListener mListener;

    public BlurBitmapTask(Bitmap bitmap, Bundle bundle, BlurListener listener) {
        mBitmap = bitmap;
        mBundle = bundle;
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        int[] pixels = new int[width * height];
        mBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] across = new int[pixels.length];
        for (int y = 0; y < height && !isCancelled(); y++) {
            blurLine(pixels, across, y * width, 1, width);
        }
        for (int x = 0; x < width && !isCancelled(); x++) {
            blurLine(across, pixels, x, width, height);
        }

        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Each pixel of the line becomes the mean of the pixels within RADIUS of it, per channel.
     */
    private static void blurLine(int[] in, int[] out, int start, int step, int length) {
        for (int i = 0; i < length; i++) {
            int from = Math.max(0, i - RADIUS);
            int to = Math.min(length - 1, i + RADIUS);
            int[] sums = new int[4];
            for (int j = from; j <= to; j++) {
                int pixel = in[start + j * step];
                for (int channel = 0; channel < 4; channel++) {
                    sums[channel] += (pixel >>> (channel * 8)) & 0xFF;
                }
            }
            int count = to - from + 1;
            int pixel = 0;
            for (int channel = 0; channel < 4; channel++) {
                pixel |= (sums[channel] / count) << (channel * 8);
            }
            out[start + i * step] = pixel;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        mListener.onBlurComplete(bitmap, mBundle);
    }

    @Override
    protected void onCancelled() {
        mListener.onBlurCancelled();
    }

    public interface BlurListener {
        void onBlurComplete(Bitmap bitmap, Bundle bundle);

        void onBlurCancelled();
    }
}
