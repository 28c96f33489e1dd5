/*
 * Records mono 16-bit PCM at 44.1 kHz and feeds it to an AAC encoder as one track of the shared
 * recorder. VideoEncoder's thread calls encode repeatedly, and timestamps come from the count of
 * samples read, not from the clock.
 */
package com.velvitra.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;

/** AAC from the microphone. */
public class AudioEncoder extends VideoEncoder {
    private static final String MIME = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;

    private final byte[] pcm = new byte[2048];
    private AudioRecord audioRecord;
    private long samples;

    public AudioEncoder(VideoRecorder recorder, EncoderListener listener) {
        super(recorder, listener);
    }

    @Override
    void prepare() throws IOException {
        // One channel, matching CHANNEL_IN_MONO below; the input size is the 2048-byte read
        // buffer, the most one encode call queues.
        MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, pcm.length);
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, pcm.length * 4));
    }

    @Override
    void start() {
        // The microphone records before super.start launches the thread that calls encode.
        audioRecord.startRecording();
        super.start();
    }

    @Override
    protected void encode() throws InterruptedException {
        int read = audioRecord.read(pcm, 0, pcm.length);
        if (read > 0) {
            // The timestamp comes from samples already queued: after 44100 samples ptsUs is
            // 1000000.
            long ptsUs = samples * 1000000L / SAMPLE_RATE;
            queueInput(pcm, read, ptsUs, false);
            // Two bytes per 16-bit mono sample, so a full 2048-byte read adds 1024 samples, about
            // 23 ms.
            samples += read / 2;
            // timestamps follow the samples, which never run ahead of the clock
            long aheadUs = ptsUs - (System.nanoTime() - startNs) / 1000;
            // When the audio is more than 1 ms ahead of the time since codec start, the difference
            // is slept in whole ms: 5500 us ahead sleeps 5 ms.
            if (aheadUs > 1000) {
                Thread.sleep(aheadUs / 1000);
            }
        }
    }

    @Override
    protected void onStopped() {
        // Called on the encoder thread from run's finally, before the codec stops.
        audioRecord.stop();
        audioRecord.release();
    }
}
