// Stand-in for an opened FTDI cable: each write goes to D2xxManager.receiver, whose reply is
// queued as one 64-byte block for getQueueStatus/read; the cable's 0x88 ready block comes first.
package com.ftdi.j2xx;

import java.util.Arrays;

import receiver.Receiver;

/**
 * Unlike the FTDI library, writes never reach USB hardware here: D2xxManager.receiver answers each
 * one, and its reply is queued as a 64-byte block for read.
 */
public class FT_Device {
    private byte[] queue = new byte[0];

    FT_Device() {
        queue(Receiver.frame(0x88, new byte[0]));
    }

    private void queue(byte[] frame) {
        byte[] q = Arrays.copyOf(queue, queue.length + 64);
        System.arraycopy(frame, 0, q, queue.length, frame.length);
        queue = q;
    }

    public boolean isOpen() {
        return true;
    }

    public boolean setBitMode(byte mask, byte mode) {
        return true;
    }

    public boolean setBaudRate(int baudRate) {
        return true;
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return true;
    }

    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return true;
    }

    public boolean setLatencyTimer(byte latency) {
        return true;
    }

    public synchronized int write(byte[] data, int length, boolean wait) {
        byte[] reply = D2xxManager.receiver.answer(data);
        if (reply != null) {
            queue(reply);
        }
        return length;
    }

    public synchronized int getQueueStatus() {
        return queue.length;
    }

    public synchronized int read(byte[] data, int length) {
        System.arraycopy(queue, 0, data, 0, length);
        queue = Arrays.copyOfRange(queue, length, queue.length);
        return length;
    }

    public void stopInTask() {
    }

    public void restartInTask() {
    }
}
