package org.brinodex.programmer;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Host's part: Robolectric's AudioTrack shadow takes only bytes; this one also takes write(short[]), as 16-bit PCM. */
@Implements(AudioTrack.class)
public class ShortsAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        // The order must be set before asShortBuffer, whose view keeps it; 100 shorts fill 200
        // bytes.
        ByteBuffer b = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(data, offset, size);
        // The byte count is halved back to shorts.
        return native_write_byte(b.array(), 0, size * 2, format, blocking) / 2;
    }
}
