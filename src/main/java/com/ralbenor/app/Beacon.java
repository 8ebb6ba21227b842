/*
 * Synthesises a 50 ms chirp once into a static AudioTrack, then a background thread waits 0.5 s
 * and replays it every two seconds. Before each play() it takes Clock.now() and appends that value
 * as one line of beacon.csv. stop ends the loop, releases the track and closes the log.
 */
package com.ralbenor.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileWriter;

/**
 * Plays a short Hann-windowed linear chirp (18 to 20 kHz, 50 ms) every two seconds and logs the
 * clock time of each play() call to beacon.csv.
 */
final class Beacon {
    static final int RATE = 48000;
    /**
     * Frequencies in Hz; DUR and PERIOD in seconds.
     */
    static final double F0 = 18000, F1 = 20000, DUR = 0.05, PERIOD = 2.0;

    private volatile boolean running;
    private Thread thread;
    private AudioTrack track;
    private FileWriter log;

    void start(File dir) throws Exception {
        // 48000 × 0.05 = 2400 samples.
        int n = (int) (RATE * DUR);
        short[] pcm = new short[n];
        // The sweep rate is 40000 Hz per second; the phase F0·t + k·t²/2 has instantaneous
        // frequency F0 + k·t, which reaches 20 kHz at 50 ms.
        double k = (F1 - F0) / DUR;
        for (int i = 0; i < n; i++) {   // Hann window kills the spectral splatter at the chirp edges
            double t = i / (double) RATE;
            double win = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1));
            // Peak amplitude is 0.35 of full scale.
            pcm[i] = (short) (Math.sin(2 * Math.PI * (F0 * t + 0.5 * k * t * t)) * win * 0.35 * 32767);
        }
        track = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(n * 2).build();
        track.write(pcm, 0, n);
        log = new FileWriter(new File(dir, "beacon.csv"));
        log.write("");
        running = true;
        thread = new Thread(() -> {
            try {
                Thread.sleep(500);
                while (running) {
                    // stop+reload so the next play() starts the tone from its beginning
                    track.stop();
                    track.reloadStaticData();
                    // Taken just before play(), so the log records when play was called, not when
                    // sound left the speaker.
                    long t1 = Clock.now();
                    track.play();
                    // Inside the lambda, this is the Beacon instance, the same lock stop takes to
                    // close the log, so a write and the close cannot overlap.
                    synchronized (this) { log.write(t1 + "\n"); }
                    Thread.sleep((long) (PERIOD * 1000));
                }
            } catch (Exception ignored) {}
        }, "beacon");
        thread.start();
    }

    void stop() {
        running = false;
        // Waits 2.5 s, longer than the 2 s sleep, so a thread that is sleeping can wake, see
        // running false and exit before the track is released.
        try { thread.join(2500); } catch (InterruptedException ignored) {}
        try { track.stop(); track.release(); } catch (Exception ignored) {}
        try { synchronized (this) { log.close(); } } catch (Exception ignored) {}
    }
}
