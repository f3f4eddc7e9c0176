/*
 * Carries the exchange over the audio jack: a FSKGenerator_Audio plays the outgoing message, and
 * replies are recorded at 44100 Hz and fed to an FSKDecoder. Init_Comm_Interface fills the shared
 * sine table, creates the recorder once and builds the generator. After each send the loop calls
 * audioRecordingRun, which discards input until shouldRecord is set, then reads small blocks until
 * a sample crosses the amplitude threshold, and streams the rest to the decoder until the decoder
 * stops. finishFrameReception stops playback and decoding, replaces the generator and chooses the
 * next state: resend after a failure, wait after a success.
 */
package org.brinodex.programmer.communication.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import org.brinodex.programmer.communication.FSKDecoder;
import org.brinodex.programmer.communication.STR_FSK_MESSAGE;
import org.brinodex.programmer.communication.SerialMessageHandler;
import org.brinodex.programmer.communication.adapter.FSKCommunication;
import org.brinodex.programmer.communication.adapter.FSKGenerator;

public class FSKCommunication_Audio extends FSKCommunication {
    public static final int BAUD = 2500;
    /**
     * One bit at BAUD, in nanoseconds: 1 / 2500 s = 400000 ns.
     */
    public static final int BIT_PERIOD = 400000;
    public static final int FREQ_CARRIER = 12500;
    public static final int FREQ_LOW = 7500;
    public final static int FREQ_HIGH = 17500;
    //Sine table properties
    public static final int SAMPLE_RATE = 44100;
    /**
     * At 44100 Hz, one pass through 441 entries in steps of 1 makes 100 Hz, so a jump of 125 gives
     * 12500 Hz, 75 gives 7500 Hz and 175 (TABLE_JUMP_HIGH) gives 17500 Hz, matching the FREQ_
     * constants.
     */
    public static final int SINE_TABLE_LENGTH = 441;
    public static final int TABLE_JUMP_CARRIER = 125;
    public static final int TABLE_JUMP_LOW = 75;
    //--------------
    public static final int RECORDING_ERROR = -1333;
    /**
     * Close to one sample period at 44100 Hz in nanoseconds: 1e9 / 44100 is about 22675.7.
     */
    public static final int SAMPLE_DURATION = 22675;
    private static final String TAG = "FSKCommunication_Audio";
    private static final int AUDIO_SAMPLE_FREQ = 44100;
    private static final int AUDIO_BUFFER__BIGGER_SIZE = 16384;
    private static final int AUDIO_BUFFER_SIZE = 128;
    private static final int GT540_SAMPLE_FREQ=44100;
    public static final int SAMPLE_MAX = 32767;
    static final int TABLE_JUMP_HIGH = 175;
    public static int ACQ_AUDIO_BUFFER_SIZE = 16000;
    /**
     * Static, so all instances share one table, and each Init_Comm_Interface call refills it.
     */
    public static final short sineTable[] = new short[SINE_TABLE_LENGTH];
    /**
     * A reply counts as started once any sample's absolute value exceeds this, out of a full scale
     * of SAMPLE_MAX.
     */
    private static double PEAK_INITIAL_AMPLITUDE_TRESHOLD = 14000;
    /**
     * Created once per instance and reused each time run() starts again.
     */
    public AudioRecord aR;
    boolean play;
    public int sineTableIndex;
    int preFrameCounter = 0;
    short bitCount = 0;
    short bits = 0;
    int byteSize = 0;
    boolean endOfTransmission = false;
    boolean byteUnderflow = true;
    boolean sendCarrier = false;
    boolean sendDecoupleBit = false;
    int sendPrefixCalibration = 0;
    ArrayList<Integer> byteQueue = new ArrayList<>(256);
    ArrayList<Integer> messageQueue = new ArrayList<>(20);

    private int timeoutCount = 0;
    private int sizeOfDataSent = 0;
    AudioManager am = null;
    /**
     * Set to the opposite of the last frame verdict in finishFrameReception.
     */
    public boolean checkSumFailed = false;
    public int packetsToSend = 0;

    public FSKCommunication_Audio(Handler updateConversationHandler, SerialMessageHandler serialMessageHandler, int type, Context mContext) {
        super(updateConversationHandler, serialMessageHandler, type, mContext);
        messageHandler = serialMessageHandler;
        fskHandlerRunning = false;
        receiverIsConnected = false;
    }

    /**
     * Set by signalDetected when the threshold is crossed, and also forced true on timeout so the
     * search loop ends; cleared again at the end of audioRecordingRun.
     */
    boolean peakDetected = false;

    /**
     * Waits for the reply signal and feeds the recorded samples to the decoder.
     */

    @Override
    public void audioRecordingRun() {
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // A new decoder for each reply, so messages left from an earlier frame are dropped.
        mDecoder = null;
        mDecoder = new FSKDecoder(this);
        short audioDataTrash[] = new short[AUDIO_BUFFER__BIGGER_SIZE];
        short audioData[] = new short[AUDIO_BUFFER__BIGGER_SIZE];
        int index = 0;
        int bytesToRead = AUDIO_BUFFER_SIZE;
        int peakIndex = -1;
        int bs = 0;
        int maxTime = 0;
        peakDetected = false;

        Log.e(TAG, "DATA SENT = " + sizeOfDataSent);
        //Start Recording
        while (!shouldRecord) {
            // Reads 128 * 64 = 8192 samples per call into a scratch buffer; the loop ends only
            // when shouldRecord becomes true or forceStop is set.
            bs = aR.read(audioDataTrash, index, AUDIO_BUFFER_SIZE * 64);
            if(forceStop) break;
        }


        // Each pass reads 128 samples, and maxTime is checked before it is incremented, so 202
        // passes without a peak (25856 samples, about 0.59 s) end the search.
        while (!peakDetected) {
            bs = aR.read(audioData, index, bytesToRead);
            // A negative count is only logged; signalDetected then scans no samples, because its
            // loop needs i < bs.
            if (bs < 0) {
                Log.e(TAG, "audioRecordingRun() read error=" + bs);
            }
            peakIndex = signalDetected(audioData, bs);
            if (maxTime > 200) {
                peakDetected = true;
                Log.e(TAG, "NO PEAK");
            }
            maxTime++;
            if (forceStop) {
                break;
            }
        }
        // Takes priority over a peak found on the final pass; the failure path resends the same
        // message.
        if (maxTime>200){
            Log.w(TAG,"TIMEOUT error");
            finishFrameReception(false);
        }
        else if (peakIndex != -1) {
            // The decoder starts after signalDetected has already given it the first block from
            // the peak onward.
            mDecoder.start();
            Log.e(TAG, "timeout value = " + (maxTime * AUDIO_BUFFER_SIZE));
            // Later reads use larger blocks of 4096 samples.
            int size = AUDIO_BUFFER_SIZE * 32;
            // Ends only when the decoder sets its own forceStop.
            while (!mDecoder.forceStop) {
                bs = aR.read(audioData, 0, size);
                mDecoder.addSound(audioData, bs, 0);

            }
            Log.d(TAG, "done recording");

            shouldRecord = false;
        }
        peakDetected = false;

    }

    /**
     * Scans the first bs samples for the first one whose absolute value exceeds the threshold. On
     * a hit it sets peakDetected, passes the block to the decoder from that index and returns the
     * index; otherwise it returns -1. For example, a block starting 100, -15000 returns 1.
     */
    private int signalDetected(short[] audioData, int bs) {
        int indexPeak = -1;
        if (!peakDetected) {
            if (audioData != null) {
                for (int i = 0; i < bs; ++i) {
                    if (Math.abs((double) audioData[i]) > PEAK_INITIAL_AMPLITUDE_TRESHOLD && !peakDetected) {
                        peakDetected = true;
                        mDecoder.addSound(audioData, bs, i);
                        indexPeak = i;
                        break;
                    }
                }
            }
        }
        return indexPeak;
    }

    /**
     * Playback is stopped before the decoder so that the wait loop below can finish.
     */
    public void finishFrameReception(boolean successFrame) {
        if (generator != null)
            if (generator.play) {
                generator.forceStopAudioTrack();
            }
        if (mDecoder != null) {
            if (!mDecoder.threadStoped) mDecoder.stopAndClean();
            // Waits in 50 ms steps until the decoder thread has ended and the generator has
            // stopped playing, asking the decoder to stop again while it has not yet stopped.
            while (mDecoder.isAlive() || generator.play) {
                if (!mDecoder.threadStoped) mDecoder.stopAndClean();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
        mDecoder = null;
        // On a failure while still running, the current message is copied into a new generator and
        // a transmit is requested again, and timeoutCount grows. On success or during shutdown, a
        // fresh generator with no message is left in FSK_WAITING and the count resets.
        if (!successFrame && !forceStop) {
            timeoutCount++;
            Log.e(TAG, "Error in packet");
            STR_FSK_MESSAGE messageToResend = generator.messageToSend.getStruct();
            generator = null;
            generator = new FSKGenerator_Audio(this);
            generator.setMessageToSend(messageToResend);
            changeFSKState(FSKCommunication.FSK_STATE.FSK_REQUEST_TRANSMIT);
        } else {
            generator = null;
            generator = new FSKGenerator_Audio(this);
            changeFSKState(FSKCommunication.FSK_STATE.FSK_WAITING);
            timeoutCount = 0;
        }
        checkSumFailed = !successFrame;
        if (timeoutCount > 8) {
        }


    }

    /**
     * Works only while the handler's lockTransmition is false: it marks the ack as received and
     * returns the handler's result; otherwise it returns false.
     */
    public boolean prepareAcklessMessage() {
        if (!messageHandler.lockTransmition) {
            generator.ackReceived = true;
            Log.i("AS3X", "Ackless true");
            return messageHandler.sendAcklessWriteCommand();
        } else Log.i("AS3X", "Ackless false");
        return false;
    }

    public void startAcklessMode() {
        acklessMode = true;
    }

    public FSKGenerator Init_Comm_Interface(FSKCommunication handler) {
        /**
         * Builds the sine table, sets up the recorder and creates the audio generator
         */

        for (int i = 0; i < SINE_TABLE_LENGTH; i++) {
            // Builds one full cycle scaled to SAMPLE_MAX: entry 0 is 0, and entries near 110, a
            // quarter of 441, are close to 32767.
            sineTable[i] = (short) (Math.sin(i * 2 * 3.14159 / (double) SINE_TABLE_LENGTH) * SAMPLE_MAX);

        }
        timeoutCount = 0;

        int playMinBufferSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_FREQ,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // 2048 * 80 = 163840 bytes, raised to the platform minimum if that is larger.
        int bufferSize = 2048 * 80;
        if (bufferSize < playMinBufferSize)
            bufferSize = playMinBufferSize;

        // Only the first call creates the recorder; later calls keep it with its original buffer
        // size.
        if(aR == null)
            aR = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        aR.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {

            @Override
            public void onPeriodicNotification(AudioRecord recorder) {

                Log.d(TAG, "Audio onPeriodicNotification");

            }

            @Override
            public void onMarkerReached(AudioRecord recorder) {
                Log.d(TAG, "Audio onMarkerReached");
            }
        });
        // Stored directly and also returned, so the base class assigns this same object again.
        generator = new FSKGenerator_Audio(this);
        aR.setNotificationMarkerPosition(bufferSize);
        // With the default size this sets the period to 163840 * 15 / 16 = 153600; the listener
        // above only logs.
        aR.setPositionNotificationPeriod(bufferSize*15 / 16);
        return generator;

    }


}
