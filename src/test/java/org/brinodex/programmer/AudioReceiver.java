package org.brinodex.programmer;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import receiver.Receiver;

/**
 * Stand-in for the receiver at the headset jack: hears the tones the app plays (AudioTrack writes), turns them
 * back into a frame for receiver.Receiver, and plays the answer into the microphone (AudioRecord reads) as the
 * half-wave runs FSKDecoder reads.
 */
public class AudioReceiver implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
    /**
     * Half a bit in samples, about 17.64; demodulate rounds each half's edges up from multiples of
     * it.
     */
    private static final double HALF_BIT = 400000 / 22675.0;
    public final Receiver rx;
    public final List<byte[]> heard = new CopyOnWriteArrayList<>();
    public final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    /** Changes the next answer before it is played, then resets itself. */
    public volatile UnaryOperator<byte[]> spoil;
    private short[] out = new short[0];
    private int pos;

    public AudioReceiver(Receiver rx) {
        this.rx = rx;
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSource(this);
    }

    /**
     * Listener and source are registered statically with the shadows, so a receiver left open
     * would hear later tests' audio.
     */
    public void close() {
        ShadowAudioTrack.removeAudioDataListener(this);
        ShadowAudioRecord.clearSource();
    }

    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
        // pcm holds 16-bit little-endian samples, two bytes each; an odd trailing byte is dropped.
        short[] s = new short[pcm.length / 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        byte[] frame = demodulate(s);
        // A write with no whole frame is ignored and leaves any queued answer in place.
        if (frame == null) {
            return;
        }
        heard.add(frame);
        tracks.add(track);
        byte[] a = rx.answer(frame);
        UnaryOperator<byte[]> x = spoil;
        // Cleared before use so a spoil changes one answer only; it gets a copy, so the array rx
        // returned stays unchanged.
        spoil = null;
        // No answer queues an empty one, so the microphone goes silent instead of replaying the
        // last answer.
        play(a == null ? new short[0] : tones(x == null ? a : x.apply(a.clone())));
    }

    /** Bit = carrier half, then a 17.5 kHz (1) or 7.5 kHz (0) half; carrier bits lead in; LSB first. */
    static byte[] demodulate(short[] s) {
        int start = 0;
        // Leading silence is skipped so bit 0 starts at the first nonzero sample.
        while (start < s.length && s[start] == 0) {
            start++;
        }
        byte[] f = new byte[260];
        for (int b = 0, first = -1; ; b++) {
            // Only the second half of bit b is counted, one sample in from each edge; for b = 0
            // that is samples 19 to 35 after start.
            int from = start + (int) Math.ceil((2 * b + 1) * HALF_BIT) + 1;
            int to = start + (int) Math.ceil((2 * b + 2) * HALF_BIT) - 1;
            // Running out of samples before the last byte means no frame.
            if (to >= s.length) {
                return null;
            }
            int changes = 0;
            for (int i = from + 1; i < to; i++) {
                changes += (s[i] < 0) != (s[i - 1] < 0) ? 1 : 0;
            }
            if (first < 0) {
                // 7 or 8 sign changes is carrier, which only leads in; the first other half is bit
                // 0, and from there 9 or more reads 1, fewer reads 0.
                if (changes > 6 && changes < 9) {
                    continue;
                }
                first = b;
            }
            int bit = b - first;
            f[bit / 8] |= (changes >= 9 ? 1 : 0) << bit % 8;
            // Byte 1 holds the length: the frame ends with byte f[1] + 3, so it is f[1] + 4 bytes,
            // at most 259 of f's 260.
            if (bit % 8 == 7 && bit / 8 == (f[1] & 0xFF) + 3) {
                return Arrays.copyOf(f, bit / 8 + 1);
            }
        }
    }

    /** FSKDecoder's format: 12 half-waves of 5 samples, then per bit (LSB first) one of 4 and one of 6 (1) or 2 (0). */
    static short[] tones(byte[] f) {
        // Sized for all ones: 60 lead-in samples plus 80 per byte; runs of 2 leave a zero tail,
        // which reads as silence.
        short[] t = new short[61 + f.length * 80];
        int k = 0;
        short level = 20000;
        // Each run flips the sign, so a run is one half-wave; bit 1 gives runs of 4 and 6 samples,
        // bit 0 runs of 4 and 2.
        for (int i = 0; i < 12 + f.length * 16; i++, level = (short) -level) {
            int bit = i - 12;
            int run = bit < 0 ? 5 : bit % 2 == 0 ? 4 : (f[bit / 16] >> bit / 2 % 8 & 1) == 1 ? 6 : 2;
            Arrays.fill(t, k, k += run, level);
        }
        return t;
    }

    /**
     * Synchronized with readInShortArray, which the app's recording thread calls while this runs
     * on the writing thread.
     */
    private synchronized void play(short[] t) {
        out = t;
        pos = 0;
    }

    /** The answer once, then silence; a silent read takes 1 ms, as the microphone paces the reader. */
    @Override
    public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
        int n;
        synchronized (this) {
            n = Math.min(size, out.length - pos);
            System.arraycopy(out, pos, buf, off, n);
            pos += n;
        }
        // The rest of the request is padded with silence and the full size is always returned, so
        // the reader never sees a short read.
        Arrays.fill(buf, off + n, off + size, (short) 0);
        if (n == 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // a microphone read does not end on an interrupt
            }
        }
        return size;
    }
}
