/*
 * Receives PCM from the tee processor and feeds the factory's per-channel queues. On each format
 * change, flush records the format on the factory and sets up one queue per channel. handleBuffer
 * then splits each interleaved buffer into per-channel buffers, resampled by linear interpolation
 * to the factory's target rate. handleBuffer depends on the bytesPerSample, channelCount and
 * sampleRateRatio that flush sets, so a format must be reported first.
 */
package telvator;

import android.media.AudioFormat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class AudioTeeSink implements TeeAudioProcessor.AudioBufferSink {

    /**
     * Shared state holder; this sink writes its format fields and queues, and its own flush
     * override and drainPcm read them.
     */
    public final AudioRenderersFactory factory;

    public AudioTeeSink(AudioRenderersFactory factory) {
        this.factory = factory;
    }

    @Override
    public final void flush(int sampleRateHz, int channelCount, @C.PcmEncoding int encoding) {
        factory.sampleRateHz = sampleRateHz;
        factory.encoding = encoding;
        // Example: 44100 Hz input with a 22050 Hz target gives 2.0.
        factory.sampleRateRatio = (float) sampleRateHz / factory.targetSampleRateHz;
        switch (factory.encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                factory.bytesPerSample = 1;
                break;
            case AudioFormat.ENCODING_PCM_16BIT:
                factory.bytesPerSample = 2;
                break;
            case AudioFormat.ENCODING_PCM_FLOAT:
                factory.bytesPerSample = 4;
                break;
            default:
                throw new IllegalArgumentException("StreamKit Error Unsupported PCM encoding: " + factory.encoding);
        }
        // A queue per channel: a new channel count gets a new set. drainPcm reads the count on
        // another thread, so it is set only once its queues exist.
        if (factory.channelQueues == null || factory.channelQueues.length != channelCount) {
            factory.channelQueues = new ConcurrentLinkedQueue[channelCount];
            for (int i = 0; i < channelCount; i++) {
                factory.channelQueues[i] = new ConcurrentLinkedQueue<>();
            }
        }
        factory.channelCount = channelCount;
        HisLog.log(1, "PCM properties: " + "sampleRateHz=" + factory.sampleRateHz + ", channelCount=" + factory.channelCount + ", encoding=" + factory.encoding);
    }

    @Override
    public final void handleBuffer(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Example: 4096 bytes of 16-bit stereo is 4096 / (2 * 2) = 1024 frames; a trailing partial
        // frame is dropped by the integer division.
        int inputFrameCount = buffer.remaining() / (factory.bytesPerSample * factory.channelCount);
        // Example: 1024 input frames at ratio 3.0 gives round(341.33) = 341 output frames.
        int outputFrameCount = Math.round(inputFrameCount / factory.sampleRateRatio);
        for (int channel = 0; channel < factory.channelCount; channel++) {
            ByteBuffer downsampledChannelBuffer = ByteBuffer.allocateDirect(factory.bytesPerSample * outputFrameCount).order(ByteOrder.LITTLE_ENDIAN);
            for (int outIndex = 0; outIndex < outputFrameCount; outIndex++) {
                // Fractional input position; with ratio 2.5 and outIndex 3 it is 7.5, so frames 7
                // and 8 are blended half and half.
                float inSampleIndex = outIndex * factory.sampleRateRatio;
                int inIndexLow = (int) Math.floor(inSampleIndex);
                // At the last input frame, the high index equals the low one and the sample is
                // used as is.
                int inIndexHigh = Math.min(inIndexLow + 1, inputFrameCount - 1); // Don't exceed bounds
                float fraction = inSampleIndex - inIndexLow;
                // Absolute getShort reads at a byte offset without moving the buffer's position;
                // the offset is (frame * channelCount + channel) * bytesPerSample in the
                // interleaved layout.
                short sampleLow = buffer.getShort((inIndexLow * factory.channelCount + channel) * factory.bytesPerSample);
                short sampleHigh = buffer.getShort((inIndexHigh * factory.channelCount + channel) * factory.bytesPerSample);
                // The cast to short truncates toward zero.
                short interpolatedSample = (short) ((sampleLow * (1 - fraction)) + (sampleHigh * fraction));
                downsampledChannelBuffer.putShort(interpolatedSample);
            }
            ((Buffer) downsampledChannelBuffer).flip();
            factory.channelQueues[channel].add(downsampledChannelBuffer);
        }
    }

}
