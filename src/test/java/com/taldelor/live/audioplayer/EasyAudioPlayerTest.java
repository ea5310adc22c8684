/*
 * Exercises EasyAudioPlayer under Robolectric against synthetic 16-bit WAV files built by wav(),
 * whose samples follow a fixed formula so the expected bytes can be recomputed with sample(). A
 * Recorder callback turns player events into a blocking queue of strings and collects every PCM
 * chunk with its start position. Tests therefore wait on the event order start, end, complete
 * instead of sleeping. Each test gets its own player and recorder, and reset runs after every
 * test. Conversion tests check the path and error passed to the callback and the bytes of the
 * output file.
 */
package com.taldelor.live.audioplayer;

import static org.junit.Assert.*;

import android.util.Log;

import com.taldelor.live.publisher.OnAudioPlayerInterface;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EasyAudioPlayerTest {
    /**
     * Also written into every WAV header, so RATE/10 frames last 100 ms and RATE/2 frames last 500
     * ms.
     */
    private static final int RATE = 22050;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final EasyAudioPlayer player = new EasyAudioPlayer();
    private final Recorder recorder = new Recorder();

    {
        // Runs as each instance is built, so every test's player reports to that test's own
        // recorder.
        player.setPlayerCallback(recorder);
    }

    @After
    public void reset() {
        // Stops any playback a test left running and puts loop and volume back to their defaults.
        player.close();
        player.setLoop(false);
        player.setVolume(1f);
    }

    @Test
    public void playsFromStartPositionToComplete() throws Exception {
        // A stereo file of 11025 frames lasts 500 ms; playback is opened at 100 ms.
        assertTrue(player.open(wav(2, RATE / 2), 100));
        assertEquals(500, player.getDuration());
        assertTrue(player.play());
        recorder.awaitComplete();
        byte[] pcm = recorder.pcm.toByteArray();
        // Only frames from 100 ms on arrive: (11025 - 2205) frames × 2 channels × 2 bytes = 35280
        // bytes.
        assertEquals((RATE / 2 - RATE / 10) * 2 * 2, pcm.length);
        // Short index 1 is channel 1 of frame 2205, the first frame played: (2205 % 100) × 100 -
        // 3000 = -2500.
        assertEquals(sample(RATE / 10, 1), shortAt(pcm, 1));
        // The first chunk reports the opening offset, and each later chunk must start strictly
        // later.
        assertEquals(100, (int) recorder.positions.get(0));
        for (int i = 1; i < recorder.positions.size(); i++) {
            assertTrue(recorder.positions.get(i) > recorder.positions.get(i - 1));
        }
    }

    @Test
    public void pauseHoldsPositionResumeCompletesAndCloseStops() throws Exception {
        player.open(wav(1, RATE), 0);
        player.play();
        // Waits until PCM is flowing, so the pause lands mid-stream rather than before playback
        // starts.
        recorder.firstChunk();
        player.pause();
        int held = player.getCurrentPosition();
        // If the position stays fixed for 300 ms, paused playback is not advancing.
        Thread.sleep(300);
        assertEquals(held, player.getCurrentPosition());
        player.resume();
        recorder.awaitComplete();
        // Closing after completion must still produce a stop event.
        player.close();
        assertEquals("stop", recorder.next());
    }

    @Test
    public void seekToMovesNextChunk() throws Exception {
        player.open(wav(1, RATE), 0);
        player.play();
        recorder.firstChunk();
        // Jumps to 800 ms of a 1000 ms file while playback is running.
        player.seekTo(800);
        // Discards the start event.
        recorder.next();
        assertEquals("end", recorder.next());
        // Some chunk must begin exactly at the seek target.
        assertTrue(recorder.positions.contains(800));
    }

    @Test
    public void loopStartsAgainWithoutComplete() throws Exception {
        // With loop on, a 100 ms file keeps producing end events and never a complete event.
        player.setLoop(true);
        player.open(wav(1, RATE / 10), 0);
        player.play();
        assertEquals("start", recorder.next());
        assertEquals("end", recorder.next());
        assertEquals("end", recorder.next());
        player.close();
        String event;
        // End events may still be queued after close; anything before stop must be one of them.
        while (!"stop".equals(event = recorder.next())) {
            assertEquals("end", event);
        }
    }

    @Test
    public void volumeScalesSamplesAndOutOfRangeIsIgnored() throws Exception {
        player.setVolume(0.5f);
        // A value above 1 is rejected with a warning, and the earlier 0.5 stays in effect.
        player.setVolume(1.5f);
        assertEquals(0.5f, player.getVolume(), 0);
        ShadowLog.LogItem warning = ShadowLog.getLogsForTag("EasyAudioPlayer").get(0);
        assertEquals(Log.WARN, warning.type);
        assertEquals("invalid volumn value: 1.5", warning.msg);
        player.open(wav(1, RATE / 10), 0);
        player.play();
        // Discards the start event.
        recorder.next();
        assertEquals("end", recorder.next());
        byte[] pcm = recorder.pcm.toByteArray();
        for (int i = 0; i < RATE / 10; i++) {
            // Channel-0 samples are never negative, so halving by integer division is exact to one
            // step, e.g. frame 3: 300 → 150.
            assertEquals(sample(i, 0) / 2, shortAt(pcm, i));
        }
    }

    @Test
    public void speedLevelFourPlaysFaster() throws Exception {
        String file = wav(1, RATE / 2);
        long normal = playToComplete(file);
        player.setSpeedLevel(4);
        long fast = playToComplete(file);
        // Speed level 4 must finish in under 70% of the normal wall-clock time for the same file.
        assertTrue(fast + " vs " + normal, fast < normal * 0.7);
    }

    @Test
    public void convertsFileToMonoMp4() throws Exception {
        String file = wav(2, RATE / 2);
        // Converts from 200 ms on; the output name is the source name followed by an 8-digit and a
        // 6-digit group and ".mp4".
        assertTrue(player.startConversion(file, 200, 0));
        assertTrue(recorder.path, recorder.path.matches(".*\\.wav\\d{8}_\\d{6}\\.mp4"));
        assertEquals("", recorder.error);
        // Frames 4410 to 11024 give 6615 mono samples × 2 bytes = 13230 bytes.
        ByteBuffer mono = ByteBuffer.allocate((RATE / 2 - RATE / 5) * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = RATE / 5; i < RATE / 2; i++) {
            // Each mono sample is the integer mean of both channels, e.g. frame 4410: (1000 +
            // (-2000)) / 2 = -500.
            mono.putShort((short) ((sample(i, 0) + sample(i, 1)) / 2));
        }
        assertArrayEquals(mono.array(), Files.readAllBytes(new File(recorder.path).toPath()));
        // The intermediate .pcm file next to the source must be gone after conversion.
        assertFalse(new File(file + ".pcm").exists());

        // A missing input returns false and reports a fixed error text through the callback.
        assertFalse(player.startConversion(folder.getRoot() + "/missing.wav", 0, 0));
        assertEquals("audio conversion failed", recorder.error);
    }

    @Test
    public void encodesPcmFileToTimeStampedMp4() throws Exception {
        byte[] pcm = {1, 2, 3, 4, 5, 6};
        File file = folder.newFile("rec.pcm");
        Files.write(file.toPath(), pcm);
        // The single-argument overload encodes an existing PCM file, and the output is named after
        // it.
        assertTrue(player.startConversion(file.getPath()));
        assertTrue(recorder.path, recorder.path.matches(".*/rec\\d{8}_\\d{6}\\.mp4"));
        assertArrayEquals(pcm, Files.readAllBytes(new File(recorder.path).toPath()));

        // Clearing the path shows that a failed PCM conversion never calls onConversionComplete.
        recorder.path = null;
        assertFalse(player.startConversion(folder.getRoot() + "/none.pcm"));
        assertNull(recorder.path);

        // Input buffers as large as KEY_MAX_INPUT_SIZE exceed sampleRate bytes at 8000 Hz.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        // 20000 bytes is more than one 16384-byte codec buffer, and the nonzero last byte shows
        // the tail survives the split.
        byte[] low = new byte[20000];
        low[19999] = 7;
        Files.write(file.toPath(), low);
        File mp4 = new File(folder.getRoot(), "low.mp4");
        // encodeMp4 takes an explicit output path and a sample rate of 8000.
        assertTrue(player.encodeMp4(file.getPath(), mp4.getPath(), 8000));
        assertArrayEquals(low, Files.readAllBytes(mp4.toPath()));
    }

    private long playToComplete(String file) throws InterruptedException {
        player.open(file, 0);
        // Timing starts just before play(), so it leaves out the open() call.
        long start = System.nanoTime();
        player.play();
        recorder.awaitComplete();
        return System.nanoTime() - start;
    }

    private static short sample(int frame, int channel) {
        // Ramp of 0 to 9900 in steps of 100 that repeats every 100 frames, with channel 1 offset
        // by -3000; e.g. frame 250 channel 1 gives 5000 - 3000 = 2000, always within short range.
        return (short) ((frame % 100) * 100 - channel * 3000);
    }

    private static short shortAt(byte[] pcm, int index) {
        // Index counts 16-bit samples across interleaved channels, not frames.
        return ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).getShort(index * 2);
    }

    /** Writes a 16-bit WAV file of the given frames, each sample from sample(frame, channel). */
    private String wav(int channels, int frames) throws IOException {
        // Canonical 44-byte PCM header; e.g. stereo 11025 frames give a data size of 44100 and a
        // RIFF size field of 44136.
        int size = frames * channels * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(RATE).putInt(RATE * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(size);
        // Samples are interleaved: i / channels is the frame and i % channels the channel.
        for (int i = 0; i < frames * channels; i++) {
            wav.putShort(sample(i / channels, i % channels));
        }
        // Created inside the rule's folder, so it is removed after the test.
        File file = File.createTempFile("audio", ".wav", folder.getRoot());
        Files.write(file.toPath(), wav.array());
        return file.getPath();
    }

    private static class Recorder implements OnAudioPlayerInterface {
        /**
         * Concurrent collections, volatile fields and ByteArrayOutputStream's synchronized writes
         * let the test thread read what the callbacks recorded.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        final List<Integer> positions = new CopyOnWriteArrayList<>();
        volatile String path;
        volatile String error;

        String next() throws InterruptedException {
            // Returns null after 10 s, so a missing event fails the next assertEquals instead of
            // hanging.
            return events.poll(10, TimeUnit.SECONDS);
        }

        void awaitComplete() throws InterruptedException {
            assertEquals("start", next());
            assertEquals("end", next());
            assertEquals("complete", next());
        }

        void firstChunk() throws InterruptedException {
            // Polls up to 500 × 10 ms = 5 s for the first PCM chunk and simply returns if none
            // arrives.
            for (int i = 0; i < 500 && positions.isEmpty(); i++) {
                Thread.sleep(10);
            }
        }

        public void onConversionComplete(String path, String error) {
            // Keeps only the latest result, so each check reads the conversion just run.
            this.path = path;
            this.error = error;
        }

        public void onStart() {
            events.add("start");
        }

        public void onStop() {
            events.add("stop");
        }

        public void onPlayerPCM(byte[] data, int startPosition, int length) {
            positions.add(startPosition);
            // Copies only length bytes, so the data array may be longer than the chunk.
            pcm.write(data, 0, length);
        }

        public void onEndofStream() {
            events.add("end");
        }

        public void onComplete() {
            events.add("complete");
        }
    }
}
