/*
 * Records mono 16-bit PCM at 48000 Hz into audio.wav on a background thread, keeps a decaying peak
 * level, and collects anchors that pair audio frame positions with CLOCK_BOOTTIME nanoseconds
 * about once per second of audio. start must run before stop. stop ends the loop, writes the
 * 44-byte header using the final frame count, and saves audio.json with the start time, rate and
 * anchors.
 */
package com.ralbenor.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 48 kHz 16-bit mono WAV. While recording, about one (audio frame, CLOCK_BOOTTIME) pair per second
 * is kept, so sample positions can be converted to device clock time later.
 */
final class AudioWav {
    /**
     * Shared by the recorder setup, the header, the anchor spacing and the start-time
     * extrapolation.
     */
    static final int RATE = 48000;

    /**
     * Volatile so the recording loop sees the false written by stop.
     */
    private volatile boolean running;
    private Thread thread;
    private AudioRecord rec;
    private File out;
    /**
     * Mono samples written so far, two bytes each; the recording thread updates it and stop reads
     * it after the join.
     */
    private long frames;
    volatile float peak;
    private final JSONArray anchors = new JSONArray(); // [[frame, boottime_ns], ...]
    /**
     * Frame count at which the next anchor is due.
     */
    private long nextAnchor;
    /**
     * Stays -1 until the first timestamp succeeds.
     */
    private long startNs = -1;                         // boottime_ns of frame 0

    void start(File dir) {
        // Prefer the unprocessed microphone source; fall back to MIC if it cannot be initialised.
        int minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                                                  AudioFormat.ENCODING_PCM_16BIT);
        rec = new AudioRecord(MediaRecorder.AudioSource.UNPROCESSED, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBuf, RATE / 5));
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release();
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBuf, RATE / 5));
        }
        out = new File(dir, "audio.wav");
        running = true;
        peak = 0;
        rec.startRecording();
        thread = new Thread(() -> {
            byte[] buf = new byte[1920]; // 20 ms of samples
            AudioTimestamp ts = new AudioTimestamp();
            try (FileOutputStream f = new FileOutputStream(out)) {
                f.write(new byte[44]); // header placeholder, filled in stop()
                while (running) {
                    int n = rec.read(buf, 0, buf.length);
                    if (n > 0) {
                        f.write(buf, 0, n);
                        // Two bytes per mono frame.
                        frames += n / 2;
                        int p = 0;
                        for (int i = 0; i + 1 < n; i += 2) {
                            // Rebuilds each little-endian sample: the low byte is masked to 0–255
                            // and the shifted high byte carries the sign.
                            p = Math.max(p, Math.abs((short) (buf[i] & 0xff | buf[i + 1] << 8)));
                        }
                        // The level falls by a tenth per 20 ms chunk unless a louder chunk
                        // arrives, e.g. 10000 followed by silence gives 9000, then 8100.
                        peak = Math.max(peak * 0.9f, p);
                    }
                    // Before the first anchor a timestamp is tried on every pass; after it, only
                    // once frames reach nextAnchor.
                    if (startNs >= 0 && frames < nextAnchor) continue;
                    // A non-zero result means no timestamp is available yet, so the next pass
                    // tries again.
                    if (rec.getTimestamp(ts, AudioTimestamp.TIMEBASE_BOOTTIME) != 0) continue;
                    // Extrapolates back to frame 0: a timestamp at frame 4800 with time T gives T
                    // − 100,000,000 ns.
                    if (startNs < 0) startNs = ts.nanoTime - ts.framePosition * 1_000_000_000L / RATE;
                    anchors.put(new JSONArray().put(ts.framePosition).put(ts.nanoTime));
                    // The next anchor comes 48000 frames, about one second of audio, after this
                    // one.
                    nextAnchor = frames + RATE; // ~1/s
                }
            } catch (Exception ignored) {}
        }, "audio");
        thread.start();
    }

    JSONObject stop(File dir) throws Exception {
        running = false;
        // Waits at most two seconds for the loop to finish its last read before the recorder is
        // stopped and released.
        thread.join(2000);
        rec.stop();
        rec.release();
        writeHeader(out, frames);
        JSONObject meta = new JSONObject()
            .put("start_ns", startNs > 0 ? startNs : Clock.now())
            .put("rate", RATE)
            .put("start_ns_source", startNs > 0 ? "AudioTimestamp BOOTTIME" : "fallback")
            .put("anchors", anchors);
        Files.write(new File(dir, "audio.json"), meta.toString());
        return meta;
    }

    /**
     * Writes the standard 44-byte PCM header: RIFF size 36 + data, a 16-byte fmt chunk, format 1,
     * one channel, the rate, byte rate RATE × 2, block align 2, 16 bits, then the data size; one
     * second gives data 96000 and RIFF size 96036.
     */
    private static void writeHeader(File f, long frames) throws Exception {
        long data = frames * 2;
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.seek(0);
            r.writeBytes("RIFF"); r.write(le32(36 + data));
            r.writeBytes("WAVEfmt "); r.write(le32(16));
            r.write(new byte[]{1, 0, 1, 0});
            r.write(le32(RATE)); r.write(le32(RATE * 2));
            r.write(new byte[]{2, 0, 16, 0});
            r.writeBytes("data"); r.write(le32(data));
        }
    }

    /**
     * Low byte first; bits above 32 are dropped.
     */
    private static byte[] le32(long v) {
        return new byte[]{ (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
    }
}
