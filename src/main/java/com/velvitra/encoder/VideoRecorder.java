/*
 * Collects the encoders that register with it and writes their output into one MP4 in the app
 * cache dir. Calls go: construct the encoders, prepare, startRecording, then stopRecording or
 * release. Encoder threads call addTrack, writeSample and encoderStopped, all synchronized on the
 * recorder. The muxer starts once every encoder has added its track and stops when the last one
 * has stopped.
 */
package com.velvitra.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.velvitra.app.VelviTraApp;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Muxes its encoders' tracks into an .mp4 in the cache dir, from when every track is known. */
public class VideoRecorder {
    private final List<VideoEncoder> encoders = new ArrayList<>();
    private final String outputPath;
    private MediaMuxer muxer;
    private int tracks, stopped;
    private boolean muxing;
    private volatile boolean started;

    public VideoRecorder() {
        // The name carries the creation time in ms, so recorders made in different ms write
        // different files.
        outputPath = new File(VelviTraApp.getAppContext().getCacheDir(),
            "VID_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
    }

    void addEncoder(VideoEncoder encoder) {
        encoders.add(encoder);
    }

    /**
     * Must follow creating every encoder, since the track and stop counts compare against
     * encoders.size().
     */
    public void prepare() throws IOException {
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        for (VideoEncoder encoder : encoders) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        started = true;
        for (VideoEncoder encoder : encoders) {
            encoder.start();
        }
    }

    /** Returns once the encoders have ended their streams and the file is complete. */
    public void stopRecording() {
        started = false;
        // Each stop waits for its encoder thread in turn, up to 2 s each.
        for (VideoEncoder encoder : encoders) {
            encoder.stop();
        }
    }

    /** Stops and deletes the recording. */
    public void release() {
        stopRecording();
        // Deletes the file even when the recording completed, so read getOutputPath and keep the
        // file before calling release.
        new File(outputPath).delete();
    }

    public boolean isStarted() {
        return started;
    }

    public String getOutputPath() {
        return outputPath;
    }

    synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        // With audio and video encoders, the muxer starts on the second format; samples of the
        // first track before then are dropped by writeSample.
        if (++tracks == encoders.size()) {
            muxer.start();
            muxing = true;
        }
        return track;
    }

    synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (muxing) {
            muxer.writeSampleData(track, data, info);
        }
    }

    synchronized void encoderStopped() {
        // Only the last encoder to stop finishes the file. When muxer.stop throws
        // IllegalStateException, it is logged and the muxer is still released.
        if (++stopped == encoders.size()) {
            try {
                if (muxing) {
                    muxer.stop();
                }
            } catch (IllegalStateException e) {
                Log.w("VideoRecorder", "nothing recorded", e);
            }
            muxer.release();
            muxing = false;
        }
    }
}
