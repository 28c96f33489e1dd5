// Stand-in for the native face SDK (no registry serves it): a face is a run of columns holding
// skin-toned pixels, boxed by their rows; key points are placed from that box.
package com.baidu.idl.facesdk;

import java.util.ArrayList;
import java.util.List;

public class FaceSDK {
    private static final int MAX_FACES = 3;
    private static final float[] SHAPE = {0.3f, 0.4f, 0.7f, 0.4f, 0.5f, 0.6f, 0.35f, 0.8f, 0.65f, 0.8f,
        0.5f, 1f, 0.5f, 0f, 0f, 0.5f, 1f, 0.5f, 0.2f, 0.9f, 0.8f, 0.9f};

    public enum AlignMethodType {
        SDM_7PTS(7), CDNN(11);

        final int points;

        AlignMethodType(int points) {
            this.points = points;
        }
    }

    public static FaceInfo[] align(int[] argb, int width, int height, AlignMethodType method) {
        int[] columns = new int[width];
        for (int i = 0; i < width * height; i++) {
            if (isSkin(argb[i])) {
                columns[i % width]++;
            }
        }
        int minSize = Math.max(4, Math.min(width, height) / 20);
        List<FaceInfo> faces = new ArrayList<FaceInfo>();
        for (int x = 0; x < width && faces.size() < MAX_FACES; x++) {
            if (columns[x] == 0) {
                continue;
            }
            int left = x;
            while (x < width && columns[x] > 0) {
                x++;
            }
            int top = -1, bottom = 0;
            for (int y = 0; y < height; y++) {
                for (int i = y * width + left; i < y * width + x; i++) {
                    if (isSkin(argb[i])) {
                        top = top < 0 ? y : top;
                        bottom = y + 1;
                        break;
                    }
                }
            }
            if (x - left >= minSize && bottom - top >= minSize) {
                faces.add(place(left, top, x - left, bottom - top, method.points));
            }
        }
        return faces.toArray(new FaceInfo[faces.size()]);
    }

    private static FaceInfo place(int x, int y, int w, int h, int points) {
        int[] marks = new int[points * 2];
        for (int i = 0; i < marks.length; i += 2) {
            marks[i] = x + Math.round(SHAPE[i] * w);
            marks[i + 1] = y + Math.round(SHAPE[i + 1] * h);
        }
        return new FaceInfo(x, y, w, h, marks);
    }

    private static boolean isSkin(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        return r > 95 && g > 40 && b > 20 && r > g + 15 && r > b
            && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 15;
    }
}
