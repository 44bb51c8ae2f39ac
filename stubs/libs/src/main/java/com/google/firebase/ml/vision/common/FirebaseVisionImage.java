// Stand-in for Firebase ML Kit's image: a frame held as an upright ARGB bitmap. A camera image
// (YUV_420_888) is converted to ARGB and turned by the given rotation.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;
import android.media.Image;
import java.nio.ByteBuffer;

public final class FirebaseVisionImage {
    private final Bitmap bitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(bitmap);
    }

    /**
     * This stub reads any image as three YUV_420_888 planes and does not check its format, while
     * ML Kit's fromMediaImage also accepts JPEG images.
     */
    public static FirebaseVisionImage fromMediaImage(Image image, int rotation) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = sample(planes[0], x, y);
                int u = sample(planes[1], x / 2, y / 2) - 128;
                int v = sample(planes[2], x / 2, y / 2) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        int turns = ((rotation % 4) + 4) % 4;
        int outWidth = turns % 2 == 0 ? width : height;
        int outHeight = turns % 2 == 0 ? height : width;
        int[] rotated = new int[argb.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int nx, ny;
                switch (turns) {
                    case 1: nx = height - 1 - y; ny = x; break;
                    case 2: nx = width - 1 - x; ny = height - 1 - y; break;
                    case 3: nx = y; ny = width - 1 - x; break;
                    default: nx = x; ny = y;
                }
                rotated[ny * outWidth + nx] = argb[y * width + x];
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(rotated, 0, outWidth, 0, 0, outWidth, outHeight);
        return new FirebaseVisionImage(bitmap);
    }

    private static int sample(Image.Plane plane, int x, int y) {
        ByteBuffer buffer = plane.getBuffer();
        return buffer.get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xFF;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
