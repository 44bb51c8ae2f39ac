// Stand-in for Firebase ML Kit's face detector. Real face detection can't be had here, so this
// finds faces in painted frames by a plain rule, computing every value from the frame's pixels:
// - the background is the colour of the frame's top left pixel;
// - each 4-connected area of other pixels, of at least MIN_FACE_PIXELS, is a face, and its bounds
//   are the bounding box;
// - inside a face, areas of exactly EYE colour (blue) are eyes, MOUTH colour (red) the mouth and
//   NOSE colour (green) the nose;
// - an eye's open probability is its height over its width (a square is 1, a flat line about 0);
//   a missing eye can't be classified and gets -1, ML Kit's uncomputed value; the eye on the
//   frame's left is the person's right eye;
// - the smiling probability is the mouth's width over half the face's width (no mouth: 0);
// - NOSE_BASE is the middle of the nose mark's bottom edge; the head's yaw (Euler Y) is the
//   nose's offset from the box's centre, as a share of the half width, times 90 degrees; the roll
//   (Euler Z) is the angle of the line from the frame's left eye to its right eye.
// All values are capped to their ranges.
package com.google.firebase.ml.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseVisionFaceDetector {
    public static final int EYE = 0xFF0000FF;
    public static final int MOUTH = 0xFFFF0000;
    public static final int NOSE = 0xFF00FF00;
    static final int MIN_FACE_PIXELS = 16;

    public FirebaseVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
    }

    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        try {
            return Task.forResult(detect(image.getBitmap()));
        } catch (RuntimeException e) {
            return Task.forException(e);
        }
    }

    private List<FirebaseVisionFace> detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = pixels[0];
        boolean[] seen = new boolean[pixels.length];
        List<FirebaseVisionFace> faces = new ArrayList<>();
        for (int i = 0; i < pixels.length; i++) {
            if (seen[i] || pixels[i] == background) continue;
            List<Integer> area = fill(pixels, width, height, i, seen, background, false);
            if (area.size() >= MIN_FACE_PIXELS) faces.add(face(pixels, width, height, area));
        }
        return faces;
    }

    /** The 4-connected area from start: pixels of the given colour (sameColour), or of any colour but it. */
    private static List<Integer> fill(int[] pixels, int width, int height, int start, boolean[] seen,
                                      int colour, boolean sameColour) {
        List<Integer> area = new ArrayList<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        seen[start] = true;
        while (!queue.isEmpty()) {
            int p = queue.poll();
            area.add(p);
            int x = p % width;
            int y = p / width;
            int[] next = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
            for (int n : next) {
                if (n < 0 || seen[n] || (pixels[n] == colour) != sameColour) continue;
                seen[n] = true;
                queue.add(n);
            }
        }
        return area;
    }

    private static Rect bounds(List<Integer> area, int width) {
        Rect rect = null;
        for (int p : area) {
            int x = p % width;
            int y = p / width;
            if (rect == null) rect = new Rect(x, y, x + 1, y + 1);
            else rect.union(x, y, x + 1, y + 1);
        }
        return rect;
    }

    private static FirebaseVisionFace face(int[] pixels, int width, int height, List<Integer> area) {
        Rect box = bounds(area, width);
        boolean[] seen = new boolean[pixels.length];
        List<Rect> eyes = new ArrayList<>();
        Rect mouth = null;
        Rect nose = null;
        for (int p : area) {
            int colour = pixels[p];
            if (seen[p] || (colour != EYE && colour != MOUTH && colour != NOSE)) continue;
            Rect mark = bounds(fill(pixels, width, height, p, seen, colour, true), width);
            if (colour == EYE) eyes.add(mark);
            else if (colour == MOUTH && (mouth == null || mark.width() > mouth.width())) mouth = mark;
            else if (colour == NOSE && nose == null) nose = mark;
        }
        eyes.sort((a, b) -> Integer.compare(a.centerX(), b.centerX()));
        Rect frameLeftEye = eyes.isEmpty() ? null : eyes.get(0);
        Rect frameRightEye = eyes.size() < 2 ? null : eyes.get(eyes.size() - 1);
        float roll = 0f;
        if (frameRightEye != null) {
            roll = (float) Math.toDegrees(Math.atan2(
                    frameRightEye.exactCenterY() - frameLeftEye.exactCenterY(),
                    frameRightEye.exactCenterX() - frameLeftEye.exactCenterX()));
        }
        float yaw = 0f;
        Map<Integer, FirebaseVisionFaceLandmark> landmarks = new HashMap<>();
        if (nose != null) {
            float noseX = nose.exactCenterX();
            yaw = cap((noseX - box.exactCenterX()) / (box.width() / 2f), -1f, 1f) * 90f;
            landmarks.put(FirebaseVisionFaceLandmark.NOSE_BASE, new FirebaseVisionFaceLandmark(
                    new FirebaseVisionPoint((float) nose.bottom)));
        }
        float smiling = mouth == null ? 0f : cap(mouth.width() / (box.width() / 2f), 0f, 1f);
        return new FirebaseVisionFace(box, yaw, roll, smiling, openness(frameRightEye), openness(frameLeftEye), landmarks);
    }

    private static float openness(Rect eye) {
        return eye == null ? -1f : cap(eye.height() / (float) eye.width(), 0f, 1f);
    }

    private static float cap(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
