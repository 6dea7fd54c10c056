/*
 * Taps the player's decoded PCM, resamples it and queues it per channel, and lets a reader pull it
 * back as interleaved floats. buildAudioSink puts an AudioTeeSink in the audio path. That sink
 * fills the public format fields and channelQueues from the audio pipeline. drainPcm consumes the
 * queues, and the overridden flush empties them. Before any format arrives, channelCount is 0, so
 * drainPcm returns an empty array without touching the still-null channelQueues.
 */
package telvator;

import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.ForwardingAudioSink;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class AudioRenderersFactory extends DefaultRenderersFactory {

    /**
     * Rate in Hz that captured audio is resampled to; fixed at construction and used as the
     * divisor of sampleRateRatio.
     */
    public final int targetSampleRateHz;
    /**
     * One queue per channel of single-channel ByteBuffers, written by AudioTeeSink and read by
     * drainPcm; replaced only when the channel count changes.
     */
    public ConcurrentLinkedQueue[] channelQueues;
    public int sampleRateHz;
    public int channelCount;
    /**
     * Input rate over target rate, e.g. 48000 / 16000 = 3.0, so each output frame advances three
     * input frames.
     */
    public float sampleRateRatio;
    public int bytesPerSample;
    public @C.PcmEncoding int encoding;

    public AudioRenderersFactory(Context context, int targetSampleRateHz) {
        super(context);
        this.targetSampleRateHz = targetSampleRateHz;
    }

    /**
     * Always returns numFrames * channelCount floats laid out frame by frame (ch0 ch1 ch0 ch1
     * ...). Each channel fills its own slots, starting at its index and stepping by channelCount,
     * from the head buffers of its queue, and a channel that runs short is padded with zeros.
     * Example: 2 channels, numFrames 3, and channel 1 holds one buffer of 2 samples: slots 1 and 3
     * get those samples and slot 5 gets 0.
     */
    public final float[] drainPcm(int numFrames) {
        float[] interleaved = new float[numFrames * channelCount];

        for (int ch = 0; ch < channelCount; ch++) {
            int framesRemaining = numFrames;
            int writeIndex = ch;
            while (framesRemaining > 0) {
                ByteBuffer buffer = (ByteBuffer) channelQueues[ch].peek();
                if (buffer == null) {
                    // Fill remaining with silence
                    while (framesRemaining > 0) {
                        interleaved[writeIndex] = 0f;
                        writeIndex += channelCount;
                        framesRemaining--;
                    }
                    break;
                }
                // Each queued buffer holds one channel, so every sample in it is one frame of that
                // channel.
                int framesInBuffer = buffer.remaining() / bytesPerSample;
                int framesToCopy = Math.min(framesInBuffer, framesRemaining);
                for (int i = 0; i < framesToCopy; i++) {
                    short sample = buffer.getShort();
                    // Dividing by 32768 maps the 16-bit range -32768..32767 onto -1.0 to just
                    // under 1.0.
                    interleaved[writeIndex] = sample / 32768.0f; // Normalize
                    writeIndex += channelCount;
                }
                framesRemaining -= framesToCopy;
                if (buffer.remaining() == 0) {
                    // A used-up buffer leaves the queue; a leftover stays at its head for the next call
                    channelQueues[ch].poll();
                }
            }
        }
        return interleaved;
    }

    @Override
    public final AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
        // The tee is the sink's only audio processor, so every PCM buffer passes through
        // AudioTeeSink on its way to playback.
        TeeAudioProcessor teeAudioProcessor = new TeeAudioProcessor(new AudioTeeSink(this));
        // A seek or a stop flushes the sink, and the PCM captured before it and not drained yet
        // goes with it. The end of a stream and a new format leave it queued: it is their last audio.
        return new ForwardingAudioSink(new DefaultAudioSink.Builder()
                .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                .setAudioProcessors(new AudioProcessor[]{teeAudioProcessor})
                .build()) {
            @Override
            public void flush() {
                super.flush();
                // The queue array is null until the first format is reported, and a flush can come
                // before that.
                if (channelQueues != null) {
                    for (ConcurrentLinkedQueue<?> queue : channelQueues) {
                        queue.clear();
                    }
                }
            }
        };
    }
}
