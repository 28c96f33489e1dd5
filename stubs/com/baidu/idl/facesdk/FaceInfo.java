// Stand-in for the native face SDK's face record (no registry serves that SDK).
package com.baidu.idl.facesdk;

public class FaceInfo {
    public final int x, y, width, height;
    /** x, y pairs: left eye, right eye, nose, mouth corners, chin, forehead, then the contour. */
    public final int[] landmarks;

    public FaceInfo(int x, int y, int width, int height, int[] landmarks) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.landmarks = landmarks;
    }
}
