// Stand-in for the receiver device: holds registers, identity, serial, version and product code,
// and answers one frame [start, size, data.., ckLo, ckHi] with the reply frame (null: no reply).
package receiver;

import java.util.Arrays;

import org.brinodex.programmer.models.Structs;
import org.brinodex.programmer.ref.CheckSum;

public class Receiver {
    public byte[] regs;
    public byte[] flash;
    public byte[] identity = new byte[64];
    public byte[] serial = new byte[30];
    public int version = 0xFF;
    public int productCode = 0xD9;

    public Receiver() {
        this(new Structs(null, null).regs.asByte);
    }

    public Receiver(byte[] regs) {
        this.regs = regs;
        flash = regs.clone();
    }

    public byte[] answer(byte[] frame) {
        int size = frame[1] & 0xFF;
        byte[] d = Arrays.copyOfRange(frame, 2, 2 + size);
        int ck = checkSum(frame, size);
        if (frame[size + 2] != (byte) ck || frame[size + 3] != (byte) (ck >> 8)) {
            return frame(0x80, new byte[0]);
        }
        int addr = size < 2 ? 0 : (d[0] & 0xFF) | (d[1] & 0xFF) << 8;
        switch (frame[0]) {
        case 0x01:
            d = Arrays.copyOf(crc(0, 1856), 8);
            d[4] = (byte) productCode;
            d[7] = (byte) version;
            return frame(0x89, d);
        case 0x0F:
            return frame(0x8F, crc(addr, (d[2] & 0xFF) | (d[3] & 0xFF) << 8));
        case 0x0E:
            System.arraycopy(regs, addr, d, 2, size - 2);
            return frame(0x8E, d);
        case 0x04:
            System.arraycopy(identity, addr, d, 2, size - 2);
            return frame(0x84, d);
        case 0x0B:
            System.arraycopy(serial, 0, d, 2, 30);
            return frame(0x8B, d);
        case 0x02:
            for (int i = 0; i + 3 <= size; i += 3) {
                regs[(d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8] = d[i + 2];
            }
            return frame(0x82, new byte[0]);
        case 0x03:
            System.arraycopy(d, 2, regs, addr, size - 2);
            return frame(0x83, new byte[0]);
        case 0x07:
            flash = regs.clone();
            return frame(0x87, new byte[0]);
        }
        return null;
    }

    private byte[] crc(int addr, int size) {
        long c = new CheckSum().CRC_CalcBlockCRC(Arrays.copyOfRange(regs, addr, addr + size), size / 4);
        return new byte[] {(byte) c, (byte) (c >> 8), (byte) (c >> 16), (byte) (c >> 24)};
    }

    private static int checkSum(byte[] f, int size) {
        int ck = 368;
        for (int i = 0; i < size + 2; i++) {
            ck += f[i] & 0xFF;
        }
        return ck;
    }

    public static byte[] frame(int start, byte[] data) {
        byte[] f = Arrays.copyOf(new byte[] {(byte) start, (byte) data.length}, data.length + 4);
        System.arraycopy(data, 0, f, 2, data.length);
        int ck = checkSum(f, data.length);
        f[data.length + 2] = (byte) ck;
        f[data.length + 3] = (byte) (ck >> 8);
        return f;
    }
}
