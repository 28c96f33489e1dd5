/*
 * Shows the camera preview with OpenGL ES 2.0 and produces the processed frames used for display,
 * still capture and video. Each camera image goes from a SurfaceTexture into an off-screen frame
 * buffer the size of the preview. On the way it passes through the colour filter and a smoothing
 * shader, and then the face-cover bitmap is blended on top. That frame buffer is what captureFrame
 * reads and what the video encoder receives, and it is finally stretched onto the view. Setters on
 * the UI thread store values in volatile fields and ask for a redraw, while all GL work happens on
 * the renderer thread, which draws only when asked.
 */
package com.velvitra.sticker.view;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.app.VelviTraApp;
import com.velvitra.encoder.MediaVideoEncoder;
import com.velvitra.filter.CaptureCallback;
import com.velvitra.filter.effect.FilterFactory;
import com.velvitra.filter.effect.ImageFilter;
import com.sweet.snowcamera.b612camera.beautyselfie.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The camera preview. Each frame is drawn at preview size into a frame buffer (filter, beauty, face
 * cover), which is then shown, captured and recorded.
 */
public class CameraGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer,
    SurfaceTexture.OnFrameAvailableListener {
    /**
     * Called on the main thread after every onSurfaceCreated, when getSurfaceTexture has just
     * started returning a new texture.
     */
    public interface SurfaceListener {
        void onCameraRetry();
    }

    /**
     * Passes the quad position through and transforms the texture coordinate by uTexMatrix, which
     * is the SurfaceTexture's matrix for the camera and the identity for plain textures.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPos; attribute vec2 aTex; uniform mat4 uTexMatrix;"
        + " varying vec2 vTex; void main() { gl_Position = aPos; vTex = (uTexMatrix * vec4(aTex, 0.0, 1.0)).xy; }";
    /**
     * For each pixel, averages four diagonal neighbours uStep away and mixes toward that average
     * by uBeauty, with less mixing where the pixel differs from the average. A colour distance of
     * 0.02 keeps the full 0.7 weight and 0.3 gives none, so edges stay sharp. It then applies the
     * filter matrix and offset and clamps the result to 0..1.
     */
    private static final String CAMERA_SHADER = "#extension GL_OES_EGL_image_external : require\n"
        + "precision mediump float; varying vec2 vTex; uniform samplerExternalOES uTex; uniform mat3 uColor;"
        + " uniform vec3 uOffset; uniform vec2 uStep; uniform float uBeauty;"
        + " vec3 at(vec2 d) { return texture2D(uTex, vTex + d).rgb; }"
        + " void main() { vec3 c = at(vec2(0.0)); vec2 e = vec2(uStep.x, -uStep.y);"
        + " vec3 b = (at(uStep) + at(-uStep) + at(e) + at(-e)) * 0.25;"
        + " c = mix(c, b, uBeauty * (1.0 - smoothstep(0.04, 0.2, distance(c, b))));"
        + " gl_FragColor = vec4(clamp(c * uColor + uOffset, 0.0, 1.0), 1.0); }";
    /**
     * Copies a 2D texture unchanged; it draws the cover bitmap and shows the frame buffer.
     */
    private static final String PLAIN_SHADER = "precision mediump float; varying vec2 vTex; uniform sampler2D uTex;"
        + " void main() { gl_FragColor = texture2D(uTex, vTex); }";

    // Quad corners: bottom-left, bottom-right, top-left, top-right.
    private static final FloatBuffer POSITIONS = floats(-1, -1, 1, -1, -1, 1, 1, 1);
    // The back camera's image turned upright (sensor at 90 degrees); the front one's also mirrored.
    private static final FloatBuffer BACK_CAMERA = floats(1, 0, 1, 1, 0, 0, 0, 1);
    /**
     * The same as BACK_CAMERA with the s coordinate reversed, which gives the mirror image.
     */
    private static final FloatBuffer FRONT_CAMERA = floats(0, 0, 0, 1, 1, 0, 1, 1);
    /**
     * Plain texture coordinates in the corner order of POSITIONS, used to show the frame buffer,
     * whose first row is its bottom as GL reads it.
     */
    private static final FloatBuffer UPRIGHT = floats(0, 0, 1, 0, 0, 1, 1, 1);
    /**
     * Flipped vertically: bitmap row 0 is uploaded at t = 0 but is the top of the picture, so the
     * top corners get t = 0.
     */
    private static final FloatBuffer BITMAP = floats(0, 1, 1, 1, 0, 0, 1, 0);
    /**
     * A column-major 4x4 identity for textures that need no coordinate transform.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /**
     * Refilled from the SurfaceTexture on each frame, before the camera draw.
     */
    private final float[] texMatrix = new float[16];
    private final GestureDetector gestureDetector;
    private SurfaceListener surfaceListener;
    private CaptureCallback filterChangeListener;
    /**
     * Null until onSurfaceCreated; once it is set, requestRender also knows the GL thread exists.
     */
    private volatile SurfaceTexture surfaceTexture;
    private volatile ImageFilter filter = new ImageFilter();
    private volatile MediaVideoEncoder videoEncoder;
    private volatile Bitmap faceCoverBitmap;
    private volatile FaceInfo[] faceInfos;
    /**
     * Beauty and front-camera mirroring start on; cameraOpen starts false, so frames stay black
     * until setCameraOpenStatus(true).
     */
    private volatile boolean beauty = true, mirrored = true, cameraOpen;
    private volatile int previewWidth, previewHeight;
    /**
     * GL object ids that are valid only in the current GL context and touched only from methods
     * holding this object's lock.
     */
    private int cameraProgram, plainProgram, cameraTexture, coverTexture, frameTexture, frameBuffer;
    private int frameWidth, frameHeight, surfaceWidth, surfaceHeight;
    /**
     * The cover bitmap last sent to coverTexture, so an unchanged cover is not uploaded on every
     * frame.
     */
    private Bitmap uploadedCover;
    /**
     * A reused read-back buffer of frameWidth x frameHeight x 4 bytes, remade together with the
     * frame buffer.
     */
    private ByteBuffer pixels;

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only mostly horizontal flings switch filters; vertical ones are left unhandled.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                String[] names = getResources().getStringArray(R.array.filter_name);
                // indexOf gives -1 when the current name is not in the array, for example before
                // any filter was made.
                int current = Arrays.asList(names).indexOf(FilterFactory.getCurrentName());
                // Adding length - 1 instead of subtracting 1 keeps the sum non-negative for %.
                // With 6 names at index 0, a fling right gives 5 and a fling left gives 1; from
                // -1, left gives 0 and right gives 4.
                int position = (current + (velocityX < 0 ? 1 : names.length - 1)) % names.length;
                VelviTraApp.filterIndex = position;
                setFilter(FilterFactory.create(getContext(), names[position]));
                if (filterChangeListener != null) {
                    filterChangeListener.onFilterSelected(position);
                }
                return true;
            }
        });
    }

    public void initRenderer() {
        // The client version must be set before setRenderer, and the render mode only after it.
        // With WHEN_DIRTY a frame is drawn only on requestRender, which each new camera image
        // triggers.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setSurfaceListener(SurfaceListener listener) {
        surfaceListener = listener;
    }

    public void setFilterChangeListener(CaptureCallback listener) {
        filterChangeListener = listener;
    }

    /** The camera preview texture; null until the GL surface exists. */
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setFilter(ImageFilter filter) {
        this.filter = filter;
        requestRender();
    }

    public void setIsBeauty(boolean beauty) {
        this.beauty = beauty;
        requestRender();
    }

    public void onCameraSwitched(boolean toBack) {
        mirrored = !toBack;
        requestRender();
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        requestRender();
    }

    public void setCameraOpenStatus(boolean open) {
        cameraOpen = open;
        requestRender();
    }

    public void setFaceCoverBitmap(Bitmap bitmap) {
        faceCoverBitmap = bitmap;
    }

    public void setFaceInfos(FaceInfo[] faces) {
        faceInfos = faces;
    }

    public void setVideoEncoder(MediaVideoEncoder encoder) {
        videoEncoder = encoder;
    }

    /** The last frame as drawn, preview-sized. Blocks until the GL thread has read it. */
    public Bitmap captureFrame() {
        // Runs readFrame on the GL thread, where the context is current. If captureFrame is called
        // on that thread itself, the wait runs out, because the task is queued behind the current
        // work.
        FutureTask<Bitmap> task = new FutureTask<>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                return readFrame();
            }
        });
        queueEvent(task);
        try {
            // Waits at most two seconds.
            return task.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            // no GL thread took it
            return readFrame();
        }
    }

    /** Does nothing before the GL surface exists (setters may run before initRenderer). */
    @Override
    public void requestRender() {
        // Setters may be called earlier than this; their values are stored and used by the first
        // frame drawn.
        if (surfaceTexture != null) {
            super.requestRender();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the move and up events of the gesture coming, which fling detection
        // needs.
        return true;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // Each new camera image asks for one draw.
        requestRender();
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs for every new GL context; the earlier programs, textures and frame buffer were lost
        // with the old context.
        cameraProgram = buildProgram(CAMERA_SHADER);
        plainProgram = buildProgram(PLAIN_SHADER);
        int[] ids = new int[2];
        glGenTextures(2, ids, 0);
        cameraTexture = ids[0];
        coverTexture = ids[1];
        bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
        // Zeroing these makes prepareFrameBuffer build a new frame buffer, and the null cover
        // forces a fresh upload.
        frameBuffer = 0;
        frameWidth = 0;
        uploadedCover = null;
        // A new SurfaceTexture on the new camera texture; the camera has to be given this one
        // again, which the posted callback prompts.
        SurfaceTexture texture = new SurfaceTexture(cameraTexture);
        texture.setOnFrameAvailableListener(this);
        surfaceTexture = texture;
        // Posted so the listener runs on the main thread, not on the GL thread.
        post(new Runnable() {
            @Override
            public void run() {
                if (surfaceListener != null) {
                    surfaceListener.onCameraRetry();
                }
            }
        });
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        // Kept for the final on-screen draw; the frame buffer keeps the preview size.
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        SurfaceTexture texture = surfaceTexture;
        if (texture == null) {
            return;
        }
        // Latches the newest camera image into cameraTexture and fetches its transform. This comes
        // before the open check, so every image that arrived is taken even when nothing is drawn.
        texture.updateTexImage();
        texture.getTransformMatrix(texMatrix);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glViewport(0, 0, surfaceWidth, surfaceHeight);
        glClearColor(0f, 0f, 0f, 1f);
        // The screen is cleared first, so a closed camera or an unknown preview size shows black.
        glClear(GL_COLOR_BUFFER_BIT);
        if (!cameraOpen || previewWidth == 0) {
            return;
        }
        // Binds the frame buffer, which is remade if the preview size changed.
        prepareFrameBuffer();
        glViewport(0, 0, frameWidth, frameHeight);
        glUseProgram(cameraProgram);
        // Uploaded column-major, so the shader's c * uColor makes output channel j the dot product
        // of the colour with rows[3j..3j+2]. With the warm filter, red becomes 1.1r + 0.04, so r =
        // 0.5 gives 0.59.
        glUniformMatrix3fv(uniform(cameraProgram, "uColor"), 1, false, filter.getRows(), 0);
        glUniform3fv(uniform(cameraProgram, "uOffset"), 1, filter.getOffset(), 0);
        // Texture x runs along the frame's height because the camera coordinates turn the image,
        // and each step is two output pixels: a 480x640 frame gets (2/640, 2/480).
        glUniform2f(uniform(cameraProgram, "uStep"), 2f / frameHeight, 2f / frameWidth);
        // 0.7 is the strongest blend toward the neighbour average, and 0 turns smoothing off.
        glUniform1f(uniform(cameraProgram, "uBeauty"), beauty ? 0.7f : 0f);
        draw(cameraProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture, mirrored ? FRONT_CAMERA : BACK_CAMERA,
            texMatrix);
        // Drawn into the frame buffer after the camera image, so capture and video include the
        // cover.
        drawFaceCover();

        MediaVideoEncoder encoder = videoEncoder;
        if (encoder != null) {
            // The encoder gets the finished frame, cover included, as RGBA bytes with the bottom
            // row first.
            encoder.frameAvailable(readPixels());
        }
        // Back to the window, where the frame buffer is stretched over the whole surface whatever
        // its aspect.
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glViewport(0, 0, surfaceWidth, surfaceHeight);
        draw(plainProgram, GL_TEXTURE_2D, frameTexture, UPRIGHT, IDENTITY);
    }

    private void drawFaceCover() {
        Bitmap cover = faceCoverBitmap;
        FaceInfo[] faces = faceInfos;
        // Needs both a cover and at least one face; otherwise the frame gets no cover.
        if (cover == null || faces == null || faces.length == 0) {
            return;
        }
        // Compared by identity: a different Bitmap object is uploaded, and the same object is not
        // sent again.
        if (cover != uploadedCover) {
            bindTexture(GL_TEXTURE_2D, coverTexture);
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, cover, 0);
            uploadedCover = cover;
        }
        glEnable(GL_BLEND);
        // ONE and ONE_MINUS_SRC_ALPHA suit premultiplied colours, which is how GLUtils uploads
        // bitmap pixels, so transparent parts leave the camera image showing.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        // Stretched over the whole frame; BITMAP flips its rows so the cover appears upright.
        draw(plainProgram, GL_TEXTURE_2D, coverTexture, BITMAP, IDENTITY);
        glDisable(GL_BLEND);
    }

    private synchronized Bitmap readFrame() {
        // Makes sure frameBuffer and pixels exist even before the first draw; otherwise the buffer
        // holds the last frame drawn.
        prepareFrameBuffer();
        ByteBuffer buffer = readPixels();
        int width = frameWidth, height = frameHeight;
        int[] colors = new int[width * height];
        // glReadPixels returns the bottom row first, so rows are filled from the bottom of the
        // bitmap upward.
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                // The buffer is big-endian, so the bytes R, G, B, A read as 0xRRGGBBAA.
                int rgba = buffer.getInt();
                // Moves alpha to the top byte for ARGB: 0xFF8000FF becomes 0xFFFF8000.
                colors[y * width + x] = (rgba >>> 8) | (rgba << 24);
            }
        }
        // Leaves the shared buffer at its start.
        buffer.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private ByteBuffer readPixels() {
        // Rewound so glReadPixels writes from the start of the reused buffer.
        pixels.rewind();
        // Binds the frame buffer so the read comes from it, not from the window.
        glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer);
        glReadPixels(0, 0, frameWidth, frameHeight, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        return pixels;
    }

    /** Makes the preview-sized frame buffer (again when the size changed) and binds it. */
    private void prepareFrameBuffer() {
        int width = previewWidth, height = previewHeight;
        // Rebuilt when the preview size changed, or after a new GL context zeroed frameBuffer.
        if (width != frameWidth || height != frameHeight || frameBuffer == 0) {
            int[] ids = new int[1];
            // Old objects are deleted only when one exists; after a new context the ids are stale
            // and were set to zero.
            if (frameBuffer != 0) {
                glDeleteFramebuffers(1, new int[] {frameBuffer}, 0);
                glDeleteTextures(1, new int[] {frameTexture}, 0);
            }
            glGenTextures(1, ids, 0);
            frameTexture = ids[0];
            bindTexture(GL_TEXTURE_2D, frameTexture);
            // Allocates an empty RGBA texture of the preview size to render into.
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA,
                GL_UNSIGNED_BYTE, null);
            glGenFramebuffers(1, ids, 0);
            frameBuffer = ids[0];
            glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer);
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D,
                frameTexture, 0);
            frameWidth = width;
            frameHeight = height;
            // Four bytes per pixel, so a 480x640 frame needs 1,228,800 bytes.
            pixels = ByteBuffer.allocateDirect(width * height * 4);
        }
        // Bound on every call, since other drawing rebinds the window's buffer 0.
        glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer);
    }

    private static void draw(int program, int target, int texture, FloatBuffer coords, float[] matrix) {
        glUseProgram(program);
        // Attribute and uniform locations are looked up on each draw for whichever program is
        // passed in.
        int position = glGetAttribLocation(program, "aPos");
        int coord = glGetAttribLocation(program, "aTex");
        glEnableVertexAttribArray(position);
        // The four corners are drawn as a triangle strip, two triangles that cover the view.
        glVertexAttribPointer(position, 2, GL_FLOAT, false, 0, POSITIONS);
        glEnableVertexAttribArray(coord);
        glVertexAttribPointer(coord, 2, GL_FLOAT, false, 0, coords);
        glUniformMatrix4fv(uniform(program, "uTexMatrix"), 1, false, matrix, 0);
        // Texture unit 0 is used; sampler uniforms start at 0, so uTex needs no setting.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(target, texture);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int uniform(int program, String name) {
        return glGetUniformLocation(program, name);
    }

    private static void bindTexture(int target, int texture) {
        glBindTexture(target, texture);
        // Linear filtering with edge clamping, so the shader's neighbour reads at the border
        // repeat the edge instead of wrapping.
        glTexParameteri(target, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(target, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(target, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(target, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    }

    private static int buildProgram(String fragmentShader) {
        // Links the shared vertex shader with the given fragment shader.
        int program = glCreateProgram();
        int[] types = {GL_VERTEX_SHADER, GL_FRAGMENT_SHADER};
        String[] sources = {VERTEX_SHADER, fragmentShader};
        for (int i = 0; i < 2; i++) {
            int shader = glCreateShader(types[i]);
            glShaderSource(shader, sources[i]);
            glCompileShader(shader);
            glAttachShader(program, shader);
        }
        glLinkProgram(program);
        return program;
    }

    private static FloatBuffer floats(float... values) {
        // Direct and in native order, as GL reads client-side vertex arrays; the position is reset
        // to 0 so reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
