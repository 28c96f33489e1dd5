/*
 * Base for the encoders of one VideoRecorder. The constructor registers with the recorder, prepare
 * configures codec, and start launches a thread running run. run starts the codec, then alternates
 * encode, which the subclass fills with input, and drain, which moves output to the muxer, until
 * running is cleared. It then ends the stream, drains to the end and in every case releases the
 * codec and tells listener and recorder. startNs, set once the codec has started, is the zero for
 * this encoder's timestamps.
 */
package com.velvitra.encoder;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/** A MediaCodec encoder on its own thread, feeding one track of its VideoRecorder's muxer. */
public abstract class VideoEncoder implements Runnable {
    public interface EncoderListener {
        void onEncoderStarted(VideoEncoder encoder);

        void onEncoderStopped(VideoEncoder encoder);
    }

    private final VideoRecorder recorder;
    private final EncoderListener listener;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    protected MediaCodec codec;
    protected long startNs;
    /**
     * Cleared by stop from another thread; volatile so the loop and encode see it.
     */
    volatile boolean running;
    private Thread thread;
    private int track = -1;

    VideoEncoder(VideoRecorder recorder, EncoderListener listener) {
        this.recorder = recorder;
        this.listener = listener;
        recorder.addEncoder(this);
    }

    abstract void prepare() throws IOException;

    /** Feeds the codec one piece of input; returns soon when there is none. */
    protected abstract void encode() throws InterruptedException;

    protected void onStopped() {
    }

    void start() {
        running = true;
        thread = new Thread(this, getClass().getSimpleName());
        thread.start();
    }

    /**
     * Wakes an encode waiting on this object, then waits up to 2 s for the thread; past that, stop
     * returns with the thread still running.
     */
    void stop() {
        running = false;
        synchronized (this) {
            notifyAll();
        }
        try {
            if (thread != null) {
                thread.join(2000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        try {
            codec.start();
            startNs = System.nanoTime();
            listener.onEncoderStarted(this);
            while (running) {
                encode();
                drain(false);
            }
            // An empty input flagged end of stream lets the codec flush what it holds, and
            // drain(true) then runs until that flag comes out.
            queueInput(new byte[0], 0, (System.nanoTime() - startNs) / 1000, true);
            drain(true);
        } catch (Exception e) {
            Log.e("VideoEncoder", "encoding failed", e);
        } finally {
            // Runs after a failure too, so the recorder counts this encoder as stopped either way.
            onStopped();
            codec.stop();
            codec.release();
            listener.onEncoderStopped(this);
            recorder.encoderStopped();
        }
    }

    protected void queueInput(byte[] data, int length, long ptsUs, boolean end) {
        // Waits up to 10 ms for an input buffer; if none frees up, the data is dropped.
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear();
            // Data longer than the buffer is cut to fit.
            int size = Math.min(length, buffer.remaining());
            buffer.put(data, 0, size);
            codec.queueInputBuffer(index, 0, size, ptsUs, end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        }
    }

    private void drain(boolean end) {
        int waits = 0;
        while (true) {
            // Normally polls without waiting; at end of stream each try waits 10 ms, giving up
            // after 100 empty tries, about a second.
            int index = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format comes before the first data buffer, and registering it as a
                // track may start the muxer.
                track = recorder.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is not written as a sample; the muxer takes it from the
                    // track format.
                    info.size = 0;
                }
                // Samples are dropped until this track is known, and writeSample writes only once
                // every track is and the muxer runs.
                if (info.size > 0 && track >= 0) {
                    recorder.writeSample(track, codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && (!end || ++waits > 100)) {
                return;
            }
        }
    }
}
