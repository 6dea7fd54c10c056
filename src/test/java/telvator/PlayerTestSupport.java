/*
 * Helpers the tests share around Robolectric's main-looper clock and the engine's static queues.
 * newEngine resets the static state that outlives a test. Events polled from the engine collect in
 * events, so awaitEvent can take out one type without losing the others. onPlayer runs a read on a
 * player's handler thread and waits for its result, and writeWav builds tone files whose samples
 * the tests recompute.
 */
package telvator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import es.telvator.unity.android.TelvaTorEngine;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: a fresh engine, Robolectric's clock, WAV files and the engine's queues.
 */
public final class PlayerTestSupport {

    /** Every event polled from the engine since the last reset, in order. */
    public static final List<PlayerEvent> events = new ArrayList<>();

    /** Clears the static state that survives between tests and builds an engine on a new Activity. */
    public static TelvaTorEngine newEngine() {
        forgetEvents();
        TelvaTorEngine.errorQueue.clear();
        // Reset so no ConnectivityManager from an earlier test's Activity stays set.
        NetworkUtils.connectivityManager = null;
        // Restores the minimum log level, which a test may have raised as far as 5.
        HisLog.minLogLevel = 1;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new TelvaTorEngine(activity, "test-licence-key");
    }

    /** Advances Robolectric's clock in small steps until the condition holds; false after about ten seconds. */
    public static boolean idleUntil(BooleanSupplier condition) {
        // 1000 steps of 10 ms simulated time make about ten seconds. The condition is checked once
        // more after the last step.
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The real sleep gives the players' own threads time to run between steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return condition.getAsBoolean();
    }

    /** Advances the clock until an event of that type is polled, and takes the first such out of {@link #events}; null if none came. */
    public static PlayerEvent awaitEvent(int type) {
        // An array, so the lambda can hand the match back out.
        PlayerEvent[] found = new PlayerEvent[1];
        idleUntil(() -> {
            drainEvents();
            for (PlayerEvent event : events) {
                if (event.type == type) {
                    // Only the first event of that type is removed. Later ones of the same type
                    // stay for the next call.
                    events.remove(found[0] = event);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Drops the events polled so far and those still queued, so that waits see only what comes next. */
    public static void forgetEvents() {
        TelvaTorEngine.eventQueue.clear();
        events.clear();
    }

    /** Moves whatever the engine has queued into {@link #events}. */
    public static void drainEvents() {
        PlayerEvent event;
        while ((event = TelvaTorEngine.TelvaTor_PollEvent()) != null) {
            events.add(event);
        }
    }

    /** Runs a read on the player's own thread, as ExoPlayer requires. */
    public static <T> T onPlayer(PlayerController controller, Callable<T> read) throws Exception {
        FutureTask<T> task = new FutureTask<>(read);
        controller.handler.post(task);
        // Waits at most two seconds. get throws TimeoutException after that, or ExecutionException
        // wrapping whatever the read threw.
        return task.get(2, TimeUnit.SECONDS);
    }

    /** Writes a 16-bit PCM WAV of a 440 Hz tone. */
    public static File writeWav(File file, int sampleRate, int channels, double seconds) throws IOException {
        // Truncated to whole frames: 8000 Hz for 0.1 s gives 800 frames, at 2 bytes per sample per
        // channel.
        int frames = (int) (sampleRate * seconds);
        int dataSize = frames * channels * 2;
        // A 44-byte RIFF/WAVE header comes before the samples. The RIFF size field is 36 +
        // dataSize, the file length minus 8.
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16);
        wav.put("data".getBytes()).putInt(dataSize);
        for (int i = 0; i < frames; i++) {
            // Amplitude 16000 keeps the tone within the 16-bit range, and every channel gets the
            // same sample.
            short sample = (short) (Math.sin(2 * Math.PI * 440 * i / sampleRate) * 16000);
            for (int ch = 0; ch < channels; ch++) {
                wav.putShort(sample);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // array() is the whole backing array, which was sized to exactly the header plus the
            // data.
            out.write(wav.array());
        }
        return file;
    }
}
