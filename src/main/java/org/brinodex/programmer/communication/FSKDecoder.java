package org.brinodex.programmer.communication;

import android.util.Log;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Vector;

import org.brinodex.programmer.communication.adapter.FSKCommunication;

/**
 * Decodes one FSK frame from buffered audio chunks by counting samples between sign changes.
 * Chunks are pushed in with addSound and consumed on this thread.
 */
public class FSKDecoder extends Thread {
    private static int UNDEFINED_VALUE = 0xff;
    private static int MINIMUM_BUFFER = 4;
    private static int MAXIMUM_BUFFER = 100;


    //PEAK_AMPLITUDE_TRESHOLD: a sample above this value (or below its negative) counts as a positive (or negative)
    // half-wave when counting sign changes.
    //PEAK_INITIAL_AMPLITUDE_TRESHOLD is the threshold to start decoding. Only when amplitude is detected above or below this
    // point (absolute value) then we start DECODING
    private static double PEAK_AMPLITUDE_TRESHOLD = 32;
    /**
     * Only used by analizeSamples to detect the first loud sample and stop the outgoing audio
     * track.
     */
    private static double PEAK_INITIAL_AMPLITUDE_TRESHOLD = 5000;

    private static String TAG = "Arduino Decoder";

    public Thread currentThread, handlerThread;
    public boolean threadStoped;

    // /////////////////////////////////////////////////
    // Microcontroller variables
    // /////////////////////////////////////////////////
    public boolean signalDetected = false;
    public boolean initialPeakDetected = false;
    public int soundsAdded = 0;
    private int preAmbleCounter = 0;
    private int previousSign = 0;
    private int signChangeCounter = 0;
    public boolean startRecording = false;
    public boolean posibleFrame = false;
    boolean firstHighPeak = false;
    int consecutivePosibleValues = 0;
    int consecutivePosibleOnes = 0;
    int consecutivePosibleZeros = 0;
    int countPeaksCounter = 0;
    int captureCounter = 0;
    long beforePreambleCounter = 0;
    boolean carrierFreq = false;
    int bitPosition = 0;
    int bits = 0;
    private int checkSumPosition = UNDEFINED_VALUE;
    private int receivedByteCounter = 0;
    private boolean startByteReception = false;
    private int notRecognizedCounter = 0;

    private STR_FSK_MESSAGE message_fromRec;

    private Vector<short[]> mSound = new Vector<short[]>();
    public boolean forceStop = false;


    private FSKCommunication fskHandler;


    public ArrayList<STR_FSK_MESSAGE> messagesReceived;

    public FSKDecoder(FSKCommunication fskHandler) {
        initialPeakDetected = false;
        this.fskHandler = fskHandler;
        this.messagesReceived = new ArrayList<STR_FSK_MESSAGE>();
    }

    private static void debugInfo(String debugInfo) {
        Log.w(TAG, "FSKDEC:" + debugInfo);
    }

    @Override
    public void run() {
        decodeFSK();
    }

    /**
     * Only raises the flag. The decode loop exits after its current sample or chunk.
     */
    public synchronized void stopAndClean() {
        this.forceStop = true;
    }

    // Takes the next buffered samples and counts their peaks.
    private boolean signalDetected() {
        short[] s = getSound();
        if (s != null) {
            countPeaks(s, 0, s.length);
        }
        return true;
    }

    /**
     * Analize the samples and check if signal has been detected or even more. IMPORTANT! we start decoding just when an amplitude (>5000) is found. When
     * this occurs we force to stop the AudioTrack----at least for this PoC.
     */
    public void analizeSamples(short[] s) {
        if (s != null) {
            // using the full audio signal.
            double[] x = shortToDouble(s);

            if (!initialPeakDetected) {
                // Check for initial amplitude...
                for (int i = 0; i < x.length; i++) {
                    if (Math.abs(x[i]) > PEAK_INITIAL_AMPLITUDE_TRESHOLD) {
                        if (!signalDetected) {
                            initialPeakDetected = true;
                            fskHandler.generator.forceStopAudioTrack();
                        }
                    }
                }

            }
        }
    }

    /**
     * Save the samples.
     */
    public synchronized void addSound(short[] s, int n, int sampleRead) {

        // Copy and insert the short array...
        short[] cp = new short[n - sampleRead];
        soundsAdded++;
        for (int i = 0; i < n - sampleRead; i++) {
            cp[i] = s[i + sampleRead];
        }
        // We have the sound all together in the vector of short[] called mSound.
        mSound.add(cp);
        // Past MAXIMUM_BUFFER chunks, the whole queue is dropped rather than the oldest chunk, so
        // decoding restarts on fresh audio.
        if (mSound.size() > MAXIMUM_BUFFER) {
            Log.e(TAG, "ERROR addSound() buffer overflow size=" + mSound.size());
            signalDetected = false; // clean a signal that we dont have as more.
            mSound.clear();
        }

    }

    /**
     * We return the first short[] in the vector and most importantly this element is removed from the vector.
     */

    private synchronized short[] getSound() {
        if (mSound.size() > 0) {

            return mSound.remove(0);
        }
        return null;
    }

    /**
     * Convert an array of short to an array of double.
     */
    private double[] shortToDouble(short[] buffer) {
        double[] d = new double[buffer.length];

        ShortBuffer buf = ShortBuffer.wrap(buffer, 0, buffer.length);

        // we need to be at least 2 bytes to decodeFSK an int
        int counter = 0;
        // Stops with one sample left, so the last sample of each buffer stays 0.0 in the result.
        while (buf.remaining() >= 2) {
            double s = buf.get();
            d[counter] = s;
            counter++;
        }
        return d;
    }

    /**
     * Decode FSK sound.
     */
    public void decodeFSK() {
        int decoderTimeOut = 0;
        initReception();

        while (!forceStop) {
            if (mSound.size() == 0) {
                try {
                    Thread.sleep(30);
                    if (decoderTimeOut > 20) {
                        this.forceStop = true;
                    }
                    decoderTimeOut++;

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            short[] s = getSound();
            if (s != null) {
                countPeaks(s, 0, s.length);
            }
        }
        mSound.clear();

        // Reaching here without any byte decoded reports a bad frame. Outcomes after a byte are
        // reported inside processByte.
        if (!posibleFrame) {
            debugInfo("NOT FOUND!!");
            fskHandler.changeFSKState(FSKCommunication.FSK_STATE.FSK_RECEIVED_FRAME_BAD);
        }
        return;
    }

    /**
     * Counts samples between sign changes; samples below PEAK_AMPLITUDE_TRESHOLD count as sign 0.
     * Runs of 5 or 6 samples are preamble half-waves, and more than 10 consecutive ones start
     * recording. While recording, a run longer than 7 is taken as the end of the frame. The
     * counter carries over between chunks.
     */
    private int countPeaks(short[] s, int sampleRead, int n) {
        int i = sampleRead;
        countPeaksCounter++;
        int sign = 0;
        double sample = 0;
        double highestValue = 0, lowestValue = 255;
        beforePreambleCounter++;
        do {
            sample = s[i];
            if (lowestValue > sample) {
                lowestValue = sample;
            }
            if (highestValue < sample) {
                highestValue = sample;
            }
            sign = 0;
            if (sample > PEAK_AMPLITUDE_TRESHOLD) {
                sign = 1;
            } else if (-sample > PEAK_AMPLITUDE_TRESHOLD) {
                sign = -1;
            }

            // Transitions out of the 0 zone are ignored, so a half-wave's count also includes the
            // quiet samples before it.
            if (sign != previousSign && previousSign!=0) { // is it a change in sign?
                if ((signChangeCounter == 6 || signChangeCounter == 5) && !startRecording) { // It is a potential preamble byte...
                    preAmbleCounter++;
                } else {
                    if (signChangeCounter > 7 && startRecording) { //the end of the frame?
                        startRecording = false;
                        this.forceStop = true;
                        break;
                    }

                    if (startRecording) {
                        captureCounter++;
                        analizeCounts(signChangeCounter);
                        preAmbleCounter = 0;
                    } else {
                        preAmbleCounter = 0;
                    }
                }

                if (preAmbleCounter > 10 && !startRecording) {
                    startRecording = true;
                }
                signChangeCounter = 0;
            }

            if (sign >= 0) {
                signChangeCounter++;
            } else if (sign < 0) {
                signChangeCounter++;
            }

            previousSign = sign;
        } while ((++i) < n && !forceStop);

        return signChangeCounter;
    }

    /**
     * A run of 4 arms a bit. The following run then gives the value: 6 means a 1 and 2 means a 0.
     * Any other length keeps waiting.
     */
    private void analizeCounts(int signCounter) {

        if (signCounter <= 6) {
            if (signCounter == 6 && carrierFreq) {
                writeByte(true);
                carrierFreq = false;
            } else if (signCounter == 2 && carrierFreq) {
                writeByte(false);
                carrierFreq = false;
            } else if (signCounter == 4 && !carrierFreq) {
                carrierFreq = true;
                preAmbleCounter = 0;
            }
        }
    }

    /**
     * Writes the corresponding bit (0 or 1) into a buffer.
     */
    private void writeByte(boolean bit) {
        if (bitPosition <= 7) {
            dataBit(bit);
        }

        if (bitPosition == 8) {
            processByte((char)bits);

            bits = 0;
            bitPosition = 0;
        }
    }

    /**
     * The bits received are organized in a command and data format.
     */
    private void dataBit(boolean bitReceived) {

        // Bits arrive least significant first. Receiving 1, 0, 1, 0, 0, 0, 0, 0 gives 0b00000101,
        // which is 5.
        if (bitReceived)
            this.bits = this.bits | (1 << this.bitPosition);

        bitPosition++;
    }

    private void initReception() {
        //Initialize FSK reception.
        receivedByteCounter = 0;
        startByteReception = false;
        startRecording = false;
        posibleFrame = false;
        this.forceStop = false;
        message_fromRec = new STR_FSK_MESSAGE();
        // Microcontroller variables
        preAmbleCounter = 0;
        previousSign = 0;
        signChangeCounter = 0;
        startRecording = false;
        posibleFrame = false;
        firstHighPeak = false;
        consecutivePosibleValues = 0;
        consecutivePosibleOnes = 0;
        consecutivePosibleZeros = 0;
        countPeaksCounter = 0;
        captureCounter = 0;
        beforePreambleCounter = 0;
    }

    /**
     * Frame layout by byte count: 1 is the start byte, 2 is the length, then the data bytes, then
     * the checksum low byte and high byte. With length 4, data is in counts 3 to 6 and the
     * checksum in counts 7 and 8.
     */
    private void processByte(char receivedByte) {
        posibleFrame = true;
        //BYTE RECEPTION...
        if (startByteReception) {
            receivedByteCounter++;
            if (receivedByteCounter == 2) { // STR_FSK_MESSAGE length.
                // The length is checked against the 251-byte data array before any data is stored.
                if (receivedByte > message_fromRec.data.length) {
                    debugInfo("RECOGNIZER packet size too large = " + (int) receivedByte);
                    fskHandler.changeFSKState(FSKCommunication.FSK_STATE.FSK_RECEIVED_FRAME_BAD);
                    this.forceStop = true;
                    return;
                }
                message_fromRec.packetSize = receivedByte;
                // checkSumPosition keeps UNDEFINED_VALUE until a length byte arrives.
                checkSumPosition = 3 + message_fromRec.packetSize;
            } else if (receivedByteCounter == checkSumPosition) { // CHECKSUM
                message_fromRec.checksum = (short) (receivedByte & 0xFF);
            } else if (receivedByteCounter == (checkSumPosition + 1)) { // CHECKSUM
                message_fromRec.checksum = (short) (message_fromRec.checksum | ((receivedByte & 0xFF) << 8));
                messagesReceived.add(message_fromRec);
                fskHandler.changeFSKState(FSKCommunication.FSK_STATE.FSK_RECEIVED_FRAME_RECEIVED);
                this.forceStop = true;
            } else {
                message_fromRec.data[receivedByteCounter - 3] = receivedByte;
            }
        } else if ((receivedByte == 0x01) ||
                (receivedByte == 0x87) ||
                (receivedByte == 0x8B) ||
                (receivedByte == 0x82) ||
                (receivedByte == 0x88) ||
                (receivedByte == 0x89) ||
                (receivedByte == 0x8D) ||
                (receivedByte == 0x80) ||
                (receivedByte == 0x8A) ||
                (receivedByte == 0x84) ||
                (receivedByte == 0x8E) ||
                (receivedByte == 0x8F) ||
                (receivedByte == 0x83)) {
            // Only a start byte from this list begins a frame. Any other first byte ends decoding
            // as a bad frame.
            startByteReception = true;
            message_fromRec.startByte = receivedByte;
            receivedByteCounter++;
        } else { //The start byte is not recognized.
            debugInfo("RECOGNIZER NOT recognized BYTE = " + Integer.toBinaryString(receivedByte));
            fskHandler.changeFSKState(FSKCommunication.FSK_STATE.FSK_RECEIVED_FRAME_BAD);
            notRecognizedCounter++;
            this.forceStop = true;
        }
    }
}
