/*
 * Encodes RGBA frames to H.264 as one track of the shared recorder. frameAvailable copies a frame
 * into rgba and sets frameReady; the encoder thread waits for that flag in encode, converts rgba
 * into yuv, clears the flag and queues yuv with a clock timestamp. While frameReady is set,
 * frameAvailable leaves rgba alone.
 */
package com.velvitra.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/** H.264 from the frames the camera view draws, handed over as RGBA pixels. */
public class MediaVideoEncoder extends VideoEncoder {
    private static final String MIME = "video/avc";
    private static final int PLANAR = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    private static final int SEMI_PLANAR = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

    private final int width, height, frameRate;
    /**
     * rgba holds 4 bytes per pixel; yuv holds a full luma plane plus chroma at half that size:
     * 1280x720 gives 3686400 and 1382400 bytes.
     */
    private final byte[] rgba, yuv;
    private volatile boolean frameReady;
    private boolean planar;

    public MediaVideoEncoder(VideoRecorder recorder, EncoderListener listener, int width, int height,
        int frameRate) {
        super(recorder, listener);
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        rgba = new byte[width * height * 4];
        yuv = new byte[width * height * 3 / 2];
    }

    @Override
    void prepare() throws IOException {
        codec = MediaCodec.createEncoderByType(MIME);
        int colorFormat = SEMI_PLANAR;
        // Takes the first of the two 4:2:0 layouts the codec lists; toYuv writes either one.
        try {
            for (int format : codec.getCodecInfo().getCapabilitiesForType(MIME).colorFormats) {
                if (format == SEMI_PLANAR || format == PLANAR) {
                    colorFormat = format;
                    break;
                }
            }
        } catch (RuntimeException e) {
            // no codec info: keep semi-planar
        }
        planar = colorFormat == PLANAR;
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // Bit rate grows with frame area: 1280x720 gives 3686400 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // One key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /** A drawn frame as glReadPixels gives it; dropped while the last one is still being converted. */
    public void frameAvailable(ByteBuffer pixels) {
        // The capacity check drops buffers of any other frame size. rewind puts the position back
        // to 0 after get advanced it.
        if (!frameReady && running && pixels.capacity() == rgba.length) {
            pixels.get(rgba);
            pixels.rewind();
            // Set only after the copy, so the encoder thread never converts a half-copied frame.
            frameReady = true;
            synchronized (this) {
                notifyAll();
            }
        }
    }

    @Override
    protected void encode() throws InterruptedException {
        synchronized (this) {
            // Waits at most 50 ms so a stop with no frames still ends the loop; frameAvailable and
            // stop wake it sooner.
            if (!frameReady && running) {
                wait(50);
            }
        }
        if (frameReady) {
            long ptsUs = (System.nanoTime() - startNs) / 1000;
            toYuv();
            // Cleared before queueing, so the next frame can be copied while the codec takes this
            // one.
            frameReady = false;
            queueInput(yuv, yuv.length, ptsUs, false);
        }
    }

    private void toYuv() {
        int frame = width * height;
        for (int y = 0; y < height; y++) {
            // Rows are read bottom up, since glReadPixels gives the bottom row first, so output
            // row 0 comes from the last source row.
            int src = (height - 1 - y) * width * 4;
            for (int x = 0; x < width; x++, src += 4) {
                int r = rgba[src] & 0xff, g = rgba[src + 1] & 0xff, b = rgba[src + 2] & 0xff;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block. Planar puts all U then
                // all V, frame/4 bytes each, while semi-planar interleaves U,V. For 1280x720,
                // block 1's U goes to 921601 planar or 921602 semi-planar.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    int c = (y / 2) * (width / 2) + x / 2;
                    if (planar) {
                        yuv[frame + c] = u;
                        yuv[frame + frame / 4 + c] = v;
                    } else {
                        yuv[frame + 2 * c] = u;
                        yuv[frame + 2 * c + 1] = v;
                    }
                }
            }
        }
    }
}
